// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.utils.resourcedownloader;

import java.net.URL;

public interface ResourceDownloaderFactory {

    ResourceDownloader create(URL url);
}
