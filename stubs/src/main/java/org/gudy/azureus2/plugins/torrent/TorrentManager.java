// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.torrent;

import java.io.InputStream;

public interface TorrentManager {

    Torrent createFromBEncodedInputStream(InputStream data) throws TorrentException;
}
