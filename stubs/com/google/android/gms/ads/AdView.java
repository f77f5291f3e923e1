/*
 * STAND-IN for Google Mobile Ads' AdView (com.google.android.gms.ads), which is not served here.
 * It only draws a plain labelled box where the banner would be; it loads and fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String adUnitId;
    private AdSize adSize;
    private int requests;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /** Records the request and redraws the box. */
    public void loadAd(AdRequest request) {
        requests++;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(224, 224, 224));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(96, 96, 96));
        canvas.drawRect(0, 0, w - 1, h - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(10, h / 3));
        canvas.drawText(requests > 0 ? "Ad" : "Ad (not loaded)", w / 2f, h / 2f + paint.getTextSize() / 3, paint);
    }
}
