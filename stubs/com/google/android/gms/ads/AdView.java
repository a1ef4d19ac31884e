// Stand-in for the Google Mobile Ads banner view, which is not served here. It shows a plain
// placeholder bar, shows no ads and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends View, whereas the real AdView is a ViewGroup that holds the ad.
 */
public class AdView extends View {
    private boolean loading;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void loadAd(AdRequest request) {
        loading = true;
    }

    /** True once an ad was asked for; since nothing is fetched, no ad ever arrives. */
    public boolean isLoading() {
        return loading;
    }
}
