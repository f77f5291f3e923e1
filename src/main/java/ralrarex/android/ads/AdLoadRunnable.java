package ralrarex.android.ads;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;

/**
 * Loads the banner's ad; AdBanner.load() posts it to the application handler, so it runs on the
 * UI thread. The ad view joins the banner, across its top, the first time.
 */
final class AdLoadRunnable implements Runnable {

    private final AdBanner banner;

    AdLoadRunnable(AdBanner banner) {
        this.banner = banner;
    }

    @Override
    public void run() {
        if (!banner.shown) {
            banner.addView(banner.adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdBanner.getAdHeight()));
            // AdBanner lays out no children, so the ad view gets its bounds here.
            banner.adView.layout(0, 0, banner.getWidth(), AdBanner.getAdHeight());
            banner.shown = true;
        }
        banner.adView.loadAd(new AdRequest.Builder().build());
        banner.loadTime = System.currentTimeMillis();
    }
}
