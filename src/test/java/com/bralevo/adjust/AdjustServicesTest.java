/*
 * Drives AdjustServices through the app's launch and through direct setMainActivity calls. Results
 * are checked by the log lines written under the Adjust tag and by the cppSetAdjustADID records in
 * QtSide.calls. Settings changed with setting(...) take effect on the next setMainActivity call.
 * The @After step re-enables Adjust so that a test which disables it does not affect the next one.
 */
package com.bralevo.adjust;

import android.app.Activity;
import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.bralevo.AppTest;
import com.bralevo.PokerActivity;
import com.bralevo.QtSide;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdjustServicesTest extends AppTest {

    /**
     * Counts matching entries rather than testing for presence, so the session test can compare
     * the number of lines before and after one more activity start.
     */
    private static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    @After
    public void enableAdjustAgain() {
        // Adjust.setEnabled changes global state, and the opt-out test turns it off.
        Adjust.setEnabled(true);
    }

    @Test
    public void sandboxSetupSendsTheSessionAdidToQtAndTheFcmTokenToAdjust() {
        launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(logged("Adjust", "onCreate pokercz0app1 sandbox log level VERBOSE"));
        assertEquals(Arrays.asList("cppSetAdjustADID(" + Adjust.getAdid() + ")"), qt("cppSetAdjustADID"));
        // Lets queued work run, so the setPushToken line has been logged before it is checked.
        idle(0);
        assertTrue(logged("Adjust", "setPushToken fcm-"));

        long sessions = count("Adjust", "session tracked");
        // A plain Activity taken to resume must add exactly one session line, so session tracking
        // does not depend on PokerActivity.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(sessions + 1, count("Adjust", "session tracked"));
    }

    @Test
    public void productionOptOutDisablesAdjustAndTrackOptOutOnlyWithdrawsConsent() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Cleared so the final check sees only ADID calls made after the production setup.
        QtSide.calls.clear();
        setting("mobile.adjust.production", "true");
        setting("mobile.fdj.local.storage.ids", "false");
        setting("mobile.adjust.opt.out", "true");
        setting("mobile.adjust.track.opt.out", "true");
        AdjustServices.setMainActivity(activity);
        assertTrue(logged("Adjust", "onCreate pokercz0app1 production log level INFO"));
        assertTrue(logged("Adjust", "setEnabled false"));
        assertFalse(logged("Adjust", "trackMeasurementConsent"));

        setting("mobile.adjust.opt.out", "false");
        // Setup is run again with opt-out off but track-opt-out still on. That path must only
        // withdraw measurement consent; it must not disable Adjust.
        AdjustServices.setMainActivity(activity);
        assertTrue(logged("Adjust", "trackMeasurementConsent false"));
        controller.pause().resume();
        assertTrue(qt("cppSetAdjustADID").isEmpty());
    }

    @Test
    public void emptyAppTokenSetsNothingUp() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The log is cleared so the onCreate line from the launch above cannot satisfy the check.
        ShadowLog.clear();
        setting("mobile.adjust.appid.android", "");
        AdjustServices.setMainActivity(activity);
        assertFalse(logged("Adjust", "onCreate"));
    }
}
