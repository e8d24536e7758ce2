// Stand-in for the Salesforce Marketing Cloud SDK (not served): requests wait until it is
// configured, then get the SDK; it keeps the push state, token and profile id, and logs them.
// Nothing is sent anywhere.
package com.salesforce.marketingcloud.sfmcsdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SFMCSdk {

    private static final String TAG = "SFMCSdk";
    private static SFMCSdk instance = null;
    private static final List<SFMCSdkReadyListener> pending = new ArrayList<>();

    private final PushModule pushModule = new PushModule();
    private final Identity identity = new Identity();

    public interface SFMCSdkReadyListener {
        void ready(SFMCSdk sdk);
    }

    public interface PushModuleReadyListener {
        void ready(PushModule pushModule);
    }

    /**
     * Takes the app id and token directly, where the real configure takes a module configuration
     * object.
     */
    public static void configure(Context context, String appId, String accessToken) {
        Log.d(TAG, "configure " + appId);
        instance = new SFMCSdk();
        for (SFMCSdkReadyListener listener : new ArrayList<>(pending)) {
            listener.ready(instance);
        }
        pending.clear();
    }

    public static void requestSdk(SFMCSdkReadyListener listener) {
        if (instance == null) {
            pending.add(listener);
        } else {
            listener.ready(instance);
        }
    }

    public void mp(PushModuleReadyListener listener) {
        listener.ready(pushModule);
    }

    public Identity getIdentity() {
        return identity;
    }

    public static class PushModule {
        private final PushMessageManager pushMessageManager = new PushMessageManager();

        public PushMessageManager getPushMessageManager() {
            return pushMessageManager;
        }
    }

    public static class PushMessageManager {
        private boolean pushEnabled = false;
        private String pushToken = null;

        public void enablePush() {
            pushEnabled = true;
            Log.d(TAG, "enablePush");
        }

        public void setPushToken(String token) {
            pushToken = token;
            Log.d(TAG, "setPushToken " + token);
        }
    }

    public static class Identity {
        private String profileId = null;

        public void setProfileId(String id) {
            profileId = id;
            Log.d(TAG, "setProfileId " + id);
        }
    }
}
