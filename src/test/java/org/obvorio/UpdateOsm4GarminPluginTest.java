package org.obvorio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.nothome.delta.Delta;
import com.sun.net.httpserver.HttpServer;

import standin.OsmSite;

// Each test runs the plugin in the stand-in host, as its own process, against the stand-in site.
public class UpdateOsm4GarminPluginTest {

    /**
     * Names of two diff folders; OsmSite links every folder named this way from the blog's
     * download page in sorted order, so D1 is listed before D2.
     */
    private static final String D1 = "20101001_0000_to_20101008_0000";
    private static final String D2 = "20101008_0000_to_20101015_0000";

    /**
     * JUnit creates a new empty directory for each test and removes it afterwards, so no files
     * carry over between tests.
     */
    @TempDir
    File dir;
    /**
     * Folder served by OsmSite; files written here become torrents, diffs and web-seed data at the
     * next request.
     */
    private File site;
    private File home;
    /**
     * Downloads folder under home, where tests place older maps before a start and read the
     * resulting maps and oldmaps afterwards.
     */
    private File data;
    private HttpServer server;
    /**
     * The fixed seed 7 makes the map bytes the same on every run, though they still depend on the
     * order of random calls within a test.
     */
    private final Random random = new Random(7);
    /**
     * Every started Host lands here so stop can close it; a test that closes a host itself removes
     * it from the list first.
     */
    private final List<Host> hosts = new ArrayList<Host>();

    @BeforeEach
    void startSite() throws IOException {
        site = new File(dir, "site");
        home = new File(dir, "home");
        data = new File(home, "downloads");
        // Port 0 lets the system pick a free port; Host reads the real one from
        // server.getAddress().
        server = OsmSite.start(0, site);
    }

    @AfterEach
    void stop() throws Exception {
        // Hosts quit before the server stops, and close waits up to 10 seconds for each live
        // process.
        for (Host host : hosts) {
            host.close();
        }
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    void startShowsOneBoxPerMapAndTheMenuOpensThePage() throws Exception {
        // Both folders belong to one maps torrent whose files are sorted by path, so alps becomes
        // file0 and czech file1; with only two maps, no file2 box may appear.
        write(site, "maps/alps/gmapsupp.img", random(3000));
        write(site, "maps/czech/gmapsupp.img", random(2000));
        Host host = start();
        host.await("Maps initialization finished.");
        String page = host.page();
        assertTrue(page.contains("osm4garmin.file0 [alps] = false\n"), page);
        assertTrue(page.contains("osm4garmin.file1 [czech] = false\n"), page);
        assertFalse(page.contains("osm4garmin.file2"), page);
        // After the menu command the page appears again, checked here by its header and by the
        // czech box line.
        host.send("menu");
        host.await("== Update OSM maps for Garmin ==");
        host.await("osm4garmin.file1 [czech]");
    }

    @Test
    void theUpdateRunsWhenTheMapsTorrentComesAfterAFailedDownload() throws Exception {
        // With no maps folder on the site, OsmSite answers the torrent URL with a 404 text body,
        // which is not a torrent, hence the error line.
        Host host = start();
        host.await("Malformed torrent file");
        host.send("click osm4garmin.run.label");
        host.await("Update finished.");
        // OsmSite builds torrents from the folder at each request, so the second click finds a
        // valid maps torrent.
        write(site, "maps/alps/gmapsupp.img", random(3000));
        host.send("click osm4garmin.run.label");
        host.await("Maps initialization finished.");
        host.await("Update finished.");
    }

    @Test
    void newMapsTorrentMovesOldMapsAndCopiesBackTheUnchangedOnes() throws Exception {
        // czech is identical on the site and locally while alps differs, so only alps counts as
        // changed by the new torrent.
        byte[] czech = random(2000);
        byte[] oldAlps = random(2500);
        write(site, "maps/alps/gmapsupp.img", random(3000));
        write(site, "maps/czech/gmapsupp.img", czech);
        write(data, "maps/alps/gmapsupp.img", oldAlps);
        write(data, "maps/czech/gmapsupp.img", czech);
        start().await("Maps initialization finished.");
        assertArrayEquals(oldAlps, read(data, "oldmaps/alps/gmapsupp.img"));
        assertArrayEquals(czech, read(data, "maps/czech/gmapsupp.img"));
        // No box is ticked here, and the changed alps map is only moved out of maps, not fetched.
        assertFalse(new File(data, "maps/alps/gmapsupp.img").exists());

        // the same torrent at the next start is kept: the old maps stay
        hosts.remove(0).close();
        start().await("torrent already installed.");
        assertArrayEquals(oldAlps, read(data, "oldmaps/alps/gmapsupp.img"));
    }

    @Test
    void updatePatchesSelectedMapsAndDownloadsTheOthersWhole() throws Exception {
        // Each alps version extends the previous one: alps0 is 3000 bytes, alps1 3500 and alps2
        // 4200, matching the lengths in the delta names below.
        byte[] alps0 = random(3000);
        byte[] alps1 = append(alps0, random(500));
        byte[] alps2 = append(alps1, random(700));
        byte[] denmark = random(1500);
        byte[] estonia = random(1800);
        byte[] oldFinland = random(1400);
        byte[] finland = random(1600);
        write(site, "maps/alps/gmapsupp.img", alps2);
        write(site, "maps/czech/gmapsupp.img", random(2000));
        write(site, "maps/denmark/gmapsupp.img", denmark);
        write(site, "maps/estonia/gmapsupp.img", estonia);
        write(site, "maps/finland/gmapsupp.img", finland);
        // A delta is named after its map and the length of the file it applies to: alps_3000 turns
        // the local 3000-byte alps0 into alps1, and alps_3500 turns alps1 into alps2, so alps is
        // patched twice in a row.
        write(site, D1 + "/alps_3000.delta.gz", delta(alps0, alps1));
        write(site, D2 + "/alps_3500.delta.gz", delta(alps1, alps2));
        // The estonia delta fits a 999-byte file, but the local file is 1234 bytes, so estonia has
        // to come whole from the web seed.
        write(site, D1 + "/estonia_999.delta.gz", delta(random(999), estonia));
        // Twenty bytes cut the gzip stream short, so the finland patch cannot be applied even
        // though the 1400-byte length matches; finland is then fetched whole, and the old copy
        // stays in oldmaps.
        write(site, D2 + "/finland_1400.delta.gz", Arrays.copyOf(delta(oldFinland, finland), 20)); // truncated
        write(data, "maps/alps/gmapsupp.img", alps0);
        write(data, "maps/estonia/gmapsupp.img", random(1234)); // a version that no delta fits
        write(data, "maps/finland/gmapsupp.img", oldFinland);
        Host host = start();
        host.awaitMaps();
        // Boxes follow the sorted names alps, czech, denmark, estonia and finland, so ticking 0,
        // 2, 3 and 4 selects every map except czech.
        host.send("set osm4garmin.file0 true");
        host.send("set osm4garmin.file2 true");
        host.send("set osm4garmin.file3 true");
        host.send("set osm4garmin.file4 true");
        host.send("click osm4garmin.run.label");
        host.await("Update finished.");
        assertArrayEquals(alps2, read(data, "maps/alps/gmapsupp.img"));
        assertArrayEquals(alps2, read(data, "oldmaps/alps/gmapsupp.img"));
        // Only the two alps patches succeed: the finland delta fails, and estonia has no delta
        // that fits.
        assertEquals(2, host.count("gmapsupp.img patched."));
        assertArrayEquals(denmark, read(data, "maps/denmark/gmapsupp.img"));
        assertArrayEquals(estonia, read(data, "maps/estonia/gmapsupp.img"));
        assertArrayEquals(oldFinland, read(data, "oldmaps/finland/gmapsupp.img"));
        assertArrayEquals(finland, read(data, "maps/finland/gmapsupp.img"));
        assertFalse(new File(data, "maps/czech/gmapsupp.img").exists());
    }

    @Test
    void theButtonStopsTheDailyRepeat() throws Exception {
        write(site, "maps/alps/gmapsupp.img", random(3000));
        Host host = start();
        host.await("Maps initialization finished.");
        // With the repeat box ticked, the run ends in a 24-hour sleep; while it lasts, the boxes
        // are disabled and the run button reads Stop the update.
        host.send("set osm4garmin.repeatdownload true");
        host.send("click osm4garmin.run.label");
        host.await("Sleeping 24 hours until");
        String page = host.page();
        assertTrue(page.contains("osm4garmin.file0 [alps] = false (disabled)\n"), page);
        assertTrue(page.contains("osm4garmin.run.label [Stop the update]"), page);
        // The same button now interrupts the sleep, after which the status label and the button
        // text return to their idle values.
        host.send("click osm4garmin.run.label");
        host.await("Interrupted.");
        host.await("Update finished.");
        page = host.page();
        assertTrue(page.contains("osm4garmin.init [Updating stopped.]\n"), page);
        assertTrue(page.contains("osm4garmin.run.label [Update the selected maps]"), page);
    }

    @Test
    void anUpdateGoesOnAtTheNextStart() throws Exception {
        write(site, "maps/alps/gmapsupp.img", random(3000));
        Host host = start();
        host.await("Maps initialization finished.");
        host.send("click osm4garmin.run.label");
        // The host is closed right after the click, without waiting for the update, so the next
        // start has to resume it on its own.
        host.close();
        host = start();
        host.await("Checking if new maps are available.");
        host.await("Update finished.");
    }

    @Test
    void theChoiceOfMapsIsKeptByNameWhenANewTorrentChangesTheirOrder() throws Exception {
        write(site, "maps/alps/gmapsupp.img", random(3000));
        write(site, "maps/czech/gmapsupp.img", random(2000));
        Host host = start();
        host.awaitMaps();
        // awaitMaps above keeps this tick from being lost in the refresh after initialization;
        // czech is file1 of alps and czech.
        host.send("set osm4garmin.file1 true");
        // belgium sorts between alps and czech, so the torrent fetched at this run shifts czech to
        // file2, and its tick must follow it by name.
        write(site, "maps/belgium/gmapsupp.img", random(1000));
        host.send("click osm4garmin.run.label");
        host.await("Update finished.");
        String page = host.page();
        assertTrue(page.contains("osm4garmin.file0 [alps] = false\n"), page);
        assertTrue(page.contains("osm4garmin.file1 [belgium] = false\n"), page);
        assertTrue(page.contains("osm4garmin.file2 [czech] = true\n"), page);

        // and at a start with a new torrent too
        write(site, "maps/aaland/gmapsupp.img", random(500));
        hosts.remove(0).close();
        host = start();
        host.await("Maps initialization finished.");
        page = host.page();
        assertTrue(page.contains("osm4garmin.file1 [alps] = false\n"), page);
        assertTrue(page.contains("osm4garmin.file3 [czech] = true\n"), page);
    }

    /**
     * The host is registered before the test goes on, so stop closes it even if a later assertion
     * fails.
     */
    private Host start() throws IOException {
        Host host = new Host();
        hosts.add(host);
        return host;
    }

    private byte[] random(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Concatenates two arrays; used to make each alps version a longer copy of the previous one.
     */
    private static byte[] append(byte[] first, byte[] second) {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /**
     * Computes a binary delta that turns from into to and gzips it, giving the .delta.gz content
     * the site serves.
     */
    private static byte[] delta(byte[] from, byte[] to) throws IOException {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(new Delta().compute(from, to));
        }
        return gz.toByteArray();
    }

    private static void write(File base, String path, byte[] bytes) throws IOException {
        File file = new File(base, path);
        // Creates missing parent folders, so tests can write any nested path under site or data.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static byte[] read(File base, String path) throws IOException {
        return Files.readAllBytes(new File(base, path).toPath());
    }

    // the stand-in host started on <dir>/home as the README says, with the site as its proxy
    private class Host implements AutoCloseable {
        /**
         * The reader thread fills this list while the test thread reads it; loops over it lock the
         * list, as a synchronized list requires for iteration.
         */
        private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        private final Process process;
        /**
         * Index of the first line not yet consumed by await; it only moves forward.
         */
        private int awaited;

        Host() throws IOException {
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dhttp.proxyHost=127.0.0.1",
                    "-Dhttp.proxyPort=" + server.getAddress().getPort(), "-cp", System.getProperty("java.class.path"),
                    "standin.VuzeStandIn", home.getPath()).redirectErrorStream(true).start();
            // Copies each output line into lines until the process ends; reading also keeps the
            // child from blocking on a full output pipe, and as a daemon the thread does not keep
            // the test JVM alive.
            Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = out.readLine()) != null) {
                        lines.add(line);
                    }
                } catch (IOException ex) {
                    lines.add(ex.toString());
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void send(String command) throws IOException {
            // Each command is one line, and the flush pushes it through the buffered pipe at once.
            process.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().flush();
        }

        // waits for the next line, after the last one awaited, that holds the text
        void await(String text) throws InterruptedException {
            // Polls every 100 ms for up to 60 seconds, each pass scanning lines from the cursor
            // on; a match moves the cursor past itself, so for lines a, b, c and cursor 0,
            // await("b") leaves the cursor at 2, and a later await("a") will not match the earlier
            // a.
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                synchronized (lines) {
                    for (; awaited < lines.size(); awaited++) {
                        if (lines.get(awaited).contains(text)) {
                            awaited++;
                            return;
                        }
                    }
                }
            }
            // The failure message lists every line printed so far.
            fail("No line with \"" + text + "\" in:\n" + String.join("\n", lines));
        }

        // the plugin refreshes its boxes right after this line: a box ticked meanwhile would be lost
        void awaitMaps() throws InterruptedException {
            await("Maps initialization finished.");
            Thread.sleep(1000);
        }

        /**
         * Returns the page printed by show, from its first line holding == through the
         * repeatdownload line, which is taken as the page's last line; the trailing newline lets
         * callers match a whole last line ending in a newline.
         */
        String page() throws Exception {
            send("show");
            await("== ");
            // await has already moved past the header line, so the header sits one index back.
            int from = awaited - 1;
            await("osm4garmin.repeatdownload [");
            return String.join("\n", lines.subList(from, awaited)) + "\n";
        }

        /**
         * Counts matches over all lines ever printed, ignoring the await cursor.
         */
        long count(String text) {
            synchronized (lines) {
                return lines.stream().filter(line -> line.contains(text)).count();
            }
        }

        public void close() throws Exception {
            // A process that already ended needs nothing; otherwise it is asked to quit first and
            // killed if it is still alive after 10 seconds.
            if (process.isAlive()) {
                send("quit");
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            }
        }
    }
}
