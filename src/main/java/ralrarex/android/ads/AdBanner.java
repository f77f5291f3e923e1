/*
 * Hosts a Google Mobile Ads AdView of the standard banner size inside a custom ViewGroup. load
 * marks the banner as requested and posts an AdLoadRunnable for it to the application's handler,
 * so loading happens later on that handler's thread. Drawing errors are swallowed, onLayout places
 * no children, and on each measure the banner shows itself only when the screen is taller than the
 * game area.
 */
package ralrarex.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ralrarex.android.ui.IApplication;

@SuppressWarnings("deprecation")
public final class AdBanner extends ViewGroup {

	private static String adUnitId = "ca-app-pub-0000000000000000/0000000000";

	private boolean requested;
	public AdView adView;
	private static int adHeight = -1;
	boolean shown;
	long loadTime;

	public AdBanner(Activity activity) {
		this(activity, AdSize.BANNER, adUnitId);
	}

	private AdBanner(Activity activity, AdSize size, String adUnitId) {
		super(activity);

		adView = new AdView(activity);
		adView.setAdUnitId(adUnitId);
		adView.setAdSize(size);
	}

	public static int getAdHeight() {

		// Computed once from the default display's density and cached in a static for every
		// banner; for example a density of 2.0 gives 104 pixels and 1.5 gives 78.
		if (adHeight == -1) {
			WindowManager windowManager = (WindowManager)IApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			float density = metrics.density;
			adHeight = (int)(52 * density);
		}

		return adHeight;
	}

	public final void load() {

		requested = true;
		// requested is set before posting, so isRequested is already true before the runnable has
		// run.
		IApplication.getInstance().getHandler().post(new AdLoadRunnable(this));
	}

	public final boolean isRequested() {

		return requested;
	}

	// Drawing errors from the ad view are ignored
	@Override
	protected final void dispatchDraw(Canvas canvas) {

		try {
			super.dispatchDraw(canvas);
		}
		catch (Throwable e) {
		}
	}

	@Override
	protected final boolean drawChild(Canvas canvas, View child, long drawingTime) {

		try {
			return super.drawChild(canvas, child, drawingTime);
		}
		catch (Throwable e) {
		}
		// A child whose drawing threw still reports true.
		return true;
	}

	@Override
	protected final void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
	}

	@Override
	public final void onMeasure(int arg0, int arg1) {

		super.onMeasure(arg0, arg1);
		IApplication app = IApplication.getInstance();
		int height = app.getGameHeight();

		// Otherwise the banner turns INVISIBLE, which hides it but keeps the space it was measured
		// with.
		if (app.getScreenHeight() > height) {
			this.setVisibility(View.VISIBLE);
		}
		else {
			this.setVisibility(View.INVISIBLE);
		}
	}
}
