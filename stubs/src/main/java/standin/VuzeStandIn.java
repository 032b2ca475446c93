// Stand-in for the Vuze host: a plain program that loads the plugin named in plugin.properties, gives it
// a PluginInterface (settings, config page, menu, log, threads, URL downloads, torrents and downloads
// fetched from their web seed) and drives the config page from commands read from standard input.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.gudy.azureus2.plugins.Plugin;
import org.gudy.azureus2.plugins.PluginConfig;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.disk.DiskManagerFileInfo;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadException;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.logging.LoggerChannel;
import org.gudy.azureus2.plugins.torrent.Torrent;
import org.gudy.azureus2.plugins.torrent.TorrentException;
import org.gudy.azureus2.plugins.torrent.TorrentFile;
import org.gudy.azureus2.plugins.torrent.TorrentManager;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.ui.config.ActionParameter;
import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.config.DirectoryParameter;
import org.gudy.azureus2.plugins.ui.config.LabelParameter;
import org.gudy.azureus2.plugins.ui.config.Parameter;
import org.gudy.azureus2.plugins.ui.config.ParameterListener;
import org.gudy.azureus2.plugins.ui.config.StringParameter;
import org.gudy.azureus2.plugins.ui.menus.MenuItem;
import org.gudy.azureus2.plugins.ui.menus.MenuItemListener;
import org.gudy.azureus2.plugins.ui.menus.MenuManager;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;
import org.gudy.azureus2.plugins.utils.Utilities;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderException;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderFactory;

public class VuzeStandIn implements PluginInterface, PluginConfig, Logger, UIManager, MenuManager,
        BasicPluginConfigModel, Utilities, ResourceDownloaderFactory, TorrentManager, DownloadManager {

    private static final int ST_DOWNLOADING = 4;
    private static final String DOWNLOAD_KEY = "download."; // settings key of a download: its hash -> its save dir

    private final File home;
    private final File settingsFile;
    private final Properties settings;
    private final ResourceBundle messages;
    private final List<Param> page = new ArrayList<Param>();
    private final List<MenuItemListener> menuListeners = new ArrayList<MenuItemListener>();
    private final List<StandInDownload> downloads = new ArrayList<StandInDownload>();
    private MenuItem menuItem;
    private String menuLabel;
    private String section;

    public VuzeStandIn(File home, ResourceBundle messages) throws IOException {
        this.home = home;
        this.messages = messages;
        Properties defaults = new Properties();
        defaults.setProperty("Default save path", new File(home, "downloads").getPath());
        settings = new Properties(defaults);
        settingsFile = new File(home, "settings.properties");
        if (settingsFile.exists()) {
            try (InputStream in = new FileInputStream(settingsFile)) {
                settings.load(in);
            }
        }
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(DOWNLOAD_KEY)) {
                try {
                    Torrent torrent = createFromBEncodedInputStream(new FileInputStream(torrentFile(key.substring(DOWNLOAD_KEY.length()))));
                    downloads.add(new StandInDownload((StandInTorrent) torrent, new File(settings.getProperty(key))));
                } catch (IOException | TorrentException ex) {
                    System.out.println("standin: can't load download " + key + ": " + ex);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties plugin = new Properties();
        plugin.load(VuzeStandIn.class.getResourceAsStream("/plugin.properties"));
        File home = new File(args[0]);
        home.mkdirs();
        VuzeStandIn host = new VuzeStandIn(home, ResourceBundle.getBundle(plugin.getProperty("plugin.langfile")));
        System.out.println("standin: loading " + plugin.getProperty("plugin.name") + " (" + plugin.getProperty("plugin.id") + ")");
        try {
            ((Plugin) Class.forName(plugin.getProperty("plugin.class")).getDeclaredConstructor().newInstance()).initialize(host);
        } catch (Exception ex) {
            System.out.println("standin: the plugin failed to initialize: " + ex);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            host.command(line.trim().split(" ", 3));
        }
        System.exit(0);
    }

    private void command(String[] words) {
        Param param = words.length > 1 ? find(words[1]) : null;
        if (words[0].equals("show")) {
            showConfigSection(section);
        } else if (words[0].equals("menu") && menuItem != null) {
            System.out.println("standin: menu " + menuLabel);
            for (MenuItemListener listener : menuListeners) {
                listener.selected(menuItem, null);
            }
        } else if ((words[0].equals("set") && words.length == 3) || (words[0].equals("click") && words.length == 2)) {
            if (param == null || !param.enabled) {
                System.out.println("standin: " + words[1] + " is not an enabled parameter of the page");
                return;
            }
            if (words.length == 3) {
                param.set(words[2]);
            }
            for (ParameterListener listener : new ArrayList<ParameterListener>(param.listeners)) {
                listener.parameterChanged(param);
            }
        } else if (words[0].length() > 0) {
            System.out.println("standin: commands are show, menu, set <name> <value>, click <name>, quit");
        }
    }

    private synchronized Param find(String name) {
        for (Param param : page) {
            if (param.name.equals(name) && param.visible) {
                return param;
            }
        }
        return null;
    }

    private String text(String key) {
        return key.equals("_blank") ? "" : messages.containsKey(key) ? messages.getString(key) : key;
    }

    private synchronized void save(String key, String value) {
        if (value == null) {
            settings.remove(key);
        } else if (value.equals(settings.getProperty(key))) {
            return;
        } else {
            settings.setProperty(key, value);
        }
        try (OutputStream out = new FileOutputStream(settingsFile)) {
            settings.store(out, "stand-in host settings");
        } catch (IOException ex) {
            System.out.println("standin: can't save settings: " + ex);
        }
    }

    private File torrentFile(String hex) {
        return new File(home, "torrents/" + hex + ".torrent");
    }

    // PluginInterface: this host is each of the plugin's managers

    public Logger getLogger() {
        return this;
    }

    public UIManager getUIManager() {
        return this;
    }

    public PluginConfig getPluginconfig() {
        return this;
    }

    public Utilities getUtilities() {
        return this;
    }

    public TorrentManager getTorrentManager() {
        return this;
    }

    public DownloadManager getDownloadManager() {
        return this;
    }

    // PluginConfig

    public boolean getPluginBooleanParameter(String key, boolean defaultValue) {
        return Boolean.parseBoolean(settings.getProperty(key, String.valueOf(defaultValue)));
    }

    public void setPluginParameter(String key, boolean value) {
        save(key, String.valueOf(value));
    }

    public String getCoreStringParameter(String key) {
        return settings.getProperty(key);
    }

    // Logger: log lines print as they come

    public LoggerChannel getTimeStampedChannel(final String name) {
        return new LoggerChannel() {
            public void log(String message) {
                System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " [" + name + "] " + message);
            }

            public void log(String message, Throwable error) {
                log(message + " " + error);
            }

            public void log(int logType, String message) {
                log((logType == LT_ERROR ? "ERROR: " : "") + message);
            }

            public void log(Throwable error) {
                log(error.toString());
            }
        };
    }

    // UIManager and MenuManager

    public BasicPluginViewModel createLoggingViewModel(LoggerChannel channel, boolean useDefaultIndicators) {
        // The channel and the indicator flag are ignored and an empty model comes back, unlike
        // Vuze, which builds a view that shows the channel's log. Log lines only reach standard
        // output.
        return new BasicPluginViewModel() {
        };
    }

    public MenuManager getMenuManager() {
        return this;
    }

    public MenuItem addMenuItem(String menuId, String resourceKey) {
        // The menu id is ignored and each call replaces the one stored item, label and returned
        // object. The listeners list is kept across calls, so a second call leaves earlier
        // listeners attached to the new item. Vuze adds each item to the menu it names.
        menuLabel = text(resourceKey);
        menuItem = new MenuItem() {
            public void addListener(MenuItemListener listener) {
                menuListeners.add(listener);
            }
        };
        return menuItem;
    }

    public synchronized void showConfigSection(String sectionId) {
        StringBuilder out = new StringBuilder("== " + text(sectionId) + " ==\n");
        for (Param param : page) {
            if (param.visible) {
                out.append(param.name).append(" [").append(param.label()).append("]");
                out.append(param.value == null ? "" : " = " + param.value).append(param.enabled ? "" : " (disabled)").append("\n");
            }
        }
        System.out.print(out);
    }

    public BasicPluginConfigModel createBasicPluginConfigModel(String sectionName) {
        section = sectionName;
        return this;
    }

    // BasicPluginConfigModel: one page of parameters; a value is kept in the settings under the parameter's name

    public String getSection() {
        return section;
    }

    private synchronized <P extends Param> P add(P param, String defaultValue) {
        param.value = settings.getProperty(param.name, defaultValue);
        page.add(param);
        return param;
    }

    public Parameter addHyperlinkParameter2(String resourceKey, String url) {
        return add(new Param(resourceKey, resourceKey, false), url);
    }

    public DirectoryParameter addDirectoryParameter2(String key, String resourceKey, String defaultValue) {
        return add(new TextParam(key, resourceKey), defaultValue);
    }

    public BooleanParameter addBooleanParameter2(String key, String resourceKey, boolean defaultValue) {
        return add(new BooleanParam(key, resourceKey), String.valueOf(defaultValue));
    }

    public StringParameter addStringParameter2(String key, String resourceKey, String defaultValue) {
        return add(new TextParam(key, resourceKey), defaultValue);
    }

    public LabelParameter addLabelParameter2(String resourceKey) {
        return add(new Param(resourceKey, resourceKey, false), null);
    }

    public ActionParameter addActionParameter2(String labelResourceKey, String actionResourceKey) {
        return add(new Param(labelResourceKey, labelResourceKey, false), text(actionResourceKey));
    }

    private class Param implements ActionParameter, LabelParameter {
        final String name;
        final boolean saved;
        final List<ParameterListener> listeners = new ArrayList<ParameterListener>();
        volatile String labelKey;
        volatile String labelText;
        volatile String value;
        volatile boolean enabled = true;
        volatile boolean visible = true;

        Param(String name, String labelKey, boolean saved) {
            this.name = name;
            this.labelKey = labelKey;
            this.saved = saved;
        }

        String label() {
            return labelText != null ? labelText : text(labelKey);
        }

        void set(String newValue) {
            value = newValue;
            if (saved) {
                save(name, newValue);
            }
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setLabelKey(String resourceKey) {
            labelKey = resourceKey;
            labelText = null;
        }

        public void setLabelText(String text) {
            labelText = text;
        }

        public void addListener(ParameterListener listener) {
            listeners.add(listener);
        }
    }

    private class TextParam extends Param implements StringParameter, DirectoryParameter {
        TextParam(String name, String labelKey) {
            super(name, labelKey, true);
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            set(value);
        }
    }

    private class BooleanParam extends Param implements BooleanParameter {
        BooleanParam(String name, String labelKey) {
            super(name, labelKey, true);
        }

        public boolean getValue() {
            return Boolean.parseBoolean(value);
        }

        public void setValue(boolean value) {
            set(String.valueOf(value));
        }
    }

    // Utilities and ResourceDownloaderFactory: URLs are read with java.net.URL, so the JVM's proxy settings apply

    public void createThread(String name, Runnable target) {
        new Thread(target, name).start();
    }

    public ResourceDownloaderFactory getResourceDownloaderFactory() {
        return this;
    }

    public ResourceDownloader create(final URL url) {
        return new ResourceDownloader() {
            public InputStream download() throws ResourceDownloaderException {
                try (InputStream in = url.openStream()) {
                    return new ByteArrayInputStream(in.readAllBytes());
                } catch (IOException ex) {
                    throw new ResourceDownloaderException("Can't download " + url, ex);
                }
            }
        };
    }

    // TorrentManager

    public Torrent createFromBEncodedInputStream(InputStream data) throws TorrentException {
        if (data == null) {
            throw new TorrentException("No torrent data", null);
        }
        try (InputStream in = data) {
            return new StandInTorrent(in.readAllBytes());
        } catch (Exception ex) {
            throw new TorrentException("Malformed torrent", ex);
        }
    }

    private static String string(Object bencoded) {
        return new String((byte[]) bencoded, StandardCharsets.UTF_8);
    }

    private static class StandInTorrent implements Torrent {
        final byte[] data;
        final byte[] hash;
        final String name;
        final String webSeed;
        final TorrentFile[] files;
        final long[] lengths;

        @SuppressWarnings("unchecked")
        StandInTorrent(byte[] data) throws Exception {
            this.data = data;
            Map<String, Object> meta = (Map<String, Object>) Bencode.decode(data);
            Map<String, Object> info = (Map<String, Object>) meta.get("info");
            hash = Bencode.infoHash(info);
            name = string(info.get("name"));
            // Only a single string is read here. A url-list given as a list of URLs, which BEP 19
            // allows, fails the cast and gives "Malformed torrent".
            webSeed = meta.containsKey("url-list") ? string(meta.get("url-list")) : null;
            // Only multi-file torrents are read. A single-file torrent has no "files" list, so the
            // constructor throws and the torrent is reported as malformed, while Vuze accepts both
            // forms.
            List<Map<String, Object>> list = (List<Map<String, Object>>) info.get("files");
            files = new TorrentFile[list.size()];
            lengths = new long[list.size()];
            for (int i = 0; i < files.length; i++) {
                List<String> path = new ArrayList<String>();
                for (Object part : (List<Object>) list.get(i).get("path")) {
                    path.add(string(part));
                }
                final String fileName = String.join("/", path);
                files[i] = new TorrentFile() {
                    public String getName() {
                        return fileName;
                    }
                };
                lengths[i] = (Long) list.get(i).get("length");
            }
        }

        public byte[] getHash() {
            return hash;
        }

        public String getName() {
            return name;
        }

        public TorrentFile[] getFiles() {
            return files;
        }
    }

    // DownloadManager: the downloads are kept in <home>/torrents and the settings across restarts

    public synchronized Download getDownload(byte[] hash) {
        for (StandInDownload download : downloads) {
            if (Arrays.equals(download.torrent.hash, hash)) {
                return download;
            }
        }
        return null;
    }

    public synchronized Download[] getDownloads() {
        return downloads.toArray(new Download[0]);
    }

    public synchronized Download addDownloadStopped(Torrent torrent, File torrentLocation, File dataLocation) throws DownloadException {
        StandInTorrent t = (StandInTorrent) torrent;
        String hex = HexFormat.of().formatHex(t.hash);
        try {
            torrentFile(hex).getParentFile().mkdirs();
            Files.write(torrentFile(hex).toPath(), t.data);
        } catch (IOException ex) {
            throw new DownloadException("Can't keep torrent " + t.name, ex);
        }
        save(DOWNLOAD_KEY + hex, dataLocation.getPath());
        StandInDownload download = new StandInDownload(t, dataLocation);
        downloads.add(download);
        return download;
    }

    private class StandInDownload implements Download {
        final StandInTorrent torrent;
        final DiskManagerFileInfo[] fileInfos;
        final boolean[] skipped;
        final boolean[] complete;
        volatile int state = ST_STOPPED;

        StandInDownload(StandInTorrent torrent, File saveDir) {
            this.torrent = torrent;
            fileInfos = new DiskManagerFileInfo[torrent.files.length];
            skipped = new boolean[fileInfos.length];
            complete = new boolean[fileInfos.length];
            for (int i = 0; i < fileInfos.length; i++) {
                final int index = i;
                final File file = new File(saveDir, torrent.name + "/" + torrent.files[i].getName());
                fileInfos[i] = new DiskManagerFileInfo() {
                    public File getFile() {
                        return file;
                    }

                    public long getLength() {
                        return torrent.lengths[index];
                    }

                    public long getDownloaded() {
                        // The count is all or nothing, either the file's full length or 0. Vuze
                        // reports the bytes downloaded so far.
                        return complete[index] ? getLength() : 0;
                    }

                    public void setSkipped(boolean skip) {
                        skipped[index] = skip;
                        if (!skip && state == ST_DOWNLOADING) {
                            fetch();
                        }
                    }
                };
            }
        }

        // fetch each file that is wanted and not complete from the web seed: <url-list><torrent name>/<path>
        synchronized void fetch() {
            for (int i = 0; i < fileInfos.length; i++) {
                if (!skipped[i] && !complete[i] && torrent.webSeed != null) {
                    File file = fileInfos[i].getFile();
                    String url = torrent.webSeed + torrent.name + "/" + torrent.files[i].getName();
                    file.getParentFile().mkdirs();
                    try (InputStream in = new URL(url).openStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ex) {
                        System.out.println("standin: can't fetch " + url + ": " + ex);
                    }
                    complete[i] = file.length() == torrent.lengths[i];
                }
            }
        }

        public DiskManagerFileInfo[] getDiskManagerFileInfo() {
            return fileInfos;
        }

        public DiskManagerFileInfo getDiskManagerFileInfo(int index) {
            return fileInfos[index];
        }

        public Torrent getTorrent() {
            return torrent;
        }

        public void remove(boolean deleteTorrent, boolean deleteData) {
            synchronized (VuzeStandIn.this) {
                // Both flags are ignored. The kept torrent copy is always deleted and the data
                // never is, whereas Vuze deletes each only when its flag asks for it.
                downloads.remove(this);
            }
            String hex = HexFormat.of().formatHex(torrent.hash);
            save(DOWNLOAD_KEY + hex, null);
            torrentFile(hex).delete();
        }

        public int getState() {
            return state;
        }

        public void startDownload(boolean force) {
            // The force flag is ignored. The web seed files are fetched in the calling thread
            // before this returns, which differs from Vuze, where a started download runs in the
            // background and also uses peers.
            state = ST_DOWNLOADING;
            fetch();
        }

        public void stop() {
            state = ST_STOPPED;
        }

        public void stopDownload() {
            stop();
        }

        // a plain recheck: a file is complete when it is on disk with the torrent's length
        public synchronized void recheckData() {
            // Only file lengths are compared, with no piece hashes checked as Vuze does. A file of
            // the right length with wrong bytes counts as complete.
            for (int i = 0; i < fileInfos.length; i++) {
                complete[i] = fileInfos[i].getFile().length() == torrent.lengths[i];
            }
        }
    }
}
