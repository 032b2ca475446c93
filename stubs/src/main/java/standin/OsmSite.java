// Stand-in for the tracker www.osm-tracker.example and the blog osm.blog.example: an HTTP proxy on
// 127.0.0.1 that answers their URLs from a site folder, as the folder is at each request.
// <name>/ makes <name>.torrent (its files sorted by path, web seed under tracker/data/); a folder
// named like 20101001_0000_to_20101008_0000 is a diff folder, linked from the blog's download page.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OsmSite {

    static final String TRACKER = "http://www.osm-tracker.example/tracker/";
    static final int PIECE_LENGTH = 256 * 1024;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in site: proxy on 127.0.0.1:" + args[0] + " for " + args[1]);
    }

    public static HttpServer start(int port, final File site) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, site, exchange.getRequestURI().toString());
            } catch (Exception ex) {
                send(exchange, 500, ex.toString().getBytes(StandardCharsets.UTF_8));
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    private static void answer(HttpExchange exchange, File site, String url) throws Exception {
        String torrents = TRACKER + "torrents/";
        String data = TRACKER + "data/";
        String functions = TRACKER + "torrent_functions.php?url=" + torrents;
        boolean torrentUrl = (url.startsWith(torrents) || url.startsWith(functions)) && url.endsWith(".torrent");
        Map<String, Object> info = torrentUrl ? info(site, url.substring(url.lastIndexOf('/') + 1, url.length() - ".torrent".length())) : null;
        if (url.equals("http://osm.blog.example/download")) {
            StringBuilder page = new StringBuilder("<html><body>\n");
            File[] dirs = site.listFiles((dir, name) -> name.matches("\\d+_\\d+_to_\\d+_\\d+"));
            Arrays.sort(dirs);
            for (File dir : dirs) {
                page.append("<a href=\"").append(torrents).append(dir.getName()).append(".torrent\">").append(dir.getName()).append("</a><br>\n");
            }
            send(exchange, 200, page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
        } else if (info != null && url.startsWith(torrents)) {
            // The torrent has only info and url-list and no announce key, which a tracker's
            // torrent files normally carry.
            Map<String, Object> torrent = new TreeMap<String, Object>();
            torrent.put("info", info);
            torrent.put("url-list", data);
            send(exchange, 200, Bencode.encode(torrent));
        } else if (info != null) {
            StringBuilder page = new StringBuilder("<html><body>\n<TT>");
            page.append(HexFormat.of().formatHex(Bencode.infoHash(info))).append("</TT>\nFiles:\n");
            for (Object file : (List<?>) info.get("files")) {
                Map<?, ?> f = (Map<?, ?>) file;
                page.append(String.join("/", (List<String>) f.get("path"))).append(" ").append(f.get("length")).append("\n");
            }
            send(exchange, 200, page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
        } else if (url.startsWith(data) && new File(site, url.substring(data.length())).isFile()) {
            File file = new File(site, url.substring(data.length()));
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } else {
            // Any other URL is answered with 404 here rather than fetched from its host, unlike a
            // real HTTP proxy.
            send(exchange, 404, ("Not found: " + url).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // the info dictionary of the torrent built from the folder <name>/, or null when there is none
    private static Map<String, Object> info(File site, String name) throws Exception {
        Path dir = new File(site, name).toPath();
        if (!Files.isDirectory(dir)) {
            return null;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir)) {
            paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        List<Object> files = new ArrayList<Object>();
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        byte[] piece = new byte[PIECE_LENGTH];
        int filled = 0;
        for (Path path : paths) {
            Map<String, Object> file = new TreeMap<String, Object>();
            file.put("length", Files.size(path));
            List<String> parts = new ArrayList<String>();
            for (Path part : dir.relativize(path)) {
                parts.add(part.toString());
            }
            file.put("path", parts);
            files.add(file);
            try (InputStream in = Files.newInputStream(path)) {
                int n;
                while ((n = in.readNBytes(piece, filled, PIECE_LENGTH - filled)) > 0) {
                    filled += n;
                    if (filled == PIECE_LENGTH) {
                        pieces.writeBytes(sha1.digest(piece));
                        filled = 0;
                    }
                }
            }
        }
        if (filled > 0) {
            pieces.writeBytes(sha1.digest(Arrays.copyOf(piece, filled)));
        }
        Map<String, Object> info = new TreeMap<String, Object>();
        info.put("name", name);
        info.put("piece length", PIECE_LENGTH);
        info.put("pieces", pieces.toByteArray());
        info.put("files", files);
        return info;
    }
}
