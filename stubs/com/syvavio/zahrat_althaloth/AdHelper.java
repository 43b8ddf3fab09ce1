// Stand-in for the ad service that the app's activities call. The ad network is not part of this
// project and is not rebuilt: this plain replacement shows no ads and leaves the ad layout empty.
package com.syvavio.zahrat_althaloth;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    /** Leaves the ad layout empty and hidden. */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** No ad to refresh. */
    static void onRestart() {
    }
}
