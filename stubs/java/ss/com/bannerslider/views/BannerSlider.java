// Stand-in for the BannerSlider library (not served): only the view type, which the app declares but never fills.
package ss.com.bannerslider.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The app keeps a BannerSlider field and never sets it or gives it banners, so this is a plain
 * pager for a layout to hold.
 */
public class BannerSlider extends ViewPager {

    public BannerSlider(Context context) {
        super(context);
    }

    public BannerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
