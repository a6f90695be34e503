/*
 * A fragment that collects a document value and a birth date, checks that both fields are
 * non-empty with the Saripaar validator, and sends them through PassenService.editPublishProfile.
 * Tapping the birth-date field opens a date picker capped at 18 years ago, and onDateSet fills
 * both the shown text and the birthDate value that is sent. The save button runs the validator,
 * which either starts the save or marks the failing fields. A successful save stores birth_date in
 * default shared preferences, then either notifies MainActivity or swaps in TabPublishFragment.
 * The hosting activity must implement MessageHandler, HasProgressIndicator and CanSetTitle,
 * because onAttach casts it to each of them.
 */
package com.evmevia.rollin.fragments.publish;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.MainActivity;
import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasProgressIndicator;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.services.PassenService;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * @name UpdatePublishDataFragment
 * <p>
 * This fragment marks the update profile section of the publish functionality.
 */
public class UpdatePublishDataFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        Validator.ValidationListener, InternetErrorInterface {
    /**
     * Fragment tag given to TabPublishFragment when it replaces this fragment in
     * main_fragment_container.
     */
    private static final String TAG_PUBLISH = "publish";
    @NotEmpty(messageResId = R.string.field_empty) private TextInputEditText frgUpdateUserBirthDate;
    @NotEmpty(messageResId = R.string.field_empty) private TextInputEditText frgUpdateUserDocument;
    private Button frgBtnSave;
    private Validator validator;
    private PassenService passenService;
    /**
     * Handle returned by editPublishProfile; it stays null until the first save, which is why
     * onStop checks it before cancelling.
     */
    private Cancelable saveTask;
    /**
     * Date in yyyy-MM-dd form, set only by onDateSet; it is sent to the service and stored under
     * birth_date.
     */
    private String birthDate;
    private final View.OnClickListener saveDataClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // validate() reports through onValidationSucceeded or onValidationFailed, which this
            // fragment implements.
            validator.validate();
        }
    };
    private MessageHandler messageHandler;
    private final View.OnClickListener datePickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar calendar = Calendar.getInstance();
            // Parses the shown text back with the same pattern onDateSet writes, so the dialog
            // reopens on the chosen day; on a parse failure the calendar keeps today.
            if (!frgUpdateUserBirthDate.getText().toString().isEmpty()) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", Locale.getDefault());
                try {
                    calendar.setTime(simpleDateFormat.parse(frgUpdateUserBirthDate.getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Calendar.MONTH is zero-based, the same as DatePickerDialog expects, so no offset is
            // needed.
            DatePickerDialog dpd = new DatePickerDialog(getContext(), UpdatePublishDataFragment.this,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            // Only allow birth dates of users who are at least 18 years old
            Calendar restrictActualDate = Calendar.getInstance();
            // For a current year Y, the latest day that can be picked is the same day and month in
            // year Y−18; later days cannot be selected.
            restrictActualDate.add(Calendar.YEAR, -18);
            dpd.getDatePicker().setMaxDate(restrictActualDate.getTimeInMillis());
            dpd.show();
        }
    };
    private HasProgressIndicator progressIndicator;
    private final SimpleRollinResponse modelSaved = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            progressIndicator.hideLoadingBar();
            Toast.makeText(getContext(), R.string.personal_information_saved, Toast.LENGTH_SHORT).show();
            // Both branches store birth_date; when from_fastrack is set, the flag is also cleared
            // and MainActivity is told instead of navigating.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("from_fastrack", false)) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
                        putString("birth_date", birthDate).
                        putBoolean("from_fastrack", false).apply();
                ((MainActivity) getActivity()).fastrackDataUpdated();
            } else {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
                        putString("birth_date", birthDate).
                        apply();
                // commitAllowingStateLoss does not throw if the response arrives after the
                // activity saved its state, at the cost of the transaction possibly being lost.
                getFragmentManager().beginTransaction().setCustomAnimations(
                        android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out
                ).replace(R.id.main_fragment_container,
                        TabPublishFragment.getInstance(),
                        TAG_PUBLISH
                ).commitAllowingStateLoss();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // These casts throw ClassCastException if the host activity lacks any of the three
        // interfaces.
        this.messageHandler = (MessageHandler) getActivity();
        this.progressIndicator = (HasProgressIndicator) getActivity();
        ((CanSetTitle) getActivity()).setCustomTitle(this.getTitle());
    }

    /**
     * This method is a factory.
     *
     * @return a new instance of this fragment
     */
    public static Fragment getInstance() {
        return new UpdatePublishDataFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publish_update_data, container, false);

        frgUpdateUserDocument = (TextInputEditText) view.findViewById(R.id.updatedata_iet_document);
        frgUpdateUserBirthDate = (TextInputEditText) view.findViewById(R.id.updatedata_iet_birth_date);
        frgBtnSave = (Button) view.findViewById(R.id.frg_update_data_btn_save);

        TextView intro = (TextView) view.findViewById(R.id.updatedata_tv_intro);

        frgUpdateUserBirthDate.setOnClickListener(datePickerListener);
        frgBtnSave.setOnClickListener(saveDataClick);

        // Passing this makes Validator scan this fragment's annotated fields.
        this.validator = new Validator(this);
        validator.setValidationListener(this);

        // With no stored first_name, the default "" leaves only the update_data string.
        intro.setText(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("first_name", "") +
                getString(R.string.update_data));

        passenService = new PassenService(this);

        return view;
    }
    //Cancel the pending save task
    @Override
    public void onStop() {
        // Cancelling a running save on stop keeps modelSaved from acting on a fragment that is no
        // longer visible.
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        super.onStop();
    }

    public String getTitle() {
        return getString(R.string.create_rollin_title);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Ignores the callback when the picker view isn't shown on screen.
        if (!view.isShown()) {
            return;
        }
        // Only the date fields are set, so the calendar keeps the current time of day. For
        // example, year 1990, monthOfYear 2 and dayOfMonth 5 give 1990-03-05 in birthDate, because
        // the month is zero-based.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        frgUpdateUserBirthDate.setText(simpleDateFormat.format(calendar.getTime()));
        SimpleDateFormat formatForPublish = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Setting the same fields again leaves the calendar unchanged; it is reused for the second
        // format.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        birthDate = formatForPublish.format(calendar.getTime());
    }

    @Override
    public void onValidationSucceeded() {
        getExtraInfo();
    }

    private void getExtraInfo() {
        // Disabling the button blocks repeated submissions; only responseError re-enables it,
        // while on success the button stays disabled.
        frgBtnSave.setEnabled(false);
        progressIndicator.showLoadingBar();
        // String.valueOf logs "null" if no date was picked yet.
        Log.d("CD TAG Date", String.valueOf(birthDate));
        Log.d("CD TAG Document", frgUpdateUserDocument.getText().toString());
        this.saveTask =
                this.passenService.editPublishProfile(
                        frgUpdateUserDocument.getText().toString(),
                        birthDate,
                        modelSaved
                );
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each error shows only the message of its first failed rule.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = ((Rule) error.getFailedRules().get(0)).getMessage(getContext());
            // A view tag holds the resource name of the TextInputLayout that should show the
            // error. Untagged EditTexts show the error themselves, and other untagged views go to
            // the activity's message handler.
            Object viewId = view.getTag();
            if (viewId == null) {
                if (view instanceof EditText)
                    ((EditText) view).setError(message);
                else
                    messageHandler.showCustomMessage(message);
            } else {
                int defaultTextInputId = getResources().getIdentifier(viewId.toString(), "id",
                        getContext().getPackageName());
                TextInputLayout textInputLayout = (TextInputLayout) getView().findViewById(defaultTextInputId);
                textInputLayout.setError(message);
            }
        }
    }

    private void showTextError(View view, int messageId) {
        showTextError(view, getString(messageId));
    }

    /**
     * Follows the same tag lookup as onValidationFailed, but an untagged view always goes to the
     * message handler, even if it is an EditText.
     */
    private void showTextError(View view, String message) {
        Object viewId = view.getTag();
        if (viewId == null)
            messageHandler.showCustomMessage(message);
        else {
            int defaultTextInputId = getResources().getIdentifier(viewId.toString(), "id",
                    getContext().getPackageName());
            TextInputLayout textInputLayout = (TextInputLayout) getView().findViewById(defaultTextInputId);
            textInputLayout.setError(message);
        }
    }

    //InternetErrorInterface
    @Override
    public void responseError(String message, Object object) {
        // Undoes what getExtraInfo set up, so the user can retry, then passes the error on to the
        // activity if it handles such errors.
        progressIndicator.hideLoadingBar();
        frgBtnSave.setEnabled(true);
        if (getActivity() instanceof InternetErrorInterface)
            ((InternetErrorInterface) getActivity()).responseError(message, object);
    }
}
