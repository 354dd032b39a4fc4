// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): a blank view that loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String strAdUnitId) { }

	public void setAdSize(AdSize cAdSize) { }

	/**
	 * Does nothing here, unlike the SDK's AdView, which requests an ad and shows it.
	 */
	public void loadAd(AdRequest cRequest) { }

	public void destroy() { }

	// with no ad to show it takes no height, so that it leaves the screen to the views beside it
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}
}
