/*
 * Keeps a set of downloaded map image files current from inside the BitTorrent client. It fetches
 * a maps torrent, moves the previous maps folder aside as oldmaps, and copies over each old file
 * whose size already matches the torrent's entry. A config page shows one checkbox per map folder,
 * kept in step with the torrent by update_config, and a run button that starts or stops a single
 * background runner thread. The runner (update_maps) rebuilds a table of published delta files,
 * rechecks and starts the maps torrent, then has update_file fetch a gzip GDiff delta for each
 * checked map, patch the old file, copy it into the torrent's folder and recheck. The volatile
 * flags copyInitFiles, stopDownload and isRunning coordinate the UI thread, the copy thread and
 * the runner; with repeat enabled the runner waits 24 hours and runs again.
 */
package org.obvorio;

import com.nothome.delta.GDiffPatcher;
import com.nothome.delta.RandomAccessFileSeekableSource;
import com.nothome.delta.SeekableSource;
import com.vividsolutions.jts.io.WKBReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.gudy.azureus2.plugins.Plugin;
import org.gudy.azureus2.plugins.PluginConfig;
import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.disk.DiskManagerFileInfo;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadException;
import org.gudy.azureus2.plugins.download.DownloadRemovalVetoException;
import org.gudy.azureus2.plugins.logging.LoggerChannel;
import org.gudy.azureus2.plugins.torrent.Torrent;
import org.gudy.azureus2.plugins.torrent.TorrentException;
import org.gudy.azureus2.plugins.torrent.TorrentFile;
import org.gudy.azureus2.plugins.ui.config.ActionParameter;
import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.config.DirectoryParameter;
import org.gudy.azureus2.plugins.ui.config.LabelParameter;
import org.gudy.azureus2.plugins.ui.config.Parameter;
import org.gudy.azureus2.plugins.ui.config.ParameterListener;
import org.gudy.azureus2.plugins.ui.config.StringParameter;
import org.gudy.azureus2.plugins.ui.menus.MenuItem;
import org.gudy.azureus2.plugins.ui.menus.MenuItemListener;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderException;

/***********************************************************
 UpdateOsm4GarminPlugin - Vuze plugin for automatic update
 of openstreet maps used in GPS navigation devices.
***********************************************************/


public class UpdateOsm4GarminPlugin implements Plugin {

    /**
     * update_config fills the first N slots for the torrent's N files and hides the rest, so every
     * index into the slot arrays assumes the maps torrent has no more than this many files.
     */
    private static final int MAXFILES = 15; // maximum number of files (subdirectories in maps.torrent) used in config windows
    /**
     * update_file sleeps this long between progress checks while a delta downloads, so a stop
     * request can take up to two minutes to be noticed there.
     */
    private static final long TICK_INTERVAL = 2 * 60 * 1000L; // ticker interval 2 minutes
    private PluginInterface pluginInterface;
    private PluginConfig config;
    private BasicPluginConfigModel statusPage;
    private BasicPluginViewModel loggingView;
    private MenuItem menuBar;
    private ActionParameter runButton;
    /**
     * Slot i pairs filename[i], the map folder name shown, with downloadFile[i], its checkbox;
     * both are persisted by key, so selections survive a restart.
     */
    private StringParameter[] filename = new StringParameter[MAXFILES];
    /**
     * Snapshot of the checkboxes taken by update_config; the runner reads this array rather than
     * the UI parameters.
     */
    private boolean[] downloadFlag = new boolean[MAXFILES];
    /**
     * Persisted under "osm4garmin.downloading", so an update that was running when the client shut
     * down is resumed by initialize.
     */
    private boolean isDownloading;
    private DirectoryParameter datadir;
    private BooleanParameter[] downloadFile = new BooleanParameter[MAXFILES];
    private BooleanParameter repeatDownload;
    /**
     * The maps torrent as found or added by check_for_new_maps; null when the torrent could not be
     * fetched, and then update_config and update_maps do nothing with it.
     */
    private Download mapsDownload;
    private LabelParameter status;
    private LoggerChannel channel;
    /**
     * Keys are delta file names built as <map folder>_<current size>.delta.gz, which is how
     * update_file looks them up.
     */
    private HashMap<String, String> diffs = new HashMap<String, String>(); // maps filenames to diff torrent links
    private HashMap<String, String> difftorrents = new HashMap<String, String>(); // maps torrent links to torrent hashes
    /**
     * Set before a runner thread is created and cleared when update_maps returns, so a second
     * press of run does not start another runner.
     */
    private static volatile boolean isRunning = false;
    /**
     * Set by stop_update and reset at the start of each runner; the waiting loops in update_maps
     * and update_file poll it to end early.
     */
    private volatile boolean stopDownload = false;
    /**
     * Written by update_torrent: true when a torrent with the same info hash was already in the
     * client. check_for_new_maps reads it straight after its call, before a delta torrent fetch
     * can overwrite it.
     */
    boolean oldExists = false;
    /**
     * Folder holding the previous maps; update_file patches files here, then copies results into
     * the torrent's own folder.
     */
    File oldMapsDir = null;
    volatile boolean copyInitFiles = false;   // true while unchanged maps are being copied from oldmaps
    /**
     * Used only by the runner thread to print the end of the 24-hour wait.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Builds the config page first, because check_for_new_maps and update_config write to status,
     * datadir and the file slots. Only then does it attach the run listener and, if the persisted
     * flag says an update was running, restart the runner.
     */
    public void initialize(final PluginInterface pluginInterface) throws PluginException {
        this.pluginInterface = pluginInterface;

        // Set up config window.
        channel = pluginInterface.getLogger().getTimeStampedChannel("osm4garmin");
        loggingView = pluginInterface.getUIManager().createLoggingViewModel(channel, true);
        config = pluginInterface.getPluginconfig();
        // The persisted value decides at the end of this method whether a runner is resumed.
        isDownloading = config.getPluginBooleanParameter("osm4garmin.downloading", false);
        // Put a menu item under the main menu
        menuBar = pluginInterface.getUIManager().getMenuManager().addMenuItem("mainmenu", "osm4garmin.appname");
        menuBar.addListener(new MenuItemListener() {
            public void selected(MenuItem menu, Object target) {
                pluginInterface.getUIManager().showConfigSection(statusPage.getSection());
            }
        });

        statusPage = pluginInterface.getUIManager().createBasicPluginConfigModel("osm4garmin.status");
        statusPage.addHyperlinkParameter2("osm4garmin.help", "http://osm.blog.example/vuze_plugin");
        datadir = statusPage.addDirectoryParameter2("osm4garmin.datadir", "osm4garmin.datadir.desc", config.getCoreStringParameter("Default save path"));
        // Locked until the end of initialize, where it is unlocked unless an update is resumed; it
        // stays locked while downloading so the save folder cannot move under a running update.
        datadir.setEnabled(false);

        // define boolean parameters for 15 maps files
        for (int i = 0; i < MAXFILES; i++) {
            // Each slot starts hidden and disabled; update_config reveals only the slots that
            // match files of the maps torrent.
            downloadFile[i] = statusPage.addBooleanParameter2("osm4garmin.file" + i, "_blank", false);
            downloadFile[i].setEnabled(false);
            downloadFile[i].setVisible(false);
            filename[i] = statusPage.addStringParameter2("osm4garmin.filename" + i, "_blank", "");
            filename[i].setEnabled(false);
            filename[i].setVisible(false);
        }
        status = statusPage.addLabelParameter2("osm4garmin.init");

        runButton = statusPage.addActionParameter2("osm4garmin.run.label", "osm4garmin.run");
        repeatDownload = statusPage.addBooleanParameter2("osm4garmin.repeatdownload", "osm4garmin.repeatdownload.label", false);

        // Must run before update_config so mapsDownload is set; if the torrent fetch failed it
        // stays null and the slots remain hidden.
        check_for_new_maps();
        update_config();

        runButton.addListener(new ParameterListener() {

            public void parameterChanged(Parameter param) {
                // Ignored while the initial copy thread is still writing files into the maps
                // folder; that thread calls update_config when it finishes.
                if (copyInitFiles) {
                    return;
                }
                isDownloading = !isDownloading;
                // Persisting the toggled state lets the next start of the client resume or not
                // resume the run.
                config.setPluginParameter("osm4garmin.downloading", isDownloading);

                update_config();

                datadir.setEnabled(!isDownloading);

                if (!isDownloading) {
                    // stop_update raises stopDownload; the runner notices at its next poll and
                    // then returns on its own.
                    stop_update();
                } else {
                    runButton.setLabelKey("osm4garmin.stop.label");
                    // isRunning guards against a second runner thread while one is still active.
                    if (!isRunning) {
                        isRunning = true;
                        pluginInterface.getUtilities().createThread("osm4garmin.runner", new Runnable() {

                            public void run() {
                                // Reset first because the previous stop_update left it true, which
                                // would end the new run at once.
                                stopDownload = false;
                                update_maps();
                                isRunning = false;
                                // Clears the button and the persisted flag after the run, so a
                                // completed run is not resumed at the next start.
                                stop_update();
                                channel.log("Update finished.");
                            }
                        });
                    }
                }
            }
        });
        // start update if it was started by user
        if (!isDownloading) {
            datadir.setEnabled(true);

        } else {
            // Resumes a run that was active when the plugin was last unloaded, using the same
            // runner body as the run button.
            datadir.setEnabled(false);
            runButton.setLabelKey("osm4garmin.stop.label");
            if (!isRunning) {
                isRunning = true;
                pluginInterface.getUtilities().createThread("osm4garmin.runner", new Runnable() {

                    public void run() {
                        stopDownload = false;
                        update_maps();
                        isRunning = false;
                        stop_update();
                        channel.log("Update finished.");
                        status.setLabelText("update finished.");
                    }
                });
            }
        }
    }
    // compare the content of torrent file with local installed files
    // if files are the same then set old files as downloaded and don't download them

    private void check_for_new_maps() {
        // Fetches the maps torrent through update_torrent. When that torrent was newly added
        // (oldExists false), the current maps folder is renamed to oldmaps and unchanged files are
        // copied back on a separate thread; when it was already present nothing is moved.
        URL url = null;
        try {
            url = new URL("http://www.osm-tracker.example/tracker/torrents/maps.torrent");
        } catch (MalformedURLException ex) {
            channel.log("Internal error.", ex);
        }
        mapsDownload = update_torrent(url);
        if (mapsDownload == null) {
            return;
        }
        // Computed on every call, even when nothing is moved, because update_file reads it to find
        // the files to patch.
        oldMapsDir = new File(datadir.getValue() + "/oldmaps");
        if (!oldExists) {
            File mapsdir = mapsDownload.getDiskManagerFileInfo(0).getFile().getParentFile().getParentFile();
            // maps torrent was newly added, move old maps folder to oldmaps
            if (oldMapsDir.exists()) {
                // A previous oldmaps is removed first so the rename below has a free target.
                if (!deleteDirectory(oldMapsDir)) {
                    channel.log("Can't delete old folder oldmaps.");
                }
            }
            // If the old folder could not be deleted, the rename is not attempted at all because
            // of the short-circuit.
            if (oldMapsDir.exists() || !mapsdir.renameTo(oldMapsDir)) {
                channel.log("Can't move folder maps to oldmaps");
            } else {
                channel.log("Folder maps moved ot oldmaps");
            }
            // Set before the thread starts, so the run button and a waiting runner see it at once.
            copyInitFiles = true;
            pluginInterface.getUtilities().createThread("InitialCopy", new Runnable() {

                public void run() {
                    DiskManagerFileInfo[] dmf = mapsDownload.getDiskManagerFileInfo();
                    for (int i = 0; i < dmf.length; i++) {
                        TorrentFile torrentFile = mapsDownload.getTorrent().getFiles()[i];
                        // The torrent file's name is its path relative to the torrent root, so the
                        // old copy is looked for at the same relative path under oldmaps.
                        String curPath = oldMapsDir.getPath() + File.separator + torrentFile.getName();
                        File oldf = new File(curPath);
                        File f = dmf[i].getFile();
                        // A file counts as unchanged only when it exists inside oldmaps and its
                        // length equals the torrent entry's length; the later recheck in
                        // update_maps verifies the contents piece by piece.
                        if (isInsideDir(oldMapsDir, oldf) && oldf.exists() && (oldf.length() == dmf[i].getLength())) {
                            status.setLabelText("Copying unchanged map " + f.getParent() + ". It can take a while. Please wait.");
                            channel.log("Copying unchanged map " + f.getPath() + ". It can take a while.");
                            if (!f.getParentFile().exists()) {
                                f.getParentFile().mkdirs();
                            }
                            InputStream in = null;
                            OutputStream out = null;
                            try {
                                in = new BufferedInputStream(new FileInputStream(oldf));
                                out = new BufferedOutputStream(new FileOutputStream(f));
                                int c;

                                // Copies byte by byte through buffered streams, so the buffers,
                                // not the single-byte calls, bound the disk access.
                                while ((c = in.read()) != -1) {
                                    out.write(c);
                                }
                                in.close();
                                out.close();
                            } catch (IOException ex) {
                                channel.log("Can't copy unchanged file " + f.getName());
                            }
                        }
                    }
                    // Cleared only after every file has been checked, which releases the wait in
                    // update_maps and re-enables the run button; update_config then reapplies the
                    // skip flags to the new files.
                    copyInitFiles = false;
                    status.setLabelText("Maps initialization finished.");
                    channel.log("Maps initialization finished.");
                    update_config();
                }
            });
        }
    }

    // download torrent from url and add it to downloads
    private Download update_torrent(URL url) {
        // Downloads a .torrent from url and returns the matching download in the client, adding it
        // stopped if absent; returns null when the download or parsing fails. The URL path is used
        // as the name in messages.
        String name = url.getPath();
        String urlString = url.toExternalForm();
        Download download = null;

        status.setVisible(true);
        status.setLabelText("Downloading torrent from " + urlString + ".");
        channel.log("Downloading torrent from " + urlString + ".");

        ResourceDownloader rdl = pluginInterface.getUtilities().getResourceDownloaderFactory().create(url);
        InputStream is = null;
        try {
            is = rdl.download();

        } catch (ResourceDownloaderException ex) {
            channel.log("Download error while downloading torrent " + name, ex);
        }

        Torrent torrent = null;
        try {
            torrent = pluginInterface.getTorrentManager().createFromBEncodedInputStream(is);
        } catch (TorrentException ex) {
            channel.log("Malformed torrent file " + name, ex);
        }
        if (torrent == null) {
            status.setLabelText(name + " torrent download failed.");
            return download;
        }
        channel.log("Torrent " + name + " download finished.");
        // Reset before the lookup so a stale true from an earlier call cannot carry over.
        oldExists = false;

        try {
            // The info hash identifies the exact torrent version, so a hit means this version is
            // already in the client.
            download = pluginInterface.getDownloadManager().getDownload(torrent.getHash());
            // torrent already added
            if (download != null) {
                channel.log("Current " + name + " torrent already installed.");
                oldExists = true;
            }
        } catch (DownloadException ex) {
            channel.log("Problem with downloads list.", ex);
        }
        // check if in case of maps torrent, there is some torrent from different version
        if (!oldExists) {
            // A download with the same torrent name but a different hash is taken as another
            // version; remove(false, false) drops it from the client while leaving its torrent
            // file and data on disk, which is what lets check_for_new_maps reuse the old maps.
            Download[] downloads = pluginInterface.getDownloadManager().getDownloads();
            for (int i = 0; i < downloads.length; i++) {
                Download d = downloads[i];
                if (d.getTorrent().getName().equals(torrent.getName())) // another version of the same map
                {
                    try {
                        d.remove(false, false); // remove torrent 
                    } catch (DownloadException ex) {
                        channel.log("Can't delete old torrent.", ex);
                    } catch (DownloadRemovalVetoException ex) {
                        channel.log("Can't delete old torrent.", ex);
                    }
                }
            }
            // add torrent to queue
            try {
                File downloadDir = new File(datadir.getValue());
                // Added stopped into the chosen data folder; update_maps or update_file start it
                // once skip flags are set.
                download = pluginInterface.getDownloadManager().addDownloadStopped(torrent, null, downloadDir);
            } catch (DownloadException ex) {
                channel.log("Can't add torrent " + torrent.getName() + " to downloads.", ex);
            }


        }
        channel.log("Torrent " + torrent.getName() + " update finished.");
        status.setLabelText("Torrent " + torrent.getName() + " update finished.");
        return download;

    }

    // synchronize displayed files with files in torrent
    private synchronized void update_config() {
        // Called from the UI thread, the copy thread and the runner, hence synchronized.
        // Selections are carried over by map folder name, not by index, so a reordered torrent
        // keeps the user's choices.
        if (mapsDownload != null) {
            DiskManagerFileInfo[] files = mapsDownload.getDiskManagerFileInfo();

            boolean[] selected = new boolean[MAXFILES];

            // first copy selected (flag) to new locations
            for (int i = 0; i < files.length; i++) {
                // For example, if old slot 2 was "europe" and checked, and the new torrent lists
                // europe first, selected[0] becomes true.
                String fname = files[i].getFile().getParentFile().getName();
                // find old name and copy old flag value
                selected[i] = false;
                for (int j = 0; j < MAXFILES; j++) {
                    String oldname = filename[j].getValue();
                    if (fname.equals(oldname)) {
                        selected[i] = downloadFile[j].getValue();
                    }
                }
            }

            // The second pass writes the slots; setSkipped(!flag) makes the client download only
            // checked maps.
            for (int i = 0; i < files.length; i++) {
                downloadFlag[i] = selected[i];
                filename[i].setValue(files[i].getFile().getParentFile().getName());
                downloadFile[i].setValue(downloadFlag[i]);
                // Checkboxes are locked while an update runs, because the runner works from the
                // downloadFlag snapshot.
                downloadFile[i].setEnabled(!isDownloading);
                downloadFile[i].setLabelKey(filename[i].getValue());
                downloadFile[i].setVisible(true);
                files[i].setSkipped(!downloadFlag[i]);
            }
            // Slots beyond the torrent's file count are emptied and hidden so a shrinking torrent
            // leaves no stale entries.
            for (int i = files.length; i < MAXFILES; i++) {
                downloadFlag[i] = false;
                filename[i].setValue("");
                downloadFile[i].setEnabled(false);
                downloadFile[i].setVisible(false);
                downloadFile[i].setValue(false);
            }
        }

    }

    /**
     * One cycle per loop pass: refresh the maps torrent, wait for the initial copy, refresh the
     * delta table, recheck, start the torrent, then patch checked maps until no more patches
     * apply; with repeat checked it waits 24 hours and loops.
     */
    private void update_maps() {
        int i;
        boolean repeat = true;
        while (repeat) {
            channel.log("Checking if new maps are available.");
            status.setLabelText("Updating maps");

            // Refetched every cycle so a newly published maps torrent replaces the old one.
            check_for_new_maps();
            if (mapsDownload == null) {
                return;
            }

            try {
                Thread.sleep(1 * 1000L);
                // update_config and the recheck below must wait until the copy thread has placed
                // the unchanged files.
                while (copyInitFiles) {
                    Thread.sleep(5000L);
                }
            } catch (InterruptedException ex) {
            }
            update_config();


            // create list of available diffs
            channel.log("Start update diffs list.");
            update_diff_list();
            channel.log(diffs.size() + " delta files found in " + difftorrents.size() + " torrents.");


            // skip files selected for update before recheck
            for (i = 0; i < mapsDownload.getTorrent().getFiles().length; i++) {
                if (downloadFlag[i]) {
                    mapsDownload.getDiskManagerFileInfo(i).setSkipped(true);
                }
            }

            // The recheck is started from the stopped state after a short pause.
            mapsDownload.stopDownload();
            try {
                Thread.sleep(2 * 1000L);
            } catch (InterruptedException ex) {
            }


            try {
                channel.log("Recheck maps data");
                mapsDownload.recheckData();
            } catch (DownloadException ex) {
                channel.log("Can't recheck maps data.", ex);
            }
            try {
                Thread.sleep(1 * 1000L);
            } catch (InterruptedException ex) {
            }
            // wait while recheck is finished
            while (mapsDownload.getState() == Download.ST_PREPARING) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                }
            }

            status.setLabelText("Starting maps download.");
            channel.log("Starting maps download.");

            mapsDownload.startDownload(true);
            // start update of all files set to not be skipped
            boolean more_updates_needed = true;
            // Repeats passes while any update_file call patched a file, because a patch changes
            // the file size and a further delta may start from the new size; e.g. a file of size A
            // patched to size B is next looked up as <map>_B.delta.gz.
            while (more_updates_needed) {
                more_updates_needed = false;
                for (i = 0; i < mapsDownload.getTorrent().getFiles().length; i++) {
                    if (downloadFlag[i]) {
                        channel.log("Starting update " + mapsDownload.getTorrent().getFiles()[i].getName());
                        if (update_file(i)) {
                            more_updates_needed = true;
                        }
                    }
                }
                try {
                    Thread.sleep(1 * 1000L);
                } catch (InterruptedException ex) {
                }
                if (stopDownload) {
                    more_updates_needed = false;
                }
            }
            // sleep is in case of repeat update
            if (repeat) {
                // The repeat checkbox is read after each cycle; while it stays checked the runner
                // waits 86,400,000 ms, polling every 10 seconds, so unchecking it or stopping ends
                // the wait within about 10 seconds.
                repeat = repeatDownload.getValue();
                long time = System.currentTimeMillis() + 24 * 60 * 60 * 1000L; // sleep 24 hours after update
                if (repeat) {
                    Date d = new Date(time);
                    channel.log("Sleeping 24 hours until " + sdf.format(d));
                    status.setLabelText("Sleeping 24 hours until " + sdf.format(d));
                }
                while (repeat && (System.currentTimeMillis() < time)) {
                    repeat = repeatDownload.getValue();
                    if (stopDownload) {
                        repeat = false;
                        channel.log("Interrupted.");
                    }
                    try {
                        Thread.sleep(10 * 1000L);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }

    /**
     * Called by the run button, at the end of every runner and by update_file on an error; it
     * raises stopDownload, persists the stopped state and lets update_config unlock the
     * checkboxes.
     */
    private void stop_update() {
        runButton.setLabelKey("osm4garmin.run.label");
        stopDownload = true;
        isDownloading = false;
        config.setPluginParameter("osm4garmin.downloading", isDownloading);
        datadir.setEnabled(true);

        status.setLabelText("Updating stopped.");
        update_config();
    }

    // read the list of available diffs from http://osm.blog.example/download
    // retrieve the list of diff torrents (difftorrents)
    // and diffs available in torrents (diffs)
    private void update_diff_list() {
        // Both tables are cleared first, so if the list page cannot be fetched they stay empty and
        // update_file falls back to full downloads for every checked map.
        try {
            difftorrents.clear();
            diffs.clear();
            status.setVisible(true);
            status.setLabelText("Updating list of available diffs.");

            ResourceDownloader rdl = null;

            URL url = null;
            channel.log("Downloading diffs torrents list.");
            try {
                url = new URL("http://osm.blog.example/download");
            } catch (MalformedURLException ex) {
                channel.log("Internal error while downloading diffs list.", ex);
            }
            rdl = pluginInterface.getUtilities().getResourceDownloaderFactory().create(url);

            InputStream is = null;
            try {
                is = rdl.download();

            } catch (ResourceDownloaderException ex) {
                channel.log("Download error while downloading diffs list.", ex);
                return;
            }
            channel.log("Diffs torrents list downloaded.");

            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            String line = r.readLine();
            // Only the first delta torrent link on each line is taken, since find is called once
            // per line.
            Pattern p = Pattern.compile("http://www.osm-tracker.example/tracker/torrents/\\d+_\\d+_to_\\d+_\\d+\\.torrent");
            while (line != null) {
                // parse the line and read download link if exists
                Matcher m = p.matcher(line);
                String link = null;
                if (m.find()) {
                    link = m.group();
                }
                // Each link is queried once per cycle; repeated links on the list page are
                // skipped.
                if ((link != null) && !difftorrents.containsKey(link)) {
                    ResourceDownloader rdl2 = null;

                    URL url2 = null;
                    channel.log("Downloading " + link + " info.");
                    try {
                        url2 = new URL("http://www.osm-tracker.example/tracker/torrent_functions.php?url=" + link);
                    } catch (MalformedURLException ex) {
                        channel.log("Internal error while downloading diffs list.", ex);
                    }
                    rdl2 = pluginInterface.getUtilities().getResourceDownloaderFactory().create(url2);

                    InputStream is2 = null;
                    try {
                        is2 = rdl2.download();
                    } catch (ResourceDownloaderException ex) {
                        channel.log("Download error while downloading diffs list.", ex);
                        is2 = new ByteArrayInputStream(new byte[0]); // read as an empty page: no diffs from this torrent
                    }
                    channel.log(link + " info downloaded.");

                    BufferedReader r2 = new BufferedReader(new InputStreamReader(is2));
                    String line2 = r2.readLine();
                    while (line2 != null) {
                        // The info page gives the torrent's hex info hash in a <TT> element, then
                        // a "Files:" line followed by consecutive lines naming the delta files;
                        // hash stays null when the element holds no word characters.
                        if (line2.contains("<TT>")) {
                            Pattern p2 = Pattern.compile("<TT>(\\w+)</TT>");
                            Matcher m2 = p2.matcher(line2);
                            String hash = null;
                            if (m2.find()) {
                                hash = m2.group(1);
                            }

                            // Only the first <TT> line per link is used; the inner loops then
                            // consume the file list.
                            if (!difftorrents.containsKey(link)) {
                                difftorrents.put(link, hash);
                                channel.log("Added torrent link " + link + " hash " + hash);
                                while ((line2 != null) && !line2.contains("Files:")) {
                                    line2 = r2.readLine();
                                }
                                if (line2 != null) {
                                    line2 = r2.readLine();
                                }
                                Pattern p3 = Pattern.compile("\\w+.delta.gz");
                                while ((line2 != null) && line2.contains("delta.gz")) {
                                    Matcher m3 = p3.matcher(line2);
                                    String fname = null;
                                    if (m3.find()) {
                                        fname = m3.group();
                                    }
                                    if (fname != null) {
                                        // When two torrents offer the same delta name, the one
                                        // read later wins.
                                        diffs.put(fname, link);
                                        channel.log("Found file " + fname);
                                    }
                                    line2 = r2.readLine();
                                }
                            }
                        }
                        // The inner loops may already have reached the end of the page, so reading
                        // again is guarded.
                        if (line2 != null) {
                            line2 = r2.readLine();
                        }
                    }
                    r2.close();
                }
                line = r.readLine();
            }
            r.close();

        } catch (IOException ex) {
            channel.log("Download error while downloading diffs list.", ex);
        }
    }

    // update single maps file at fileIndex by applying a downloaded delta patch
    private boolean update_file(int fileIndex) {
        // Patches the oldmaps copy of one checked map with a matching delta and returns true only
        // when a patch was applied, which makes update_maps try another pass. It returns false
        // when no delta applies, when a step fails or when stopped; in most of those cases the
        // file is unskipped so the client downloads it whole.
        try {
            Download diffsDownload = null;

            TorrentFile torrentFile = mapsDownload.getTorrent().getFiles()[fileIndex];
            String curPath = oldMapsDir.getPath() + File.separator + torrentFile.getName();
            boolean recheckNeeded = false;

            int i;
            channel.log("Current file path: " + curPath);
            File currentFile = new File(curPath);
            // Rejects torrent names that resolve outside oldmaps, e.g. through "..", and falls
            // back to a full download.
            if (!isInsideDir(oldMapsDir, currentFile)) {
                channel.log(LoggerChannel.LT_ERROR, "Invalid file path " + curPath);
                mapsDownload.getDiskManagerFileInfo(fileIndex).setSkipped(false);
                return (false);
            }
            long currentSize = 0;
            channel.log("Updating file " + torrentFile.getName() + " from " + currentFile.getPath());
            status.setLabelText("Updating file " + torrentFile.getName() + " from " + currentFile.getPath());
            // Kept skipped while it is being patched so the client does not write to this file
            // meanwhile.
            mapsDownload.getDiskManagerFileInfo(fileIndex).setSkipped(true);

            if (currentFile.exists()) {
                currentSize = currentFile.length();
                // The delta is chosen by map folder and current size; e.g.
                // oldmaps/europe/gmapsupp.img of 123456 bytes looks for europe_123456.delta.gz.
                String diffName = currentFile.getParentFile().getName() + "_" + currentSize + ".delta.gz";
                channel.log("Searching for file " + diffName);
                if (diffs.containsKey(diffName)) {
                    String link = diffs.get(diffName);
                    String hash = difftorrents.get(link);
                    // The hash from the info page is hex text; hexToBytes turns it into the byte
                    // form that getDownload expects.
                    byte[] binhash = WKBReader.hexToBytes(hash);

                    try {
                        diffsDownload = pluginInterface.getDownloadManager().getDownload(binhash);
                    } catch (DownloadException ex) {
                    }

                    if (diffsDownload == null) {
                        try {
                            // download torrent and start only selected file - diff
                            diffsDownload = update_torrent(new URL(link));
                            if (diffsDownload != null) {
                                DiskManagerFileInfo[] files = diffsDownload.getDiskManagerFileInfo();

                                // set filesSkipped to true for all files and only selected diff file will be downloaded
                                for (i = 0; i < files.length; i++) {
                                    files[i].setSkipped(true);
                                }
                            }
                        } catch (MalformedURLException ex) {
                            channel.log("Invalid URL " + link);
                        }
                    }
                }

                if (diffsDownload != null) {
                    int diffFileIndex = -1;
                    // find download diff file in torrent files
                    for (i = 0; i < diffsDownload.getDiskManagerFileInfo().length; i++) {
                        DiskManagerFileInfo fileInfo = diffsDownload.getDiskManagerFileInfo(i);
                        // Matched by file name alone; when no file matches, the code below falls
                        // back to a full download.
                        if (fileInfo.getFile().getName().equals(diffName)) {
                            fileInfo.setSkipped(false); // download only diffFile

                            diffFileIndex = i;
                        }
                    }
                    if (diffFileIndex == -1) {
                        mapsDownload.getDiskManagerFileInfo(fileIndex).setSkipped(false);
                        return (false);
                    }
                    // start diff download if stopped
                    if (diffsDownload.getState() == Download.ST_STOPPED) {
                        channel.log("Starting " + diffName + " download.");
                        diffsDownload.startDownload(true);
                    }
                    DiskManagerFileInfo fileInfo = diffsDownload.getDiskManagerFileInfo(diffFileIndex);
                    // wait until delta file is downloaded and display % progress
                    DecimalFormat df = new DecimalFormat("0.00");
                    // Polls until all bytes of the delta file are present; e.g. 250 of 1000 bytes
                    // logs "25.00 %".
                    while (fileInfo.getDownloaded() < fileInfo.getLength()) {
                        float perc = 100 * (float) fileInfo.getDownloaded() / fileInfo.getLength();
                        channel.log(df.format(perc) + " % - downloading " + diffName + " (" + fileInfo.getDownloaded() + " of " + fileInfo.getLength() + ")");
                        status.setLabelText(df.format(perc) + " % - downloading " + diffName + " (" + fileInfo.getDownloaded() + " of " + fileInfo.getLength() + ")");
                        if (stopDownload) {
                            try {
                                diffsDownload.stop();
                            } catch (DownloadException ex) {
                                channel.log("Can't stop download.", ex);
                            }
                            channel.log("Download stopped");
                            return (false);
                        }
                        try {
                            Thread.sleep(TICK_INTERVAL);
                        } catch (InterruptedException ex) {
                            channel.log("Interrupted.", ex);
                        }
                    }

                    // now patch the current file with delta file
                    File diffFile = fileInfo.getFile();
                    // The patched output goes to gmapsupp.img in the data folder; any leftover
                    // from an earlier attempt is removed first.
                    File destFile = new File(datadir.getValue() + "/gmapsupp.img");
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    GDiffPatcher patcher = new GDiffPatcher();

                    status.setLabelText("Applying delta patch (can take some time)..." + diffName);
                    channel.log("Applying delta patch (this can take some time)...");
                    try {

                        // GDiff patching needs random access to the old file and a sequential
                        // delta, which here is gunzipped on the fly.
                        SeekableSource source = new RandomAccessFileSeekableSource(new RandomAccessFile(currentFile, "r"));

                        InputStream delta = new GZIPInputStream(new BufferedInputStream(new FileInputStream(diffFile)));
                        OutputStream target = new BufferedOutputStream(new FileOutputStream(destFile));

                        patcher.patch(source, delta, target);
                        source.close();
                        delta.close();
                        target.close();

                    } catch (IOException ex) {
                        channel.log("Error patching old gmapsupp.img", ex);
                        mapsDownload.getDiskManagerFileInfo(fileIndex).setSkipped(false);
                        return (false);
                    }

                    status.setLabelText("gmapsupp.img patched.");
                    channel.log("gmapsupp.img patched.");

                    Thread.sleep(500);
                    // File.renameTo does not replace an existing file on every platform, so the
                    // old file is deleted before the patched one is moved into its place.
                    if (!currentFile.delete()) {
                        channel.log(LoggerChannel.LT_ERROR, "Can't delete file " + currentFile.getPath());
                        return (false);
                    }
                    if (!destFile.renameTo(currentFile)) {
                        channel.log(LoggerChannel.LT_ERROR, "Can't move file " + destFile.getPath() + " to " + currentFile.getPath());
                        return (false);
                    }
                    // do the check of file in maps torrent
                    boolean downloadActive;
                    // Only a patched file whose size equals the torrent entry has reached the
                    // torrent's version and is copied over; otherwise it stays in oldmaps and the
                    // next pass looks for a delta from its new size.
                    if (currentFile.length() == mapsDownload.getDiskManagerFileInfo(fileIndex).getLength()) {

                        // Remembers whether the torrent was running so it can be started again
                        // after the copy.
                        downloadActive = (mapsDownload.getState() != Download.ST_STOPPED);
                        if (downloadActive) {
                            channel.log("Stopping maps torrent download.");
                            try {
                                mapsDownload.stop();
                            } catch (DownloadException ex) {
                                channel.log("Can't stop maps download.", ex);
                            }
                        }
                        recheckNeeded = true;
                        // The torrent's copy is skipped and deleted before being rewritten, so the
                        // client is not writing the same file.
                        mapsDownload.getDiskManagerFileInfo(fileIndex).setSkipped(true);
                        if (!mapsDownload.getDiskManagerFileInfo(fileIndex).getFile().delete()) {
                            channel.log("Can't delete " + mapsDownload.getDiskManagerFileInfo(fileIndex).getFile().getPath());
                        }
                        File mapdir = mapsDownload.getDiskManagerFileInfo(fileIndex).getFile().getParentFile();
                        if (!mapdir.exists()) {
                            mapdir.mkdirs();
                        }


                        channel.log("Replacing maps file with patched " + currentFile.getPath());

                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = new BufferedInputStream(new FileInputStream(currentFile));
                            out = new BufferedOutputStream(new FileOutputStream(
                                    mapsDownload.getDiskManagerFileInfo(fileIndex).getFile()));
                            int c;

                            while ((c = in.read()) != -1) {
                                out.write(c);
                            }
                            in.close();
                            out.close();
                        } catch (IOException ex) {
                            channel.log(LoggerChannel.LT_ERROR, "Can't copy file " + currentFile.getPath() + " to " + mapsDownload.getDiskManagerFileInfo(fileIndex).getFile().getPath());
                        }
                        if (downloadActive) {
                            channel.log("Starting maps download.");
                            mapsDownload.startDownload(true);
                        }
                    }
                    // run recheck on updated file and re-run download
                    if (recheckNeeded) {
                        // A running torrent is stopped and polled each second until it reports
                        // ST_STOPPED; if stopDownload is raised first, the recheck is abandoned
                        // and false is returned.
                        if (mapsDownload.getState() != Download.ST_STOPPED) {
                            channel.log("Stopping maps torrent download.");
                            try {
                                mapsDownload.stop();
                            } catch (DownloadException ex) {
                                channel.log("Can't stop maps download.", ex);
                            }
                            boolean startrecheck = false;
                            do {
                                if (mapsDownload.getState() == Download.ST_STOPPED) {
                                    startrecheck = true;
                                    break;
                                }
                                Thread.sleep(1000);
                            } while (!stopDownload);
                            if (!startrecheck) {
                                return (false);
                            }
                        }
                        // enable in download only selected file to recheck
                        mapsDownload.getDiskManagerFileInfo(fileIndex).setSkipped(false);
                        try {
                            channel.log("Recheck maps data");
                            mapsDownload.recheckData();
                        } catch (DownloadException ex) {
                            channel.log("Can't recheck maps data.", ex);
                        }
                        try {
                            Thread.sleep(1 * 1000L);
                        } catch (InterruptedException ex) {
                        }
                        // wait while recheck is finished
                        while (mapsDownload.getState() == Download.ST_PREPARING) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException ex) {
                            }
                        }
                        status.setLabelText("Starting maps download.");
                        channel.log("Starting maps download.");
                        mapsDownload.startDownload(true);
                    }
                    // True tells update_maps to run another pass, since a further delta may exist
                    // for the new size.
                    return (true);
                }
            }
            // Reached when the old file is missing, no delta matches its size, or the delta
            // torrent could not be obtained; the map is then downloaded whole.
            mapsDownload.getDiskManagerFileInfo(fileIndex).setSkipped(false);
            return (false);

        } catch (Exception ex) {
            // Any other exception, including an interrupt during the sleeps above, stops the whole
            // update instead of only this file.
            channel.log(ex);
            stop_update();
            return (false);
        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments and links are resolved first. The
     * separator is appended so a sibling such as /data/oldmaps2 is not taken as inside
     * /data/oldmaps; an IOException counts as outside.
     */
    private boolean isInsideDir(File dir, File f) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Deletes children recursively, then the folder itself; only the last delete's result is
     * returned, and it is false when any child could not be removed, since a non-empty folder
     * cannot be deleted.
     */
    boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }
}
