// Stand-in for Google Mobile Ads' AdView (an ad service, not rebuilt here): a plain empty view, so
// that AlarmReceiver's field compiles. It shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context) {
		super(context);
	}
}
