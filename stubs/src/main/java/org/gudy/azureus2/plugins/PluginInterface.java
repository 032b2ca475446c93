// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins;

import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.torrent.TorrentManager;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.utils.Utilities;

public interface PluginInterface {

    Logger getLogger();

    UIManager getUIManager();

    PluginConfig getPluginconfig();

    Utilities getUtilities();

    TorrentManager getTorrentManager();

    DownloadManager getDownloadManager();
}
