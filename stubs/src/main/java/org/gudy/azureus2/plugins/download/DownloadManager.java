// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.download;

import java.io.File;

import org.gudy.azureus2.plugins.torrent.Torrent;

public interface DownloadManager {

    Download getDownload(byte[] hash) throws DownloadException;

    Download[] getDownloads();

    Download addDownloadStopped(Torrent torrent, File torrentLocation, File dataLocation) throws DownloadException;
}
