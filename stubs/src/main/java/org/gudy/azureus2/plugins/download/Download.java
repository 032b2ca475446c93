// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.download;

import org.gudy.azureus2.plugins.disk.DiskManagerFileInfo;
import org.gudy.azureus2.plugins.torrent.Torrent;

public interface Download {

    /**
     * Vuze's getState can also return states not declared here, such as queued or seeding.
     */
    int ST_PREPARING = 2;
    int ST_STOPPED = 7;

    DiskManagerFileInfo[] getDiskManagerFileInfo();

    DiskManagerFileInfo getDiskManagerFileInfo(int index);

    Torrent getTorrent();

    void remove(boolean deleteTorrent, boolean deleteData) throws DownloadException, DownloadRemovalVetoException;

    int getState();

    void startDownload(boolean force);

    void stop() throws DownloadException;

    void stopDownload();

    void recheckData() throws DownloadException;
}
