/*
 * Lets the user change their password: the save tap hides the keyboard and runs Saripaar
 * validation over the three annotated fields, and a pass sends the old and new passwords through
 * PassenService while the loading bar shows. The host activity supplies messages, the loading bar
 * and the title, so it must implement MessageHandler, HasProgressIndicator and CanSetTitle. A
 * successful reply reaches modelSaved with null, which clears the form and shows a success
 * message. responseError, the InternetErrorInterface callback, hides the loading bar and passes
 * the error on to the activity. The save button is disabled while a request is pending and is
 * re-enabled by a reply, an error or a failed validation.
 */
package com.evmevia.rollin.fragments.session;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasProgressIndicator;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.PasswordChange;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.util.HashMap;
import java.util.List;

public class ChangePasswordFragment extends Fragment implements Validator.ValidationListener, InternetErrorInterface, HasTitle {

    @Length(min = 8, messageResId = R.string.password_too_short)
    private TextInputEditText frgChgpassTieCurrentPass;
    @Password(min = 8, scheme = Password.Scheme.ANY, messageResId = R.string.invalid_password)
    private TextInputEditText frgChgpassTieNewPass;
    @ConfirmPassword(messageResId = R.string.mismatch_password)
    private TextInputEditText frgChgpassTieNewPassAgain;

    /**
     * Maps a server field name to its EditText, whose tag names the TextInputLayout that shows
     * that field's error; created empty in onCreateView, and any field name not in it falls back
     * to a general message.
     */
    private HashMap<String, EditText> labels;

    private Button frgChgpassBtnSave;

    private PassenService passenService;
    private HasProgressIndicator progressIndicator;

    private Validator validator;

    /**
     * Handle of the latest password request, kept so onStop can cancel it.
     */
    private Cancelable task;
    private MessageHandler messageHandler;

    /**
     * Success callback for the request: it hides the loading bar, then reuses modelSaved with
     * null, which that method treats as success.
     */
    private final SimpleRollinResponse modelSaved = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            progressIndicator.hideLoadingBar();
            modelSaved(null);
        }
    };

    public static Fragment getInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // These casts require the host activity to implement all three interfaces, otherwise
        // attaching throws ClassCastException.
        messageHandler = (MessageHandler) getActivity();
        progressIndicator = (HasProgressIndicator) getActivity();
        ((CanSetTitle) getActivity()).setCustomTitle(getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_change_password, container, false);

        frgChgpassTieCurrentPass = (TextInputEditText) rootView.findViewById(R.id.frg_chgpass_tie_current_pass);
        frgChgpassTieNewPass = (TextInputEditText) rootView.findViewById(R.id.frg_chgpass_tie_new_pass);
        frgChgpassTieNewPassAgain = (TextInputEditText) rootView.findViewById(R.id.frg_chgpass_tie_new_pass_again);

        frgChgpassBtnSave = (Button) rootView.findViewById(R.id.frg_chgpass_btn_save);

        labels = new HashMap<>();

        passenService = new PassenService(this);
        // The validator reads this fragment's annotated fields when validate() runs, so they must
        // already be bound to the views found above.
        validator = new Validator(this);
        validator.setValidationListener(this);

        frgChgpassBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationUtils.hideKeyboard(getActivity());
                validator.validate();
            }
        });

        return rootView;
    }

    @Override
    public String getTitle() {
        return getString(R.string.change_password);
    }

    /**
     * Handles a reply: save is re-enabled first in both cases. A non-null model is an error, split
     * by MessageUtils into pairs where index 0 is a field name and index 1 its message; a pair
     * whose field is a key of labels sets the message on the matching TextInputLayout, any other
     * pair goes to the activity's message handler.
     */
    public void modelSaved(Object model) {
        frgChgpassBtnSave.setEnabled(true);
        if (model != null) {
            List<String[]> result = MessageUtils.extractFieldsAndErrors(model);
            if (result != null) {
                for (String[] fieldResult : result) {
                    if (labels.containsKey(fieldResult[0])) {
                        // The EditText's tag holds an id name resolved at run time against this
                        // app's package, so the tag and the TextInputLayout's id must stay in
                        // step.
                        int id = getResources().getIdentifier(labels.get(fieldResult[0]).getTag().toString(), "id", getContext().getPackageName());
                        TextInputLayout til = (TextInputLayout) getView().findViewById(id);
                        til.setError(fieldResult[1]);
                    } else {
                        messageHandler.showCustomMessage(fieldResult[1]);
                    }
                }
            }
        } else {
            // Success path: inline errors and all three fields are cleared so the form starts
            // empty for another change.
            clearErrors();
            frgChgpassTieCurrentPass.setText("");
            frgChgpassTieNewPass.setText("");
            frgChgpassTieNewPassAgain.setText("");
            messageHandler.showCustomMessage(getString(R.string.password_change_success));
        }
    }

    /**
     * Turns off the error area of all three layouts; it dereferences getView(), so the fragment's
     * view must exist when it is called.
     */
    public void clearErrors() {
        ((TextInputLayout) getView().findViewById(R.id.frg_chgpass_til_current_pass)).setErrorEnabled(false);
        ((TextInputLayout) getView().findViewById(R.id.frg_chgpass_til_new_pass)).setErrorEnabled(false);
        ((TextInputLayout) getView().findViewById(R.id.frg_chgpass_til_new_pass_again)).setErrorEnabled(false);
    }

    /**
     * Called by Saripaar once all three fields pass their rules.
     */
    @Override
    public void onValidationSucceeded() {
        // Stays disabled until modelSaved, responseError or onValidationFailed runs, so repeated
        // taps do not send a second request.
        frgChgpassBtnSave.setEnabled(false);

        PasswordChange model;
        model = new PasswordChange();

        // Only the old and new passwords go to the service; the repeat field exists only for the
        // @ConfirmPassword check.
        model.oldPassword = frgChgpassTieCurrentPass.getText().toString();
        model.newPassword = frgChgpassTieNewPass.getText().toString();

        progressIndicator.showLoadingBar();
        task = passenService.changePassword(model.oldPassword, model.newPassword, modelSaved);
    }

    /**
     * Each failing view shows only its first failed rule's message: a tagged view puts it on the
     * TextInputLayout whose id name is the tag, an untagged one sends it to the activity's message
     * handler.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        frgChgpassBtnSave.setEnabled(true);

        for (ValidationError e : errors) {
            View v = e.getView();
            String message = e.getFailedRules().get(0).getMessage(getContext());
            Object objectTag = v.getTag();
            if (objectTag == null) {
                messageHandler.showCustomMessage(message);
            } else {
                int id = getResources().getIdentifier(objectTag.toString(), "id", getContext().getPackageName());
                TextInputLayout til = (TextInputLayout) getView().findViewById(id);
                til.setError(message);
            }
        }
    }

    @Override
    public void responseError(String errorMessage, Object object) {
        // Undoes both pending-request markers, the loading bar and the disabled button, then
        // forwards the error only when the activity implements InternetErrorInterface; otherwise
        // it is dropped.
        progressIndicator.hideLoadingBar();
        frgChgpassBtnSave.setEnabled(true);
        if (getActivity() instanceof InternetErrorInterface) {
            ((InternetErrorInterface) getActivity()).responseError(errorMessage, object);
        }
    }

    @Override
    public void onStop() {
        // task stays null until the first save reaches the service.
        if (task != null) {
            task.cancel(true);
        }
        super.onStop();
    }
}
