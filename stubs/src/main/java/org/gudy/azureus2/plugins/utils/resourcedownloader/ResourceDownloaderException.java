// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.utils.resourcedownloader;

public class ResourceDownloaderException extends Exception {

    public ResourceDownloaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
