/*
 * Robolectric shadows replace the native callbacks of ScreenUtils, LocationHelper, DownloadTask,
 * AndroidNative and AndroidBiometricAuth, so each call the Java side makes toward Qt becomes a
 * text record instead. Every shadow method passes its own name and arguments to receive. receive
 * formats them as name(arg1, arg2), appends the text to the shared calls list and prints it. Tests
 * read that list, filtered by name, to see which callbacks fired and with what values. The list is
 * static, so records stay until a test clears it, as AdjustServicesTest does.
 */
package com.bralevo;

import com.bralevo.platform.AndroidBiometricAuth;
import com.bralevo.platform.AndroidNative;
import com.bralevo.platform.DownloadTask;
import com.bralevo.platform.LocationHelper;
import com.bralevo.platform.ScreenUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Qt (C++) side of the app: Robolectric shadows of the app's native methods,
 * registered in robolectric.properties, record and print every call the Qt side receives.
 */
public class QtSide {

    /**
     * Collections.synchronizedList makes each add safe when callbacks come from several threads,
     * but iterating the list still needs a lock on it.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Arguments are appended through StringBuilder.append(Object), so a null argument prints as
     * null and booleans and ints print plainly. For example, receive("notifyEndDownload", "ok", 3)
     * records notifyEndDownload(ok, 3).
     */
    static void receive(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            // The separator goes before every argument except the first, so no trailing comma is
            // left. With no arguments the record is just name().
            call.append(i > 0 ? ", " : "").append(args[i]);
        }
        // The record is added before it is printed. The printed line reuses the same builder,
        // which already ends in the closing parenthesis.
        calls.add(call.append(')').toString());
        System.out.println("Qt side <- " + call);
    }

    @Implements(ScreenUtils.class)
    public static class ShadowScreenUtils {
        @Implementation
        protected static void cppOnHandleAppReviewFailedOpenGooglePlay() {
            receive("cppOnHandleAppReviewFailedOpenGooglePlay");
        }

        @Implementation
        protected void onNativeBackButton() {
            receive("onNativeBackButton");
        }

        @Implementation
        protected void onNativeOnPause() {
            receive("onNativeOnPause");
        }

        @Implementation
        protected void onNativeOnResume() {
            receive("onNativeOnResume");
        }

        @Implementation
        protected void onOrientationChanged(int orientation) {
            receive("onOrientationChanged", orientation);
        }

        @Implementation
        protected void cppOnHandlePushNotificationClicked(String cmd, String data) {
            receive("cppOnHandlePushNotificationClicked", cmd, data);
        }

        @Implementation
        protected void cppOnHandleOAuthResponse(String uri) {
            receive("cppOnHandleOAuthResponse", uri);
        }

        @Implementation
        protected void cppOnHandleOAuthErrorReceived(String error, String errorDescription) {
            receive("cppOnHandleOAuthErrorReceived", error, errorDescription);
        }

        @Implementation
        public void cppSetAdjustADID(String adid) {
            receive("cppSetAdjustADID", adid);
        }
    }

    /**
     * LocationHelper reports through static methods, so these shadows are static as well. Country
     * and id pass through unchanged, giving records like notifyRequestLocation(false, Providers
     * disabled, 0).
     */
    @Implements(LocationHelper.class)
    public static class ShadowLocationHelper {
        @Implementation
        public static void notifyRequestLocation(boolean success, String country, int lId) {
            receive("notifyRequestLocation", success, country, lId);
        }

        @Implementation
        public static void notifyUserToAppoveLocation() {
            receive("notifyUserToAppoveLocation");
        }
    }

    /**
     * Records the download result text together with the id it belongs to.
     */
    @Implements(DownloadTask.class)
    public static class ShadowDownloadTask {
        @Implementation
        public static void notifyEndDownload(String result, int lId) {
            receive("notifyEndDownload", result, lId);
        }
    }

    /**
     * AndroidNative mixes instance callbacks (Firebase token, advertising id) with static ones.
     * AndroidNativeTest expects cppEnableWriteToExternalStorage only after an image share whose
     * download failed.
     */
    @Implements(AndroidNative.class)
    public static class ShadowAndroidNative {
        @Implementation
        protected void cppOnProcessFirebaseToken(String token) {
            receive("cppOnProcessFirebaseToken", token);
        }

        @Implementation
        protected void cppOnProcessAdvertisingId(String advertisingId) {
            receive("cppOnProcessAdvertisingId", advertisingId);
        }

        @Implementation
        public static void cppEnableWriteToExternalStorage(String localImagePath) {
            receive("cppEnableWriteToExternalStorage", localImagePath);
        }

        @Implementation
        public static void cppNotifyUserToEnableSocialMediaAccessPermission() {
            receive("cppNotifyUserToEnableSocialMediaAccessPermission");
        }
    }

    /**
     * AndroidBiometricAuthTest reads these records for activation outcomes (true or false), for
     * the decrypted credentials text returned on sign-in, and for failure and cancel reports.
     */
    @Implements(AndroidBiometricAuth.class)
    public static class ShadowAndroidBiometricAuth {
        @Implementation
        protected void cppOnProcessFailedBiometricAuthentication(boolean activate) {
            receive("cppOnProcessFailedBiometricAuthentication", activate);
        }

        @Implementation
        protected void cppOnProcessCancelBiometricAuthentication() {
            receive("cppOnProcessCancelBiometricAuthentication");
        }

        @Implementation
        protected void cppOnProcessBiometricAuthentication(String credentials) {
            receive("cppOnProcessBiometricAuthentication", credentials);
        }

        @Implementation
        protected void cppOnProcessActivateBiometric(boolean activated) {
            receive("cppOnProcessActivateBiometric", activated);
        }
    }
}
