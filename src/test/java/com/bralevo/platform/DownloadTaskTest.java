/*
 * Checks DownloadTask end to end against a loopback HTTP server that serve() starts before each
 * test and stop() frees after it. The first test expects requestDownload to ask for storage with
 * request code 1, and only once that is granted and answered to save the body into the public
 * Downloads folder and report notifyEndDownload with the saved path and the caller's id. The
 * second expects a failed fetch to be reported through the same call, with a "Download error: "
 * message and the id.
 */
package com.bralevo.platform;

import android.Manifest;
import android.content.Intent;

import com.bralevo.AppTest;
import com.bralevo.PokerActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTaskTest extends AppTest {

    private HttpServer m_server;
    private String m_base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, so runs never clash; backlog 0 takes the system
        // default.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/rules.txt", exchange -> {
            byte[] body = "Texas hold'em".getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, 13 for this text, and the headers must be sent before
            // the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        m_server.start();
        // Built from the port actually bound, since 0 was requested.
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    @After
    public void stop() {
        m_server.stop(0);
    }

    @Test
    public void downloadAsksForStorageThenSavesTheFileIntoDownloads() throws Exception {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        answer(activity, 130, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);

        DownloadTask.requestDownload(m_base + "/rules.txt", 4);
        // The storage request must carry code 1, the code that is answered below.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granted before answering, so a permission check made from the result callback already
        // sees storage allowed.
        shadowOf(activity).grantPermissions(storage);
        answer(activity, 1, storage, 0);

        List<String> end = awaitQt("notifyEndDownload", 1);
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "rules.txt");
        assertEquals("notifyEndDownload(" + saved.getAbsolutePath() + ", 4)", end.get(0));
        assertEquals("Texas hold'em", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void failingUrlReportsAnError() throws Exception {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No context serves this path, so HttpServer answers 404 and the download fails.
        DownloadTask.requestDownload(m_base + "/missing.txt", 5);
        String end = awaitQt("notifyEndDownload", 1).get(0);
        assertTrue(end, end.startsWith("notifyEndDownload(Download error: ") && end.endsWith(", 5)"));
    }
}
