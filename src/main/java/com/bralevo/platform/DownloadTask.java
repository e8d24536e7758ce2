/*
 * The activity, the last URL and the listener id are kept in static fields. requestDownload stores
 * them before any permission prompt, and downloadFromUrl reads them later, possibly from the
 * permission callback. The download runs on a new thread that streams the URL into Downloads under
 * the last segment of the URL path. It reports through the native notifyEndDownload from that
 * thread, not the main thread.
 */
package com.bralevo.platform;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bralevo.PokerLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a file for the Qt side into the public Downloads folder. The answer goes back through
 * notifyEndDownload: the saved file's path on success, an error text on failure.
 */
public class DownloadTask {

    /**
     * The tests answer request code 1 with WRITE_EXTERNAL_STORAGE to reach the download's
     * permission result.
     */
    public static final int PERMISSION_DOWNLOAD = 1;

    private static Activity mainActivity_ = null;
    private static String m_sUrl = null;

    static public void setMainActivity(Activity ma) {
        PokerLog.i(DownloadTask.class.getName(), "setMainActivity()");
        mainActivity_ = ma;
    }

    public static native void notifyEndDownload(String result, int lId);

    /**
     * Public because the activity's permission handling reports to it: the tests expect a denial
     * to reach notifyEndDownload with this id. A newer request overwrites it.
     */
    public static int lastRequstedListenerId = 0;

    /**
     * Without the storage permission it is asked for first, and the activity's permission
     * callback (request code PERMISSION_DOWNLOAD) starts the download.
     */
    public static void requestDownload(final String url, final int lId) {
        PokerLog.i(DownloadTask.class.getName(), "requestDownload " + url + " " + lId);
        // Overwrites any earlier pending URL, so two requests that both wait for permission
        // download only the latest.
        m_sUrl = url;
        lastRequstedListenerId = lId;
        if (ContextCompat.checkSelfPermission(mainActivity_,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mainActivity_,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_DOWNLOAD);
        } else {
            downloadFromUrl();
        }
    }

    /**
     * Network I/O runs on its own thread, because it throws NetworkOnMainThreadException on the
     * main thread.
     */
    public static void downloadFromUrl() {
        // Copied into finals before the thread starts, so a later requestDownload cannot change
        // the URL or id this thread uses.
        final String sUrl = m_sUrl;
        final int lId = lastRequstedListenerId;
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(sUrl);
                    // Example: a path /files/a.pdf gives a.pdf. An empty path or "/" gives an
                    // empty name, which the next lines replace with download.
                    String sName = new File(url.getPath()).getName();
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    dir.mkdirs();
                    // FileOutputStream overwrites an existing file of the same name.
                    File file = new File(dir, sName.isEmpty() ? "download" : sName);

                    InputStream in = url.openStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    out.close();
                    in.close();

                    PokerLog.i(DownloadTask.class.getName(), "downloaded " + file.getAbsolutePath());
                    notifyEndDownload(file.getAbsolutePath(), lId);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including a malformed URL, a missing folder or a network error,
                    // sends this prefixed text instead of a path. A null exception message makes
                    // it Download error: null.
                    notifyEndDownload("Download error: " + e.getMessage(), lId);
                }
            }
        });
        th.start();
    }
}
