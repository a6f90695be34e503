/*
 * Lets the user edit a bank account's number, bank and account type and upload them. The host
 * calls loaded(), which goes through modelLoaded() to fillViewsFromModel(); that fetches the bank
 * list through ResourceService the first time, and bankCallBack then fills the bank spinner and
 * selects the model's bank. The save button hides the keyboard and runs Saripaar validation.
 * onValidationSucceeded() then checks the number, copies the views into accountModel with
 * saveToModel() and uploads through RollerService. Success goes to modelSaved(null), failures
 * arrive at responseError(), and onStop() cancels both pending requests.
 */
package com.evmevia.rollin.fragments.session.payment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasProgressIndicator;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ItemListRollinResponse;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.RollerLoadAware;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Account;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.models.others.Item;
import com.evmevia.rollin.services.ResourceService;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BankFragment extends Fragment implements Validator.ValidationListener, InternetErrorInterface, RollerLoadAware {

    /**
     * Saripaar reads this annotation through the Validator built in onCreateView, so removing it
     * drops the empty-field check that runs before onValidationSucceeded.
     */
    @NotEmpty(messageResId = R.string.field_empty)
    private TextInputEditText frgAccountIetNumber;
    private MaterialBetterSpinner frgAccountSpnBank;
    private MaterialBetterSpinner frgAccountSpnAccountType;
    private Button frgAccountBtnSave;
    /**
     * Null until the first bank response; it maps bank ids to names in setBankSelection and names
     * back to ids in saveToModel.
     */
    private List<Item> bankList;
    /**
     * Set by getInstance or replaced by modelLoaded; saveToModel writes into this same object
     * before upload.
     */
    private Account accountModel;
    private Cancelable task;
    private Cancelable bankTask;
    private Validator rollerValidator;
    private RollerService rollerService;
    private MessageHandler messageHandler;
    /**
     * Maps a server error field key to its input view; modelSaved uses that view's tag as the id
     * name of the TextInputLayout that shows the error.
     */
    private HashMap<String, EditText> labels;
    private HasProgressIndicator progressIndicator;
    private ResourceService service;

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            NavigationUtils.hideKeyboard(getActivity());
            rollerValidator.validate();
        }
    };

    /**
     * Spinner names are added in the same order as bankList. The selection is reapplied here
     * because the model may have been loaded before the list arrived.
     */
    private final ItemListRollinResponse bankCallBack = new ItemListRollinResponse() {
        @Override
        public void successResponse(List<Item> model) {
            bankList = model;
            List<String> banks = new ArrayList<>();
            for (Item item : model) {
                banks.add(item.name);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, banks);
            frgAccountSpnBank.setAdapter(adapter);
            setBankSelection();
        }
    };

    private final SimpleRollinResponse modelSaved = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            progressIndicator.hideLoadingBar();
            // Passing null selects the success branch of modelSaved.
            modelSaved(null);
        }
    };

    /**
     * Only stores the account; the views are filled later, when loaded or modelLoaded runs after
     * onCreateView.
     */
    public static BankFragment getInstance(Account account) {
        BankFragment fragment = new BankFragment();
        fragment.accountModel = account;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // These casts throw ClassCastException if the host activity does not implement both
        // interfaces.
        messageHandler = (MessageHandler) getActivity();
        progressIndicator = (HasProgressIndicator) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_bank, container, false);
        // Both services get this fragment as their InternetErrorInterface, so their failures reach
        // responseError.
        service = new ResourceService(this);
        labels = new HashMap<>();
        rollerService = new RollerService(this);
        frgAccountIetNumber = (TextInputEditText) view.findViewById(R.id.frg_account_iet_number);
        frgAccountSpnBank = (MaterialBetterSpinner) view.findViewById(R.id.frg_account_spn_bank);
        frgAccountSpnAccountType = (MaterialBetterSpinner) view.findViewById(R.id.frg_account_spn_account_type);
        frgAccountBtnSave = (Button) view.findViewById(R.id.frg_account_btn_save);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.account_types, android.R.layout.simple_dropdown_item_1line);
        frgAccountSpnAccountType.setAdapter(adapter);

        frgAccountBtnSave.setOnClickListener(clickListener);
        // The bank spinner starts with an empty adapter so that fillViewsFromModel's count check
        // triggers the first bank fetch.
        ArrayAdapter<String> emptyAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
        frgAccountSpnBank.setAdapter(emptyAdapter);
        frgAccountSpnBank.setText("");
        rollerValidator = new Validator(this);
        rollerValidator.setValidationListener(this);
        // The key must match the field name the server reports in errors handled by modelSaved.
        labels.put("bank_number", frgAccountIetNumber);

        return view;
    }

    @Override
    public void failToLoad() {
        frgAccountBtnSave.setEnabled(true);
    }

    @Override
    public void loaded(Roller roller) {
        // A null account is replaced by an empty Account so fillViewsFromModel can read its
        // fields.
        modelLoaded(roller.account == null ? new Account() : roller.account);
    }

    @Override
    public void onStop() {
        if (task != null) {
            task.cancel(true);
        }
        if (bankTask != null) {
            bankTask.cancel(true);
        }
        super.onStop();
    }

    /**
     * A bank_id of zero or less means no selection. Ids are parsed as ints, so bank_id 7 matches
     * an item with id "7"; if several match, the last one's name stays. Both callers run only
     * after bankList is set, because the adapter is non-empty only after bankCallBack.
     */
    private void setBankSelection(){
        if (accountModel != null && accountModel.bank_id > 0) {
            for (Item item : bankList) {
                if (Integer.parseInt(item.id) == accountModel.bank_id) {
                    frgAccountSpnBank.setText(item.name);
                }

            }
        }
    }

    private void fillViewsFromModel() {
        // An empty adapter means the banks have not arrived yet; an empty server list would cause
        // a refetch on every load.
        if (frgAccountSpnBank.getAdapter().getCount() == 0) {
            bankTask = service.getBanks(bankCallBack);
        } else {
            setBankSelection();
        }

        // A null or empty number leaves whatever the field already shows.
        if(accountModel.bank_number != null && !accountModel.bank_number.isEmpty()) {
            frgAccountIetNumber.setText(accountModel.bank_number);
        }

        if (accountModel.account_type != null) {
            String[] accountTypes = getContext().getResources().getStringArray(R.array.account_types);
            // SAVING maps to the first entry of account_types and CURRENT to the second, so the
            // array order must stay in step with this switch and with saveToModel. Other values
            // leave the spinner unchanged.
            switch (accountModel.account_type) {
                case "SAVING":
                    frgAccountSpnAccountType.setText(accountTypes[0]);
                    break;
                case "CURRENT":
                    frgAccountSpnAccountType.setText(accountTypes[1]);
                    break;
            }
        }
    }

    private void saveToModel() {
        String bankAccount = frgAccountIetNumber.getText().toString();
        // Text containing "***" is not copied, so bank_number keeps its loaded value.
        if (!bankAccount.contains("***")) {
            accountModel.bank_number = bankAccount;
        }
        // The bank is matched by exact name; if no name matches, bank_id keeps its previous value.
        if (bankList != null) {
            for (Item item : bankList) {
                if (item.name.equals(frgAccountSpnBank.getText().toString())) {
                    accountModel.bank_id = Integer.parseInt(item.id);
                }

            }
        }
        // parseAccountType gives the spinner text's index: 0 becomes SAVING, 1 becomes CURRENT,
        // and any other result leaves account_type unchanged.
        switch (Account.parseAccountType(getContext(), frgAccountSpnAccountType.getText().toString())) {
            case 0:
                accountModel.account_type = "SAVING";
                break;
            case 1:
                accountModel.account_type = "CURRENT";
                break;
        }
    }

    public void modelLoaded(Account model) {
        accountModel = model;
        fillViewsFromModel();
    }

    /**
     * Errors become [field, message] pairs. For example, ["bank_number", msg] puts msg on the
     * layout named by the number view's tag, while unknown fields go to a general message. Null
     * errors mean success.
     */
    public void modelSaved(Object errors) {
        frgAccountBtnSave.setEnabled(true);
        if (errors!=null) {
            List<String[]> errorList = MessageUtils.extractFieldsAndErrors(errors);
            if (errorList != null) {
                for (String[] fieldError : errorList) {
                    if (labels.containsKey(fieldError[0])) {
                        int idResource = getResources().getIdentifier(
                                        labels.get(fieldError[0]).getTag().toString(),
                                        "id",
                                        getContext().getPackageName()
                                );
                        ((TextInputLayout) getView().findViewById(idResource)).setError(fieldError[1]);
                    } else {
                        messageHandler.showCustomMessage(fieldError[1]);
                    }
                }
            }
        } else {
            clearErrors();
            messageHandler.showCustomMessage(getString(R.string.bank_information_saved));
        }
    }

    public void clearErrors() {
        ((TextInputLayout) getView().findViewById(R.id.frg_account_til_number)).setErrorEnabled(false);
    }

    @Override
    public void onValidationSucceeded() {
        // The number must parse as a double after trimming, so "12 34" fails and no upload
        // happens. Text containing "***" skips this check.
        String bankAccount = frgAccountIetNumber.getText().toString();
        if (!bankAccount.contains("***")) {
            try {
                double acc = Double.parseDouble(bankAccount.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                ((TextInputLayout) getView().findViewById(R.id.frg_account_til_number)).setError(getString(R.string.invalid_account_number));
                return;
            }

        }
        // An empty bank spinner stops the upload and shows the select_account_type message.
        if (!frgAccountSpnBank.getText().toString().isEmpty()) {
            // The button stays disabled until modelSaved, responseError or failToLoad re-enables
            // it.
            frgAccountBtnSave.setEnabled(false);
            saveToModel();
            progressIndicator.showLoadingBar();
            // The bank id is sent as a string, and the dues argument is null because this screen
            // does not edit dues.
            task = rollerService.uploadAccountInformation(String.valueOf(accountModel.bank_id),
                    accountModel.bank_number, accountModel.account_type, null, modelSaved);
        } else {
            messageHandler.showCustomMessage(getString(R.string.select_account_type));
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Only re-enables the button; the Saripaar errors are not shown here.
        frgAccountBtnSave.setEnabled(true);
    }

    @Override
    public void responseError(String errorMessage, Object errors) {
        // Undoes the disabled button and loading bar from onValidationSucceeded, then lets the
        // activity handle the message if it can.
        frgAccountBtnSave.setEnabled(true);
        progressIndicator.hideLoadingBar();
        if(getActivity() instanceof InternetErrorInterface){
            ((InternetErrorInterface) getActivity()).responseError(errorMessage, errors);
        }
    }
}
