/*
 * Stand-in for the AdWhirl ad view, an ad service that is not rebuilt here: an empty layout.
 */
package com.adwhirl;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {
	/**
	 * The key is ignored here and nothing is fetched; AdWhirl's layout used the key to fetch its
	 * ad settings and show ads.
	 */
	public AdWhirlLayout(Activity context, String key) {
		super(context);
	}
}
