/*
 * Base for the Robolectric tests. A @Before hook resets static state that would otherwise leak
 * from one test into the next. Helpers launch the activity, edit settings, advance the main
 * looper's clock and inspect the recorded logs and the calls kept in QtSide.calls. Subclasses call
 * launch first, then the helpers in the order of the scenario.
 */
package com.bralevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.bralevo.xmlParser.JavaXMLParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh settings reader and Qt side for each test, PokerActivity launched
 * as Android does, settings changed after they were read, time passing on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set by launch; tests use it for lifecycle steps, configuration changes and new intents after
     * the launch.
     */
    protected ActivityController<PokerActivity> controller;

    @Before
    public void resetAppState() {
        QtSide.calls.clear();
        // With the singleton cleared, the next getInstance builds an empty reader, so settings
        // read or edited in an earlier test do not carry over.
        ReflectionHelpers.setStaticField(JavaXMLParser.class, "m_instance", null);
        // FileProvider caches its roots, which lie in each test's own temporary folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // As on a phone, the public folders (Pictures, Download) lie in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
    }

    /** The user's answer to the pending permission request, as Android delivers it. */
    protected static void answer(Activity activity, int requestCode, String[] permissions, int... results) {
        // Clears the flag Activity keeps while a request is outstanding, so a request made from
        // within the answer handler is not refused as a duplicate.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(requestCode, permissions, results);
    }

    protected PokerActivity launch(Intent intent) {
        // setup drives create, start, post-create, resume and visible, so the returned activity is
        // fully resumed with its window attached.
        controller = Robolectric.buildActivity(PokerActivity.class, intent).setup();
        return controller.get();
    }

    protected static void setting(String key, String value) {
        // Writes straight into the reader's table after launch has read the file, changing what
        // later lookups return.
        Properties values = ReflectionHelpers.getField(JavaXMLParser.getInstance(), "m_values");
        values.setProperty(key, value);
    }

    protected static void idle(long millis) {
        // Advances the paused looper's clock and runs the tasks that are due by then. Example:
        // idle(999) and then idle(1) reach a task posted for 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> String.valueOf(log.msg).contains(text));
    }

    /** Runs the main looper until the Qt side has received count calls named name, for at most 5 s. */
    protected static List<String> awaitQt(String name, int count) throws InterruptedException {
        // The sleep between rounds lets other threads, such as a download thread, add calls. After
        // the last round the list may still hold fewer than count entries, and callers must check
        // that.
        for (int i = 0; i < 100 && qt(name).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return qt(name);
    }

    /** The calls the Qt side received under this name, each as "name(arg, ...)". */
    protected static List<String> qt(String name) {
        // Other threads may add calls at the same time, so the list is locked while it is
        // streamed.
        synchronized (QtSide.calls) {
            return QtSide.calls.stream().filter(call -> call.startsWith(name + "(")).collect(Collectors.toList());
        }
    }
}
