package com.teldeto.Irinarimescelmaibundj;

// Plain stand-in for the ad service: it loads no ads and makes no network calls.

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    /** Hides the ad container (null is allowed). */
    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Does nothing. */
    static void onActivityRestart() {
    }
}
