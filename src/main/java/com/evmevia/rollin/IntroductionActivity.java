package com.evmevia.rollin;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.evmevia.rollin.adapters.IntroductionFragmentAdapter;
import com.evmevia.rollin.utils.AppState;
import com.evmevia.rollin.utils.NavigationUtils;
import com.evmevia.rollin.views.Utils;

import me.relex.circleindicator.CircleIndicator;

/**
 * This is the introduction activity. It marks the introduction as shown and
 * displays the introduction pages through an {@link IntroductionFragmentAdapter}.
 *
 * This class also implements the {@link ViewPager.OnPageChangeListener page listener},
 * to listen when the user is in the last fragment of the pages, so it can show
 * a different options menu there.
 */
public class IntroductionActivity
        extends AppCompatActivity
        implements ViewPager.OnPageChangeListener {

    // This circle indicator, will let the user know where is he in the pages.
    private CircleIndicator introductionIndicator;
    // This view pager contains the introduction fragments.
    private ViewPager introductionViewpager;
    private IntroductionFragmentAdapter adapter;
    // The current shown position.
    private int selected = 0;
    // To manage when the menu for the non-last pages was already set.
    private boolean settled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        introductionViewpager = (ViewPager) findViewById(R.id.introduction_viewpager);
        introductionIndicator = (CircleIndicator) findViewById(R.id.introduction_indicator);
        // Initialize the actionbar.
        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar_introduction);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Utils.addStatusBarHeightPadding(this, toolbar);
        // Marked as shown as soon as the activity is created, before any page is seen, so leaving
        // early or a recreation still counts as shown.
        AppState.getInstance().setIntroductionShown();
        // Load the fragments, and resolve the adapters.
        adapter = new IntroductionFragmentAdapter(getSupportFragmentManager());
        introductionViewpager.setAdapter(adapter);
        introductionIndicator.setViewPager(introductionViewpager);
        // Lets the indicator redraw its dots when the adapter's page count changes, not only on
        // page changes.
        adapter.registerDataSetObserver(introductionIndicator.getDataSetObserver());
        introductionViewpager.addOnPageChangeListener(this);
    }

    /**
     * Resolving the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // For the last page.
        if(selected == adapter.getCount()-1) {
            getMenuInflater().inflate(R.menu.introduction_menu_end, menu);
        } else {
            getMenuInflater().inflate(R.menu.introduction_menu, menu);
        }
        return true;
    }

    /**
     * Just the skip option has interaction, it will send the user to
     * the {@link LoginActivity login screen}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_skip:
                NavigationUtils.startActivity(this,
                        LoginActivity.class,
                        false);
                return true;
        }
        // Only the skip item is handled; every other item, the home button included, is reported
        // as not consumed.
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * When the last page becomes visible, or the user leaves it, the options
     * menu is invalidated so the matching menu is inflated.
     */
    @Override
    public void onPageSelected(int position) {
        selected = position;
        // settled makes moves between non-last pages invalidate the menu only once, and reaching
        // the last page resets it. With four pages: going to 1 invalidates, 2 does not, 3
        // invalidates, and going back to 2 invalidates again.
        if(position == (adapter.getCount()-1)) {
            invalidateOptionsMenu();
            settled = false;
        } else {
            if(!settled) {
                invalidateOptionsMenu();
                settled = true;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
