// Stand-in for the ad service's banner view: the ad service is not rebuilt here. It shows no ad
// and, holding no children, takes no room in its parent.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	/**
	 * Does nothing here; the library's loadAd throws IllegalStateException when the ad unit id or
	 * size is unset.
	 */
	public void loadAd(AdRequest adRequest) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
