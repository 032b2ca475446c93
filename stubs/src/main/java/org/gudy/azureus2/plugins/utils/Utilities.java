// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.utils;

import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderFactory;

public interface Utilities {

    void createThread(String name, Runnable target);

    ResourceDownloaderFactory getResourceDownloaderFactory();
}
