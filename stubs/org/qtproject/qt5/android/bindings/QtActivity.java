// Stand-in for the Qt host's activity (Qt for Android bindings). The Qt application itself is not
// here: this only gives PokerActivity the base class and the members it uses.
package org.qtproject.qt5.android.bindings;

import android.content.res.Configuration;

import androidx.fragment.app.FragmentActivity;

public class QtActivity extends FragmentActivity {

    /** The Qt host hides its own splash screen here; this stand-in shows none. */
    public void hideSplashScreen() {
    }

    public void super_onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
