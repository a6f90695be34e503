/*
 * Lets the user view and edit their vehicle: brand, reference, model year, fuel type, extra
 * features, photos and documents, either from listed brands and references or as a custom vehicle.
 * When no VehicleInfo was handed in, onResume fetches the profile and modelLoaded fills the views;
 * brand and reference lists then arrive from ResourceService, and each brand text change triggers
 * a fresh reference request. Photos go through a pick or camera step and then a UCrop step via
 * onActivityResult, and documents go through a file picker, while vehiclePhotoChanged and
 * documentChanged record what has to be uploaded. Saving runs as a chain: validation, the vehicle
 * request, then the photo upload if photos changed, then the document upload if documents changed,
 * with each step starting the next from its callback. Actions that need a permission are encoded
 * as "name:argument" tags, which photoGranted and writeGranted split to replay the action once
 * access is granted.
 */
package com.evmevia.rollin.fragments.session;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.DocumentAdapter;
import com.evmevia.rollin.adapters.ImageAdapter;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.DocumentAdapterListener;
import com.evmevia.rollin.interfaces.HasProgressIndicator;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.ImageAdapterListener;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.RollerRollinResponse;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.interfaces.StringListRollinResponse;
import com.evmevia.rollin.interfaces.UploadProgressListener;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.CustomVehicle;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.models.Vehicle;
import com.evmevia.rollin.models.VehicleInfo;
import com.evmevia.rollin.models.VehiclePreferences;
import com.evmevia.rollin.services.ResourceService;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.tours.VehicleInformationTour;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.evmevia.rollin.utils.RequestUtils;
import com.evmevia.rollin.utils.RollinUtils;
import com.google.gson.Gson;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EditVehicleFragment extends UploadFragment implements InternetErrorInterface,
        Validator.ValidationListener, DocumentAdapterListener,
        ImageAdapterListener, HasTitle {

    /**
     * Passed to RequestUtils.createPhotoUri when a camera file location is made; Locale.US keeps
     * the formatted digits ASCII whatever the device locale.
     */
    private final SimpleDateFormat dateImages = new SimpleDateFormat("yyyyMMddHHmmss",
            Locale.US);

    /**
     * Request codes that tell onActivityResult which flow a result belongs to; they must stay
     * distinct from one another and from any codes that the superclass handles in the default
     * branch.
     */
    private static final int REQUEST_CODE_CHANGE_PICTURE = 4891;
    private static final int REQUEST_CODE_CROP_CHANGE_PICTURE = 4892;
    private static final int REQUEST_CODE_PROPERTY = 4893;
    private static final int REQUEST_CODE_SOAT = 4894;
    private static final int REQUEST_CODE_NEW_PICTURE = 4895;
    private static final int REQUEST_CODE_CROP_NEW_PICTURE = 4896;
    private static final int REQUEST_CODE_LICENSE = 4897;
    private static final int REQUEST_CODE_MECANICA = 4898;

    /**
     * These three host callbacks are cast from the activity in onAttach, so the hosting activity
     * must implement MessageHandler, HasProgressIndicator, UploadProgressListener and CanSetTitle,
     * or attaching throws ClassCastException.
     */
    private HasProgressIndicator progressIndicator;
    private MessageHandler messageHandler;
    private UploadProgressListener uploadProgressListener;

    private ProgressBar frgVehiclePgrBrand;
    private MaterialBetterSpinner frgVehicleSpnBrand;
    private ProgressBar frgVehiclePgrReference;
    private MaterialBetterSpinner frgVehicleSpnReference;
    @NotEmpty(messageResId = R.string.field_empty)
    private MaterialBetterSpinner frgVehicleSpnModel;
    @NotEmpty(messageResId = R.string.field_empty)
    private MaterialBetterSpinner frgVehicleSpnFuelType;
    private Button frgVehicleBtnAdditional;
    private Button frgVehicleBtnSave;
    private Button frgVehicleBtnCustom;
    private TextInputEditText frgVehicleTieBrandCustom;
    private TextInputEditText frgVehicleTieReferenceCustom;
    private LinearLayout frgVehicleContainer;
    private LinearLayout frgVehicleCustomContainer;
    private RecyclerView frgVehicleRecyclerPhotos;
    private RecyclerView frgVehicleRecyclerDocuments;
    private DocumentAdapter documentAdapter;
    private ImageAdapter imageAdapter;
    private RollerService rollerService;

    private Validator validator;

    /**
     * Maps the field keys that the server uses in error responses ("brand", "reference", "model",
     * "fuel_type") to the views that show them; modelSaved looks up each returned field here and
     * shows an unknown key as a general message.
     */
    private HashMap<String, EditText> labels;

    /**
     * Object which stores the vehicle information,
     * to be used after loading it and to save it once is changed
     */
    private VehicleInfo model;
    /**
     * Handles to pending requests so they can be cancelled; brandTask, referenceTask and both
     * attachment tasks are cancelled in onStop, while task (profile load or vehicle save) is
     * cancelled in onPause.
     */
    private Cancelable brandTask;
    private Cancelable referenceTask;
    private Cancelable task;
    private Cancelable attachmentTask1;
    private Cancelable attachmentTask2;
    private ResourceService service;
    /**
     * Set when any photo is added, replaced or deleted, and cleared only after the photo upload
     * succeeds, so a failed upload is attempted again on the next save.
     */
    private boolean vehiclePhotoChanged = false;
    /**
     * Set when any document is picked and cleared only after the document upload succeeds;
     * modelSaved and attachmentUploaded read it to decide whether a document upload is still
     * needed.
     */
    private boolean documentChanged = false;
    /**
     * Index of the photo being replaced, or -1 when no replacement is pending; changeImage sets it
     * and the CROP_CHANGE_PICTURE result consumes it and puts it back to -1 in every outcome.
     */
    private int lastIndexClicked = -1;
    /**
     * brandSelected and referenceSelected make sure the stored brand and reference are written
     * into the spinners only on the first list load, so later reloads leave the user's choice
     * alone; both are saved across recreation.
     */
    private boolean brandSelected = false;
    private boolean referenceSelected = false;
    /**
     * Bound to the main looper; it is used only to post the delayed tour, and onStop removes that
     * callback again.
     */
    private Handler mHandler;
    private VehicleInformationTour vehicleInformationTour;
    /**
     * To know the photo uri when the image is taken, including the directory
     */
    private Uri photoUri;

    public EditVehicleFragment() {
    }

    /**
     * The model is assigned straight to the field rather than through arguments, so after
     * recreation it comes back from the saved JSON in onCreateView; a null vehicle makes onResume
     * load the profile instead.
     */
    public static EditVehicleFragment getInstance(VehicleInfo vehicle) {
        EditVehicleFragment fragment = new EditVehicleFragment();
        fragment.model = vehicle;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment receives onOptionsItemSelected for the toolbar home button.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("Fabric", "Back Button Pressed");
        // Only the home button is handled, and it is routed to the activity's back handling; every
        // other item is passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.i("Fabric", "home on backpressed");
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is cast rather than the context parameter; when attached normally the two
        // are the same object.
        messageHandler = (MessageHandler) getActivity();
        progressIndicator = (HasProgressIndicator) getActivity();
        uploadProgressListener = (UploadProgressListener) getActivity();
        ((CanSetTitle)getActivity()).setCustomTitle(getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_vehicle, container, false);
        frgVehicleRecyclerPhotos = view.findViewById(R.id.frg_vehicle_recycler_photos);
        frgVehiclePgrBrand = view.findViewById(R.id.frg_vehicle_pgr_brand);
        frgVehicleSpnBrand = view.findViewById(R.id.frg_vehicle_spn_brand);
        frgVehiclePgrReference = view.findViewById(R.id.frg_vehicle_pgr_reference);
        frgVehicleContainer = view.findViewById(R.id.frg_vehicle_container);
        frgVehicleCustomContainer = view.findViewById(R.id.frg_vehicle_custom_container);
        frgVehicleTieBrandCustom = view.findViewById(R.id.frg_vehicle_tie_brand_custom);
        frgVehicleTieReferenceCustom = view.findViewById(R.id.frg_vehicle_tie_reference_custom);
        frgVehicleSpnReference = view.findViewById(R.id.frg_vehicle_spn_reference);
        frgVehicleSpnModel = view.findViewById(R.id.frg_vehicle_spn_model);
        frgVehicleSpnFuelType = view.findViewById(R.id.frg_vehicle_spn_fuel_type);
        frgVehicleBtnAdditional = view.findViewById(R.id.frg_vehicle_btn_additional);
        frgVehicleRecyclerDocuments = view.findViewById(R.id.frg_vehicle_recycler_documents);
        frgVehicleBtnSave = view.findViewById(R.id.frg_vehicle_btn_save);
        frgVehicleBtnCustom = view.findViewById(R.id.frg_vehicle_btn_custom);

        rollerService = new RollerService(this);

        // Saripaar scans this fragment for annotated fields, and the listener receives
        // onValidationSucceeded or onValidationFailed after each validate() call made by
        // saveClick.
        validator = new Validator(this);
        validator.setValidationListener(this);

        LinearLayoutManager manager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        frgVehicleRecyclerPhotos.setLayoutManager(manager);
        imageAdapter = new ImageAdapter(getContext(), this, 5);
        frgVehicleRecyclerPhotos.setAdapter(imageAdapter);

        service = new ResourceService(this);

        // Brand and reference start with empty adapters until brandCallBack and referenceCallBack
        // supply real lists.
        frgVehicleSpnBrand.setAdapter(new ArrayAdapter<>(getContext(),
                android.R.layout.simple_dropdown_item_1line, new ArrayList<String>()));
        frgVehicleSpnReference.setAdapter(new ArrayAdapter<>(getContext(),
                android.R.layout.simple_dropdown_item_1line, new ArrayList<String>()));

        // Offers the model years from 2008 through next year as plain strings; see getLastYears.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_dropdown_item_1line,
                getLastYears(2008));
        frgVehicleSpnModel.setAdapter(adapter);

        ArrayAdapter<CharSequence> fuelAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.fuel_types, android.R.layout.simple_dropdown_item_1line);
        frgVehicleSpnFuelType.setAdapter(fuelAdapter);

        frgVehicleBtnAdditional.setOnClickListener(additional);

        LinearLayoutManager managerDocuments = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        frgVehicleRecyclerDocuments.setLayoutManager(managerDocuments);
        documentAdapter = new DocumentAdapter(getContext(), this);
        frgVehicleRecyclerDocuments.setAdapter(documentAdapter);

        frgVehicleBtnCustom.setOnClickListener(showCustomVehicleDialogClick);


        frgVehicleBtnSave.setOnClickListener(saveClick);
        // Restores the state written by onSaveInstanceState, so the keys must match exactly; the
        // restored JSON model replaces whatever getInstance set.
        if (savedInstanceState != null) {
            model = new Gson().fromJson(savedInstanceState.getString("vehicle"),
                    VehicleInfo.class);
            lastIndexClicked = savedInstanceState.getInt("last_index_clicked");
            vehiclePhotoChanged = savedInstanceState.getBoolean("vehicle_image_changed");
            documentChanged = savedInstanceState.getBoolean("document_changed");
            brandSelected = savedInstanceState.getBoolean("brand_selected");
            referenceSelected = savedInstanceState.getBoolean("reference_selected");
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }

        // With no model yet, saving and attachment editing stay off until onResume's profile
        // request reaches modelLoaded, which turns them back on.
        if (model == null) {
            frgVehicleBtnSave.setEnabled(false);
            imageAdapter.disableInteraction();
            documentAdapter.disableInteraction();
        } else {
            // Simulate model load
            fillViewsFromModel();
        }

        // Attached before the asynchronous brand list arrives, so the setText calls in setBrands
        // also fire this watcher and start loading the matching references.
        frgVehicleSpnBrand.addTextChangedListener(brandSelectedCallBack);


        // Every value put here is a MaterialBetterSpinner, so modelSaved sets errors on them
        // directly.
        labels = new HashMap<>();
        labels.put("brand", frgVehicleSpnBrand);
        labels.put("reference", frgVehicleSpnReference);
        labels.put("model", frgVehicleSpnModel);
        labels.put("fuel_type", frgVehicleSpnFuelType);
        // The tour needs the activity, and runnableTour shows it against this fragment's view.
        mHandler = new Handler(getActivity().getMainLooper());
        vehicleInformationTour = new VehicleInformationTour(getActivity());
        return view;
    }

    /**
     * Fired when the brand list arrives: it hides the brand spinner's progress bar and lets
     * setBrands fill the list and restore the saved brand.
     */
    private final StringListRollinResponse brandCallBack = new StringListRollinResponse() {
        @Override
        public void successResponse(List<String> data) {
            frgVehiclePgrBrand.setVisibility(View.GONE);
            setBrands(data);
        }
    };

    /**
     * Keeps the reference list tied to the current brand text; each change cancels any reference
     * request still running so a stale list can't land after a newer one.
     */
    private final TextWatcher brandSelectedCallBack = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty brand only clears the reference choices and starts no request.
            if (s.toString().isEmpty()) {
                frgVehicleSpnReference.setAdapter(
                        new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_dropdown_item_1line,
                                new ArrayList<String>()));
                if (referenceTask != null) {
                    referenceTask.cancel(true);
                }
            } else {
                String brand = s.toString();
                if (referenceTask != null) {
                    referenceTask.cancel(true);
                }

                // Clears the old references and the reference text before the request, so a
                // reference from the previous brand can't stay selected; setReferences then fills
                // the list and, on the first load only, restores the stored reference.
                frgVehicleSpnReference.setAdapter(
                        new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_dropdown_item_1line,
                                new ArrayList<String>()));
                frgVehiclePgrReference.setVisibility(View.VISIBLE);
                frgVehicleSpnReference.setText("");
                referenceTask = service.getVehicleReferences(brand, referenceCallBack);
            }
        }
    };

    /**
     * Fired when the reference list for the current brand arrives; it hides the reference progress
     * bar and hands the list to setReferences.
     */
    private final StringListRollinResponse referenceCallBack = new StringListRollinResponse() {
        @Override
        public void successResponse(List<String> data) {
            frgVehiclePgrReference.setVisibility(View.GONE);
            setReferences(data);
        }
    };

    /**
     * Switches between the listed-vehicle form and the custom form; the visibility of the custom
     * container is the only record of which mode is active, as isCustomVehicle shows, so the
     * button label must flip with it.
     */
    private final View.OnClickListener showCustomVehicleDialogClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isCustomVehicle()) {
                frgVehicleCustomContainer.setVisibility(View.VISIBLE);
                frgVehicleContainer.setVisibility(View.GONE);
                frgVehicleBtnCustom.setText(R.string.delete_custom_vehicle);
            } else {
                frgVehicleBtnCustom.setText(R.string.vehicle_is_not_listed);
                frgVehicleCustomContainer.setVisibility(View.GONE);
                frgVehicleContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * A list with one entry is selected automatically; otherwise, the first time only, the stored
     * listed reference is restored. For example, a brand with exactly one reference gets it filled
     * in at once, even before the stored value is checked.
     */
    private void setReferences(List<String> data) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_dropdown_item_1line, data);
        frgVehicleSpnReference.setAdapter(adapter);
        if (data.size() == 1) {
            frgVehicleSpnReference.setText(data.get(0));
        } else if (model.vehicle != null && !referenceSelected) {
            referenceSelected = true;
            frgVehicleSpnReference.setText(model.vehicle.reference);
        }
    }

    /**
     * A single brand is selected at once, but on the first load the stored brand (listed first,
     * else custom) then overrides it; each setText fires brandSelectedCallBack, which starts the
     * reference request for that brand.
     */
    private void setBrands(List<String> data) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_dropdown_item_1line, data);
        frgVehicleSpnBrand.setAdapter(adapter);
        if (data.size() == 1) {
            frgVehicleSpnBrand.setText(data.get(0));
        }
        if (!brandSelected) {
            brandSelected = true;
            // Expects model to be non-null, which holds once fillViewsFromModel has started the
            // brand request.
            if (model.vehicle != null) {
                frgVehicleSpnBrand.setText(model.vehicle.brand);
            } else if(model.custom != null) {
                frgVehicleSpnBrand.setText(model.custom.brand);
            }
        }
    }

    /**
     * Edits the extra features on a copy, so pressing cancel or dismissing the dialog leaves
     * model.preferences untouched.
     */
    private final View.OnClickListener additional = new View.OnClickListener() {

        private VehiclePreferences copy;

        @Override
        public void onClick(View v) {

            // The checked array seeds the dialog, and the switch below maps each item position to
            // a field; the order of R.array.vehicle_additional, this switch and getArray must
            // agree, or a tick lands on the wrong feature.
            boolean[] selected = model.preferences.getArray();
            copy = new VehiclePreferences(model.preferences);


            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.additionals)
                    .setMultiChoiceItems(R.array.vehicle_additional, selected,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which, boolean isChecked) {
                                    switch(which) {
                                        case 0:
                                            copy.has_plug = isChecked;
                                            break;
                                        case 1:
                                            copy.has_bluetooth = isChecked;
                                            break;
                                        case 2:
                                            copy.has_cooler = isChecked;
                                            break;
                                        case 3:
                                            copy.has_back_screen = isChecked;
                                            break;
                                        case 4:
                                            copy.has_sunroof = isChecked;
                                            break;
                                        case 5:
                                            copy.big_trunk = isChecked;
                                            break;
                                        case 6:
                                            copy.allow_child = isChecked;
                                            break;
                                        case 7:
                                            copy.allow_pets = isChecked;
                                            break;
                                        case 8:
                                            copy.allow_eat = isChecked;
                                            break;
                                    }
                                }
                            })
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Accept copies every feature field back one by one, so
                            // model.preferences stays the same object.
                            model.preferences.has_plug = copy.has_plug;
                            model.preferences.has_bluetooth = copy.has_bluetooth;
                            model.preferences.has_cooler = copy.has_cooler;
                            model.preferences.has_back_screen = copy.has_back_screen;
                            model.preferences.has_sunroof = copy.has_sunroof;
                            model.preferences.big_trunk = copy.big_trunk;
                            model.preferences.allow_child = copy.allow_child;
                            model.preferences.allow_pets = copy.allow_pets;
                            model.preferences.allow_eat = copy.allow_eat;


                            // Same label rule as in fillViewsFromModel: zero shows the edit text,
                            // one shows its own string, and for example three gives "3 " followed
                            // by the selected string.
                            int count = model.preferences.countSelected();
                            if(0 == count)
                                frgVehicleBtnAdditional.setText(R.string.edit);
                            else if(1 == count)
                                frgVehicleBtnAdditional.setText(R.string.one_selected);
                            else
                                frgVehicleBtnAdditional.setText(String.format(Locale.US, "%d %s", count,
                                        getString(R.string.selected)));

                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    };

    /**
     * Reads the mode straight from the view, so it only gives the right answer once the view
     * exists.
     */
    private boolean isCustomVehicle() {
        return frgVehicleCustomContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Pushes the model into the views: it ensures preferences exist for the dialog and save, picks
     * the custom or listed layout, shows the stored fuel type in display form, sets the feature
     * label and year, and starts the brand request whose callback restores brand and then
     * reference.
     */
    private void fillViewsFromModel() {
        if (model.preferences == null) {
            model.preferences = new VehiclePreferences();
        }
        imageAdapter.setImages(model.images);

        // A stored custom vehicle wins over a listed one, so when both exist the custom form is
        // shown.
        if (model.custom != null) {
            frgVehicleCustomContainer.setVisibility(View.VISIBLE);
            frgVehicleContainer.setVisibility(View.GONE);
            frgVehicleBtnCustom.setText(R.string.delete_custom_vehicle);
            frgVehicleTieBrandCustom.setText(model.custom.brand);
            frgVehicleTieReferenceCustom.setText(model.custom.reference);
            frgVehicleSpnFuelType.setText(Vehicle.fuelTypeToLang(getContext(),
                    model.custom.fuel_type));
        } else {
            frgVehicleCustomContainer.setVisibility(View.GONE);
            frgVehicleContainer.setVisibility(View.VISIBLE);
            if (model.vehicle != null && model.vehicle.fuel_type != null) {
                frgVehicleSpnFuelType.setText(Vehicle.fuelTypeToLang(getContext(),
                        model.vehicle.fuel_type));
            }
        }

        int count = 0;
        if (model.preferences != null)
            count = model.preferences.countSelected();
        if(0 == count)
            frgVehicleBtnAdditional.setText(R.string.edit);
        else if(1 == count)
            frgVehicleBtnAdditional.setText(R.string.one_selected);
        else
            frgVehicleBtnAdditional.setText(String.format(Locale.US, "%d %s", count, getString(R.string.selected)));

        if (model.model != null) {
            frgVehicleSpnModel.setText(model.model);
        }

        // The progress bar stays visible until brandCallBack hides it.
        frgVehiclePgrBrand.setVisibility(View.VISIBLE);
        brandTask = service.getVehicleBrands(brandCallBack);

        documentAdapter.setAttachments(model.documents);
    }

    /**
     * Copies the form back into the model for the active mode only, so the other mode's object is
     * left as it was. An empty fuel spinner keeps the previous fuel type, while the model year is
     * always overwritten, even with an empty string.
     */
    private void saveToModel() {
        if (isCustomVehicle()) {
            if (model.custom == null) {
                model.custom = new CustomVehicle();
            }
            model.custom.reference = frgVehicleTieReferenceCustom.getText().toString();
            model.custom.brand = frgVehicleTieBrandCustom.getText().toString();
            if (!frgVehicleSpnFuelType.getText().toString().isEmpty())
                model.custom.fuel_type = Vehicle.parseFuelType(getContext(),
                    frgVehicleSpnFuelType.getText().toString());
        } else {
            if (model.vehicle == null) {
                model.vehicle = new Vehicle();
            }
            model.vehicle.brand = frgVehicleSpnBrand.getText().toString();
            model.vehicle.reference = frgVehicleSpnReference.getText().toString();
            if (!frgVehicleSpnFuelType.getText().toString().isEmpty())
                model.vehicle.fuel_type = Vehicle.parseFuelType(getContext(),
                    frgVehicleSpnFuelType.getText().toString());
        }
        model.model = frgVehicleSpnModel.getText().toString();
    }

    /**
     * saveToModel runs first so unsaved edits survive recreation inside the serialised JSON.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveToModel();
        outState.putString("vehicle", new Gson().toJson(model));
        outState.putInt("last_index_clicked", lastIndexClicked);
        outState.putBoolean("vehicle_image_changed", vehiclePhotoChanged);
        outState.putBoolean("document_changed", documentChanged);
        outState.putBoolean("brand_selected", brandSelected);
        outState.putBoolean("reference_selected", referenceSelected);
        outState.putParcelable("photo_uri", photoUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!vehicleInformationTour.isShown(getView())) {
            mHandler.postDelayed(runnableTour, 1500);
        }
    }

    /**
     * Stops the tour and the pending delayed post and cancels background requests, so no callback
     * touches views after the fragment stops.
     */
    @Override
    public void onStop() {
        vehicleInformationTour.cancel();
        mHandler.removeCallbacks(runnableTour);
        if (brandTask != null) {
            brandTask.cancel(true);
        }
        if (referenceTask != null) {
            referenceTask.cancel(true);
        }
        if (attachmentTask1 != null) {
            attachmentTask1.cancel(true);
        }
        if (attachmentTask2 != null) {
            attachmentTask2.cancel(true);
        }
        super.onStop();
    }

    /**
     * Drives the attachment flows: a picked or captured image goes on to a crop step, a cropped
     * image goes into the image adapter, and a picked file goes into the document adapter under
     * its document key.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CHANGE_PICTURE: {
                if (resultCode == Activity.RESULT_OK) {
                    // A returned data URI means a gallery or file pick; with no URI the camera was
                    // used, and it wrote to photoUri.
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            startCropActivity(RequestUtils.checkUri(getContext(), uri),
                                    REQUEST_CODE_CROP_CHANGE_PICTURE);
                            return;
                        }
                    }
                    startCropActivity(photoUri, REQUEST_CODE_CROP_CHANGE_PICTURE);
                } else {
                    // Cancelling the replacement pick clears the pending index so a later crop
                    // can't overwrite that slot.
                    lastIndexClicked = -1;
                }
                break;
            }
            case REQUEST_CODE_NEW_PICTURE: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            startCropActivity(RequestUtils.checkUri(getContext(), uri),
                                    REQUEST_CODE_CROP_NEW_PICTURE);
                            return;
                        }
                    }
                    startCropActivity(photoUri, REQUEST_CODE_CROP_NEW_PICTURE);
                }
                break;
            }
            // The cropped image replaces the slot saved in lastIndexClicked if it passes the size
            // check; every result code ends with the index back at -1.
            case REQUEST_CODE_CROP_CHANGE_PICTURE: {
                if (resultCode == Activity.RESULT_OK) {
                    if(checkImageSize(UCrop.getOutput(data))) {
                        if (!vehiclePhotoChanged) {
                            vehiclePhotoChanged = true;
                        }
                        imageAdapter.changeImage(lastIndexClicked, UCrop.getOutput(data));
                    } else {
                        messageHandler.showCustomMessage(getString(R.string.image_too_big));
                    }
                    lastIndexClicked = -1;
                } else if (resultCode == UCrop.RESULT_ERROR) {
                    lastIndexClicked = -1;
                    Throwable cropError = UCrop.getError(data);
                    if (cropError != null) {
                        messageHandler.showCustomMessage(cropError.getMessage());
                    }
                } else {
                    lastIndexClicked = -1;
                }
                break;
            }
            // The cropped image is appended as a new photo when it passes the size check; a crop
            // error shows UCrop's message when one is present.
            case REQUEST_CODE_CROP_NEW_PICTURE: {
                if (resultCode == Activity.RESULT_OK) {
                    if(checkImageSize(UCrop.getOutput(data))) {
                        if (!vehiclePhotoChanged) {
                            vehiclePhotoChanged = true;
                        }
                        imageAdapter.addImage(UCrop.getOutput(data));
                    } else {
                        messageHandler.showCustomMessage(getString(R.string.image_too_big));
                    }
                } else if (resultCode == UCrop.RESULT_ERROR) {
                    Throwable cropError = UCrop.getError(data);
                    if (cropError != null) {
                        messageHandler.showCustomMessage(cropError.getMessage());
                    }
                }
                break;
            }
            // Each document result marks documents as changed and stores the resolved URI under
            // the key that pickDocument maps to this request code.
            case REQUEST_CODE_LICENSE: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        return;
                    }
                    if (!documentChanged) {
                        documentChanged = true;
                    }
                    Uri uri = RequestUtils.checkUri(getContext(), data.getData());
                    if (uri == null) {
                        messageHandler.showCustomMessage(getString(R.string.can_not_access_storage));
                    }
                    if (!checkDocumentSize(uri)) {
                        messageHandler.showCustomMessage(getString(R.string.file_too_big));
                    }
                    documentAdapter.setDocument("driver_license", uri);
                }
                break;
            }
            case REQUEST_CODE_PROPERTY: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        return;
                    }
                    if (!documentChanged) {
                        documentChanged = true;
                    }
                    Uri uri = RequestUtils.checkUri(getContext(), data.getData());
                    if (uri == null) {
                        messageHandler.showCustomMessage(getString(R.string.can_not_access_storage));
                    }
                    if (!checkDocumentSize(uri)) {
                        messageHandler.showCustomMessage(getString(R.string.file_too_big));
                    }
                    documentAdapter.setDocument("property_card", uri);
                }
                break;
            }
            case REQUEST_CODE_MECANICA: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        return;
                    }
                    if (!documentChanged) {
                        documentChanged = true;
                    }
                    Uri uri = RequestUtils.checkUri(getContext(), data.getData());
                    if (uri == null) {
                        messageHandler.showCustomMessage(getString(R.string.can_not_access_storage));
                    }
                    documentAdapter.setDocument("mecanica", uri);
                }
                break;
            }
            case REQUEST_CODE_SOAT: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        return;
                    }
                    if (!documentChanged) {
                        documentChanged = true;
                    }
                    Uri uri = RequestUtils.checkUri(getContext(), data.getData());
                    if (uri == null) {
                        messageHandler.showCustomMessage(getString(R.string.can_not_access_storage));
                    }
                    if (!checkDocumentSize(uri)) {
                        messageHandler.showCustomMessage(getString(R.string.file_too_big));
                    }
                    documentAdapter.setDocument("soat_card", uri);
                }
                break;
            }
            // Codes not listed here are handed to the superclass.
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The crop output is a file URI made by startCropActivity, so its path is a real cache file;
     * files longer than 3,000,000 bytes are rejected, so 3,000,000 passes and 3,000,001 fails.
     */
    private boolean checkImageSize(Uri output) {
        if(output == null) {
            return false;
        }
        File file = new File(output.getPath());
        if(file.length() > 3000000) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same check as checkImageSize but with a 5,000,000 byte limit, and a null URI counts as too
     * big.
     */
    private boolean checkDocumentSize(Uri uri) {
        if(uri == null) {
            return false;
        }
        File file = new File(uri.getPath());
        if(file.length() > 5000000) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Crops into a new temp file in the cache directory, forcing a 16:9 ratio with results no
     * larger than 512 by 288. The result comes back to this fragment's onActivityResult under the
     * given code, and an IOException while creating the file shows the crop error.
     */
    private void startCropActivity(Uri finalUri, int requestCode) {
        if (finalUri == null) {
            messageHandler.showCustomMessage(getString(R.string.crop_error));
        }
        try {
            // With a null suffix, File.createTempFile adds ".tmp", so the name is "temp_image.",
            // the extension RollinUtils reports, some random digits and then ".tmp".
            File cacheFile = File.createTempFile("temp_image." +
                    RollinUtils.getExtension(getContext().getContentResolver(), finalUri),
                    null, getContext().getCacheDir());
            UCrop.of(finalUri, Uri.fromFile(cacheFile))
                    .withAspectRatio(16, 9)
                    .withMaxResultSize(512, 288)
                    .start(getActivity(), EditVehicleFragment.this, requestCode);
        } catch (IOException e) {
            e.printStackTrace();
            messageHandler.showCustomMessage(getString(R.string.crop_error));
        }
    }

    /**
     * The profile is requested again on each resume while no model is loaded, because onPause
     * cancels and drops that request.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (model == null) {
            task = rollerService.getProfile(rollerRollinResponse);
            frgVehicleBtnSave.setEnabled(false);
            imageAdapter.disableInteraction();
            documentAdapter.disableInteraction();
        }
    }

    @Override
    public void onPause() {
        if (task != null) {
            task.cancel(true);
        }
        task = null;
        super.onPause();
    }

    /**
     * Hides the keyboard and starts validation; the outcome arrives in onValidationSucceeded or
     * onValidationFailed.
     */
    private final View.OnClickListener saveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NavigationUtils.hideKeyboard(getActivity());
            validator.validate();
        }
    };

    /**
     * Offers the gallery as the main chooser target and the camera as an extra option writing to
     * photoUri; without permission the tag "addImage" lets photoGranted call this method again
     * once access is given.
     */
    @Override
    public void addImage() {
        if (checkWritePermissions("addImage", false) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (photoUri == null) {
            photoUri = RequestUtils.createPhotoUri(dateImages, getContext());
        }

        if (photoUri == null) {
            Toast.makeText(getContext(), R.string.can_not_access_storage,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final Intent photoMediaPageIntent = new Intent();
        photoMediaPageIntent.setType("image/*");
        photoMediaPageIntent.setAction(Intent.ACTION_GET_CONTENT);
        Intent intentPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        Intent chooserIntent = Intent.createChooser(photoMediaPageIntent,
                getString(R.string.take_picture));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentPicture});
        startActivityForResult(chooserIntent, REQUEST_CODE_NEW_PICTURE);
    }

    /**
     * Works like addImage, but first records which slot to replace; the index travels in the
     * permission tag, for example "changeImage:2", which photoGranted parses back to 2.
     */
    @Override
    public void changeImage(int index) {
        if (checkWritePermissions("changeImage:" + index, false) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        lastIndexClicked = index;
        if (photoUri == null) {
            photoUri = RequestUtils.createPhotoUri(dateImages, getContext());
        }

        if (photoUri == null) {
            Toast.makeText(getContext(), R.string.can_not_access_storage,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final Intent photoMediaPageIntent = new Intent();
        photoMediaPageIntent.setType("image/*");
        photoMediaPageIntent.setAction(Intent.ACTION_GET_CONTENT);
        Intent intentPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        Intent chooserIntent = Intent.createChooser(photoMediaPageIntent,
                getString(R.string.take_picture));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentPicture});

        startActivityForResult(chooserIntent, REQUEST_CODE_CHANGE_PICTURE);
    }

    /**
     * Removing a photo also counts as a change, so the next save uploads the shortened list.
     */
    @Override
    public void deleteImage(int index) {
        if (!vehiclePhotoChanged) {
            vehiclePhotoChanged = true;
        }
        imageAdapter.removeImage(index);
    }

    /**
     * Maps the document key to its request code; any key other than the first three opens the
     * mecanica picker.
     */
    @Override
    public void pickDocument(String type) {
        if (checkWritePermissions("pickDocument:" + type, false) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        switch (type) {
            case "property_card": {
                openFile(REQUEST_CODE_PROPERTY);
                break;
            }
            case "driver_license": {
                openFile(REQUEST_CODE_LICENSE);
                break;
            }
            case "soat_card": {
                openFile(REQUEST_CODE_SOAT);
                break;
            }
            default: {
                openFile(REQUEST_CODE_MECANICA);
                break;
            }
        }
    }

    /**
     * The tag "downloadDocument:" plus the type is replayed by writeGranted when permission
     * arrives later.
     */
    @Override
    public void downloadDocument(String type) {
        if (checkWritePermissions("downloadDocument:" + type, false) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        downloadViaActionView(type);
    }

    /**
     * Called once the profile arrives: it stores the model, turns editing back on and fills the
     * views.
     */
    public void modelLoaded(VehicleInfo information) {
        model = information;
        frgVehicleBtnSave.setEnabled(true);
        imageAdapter.enableInteraction();
        documentAdapter.enableInteraction();
        fillViewsFromModel();
    }

    /**
     * Error path: each [field, message] pair from the server goes to the matching spinner, or to a
     * general message when the field is not in labels. Success path: the uploads run in order,
     * photos first (their callback starts the documents when needed), documents directly if only
     * they changed, or a saved message if neither changed.
     */
    public void modelSaved(Object errors) {
        if (errors != null) {
            frgVehicleBtnSave.setEnabled(true);
            List<String[]> errorData = MessageUtils.extractFieldsAndErrors(errors);
            if (errorData != null) {
                for (String[] error :
                        errorData) {
                    if (labels.containsKey(error[0])) {
                        if (labels.get(error[0]) instanceof MaterialBetterSpinner) {
                            labels.get(error[0]).setError(error[1]);
                        } else {
                            showFieldError(labels.get(error[0]), error[1]);
                        }
                    } else {
                        messageHandler.showCustomMessage(error[1]);
                    }
                }
            }
        } else {
            clearErrors();
            if (vehiclePhotoChanged || documentChanged) {
                if (vehiclePhotoChanged) {
                    // The loading bar total is the combined size reported by RequestUtils for the
                    // same list that is uploaded next.
                    int total = RequestUtils.getSize(getContext().getContentResolver(),
                            getAttachments());
                    uploadProgressListener.setNormalLoadingBarTotal(total);
                    attachmentTask1 = rollerService.uploadVehiclePhoto(
                            getContext().getContentResolver(), getAttachments(),
                            uploadProgressListener, generalAttachmentError, vehicleImagesResponse);
                } else {
                    // Photos are not being uploaded on this branch, so the photo list is unlocked
                    // at once, while the document list stays locked until documentsUploaded.
                    imageAdapter.enableInteraction();
                    int total = RequestUtils.getSize(getContext().getContentResolver(),
                            getDocuments());
                    uploadProgressListener.setNormalLoadingBarTotal(total);
                    attachmentTask2 = rollerService.uploadDocuments(getContext().getContentResolver(),
                            getDocuments(), uploadProgressListener, documentError, documentsResponse);
                }
            } else {
                frgVehicleBtnSave.setEnabled(true);
                messageHandler.showCustomMessage(
                        getString(R.string.vehicle_information_saved));
                progressIndicator.hideLoadingBar();
            }
        }
    }

    /**
     * Clears both the spinners' own errors and the wrapping TextInputLayouts; each frg_profile_til
     * id must exist in fragment_edit_vehicle, or findViewById returns null and the setError call
     * throws.
     */
    public void clearErrors() {
        frgVehicleSpnBrand.setError(null);
        frgVehicleSpnReference.setError(null);
        frgVehicleSpnModel.setError(null);
        frgVehicleSpnFuelType.setError(null);
        ((TextInputLayout) getView().findViewById(R.id.frg_profile_til_brand)).setError(null);
        ((TextInputLayout) getView().findViewById(R.id.frg_profile_til_reference)).setError(null);
        ((TextInputLayout) getView().findViewById(R.id.frg_profile_til_brand_custom)).setError(null);
        ((TextInputLayout) getView().findViewById(R.id.frg_profile_til_reference_custom)).setError(null);
        ((TextInputLayout) getView().findViewById(R.id.frg_profile_til_model)).setError(null);
        ((TextInputLayout) getView().findViewById(R.id.frg_profile_til_fuel_type)).setError(null);
    }

    /**
     * Second step of the save chain, reached from both the photo success callback (errors null)
     * and the photo error callback. A failure unlocks the form and shows the first server error or
     * a generic one; success clears vehiclePhotoChanged and goes on to the documents if they
     * changed.
     */
    public void attachmentUploaded(Object errors) {
        imageAdapter.enableInteraction();
        if (errors != null) {
            documentAdapter.enableInteraction();
            frgVehicleBtnSave.setEnabled(true);
            String error = MessageUtils.extractFirstError(errors);
            messageHandler.showCustomMessage(
                    (error == null ? getString(R.string.vehicle_images_save_error)
                            : error));
        } else {
            vehiclePhotoChanged = false;
            if (documentChanged) {
                int total = RequestUtils.getSize(getContext().getContentResolver(),
                        getDocuments());
                uploadProgressListener.setNormalLoadingBarTotal(total);
                attachmentTask2 = rollerService.uploadDocuments(getContext().getContentResolver(),
                        getDocuments(), uploadProgressListener, documentError, documentsResponse);
            } else {
                frgVehicleBtnSave.setEnabled(true);
                documentAdapter.enableInteraction();
                messageHandler.showCustomMessage(
                        getString(R.string.vehicle_information_saved));
            }
        }
    }

    /**
     * Last step of the save chain: it always unlocks the save button and documents, and only
     * success clears documentChanged, so a failed upload is retried on the next save.
     */
    public void documentsUploaded(Object errors) {
        frgVehicleBtnSave.setEnabled(true);
        documentAdapter.enableInteraction();
        if (errors != null) {
            frgVehicleBtnSave.setEnabled(true);
            String error = MessageUtils.extractFirstError(errors);
            messageHandler.showCustomMessage(
                    (error == null ? getString(R.string.vehicle_documents_save_error)
                            : error));
        } else {
            documentChanged = false;
            messageHandler.showCustomMessage(
                    getString(R.string.vehicle_information_saved));
        }
    }

    /**
     * Reads the current photos from the adapter, including added, changed and removed ones, and is
     * used both for the size total and for the upload.
     */
    public List<Attachment> getAttachments() {
        return imageAdapter.getImages();
    }

    public List<Attachment> getDocuments() {
        return documentAdapter.getAttachments();
    }

    /**
     * The field's tag holds the resource name of its TextInputLayout, which is looked up by name;
     * for example a tag of "frg_profile_til_brand" finds that layout. A field without a tag would
     * throw here.
     */
    private void showFieldError(TextView field, String error) {
        int id = getResources().getIdentifier(
                field.getTag().toString(),
                "id", getContext().getPackageName());
        ((TextInputLayout)getView().findViewById(id)).setError(error);
    }

    /**
     * The annotated fields have already passed, so this checks brand and reference for the active
     * mode and stops at the first empty one. After that it clears errors, copies the form into the
     * model and sends the listed or custom request, locking the form until modelSaved or
     * responseError runs.
     */
    @Override
    public void onValidationSucceeded() {
        if (isCustomVehicle()) {
            if (frgVehicleTieBrandCustom.getText().toString().isEmpty()) {
                showFieldError(frgVehicleTieBrandCustom,
                        getString(R.string.field_empty));
                return;
            }
            if (frgVehicleTieReferenceCustom.getText().toString().isEmpty()) {
                showFieldError(frgVehicleTieReferenceCustom,
                        getString(R.string.field_empty));
                return;
            }
        } else {
            if (frgVehicleSpnBrand.getText().toString().isEmpty()) {
                showFieldError(frgVehicleSpnBrand,
                        getString(R.string.field_empty));
                return;
            }
            if (frgVehicleSpnReference.getText().toString().isEmpty()) {
                showFieldError(frgVehicleSpnReference,
                        getString(R.string.field_empty));
                return;
            }
        }
        clearErrors();
        saveToModel();
        // modelToSend is the same object as model, not a copy.
        VehicleInfo modelToSend = model;
        if (isCustomVehicle()) {
            task = rollerService.editCustomVehicle(modelToSend.custom.brand,
                    modelToSend.custom.reference,
                    modelToSend.model,
                    modelToSend.custom.fuel_type,
                    modelToSend.preferences.toMap(),
                    modelSaved);
        } else {
            task = rollerService.updateVehicle(modelToSend.vehicle.brand,
                    modelToSend.vehicle.reference,
                    modelToSend.model,
                    modelToSend.vehicle.fuel_type,
                    modelToSend.preferences.toMap(),
                    modelSaved);
        }
        frgVehicleBtnSave.setEnabled(false);
        imageAdapter.disableInteraction();
        documentAdapter.disableInteraction();
    }

    /**
     * Shows only the first failed rule for each view. A tagged view gets the error on the
     * TextInputLayout its tag names; an untagged EditText gets it inline, and any other untagged
     * view gets a general message.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error :
                errors) {
            View view = error.getView();
            String message = error.getFailedRules().get(0).getMessage(getContext());
            Object tag = view.getTag();
            if (tag == null) {
                if (view instanceof EditText) {
                    ((EditText) view).setError(message);
                } else {
                    messageHandler.showCustomMessage(message);
                }
                continue;
            }
            int id = getResources().getIdentifier(tag.toString(), "id",
                    getContext().getPackageName());
            ((TextInputLayout)getView().findViewById(id)).setError(message);
        }
    }

    /**
     * Builds the year list from start through next year inclusive; if the current year is Y, start
     * 2008 gives 2008, 2009, … , Y+1.
     */
    private List<String> getLastYears(int start) {
        List<String> years = new ArrayList<>();
        int end = Calendar.getInstance().get(Calendar.YEAR) + 1;
        while (start <= end) {
            years.add(String.valueOf(start));
            start++;
        }
        return years;
    }

    /**
     * Prefers the samsungIntent picker when an app resolves it and offers the standard
     * openable-content picker as an extra choice; when nothing can handle the chooser, it opens a
     * store search for a file manager instead.
     */
    private void openFile(int requestCode) {
        final Intent pickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickerIntent.setType("*/*");
        pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        final Intent samsungIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        samsungIntent.putExtra("CONTENT_TYPE", "*/*");
        samsungIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Intent chooser;
        if (getContext().getPackageManager().resolveActivity(samsungIntent, 0) != null) {
            chooser = Intent.createChooser(samsungIntent, "Seleccionar documento (imagen o pdf)");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickerIntent});
        } else {
            chooser = Intent.createChooser(pickerIntent, "Seleccionar documento (imagen o pdf)");
        }
        try {
            startActivityForResult(chooser, requestCode);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://play.google.com/store/search?q=" +
                            getString(R.string.file_manage) + "&c=apps")));
        }
    }

    /**
     * Also used by onAttach to set the activity title, which runs before any view exists, so it
     * must not read views.
     */
    @Override
    public String getTitle() {
        return getString(R.string.vehicle_information);
    }

    /**
     * Generic failure for requests made with this fragment as the error listener: it re-enables
     * saving, hides the loading bar and passes the error on when the activity also implements the
     * interface.
     */
    @Override
    public void responseError(String message, Object errors) {
        frgVehicleBtnSave.setEnabled(true);
        progressIndicator.hideLoadingBar();
        if (getActivity() instanceof InternetErrorInterface) {
            ((InternetErrorInterface)getActivity()).responseError(message, errors);
        }
    }

    /**
     * Replays an action that waited for write permission; only the "downloadDocument:type" tag is
     * acted on, and other names are ignored.
     */
    @Override
    protected void writeGranted(String action) {
        String[] args = action.split(":");
        switch (args[0]) {
            case "downloadDocument":
                downloadViaActionView(args[1]);
                break;
        }
    }

    /**
     * Opens the document's server URL in any app that can view it; String.valueOf turns a null
     * type into the text "null".
     */
    private void downloadViaActionView(String type) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceService.
                getFileUrl(String.valueOf(type)))));
    }

    /**
     * Replays an action that waited for photo permission by splitting the tag at ':';
     * changeImage's argument is parsed back into the slot index.
     */
    @Override
    protected void photoGranted(String action) {
        String[] args = action.split(":");
        switch (args[0]) {
            case "addImage":
                addImage();
                break;
            case "changeImage":
                changeImage(Integer.parseInt(args[1]));
                break;
            case "pickDocument":
                pickDocument(args[1]);
                break;
            default:
                break;
        }
    }

    /**
     * Normalises the profile before modelLoaded: with no vehicle an empty VehicleInfo is used, and
     * a missing listed vehicle is replaced by an empty Vehicle so model.vehicle is never null
     * afterwards.
     */
    private final RollerRollinResponse rollerRollinResponse = new RollerRollinResponse() {
        @Override
        public void successResponse(Roller roller) {
            progressIndicator.hideLoadingBar();

            if(roller.vehicle == null) {
                modelLoaded(new VehicleInfo());
                return;
            }

            if(roller.vehicle.vehicle == null) {
                roller.vehicle.vehicle = new Vehicle();
            }
            modelLoaded(roller.vehicle);
        }
    };

    /**
     * The photo and document error and success callbacks all hide the upload bar first and then
     * hand either the errors or null to the same step method, so each step handles both outcomes
     * in one place.
     */
    private final InternetErrorInterface generalAttachmentError = new InternetErrorInterface() {
        @Override
        public void responseError(String message, Object errors) {
            uploadProgressListener.hideNormalLoadingBar();
            attachmentUploaded(errors);
        }
    };

    private final InternetErrorInterface documentError = new InternetErrorInterface() {
        @Override
        public void responseError(String message, Object errors) {
            uploadProgressListener.hideNormalLoadingBar();
            documentsUploaded(errors);
        }
    };

    private final SimpleRollinResponse vehicleImagesResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            uploadProgressListener.hideNormalLoadingBar();
            attachmentUploaded(null);
        }
    };

    private final SimpleRollinResponse documentsResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            uploadProgressListener.hideNormalLoadingBar();
            documentsUploaded(null);
        }
    };

    /**
     * The field has the same name as the modelSaved method, so the call must be qualified with
     * EditVehicleFragment.this to reach the method rather than this response object.
     */
    private final SimpleRollinResponse modelSaved = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            progressIndicator.hideLoadingBar();
            EditVehicleFragment.this.modelSaved(null);
        }
    };

    /**
     * Posted from onStart and removed in onStop, so it runs only while the view is still there.
     */
    private final Runnable runnableTour = new Runnable() {
        @Override
        public void run() {
            vehicleInformationTour.show(getView());
        }
    };
}
