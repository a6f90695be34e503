// Stand-in for the BannerSlider library (not served): only the type, which the app declares but never fills.
package ss.com.bannerslider.views;

/**
 * The app keeps a BannerSlider field and never sets it, shows it or gives it banners, so the
 * type alone is enough.
 */
public class BannerSlider {
}
