// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.disk;

import java.io.File;

public interface DiskManagerFileInfo {

    File getFile();

    long getLength();

    long getDownloaded();

    void setSkipped(boolean skipped);
}
