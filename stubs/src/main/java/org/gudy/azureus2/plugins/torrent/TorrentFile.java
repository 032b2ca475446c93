// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.torrent;

public interface TorrentFile {

    // the file's path inside the torrent
    String getName();
}
