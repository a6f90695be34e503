/*
 * Shows a profile screen with an image slider above a tabbed pager. The "option" extra picks where
 * the profile comes from: 5 means it is fetched through RollerService in onStart, and any other
 * value parses a Roller from the "model" JSON extra or saved state. Once model is set, it is
 * handed to ProfileFragmentAdapter, and prepareImageSlider builds the slider. onTabSelected then
 * fills the slider with the profile or vehicle images of the selected tab. option, and model as
 * JSON for modes other than 5, survive recreation through onSaveInstanceState.
 */
package com.evmevia.rollin;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evmevia.rollin.adapters.ImageFragmentAdapter;
import com.evmevia.rollin.adapters.ProfileFragmentAdapter;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.RollerRollinResponse;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.models.Rolli;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.services.RollinService;
import com.evmevia.rollin.utils.DebugUtils;
import com.evmevia.rollin.views.Utils;
import com.google.gson.Gson;

import java.util.Collections;

import me.relex.circleindicator.CircleIndicator;

public class ProfileActivity extends AppCompatActivity
        implements MessageHandler, InternetErrorInterface, TabLayout.OnTabSelectedListener {

    private ViewPager profileViewpager;
    private CircleIndicator profileIndicator;
    private TabLayout profileMasterTableyout;
    private ViewPager profileMasterViewpager;
    private Rolli model;
    private int option;
    private RollinService service;
    private ProfileFragmentAdapter profileFragmentAdapter;
    private ImageFragmentAdapter imageAdapter;
    Cancelable task;
    /**
     * Callback for the fetch started in onStart. model must be stored before prepareImageSlider
     * runs, because onTabSelected returns early while model is null.
     */
    private final RollerRollinResponse rollerRollinResponse = new RollerRollinResponse() {
        @Override
        public void successResponse(Roller rolli) {
            model = rolli;
            profileFragmentAdapter.setInformation(rolli);
            prepareImageSlider();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        profileViewpager = (ViewPager) findViewById(R.id.profile_viewpager_img);
        profileIndicator = (CircleIndicator) findViewById(R.id.profile_indicator);
        profileMasterTableyout = (TabLayout) findViewById(R.id.profile_master_tableyout);
        profileMasterViewpager = (ViewPager) findViewById(R.id.profile_master_viewpager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Utils.addStatusBarHeightPadding(this, toolbar);

        // Saved state wins over the intent, so a recreated activity keeps its mode; a missing
        // extra defaults to 5, the fetch mode.
        if(savedInstanceState != null){
            option = savedInstanceState.getInt("option");
        }else {
            option = getIntent().getIntExtra("option", 5);
        }
        // In mode 5 only the service is created and model stays null until the fetch returns.
        // Other modes always parse a Roller, which the tab 1 cast in onTabSelected relies on.
        if (option == 5) {
            service = new RollerService(this);
        } else {

            if(savedInstanceState != null)
                model = new Gson().fromJson(savedInstanceState.getString("model"), Roller.class);
            else
                model = new Gson().fromJson(getIntent().getStringExtra("model"), Roller.class);
        }

        // Only option 4 replaces the default title.
        if(option == 4)
            setTitle(R.string.passenger_profile);
        profileFragmentAdapter = new ProfileFragmentAdapter(getSupportFragmentManager(), option);
        profileMasterViewpager.setAdapter(profileFragmentAdapter);

        // The tabs mirror the master pager's pages, and this activity listens so a tab switch
        // swaps the slider images.
        profileMasterTableyout.setupWithViewPager(profileMasterViewpager);
        profileMasterTableyout.addOnTabSelectedListener(this);

        // Posting defers the resize until after layout; during onCreate getWidth would still
        // return 0.
        profileViewpager.post(new Runnable() {
            @Override
            public void run() {
                setAspectRatio16x9(profileViewpager);
            }
        });

        // When the model is already known, the form and slider are filled at once instead of
        // waiting for a fetch.
        if(option != 5){
            profileFragmentAdapter.setInformation(model);
            prepareImageSlider();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("option", option);
        // Mode 5 skips the model, so after recreation model is null and onStart fetches it again.
        if(option != 5)
            outState.putString("model", new Gson().toJson(model));
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the height to 9/16 of the current width, e.g. width 1080 gives 9*1080/16 = 607.5,
     * truncated to 607 by the int cast.
     */
    private void setAspectRatio16x9(View view) {

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = (int) ((9f * view.getWidth()) / 16f);
        view.setLayoutParams(params);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fetch runs only while model is null, and the service is created only in mode 5, the
        // one mode where model starts out null. Otherwise the known model is reapplied on each
        // start.
        if(model == null)
            task = ((RollerService) service).getProfile(rollerRollinResponse);
        else
            profileFragmentAdapter.setInformation(model);
    }

    /**
     * Builds a fresh adapter and attaches the indicator, whose observer keeps the dot count in
     * step with the attachment list. onTabSelected is then called by hand for the current tab,
     * since no selection event fires here.
     */
    private void prepareImageSlider() {
        imageAdapter = new ImageFragmentAdapter(getSupportFragmentManager());
        profileViewpager.setAdapter(imageAdapter);
        profileIndicator.setViewPager(profileViewpager);
        imageAdapter.registerDataSetObserver(profileIndicator.getDataSetObserver());
        onTabSelected(profileMasterTableyout.getTabAt(profileMasterTableyout.getSelectedTabPosition()));
    }

    @Override
    protected void onStop() {
        // Cancels the outstanding profile request, if one was started.
        if(task != null)
            task.cancel(true);
        super.onStop();
    }

    @Override
    public void responseError(String action, Object message) {
        Snackbar.make(findViewById(R.id.profile_coordinator), DebugUtils.parseError(action, message), Snackbar.LENGTH_LONG).show();
        // The adapter receives null after the error is shown.
        profileFragmentAdapter.setInformation(null);
    }

    /**
     * Tab 0 shows profile images and tab 1 vehicle images. An empty or missing list becomes one
     * blank Attachment, so the slider shows a single page rather than none. Other positions leave
     * the slider as it is.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if(model == null)
            return;
        if(imageAdapter == null)
            return;
        switch (tab.getPosition()){
            case 0:
                if(model.profileImages == null || model.profileImages.isEmpty())
                    imageAdapter.setAttachments(Collections.singletonList(new Attachment()));
                else
                    imageAdapter.setAttachments(model.profileImages);
                break;
            case 1:
                // model only ever holds a Roller here, from Gson or the fetch callback.
                Roller roller = (Roller) model;
                if(roller.vehicle != null && roller.vehicle.images != null && !roller.vehicle.images.isEmpty())
                    imageAdapter.setAttachments(roller.vehicle.images);
                else
                    imageAdapter.setAttachments(Collections.singletonList(new Attachment()));
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void showCustomMessage(String message) {
        Snackbar.make(findViewById(R.id.profile_coordinator), message, Snackbar.LENGTH_LONG).show();
    }
}
