package com.evmevia.rollin;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evmevia.rollin.adapters.ImageFragmentAdapter;
import com.evmevia.rollin.adapters.RollinFragmentAdapter;
import com.evmevia.rollin.fragments.home.SendRequestDialogFragment;
import com.evmevia.rollin.fragments.profile.ProfileDetailFragment;
import com.evmevia.rollin.fragments.profile.VehicleDetailFragment;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.OnRollinStateChangedListener;
import com.evmevia.rollin.interfaces.RollinClickListener;
import com.evmevia.rollin.interfaces.TravelRollinResponse;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.utils.DebugUtils;
import com.evmevia.rollin.views.Utils;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * Shows one rollin: an image slider above a tabbed pager whose pages depend on the option and the
 * status of the rollin. Options: 1 a published rollin of someone else, 3 a rollin where the user is
 * a passenger, 5 the user's own rollin. It reports back to the caller through setResult: "rolli"
 * after a join request, "show_update_profile" when the profile lacks the birth date, or the String
 * "option" UPDATE/REMOVE with "rolli".
 */
public class RollinActivity extends AppCompatActivity implements RollinClickListener,
        OnRollinStateChangedListener, InternetErrorInterface, MessageHandler,
        TabLayout.OnTabSelectedListener {

    private static final int REQUEST_CODE_UPDATE = 6321;
    private static final int REQUEST_CODE_QR_READER = 6322;
    private static final int REQUEST_CODE_CAMERA = 6323;
    private static final String TAG_REQUEST = "DIALOG_REQUEST";

    private ViewPager rollinDetailViewpager;
    private CircleIndicator rollinDetailIndicator;
    private TabLayout rollinDetailMasterTablayout;
    private ViewPager rollinDetailMasterViewpager;
    private TextView rollinDetailDesc;
    private Button rollinDetailAskButton;

    private ImageFragmentAdapter imageAdapter;
    private RollinFragmentAdapter rollinFragmentAdapter;

    private Rollin rollin;
    private int option;
    /**
     * Context of the list that opened the rollin (0 active, 1 history, 2 in progress); the chat
     * takes it.
     */
    private int contextOption;
    /**
     * Set when the rollin was edited or changed its state here, so the caller gets it back.
     */
    private boolean rollinUpdate = false;

    private final View.OnClickListener askClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Joining needs the birth date; without it the caller opens the update form.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (sharedPref.getString("birth_date", null) != null) {
                SendRequestDialogFragment fragmentDialog = SendRequestDialogFragment.getInstance(rollin);
                fragmentDialog.setRollinClickListener(RollinActivity.this);
                fragmentDialog.show(getSupportFragmentManager(), TAG_REQUEST);
            } else {
                Intent i = new Intent();
                i.putExtra("show_update_profile", true);
                setResult(RESULT_OK, i);
                supportFinishAfterTransition();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rollin);

        rollinDetailViewpager = (ViewPager) findViewById(R.id.rollin_detail_viewpager_img);
        rollinDetailIndicator = (CircleIndicator) findViewById(R.id.rollin_detail_indicator);
        rollinDetailMasterTablayout = (TabLayout) findViewById(R.id.rollin_detail_master_tablayout);
        rollinDetailMasterViewpager = (ViewPager) findViewById(R.id.rollin_detail_master_viewpager);
        rollinDetailDesc = (TextView) findViewById(R.id.rollin_detail_desc);
        rollinDetailAskButton = (Button) findViewById(R.id.rollin_detail_ask_button);

        Toolbar toolbar = (Toolbar) findViewById(R.id.rollin_detail_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.addStatusBarHeightPadding(this, toolbar);

        if (savedInstanceState != null) {
            rollin = new Gson().fromJson(savedInstanceState.getString("rolli"), Rollin.class);
            option = savedInstanceState.getInt("option");
            contextOption = savedInstanceState.getInt("r_context");
            rollinUpdate = savedInstanceState.getBoolean("rollin_update");
        } else {
            rollin = new Gson().fromJson(getIntent().getStringExtra("rolli"), Rollin.class);
            option = getIntent().getIntExtra("option", 1);
            contextOption = getIntent().getIntExtra("r_context", 0);
        }

        if (rollin.cityFrom != null && rollin.cityTo != null) {
            getSupportActionBar().setTitle(rollin.cityFrom.name + " - " + rollin.cityTo.name);
        }

        rollinFragmentAdapter = new RollinFragmentAdapter(getSupportFragmentManager(), this, option, rollin, contextOption);
        rollinDetailMasterViewpager.setAdapter(rollinFragmentAdapter);
        rollinDetailMasterTablayout.setupWithViewPager(rollinDetailMasterViewpager);
        rollinDetailMasterTablayout.addOnTabSelectedListener(this);

        // Posted so the pager has its width when the height is derived.
        rollinDetailViewpager.post(new Runnable() {
            @Override
            public void run() {
                setAspectRatio16x9(rollinDetailViewpager);
            }
        });

        prepareImageSlider();

        // A join request dialog restored after recreation needs its listener again.
        SendRequestDialogFragment requestDialog = (SendRequestDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_REQUEST);
        if (requestDialog != null) {
            requestDialog.setRollinClickListener(this);
        }

        rollinDetailAskButton.setOnClickListener(askClick);
        updateAskViews();
    }

    /**
     * Only a published rollin of someone else can be joined, once.
     */
    private void updateAskViews() {
        boolean canAsk = option == 1 && !rollin.mine;
        rollinDetailDesc.setVisibility(canAsk && rollin.selected ? View.VISIBLE : View.GONE);
        rollinDetailAskButton.setVisibility(canAsk && !rollin.selected && rollin.seat_left > 0 ? View.VISIBLE : View.GONE);
    }

    //--------------------------------------------------------------------------------------------//
    //  Menu
    //--------------------------------------------------------------------------------------------//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rollin, menu);

        boolean created = "CREATED".equals(rollin.status);
        boolean prepared = "PREPARED".equals(rollin.status);
        String pages = rollinFragmentAdapter.getInternalOption();

        // The driver confirms each passenger by reading the passenger's QR before the start
        menu.findItem(R.id.rollin_menu_qr_read).setVisible(option == 5 && prepared && pages.startsWith("a"));
        menu.findItem(R.id.rollin_menu_qr_show).setVisible(option == 3 && prepared && pages.equals("b"));
        menu.findItem(R.id.rollin_menu_edit).setVisible(option == 5 && created);

        MenuItem remove = menu.findItem(R.id.rollin_menu_remove);
        remove.setVisible((option == 5 || option == 3) && created);
        remove.setTitle(option == 5 ? "Cancelar rollin" : "Abandonar rollin");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setUpdateResult();
                supportFinishAfterTransition();
                return true;
            case R.id.rollin_menu_edit:
                Intent intent = new Intent(this, EditRollinActivity.class);
                intent.putExtra("rolli", new Gson().toJson(rollin));
                ActivityCompat.startActivityForResult(this, intent, REQUEST_CODE_UPDATE,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                return true;
            case R.id.rollin_menu_remove:
                // The caller asks for confirmation and cancels or abandons the rollin.
                Intent i = new Intent();
                i.putExtra("rolli", new Gson().toJson(rollin));
                i.putExtra("option", "REMOVE");
                setResult(RESULT_OK, i);
                supportFinishAfterTransition();
                return true;
            case R.id.rollin_menu_qr_read:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    openQrReader();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            REQUEST_CODE_CAMERA);
                }
                return true;
            case R.id.rollin_menu_qr_show:
                Intent qrIntent = new Intent(this, QrGenActivity.class);
                qrIntent.putExtra("rollin_id", rollin.id);
                startActivity(qrIntent);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openQrReader() {
        startActivityForResult(new Intent(this, QrReaderActivity.class), REQUEST_CODE_QR_READER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openQrReader();
            } else {
                showCustomMessage("Necesitamos acceso a la cámara para leer el código QR del pasajero.");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_UPDATE) {
            if (resultCode == RESULT_OK && data != null) {
                rollin = new Gson().fromJson(data.getStringExtra("rolli"), Rollin.class);
                rollinUpdate = true;
                rollinFragmentAdapter.setRollinUpdate(rollin);
                supportInvalidateOptionsMenu();
            }
        } else if (requestCode == REQUEST_CODE_QR_READER) {
            if (resultCode == RESULT_OK && data != null
                    && rollinFragmentAdapter.getInternalOption().startsWith("a")) {
                rollinFragmentAdapter.setPassengerConfirmed(data.getStringExtra("passen_id"));
                showCustomMessage("Pasajero confirmado.");
            }
        } else {
            // Results of the pages (requests, invitations, profiles)
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //--------------------------------------------------------------------------------------------//
    //  Result for the caller
    //--------------------------------------------------------------------------------------------//

    @Override
    public void onBackPressed() {
        setUpdateResult();
        super.onBackPressed();
    }

    /**
     * My rollins (options 3 and 5) get the changed rollin back; without a change they reload.
     */
    private void setUpdateResult() {
        if (rollinUpdate && option != 1) {
            Intent i = new Intent();
            i.putExtra("option", "UPDATE");
            i.putExtra("rolli", new Gson().toJson(rollin));
            setResult(RESULT_OK, i);
        }
    }

    /**
     * Called by SendRequestDialogFragment once the join request was sent.
     */
    @Override
    public void onRollinClick(Rollin rollin) {
        this.rollin = rollin;
        Intent i = new Intent();
        i.putExtra("rolli", new Gson().toJson(rollin));
        setResult(RESULT_OK, i);
        supportFinishAfterTransition();
    }

    /**
     * The in-trip pages changed the status (started, finished). Titles and menu depend on it.
     */
    @Override
    public void OnRollinStateChanged(Rollin rollin) {
        this.rollin = rollin;
        rollinUpdate = true;
        // The pages only read the state when they are built, so they are built anew from the
        // rollin read again from the server: it gives can_finish and, once started, the track.
        new TravelService(this).get(rollin.id, new TravelRollinResponse() {
            @Override
            public void successResponse(Rollin fresh) {
                if (option == 5) {
                    // As in the list of my rollins, the driver's own rollin carries no roller.
                    fresh.roller = null;
                }
                RollinActivity.this.rollin = fresh;
                showPages(fresh);
            }
        });
    }

    private void showPages(Rollin shown) {
        int page = rollinDetailMasterViewpager.getCurrentItem();
        rollinFragmentAdapter = new RollinFragmentAdapter(getSupportFragmentManager(),
                RollinActivity.this, option, shown, contextOption);
        rollinDetailMasterViewpager.setAdapter(rollinFragmentAdapter);
        rollinDetailMasterViewpager.setCurrentItem(page);
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("rolli", new Gson().toJson(rollin));
        outState.putInt("option", option);
        outState.putInt("r_context", contextOption);
        outState.putBoolean("rollin_update", rollinUpdate);
        super.onSaveInstanceState(outState);
    }

    //--------------------------------------------------------------------------------------------//
    //  Image slider
    //--------------------------------------------------------------------------------------------//

    private void setAspectRatio16x9(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int) (view.getWidth() * (9.0f / 16.0f));
        view.setLayoutParams(layoutParams);
    }

    private void prepareImageSlider() {
        imageAdapter = new ImageFragmentAdapter(getSupportFragmentManager());
        rollinDetailViewpager.setAdapter(imageAdapter);
        rollinDetailIndicator.setViewPager(rollinDetailViewpager);
        imageAdapter.registerDataSetObserver(rollinDetailIndicator.getDataSetObserver());

        TabLayout.Tab tab = rollinDetailMasterTablayout.getTabAt(rollinDetailMasterTablayout.getSelectedTabPosition());
        if (tab != null) {
            onTabSelected(tab);
        }
    }

    /**
     * Profile and vehicle pages show the driver's photos; every other page shows the event's or
     * the destination city's image.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (imageAdapter == null || tab.getPosition() >= rollinFragmentAdapter.getCount()) {
            return;
        }

        Fragment page = rollinFragmentAdapter.getItem(tab.getPosition());
        if (rollin.roller != null && page instanceof ProfileDetailFragment) {
            showImages(rollin.roller.profileImages);
        } else if (rollin.roller != null && page instanceof VehicleDetailFragment) {
            showImages(rollin.roller.vehicle != null ? rollin.roller.vehicle.images : null);
        } else {
            Attachment image = rollin.event != null && rollin.event.image != null ? rollin.event.image
                    : rollin.cityTo != null ? rollin.cityTo.image : null;
            showImages(image != null ? Collections.singletonList(image) : null);
        }
    }

    /**
     * The slider never gets zero pages: a blank attachment stands in for missing images.
     */
    private void showImages(List<Attachment> images) {
        if (images == null || images.isEmpty()) {
            imageAdapter.setAttachments(Collections.singletonList(new Attachment()));
        } else {
            imageAdapter.setAttachments(images);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    //--------------------------------------------------------------------------------------------//
    //  Messages
    //--------------------------------------------------------------------------------------------//

    @Override
    public void responseError(String errorCode, Object value) {
        Snackbar.make(findViewById(R.id.rollin_detail_coordinator), DebugUtils.parseError(errorCode, value),
                Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showCustomMessage(String customMessage) {
        Snackbar.make(findViewById(R.id.rollin_detail_coordinator), customMessage,
                Snackbar.LENGTH_LONG).show();
    }
}
