/*
 * Robolectric tests of the launch-and-update flow against a local HTTP server that serves a
 * temporary folder. Each test lays out a release there, launches SangoActivity and follows the
 * screens it leads to. The update work runs on a background thread while the screens change on the
 * main looper, so the tests wait through Phone.next or by polling the update screen's text. The
 * app's files folder keeps what earlier launches wrote, so the steps within one test build on each
 * other.
 */
package com.rendarex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendarex.SangoWar.SangoActivity;
import com.rendarex.phone.Phone;
import com.rendarex.phone.UpdateServer;
import com.tz.hhzl.baidu.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Expected to match the bundled main.lua byte for byte, so a release listing these bytes has
     * nothing new to download.
     */
    private static final String BUNDLED = "-- game script, as bundled\nprint(\"SangoWar\")\n";

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        // Started on each test's fresh folder, so no release exists until the test writes one.
        UpdateServer.serve(server.getRoot());
    }

    /** The server's release "r": its version.xml lists entries, its files lie under r/files/. */
    private void release(int version, int soDownload, String entries) throws Exception {
        // download_dir.php answers with the release folder name, and the version.xml in that
        // folder points download_url at r/files/.
        write("user/download_dir.php", "r".getBytes());
        write("r/version.xml", ("<data><version>" + version + "</version><so_download>" + soDownload
                + "</so_download><download_url>http://127.0.0.1:" + UpdateServer.PORT + "/r/files/</download_url>"
                + entries + "</data>").getBytes());
    }

    /** Puts a file on the server and gives its version.xml entry. */
    private String entry(String dir, String name, byte[] data) throws Exception {
        write("r/files/" + dir + "/" + name, data);
        // The MD5 is written as 32 lowercase hex digits, zero-padded. Signum 1 keeps a leading 1
        // bit from making the BigInteger negative.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        // Each entry gives the name, the size in bytes, the MD5 and the folder; the app is
        // expected to save the file under that same folder.
        return "<f><n>" + name + "</n><s>" + data.length + "</s><m>" + md5 + "</m><d>" + dir + "</d></f>";
    }

    private void write(String path, byte[] data) throws Exception {
        File file = new File(server.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private Activity launch() throws Exception {
        // Phone.next gets 20000 as its limit; the tests treat its result as the screen that the
        // launch leads to.
        return Phone.next(Robolectric.buildActivity(SangoActivity.class).setup().get(), 20000);
    }

    private static String text(Activity update) {
        return ((TextView) update.findViewById(R.id.txt_update)).getText().toString();
    }

    /** Runs the update screen until it shows expected, and gives what it shows then. */
    private String waitForText(Activity update, String expected) throws Exception {
        // Both steps are needed: idleFor runs what the worker thread posted to the main looper,
        // and the real sleep gives that thread time to work. After 20000 ms it gives up and
        // returns whatever is shown, so a mismatch fails with the actual text.
        for (int waited = 0; waited < 20000 && !text(update).equals(expected); waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return text(update);
    }

    @Test
    public void launchExportsTheBundleAndOpensTheGameWhenNothingDiffers() throws Exception {
        // The only listed file equals the bundled one, so the launch goes straight to the game.
        release(1, 0, entry("script", "main.lua", BUNDLED.getBytes(StandardCharsets.UTF_8)));
        assertTrue(launch() instanceof GameActivity);
        File files = app.getFilesDir();
        assertTrue(new File(files, "version.xml").exists());
        assertTrue(new File(files, "firstSo.xml").exists());
        assertEquals(BUNDLED, new String(Files.readAllBytes(new File(files, "script/main.lua").toPath()), "UTF-8"));
    }

    @Test
    public void updateDownloadsChangedFilesSavesTheVersionAndOpensTheGame() throws Exception {
        byte[] script = "print(\"new\")\n".getBytes();
        byte[] image = new byte[5000];
        // Two changed files, a 13-byte script and 5000 zero bytes, for 5013 bytes in all.
        release(1, 0, entry("script", "main.lua", script) + entry("ui", "bg.png", image));
        Activity sango = Robolectric.buildActivity(SangoActivity.class).setup().get();
        Activity update = Phone.next(sango, 20000);
        assertTrue(update instanceof UpdateActivity);

        assertTrue(Phone.next(update, 20000) instanceof GameActivity);
        File files = app.getFilesDir();
        assertArrayEquals(script, Files.readAllBytes(new File(files, "script/main.lua").toPath()));
        assertArrayEquals(image, Files.readAllBytes(new File(files, "ui/bg.png").toPath()));
        ProgressBar bar = update.findViewById(R.id.pro_update);
        // The bar counts bytes: its maximum is 13 + 5000 = 5013 and it ends full.
        assertEquals(script.length + image.length, bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(app.getString(R.string.update_no_error), text(update));
        // The server's version.xml replaces the local one, so the relaunch below finds nothing
        // new.
        assertTrue(new String(Files.readAllBytes(new File(files, "version.xml").toPath())).contains("bg.png"));
        assertTrue(update.isFinishing());
        assertTrue(sango.isFinishing());

        assertTrue(launch() instanceof GameActivity);
    }

    @Test
    public void anUpdateOverSixMegabytesAsksFirst() throws Exception {
        // 7,000,000 bytes / 1,048,576 = 6.676..., which is shown as 6.68 between the two prompt
        // strings.
        byte[] big = new byte[7000000];
        release(1, 0, entry("sound", "music.mp3", big));
        Activity sango = Robolectric.buildActivity(SangoActivity.class).setup().get();
        Activity update = Phone.next(sango, 20000);
        String asked = app.getString(R.string.update_file_size) + "6.68" + app.getString(R.string.update_file_size_end);
        assertEquals(asked, waitForText(update, asked));
        assertEquals(View.VISIBLE, update.findViewById(R.id.btn_left).getVisibility());
        assertEquals(View.INVISIBLE, update.findViewById(R.id.btn_start).getVisibility());

        // Declining with the left button closes both screens and downloads nothing.
        update.findViewById(R.id.btn_left).performClick();
        assertTrue(update.isFinishing());
        assertTrue(sango.isFinishing());
        assertFalse(new File(app.getFilesDir(), "sound/music.mp3").exists());

        // The next launch asks again; accepting with the right button downloads the file and opens
        // the game.
        update = launch();
        waitForText(update, asked);
        update.findViewById(R.id.btn_right).performClick();
        assertTrue(Phone.next(update, 20000) instanceof GameActivity);
        assertEquals(big.length, new File(app.getFilesDir(), "sound/music.mp3").length());
    }

    /** Launches, and checks that the update screen comes to show the text of resource id. */
    private Activity assertShown(int id) throws Exception {
        Activity update = launch();
        assertTrue(update instanceof UpdateActivity);
        assertEquals(app.getString(id), waitForText(update, app.getString(id)));
        return update;
    }

    @Test
    public void updateErrorsShowTheirTextAndRestartRelaunches() throws Exception {
        // Each case launches again, and what earlier cases left in the app's files stays, so the
        // order of the cases matters.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertShown(R.string.update_network);
        shadowOf(cm).setActiveNetworkInfo(online);

        // No release exists on the server yet, so the remote data cannot be parsed.
        assertShown(R.string.update_parse_remote_data);

        // A release with version 2 is reported as not compatible.
        release(2, 0, "");
        assertShown(R.string.update_no_compatible);

        // The file is listed but missing on the server, which fails the download.
        release(1, 0, entry("script", "main.lua", "print(1)".getBytes()));
        new File(server.getRoot(), "r/files/script/main.lua").delete();
        assertShown(R.string.update_download_file);

        // Only the MD5 check can fail here.
        write("r/files/script/main.lua", "print(2)".getBytes()); // same size, other md5
        assertShown(R.string.update_download_file);

        // The launch is expected to keep this corrupt file rather than export over it, so the
        // local data cannot be parsed.
        Files.write(new File(app.getFilesDir(), "version.xml").toPath(), "not xml".getBytes());
        Activity update = assertShown(R.string.update_parse_local_data);

        // The start button then starts SangoActivity again and kills this process.
        update.findViewById(R.id.btn_start).performClick();
        assertEquals(SangoActivity.class.getName(),
                shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aChangedGameLibraryIsDownloadedUnzippedAndLoaded() throws Exception {
        // A real game library, which must already be built into target/native.
        byte[] library = Files.readAllBytes(new File("target/native/libclient.so").toPath());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("libclient.so"));
            out.write(library);
        }
        // Only half of the zip is served, with its size and MD5 taken from that half, so the
        // downloaded file matches its entry. The result is still the download error, and
        // version.xml gains no library entry.
        release(1, 1, entry("armeabi-v7a", "libclient.zip", Arrays.copyOf(zip.toByteArray(), zip.size() / 2)));
        assertShown(R.string.update_download_file);
        assertFalse(new String(Files.readAllBytes(new File(app.getFilesDir(), "version.xml").toPath())).contains("libclient"));

        // With the whole zip served, the libclient.so that ends up in libs must come from the
        // armeabi-v7a zip, not from the armeabi entry's other bytes.
        release(1, 1, entry("armeabi-v7a", "libclient.zip", zip.toByteArray())
                + entry("armeabi", "libclient.zip", "for another CPU".getBytes()));
        Activity update = launch();
        assertTrue(Phone.next(update, 20000) instanceof GameActivity);
        File libs = app.getDir("libs", 0);
        assertArrayEquals(library, Files.readAllBytes(new File(libs, "libclient.so").toPath()));
        assertEquals(zip.size(), new File(libs, "libclient.zip").length());
        // The first client line shows the library was loaded from that path.
        assertEquals("loaded(" + new File(libs, "libclient.so").getPath() + ")",
                ShadowLog.getLogsForTag("client").get(0).msg);
    }

    @Test
    public void theGameLibraryIsNotDownloadedWhenSwitchedOffOrUnchanged() throws Exception {
        // With so_download 0, a changed library entry is not fetched and the game opens.
        release(1, 0, entry("armeabi-v7a", "libclient.zip", "changed".getBytes()));
        assertTrue(launch() instanceof GameActivity);

        // the md5 and size that the bundled firstSo.xml gives for this CPU
        release(1, 1, "<f><n>libclient.zip</n><s>1179648</s><m>6a7f8e9d0c1b2a3f4e5d6c7b8a9f0e1d</m>"
                + "<d>armeabi-v7a</d></f>");
        assertTrue(launch() instanceof GameActivity);
        // Matching the bundled values leaves no zip in libs.
        assertFalse(new File(app.getDir("libs", 0), "libclient.zip").exists());
    }
}
