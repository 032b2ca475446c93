// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.torrent;

public class TorrentException extends Exception {

    public TorrentException(String message, Throwable cause) {
        super(message, cause);
    }
}
