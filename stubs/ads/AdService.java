package ads;

import android.app.Activity;

/**
 * Stand-in for the ad service (stubs/). No ad network is reachable here, so there is never an
 * interstitial to show: the caller goes on as it does when an ad fails to load.
 */
public final class AdService {
    private AdService() {
    }

    /** Asks for an interstitial ad; returns whether one was shown (never, here). */
    public static boolean showInterstitial(Activity activity) {
        return false;
    }
}
