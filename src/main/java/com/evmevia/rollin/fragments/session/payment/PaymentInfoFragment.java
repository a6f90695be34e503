/*
 * Shows the stored payment card, lets the user add or remove a card, and saves a chosen number of
 * dues. The host calls loaded(), which goes through modelLoaded() and fillViewsFromModel() to
 * fillPaymentMethod(); that shows either the card panel or the add button. Adding launches
 * CardEditActivity; onActivityResult validates the number, builds a masked tentativePaymentInfo
 * and sends the card through PassenService, and the panel shows it only on success. Removing and
 * saving dues also run as cancellable requests, which onStop() cancels. Every failure lands in
 * responseError(), which restores the visible state and re-enables the buttons.
 */
package com.evmevia.rollin.fragments.session.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasProgressIndicator;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.RollerLoadAware;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Account;
import com.evmevia.rollin.models.PaymentInfo;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.utils.card.CardCompany;
import com.evmevia.rollin.utils.card.CardValidationResult;
import com.evmevia.rollin.utils.card.RegexCardValidator;
import com.cooltechworks.creditcarddesign.CardEditActivity;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.ArrayList;
import java.util.List;

public class PaymentInfoFragment extends Fragment implements InternetErrorInterface, RollerLoadAware{

    /**
     * Request code matched in onActivityResult to recognise the card editor's result.
     */
    private static final int REQUEST_NEW_CREDIT_CARD = 4543;
    private TextView frgBankCardNumber;
    private TextView frgBankExpiration;
    private TextView frgBankLoadingTx;

    private Button frgBankBtnAddCard;
    private Button frgAccountBtnSave;
    private ImageButton frgBankBtnRemoveCard;

    private ImageView frgBankFranchiseImg;

    /**
     * Shared by loading, adding and removing; responseError checks its visibility to know a card
     * request was in progress.
     */
    private LinearLayout frgBankLoadingContainer;
    private ProgressBar frgBankLoadinhPgr;
    private RelativeLayout frgAccountContainerPaymentMethod;
    private MaterialBetterSpinner frgAccountSpnDues;


    /**
     * Null until loaded runs; the save click listener does nothing while it is null.
     */
    private Account account;
    private PaymentInfo paymentInfo;
    /**
     * Holds the masked copy of the card being added. It becomes paymentInfo only in
     * addCreditCardResponse, so a failed add leaves paymentInfo unchanged.
     */
    private PaymentInfo tentativePaymentInfo;
    /**
     * Shared by add and remove, so only the latest card request is cancelled in onStop.
     */
    private Cancelable creditTask;
    private Cancelable task;
    private RollerService rollerService;
    private PassenService passenService;
    private HasProgressIndicator progressIndicator;

    private MessageHandler messageHandler;

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Ignores clicks that arrive before the account has loaded.
            if (account == null) {
                return;
            }
            saveToModel();
            progressIndicator.showLoadingBar();
            // Only the dues value is sent, with the bank fields null. The spinner only offers "1"
            // up to max_due.
            task = rollerService.uploadAccountInformation(null, null, null, Integer.parseInt(frgAccountSpnDues.getText().toString()), modelSaved);
        }
    };

    private final SimpleRollinResponse modelSaved = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            progressIndicator.hideLoadingBar();
            modelSaved();
        }
    };


    /**
     * Runs only after the server accepted the card; it promotes tentativePaymentInfo and redraws
     * the panel.
     */
    private final SimpleRollinResponse addCreditCardResponse =  new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            frgBankBtnAddCard.setVisibility(View.GONE);
            messageHandler.showCustomMessage(getString(R.string.success_credit_card_added));
            frgBankLoadingContainer.setVisibility(View.GONE);
            frgAccountContainerPaymentMethod.setVisibility(View.VISIBLE);
            frgBankBtnAddCard.setEnabled(true);
            paymentInfo = tentativePaymentInfo;
            fillPaymentMethod();
        }
    };

    /**
     * The card panel was already hidden by removeCreditCard, so this only clears the card, hides
     * the loading view and shows the add button.
     */
    private final SimpleRollinResponse removeCreditCardResponse = new SimpleRollinResponse(){
        @Override
        public void successResponse() {
            paymentInfo = null;
            frgBankBtnRemoveCard.setEnabled(true);
            frgBankLoadingContainer.setVisibility(View.INVISIBLE);
            frgBankBtnAddCard.setVisibility(View.VISIBLE);
        }
    };

    public static Fragment getInstance() {
        return new PaymentInfoFragment();
    }


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Both casts throw ClassCastException if the host activity lacks the interface.
        messageHandler = (MessageHandler) getActivity();
        progressIndicator =  (HasProgressIndicator) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_payment_info, container, false);


        frgAccountContainerPaymentMethod = (RelativeLayout) view.findViewById(R.id.frg_account_container_payment_method);

        frgBankFranchiseImg = (ImageView) view.findViewById(R.id.frg_bank_franchise_img);
        frgBankCardNumber = (TextView) view.findViewById(R.id.frg_bank_card_number);
        frgBankExpiration = (TextView) view.findViewById(R.id.frg_bank_expiration);
        frgBankBtnAddCard = (Button) view.findViewById(R.id.frg_bank_btn_add_card);

        frgBankLoadingContainer = (LinearLayout) view.findViewById(R.id.frg_bank_loading_container);
        frgBankLoadinhPgr = (ProgressBar) view.findViewById(R.id.frg_bank_loading_pgr);

        frgAccountBtnSave = (Button) view.findViewById(R.id.frg_account_btn_save);
        frgAccountBtnSave.setOnClickListener(clickListener);

        frgBankBtnAddCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                addNewCreditCard();
            }
        });

        frgBankBtnRemoveCard = (ImageButton) view.findViewById(R.id.frg_bank_btn_remove_card);
        frgBankLoadingTx = (TextView) view.findViewById(R.id.frg_bank_loading_tx);

        frgAccountSpnDues = (MaterialBetterSpinner) view.findViewById(R.id.frg_account_spn_dues);

        frgBankBtnRemoveCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                removeCreditCard();
            }
        });

        // The default "1" is shown until fillViewsFromModel sets account.dues.
        ArrayAdapter<String> adapter =  new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, getDuesPossibilities());
        frgAccountSpnDues.setAdapter(adapter);
        frgAccountSpnDues.setText(String.valueOf(1));

        rollerService = new RollerService(this);
        // Both services report failures to this fragment's responseError.
        passenService = new PassenService(this);

        return view;
    }

    @Override
    public void failToLoad() {
        // Hides the card panel and spinner, shows the error text and disables saving, since there
        // is no account to save into.
        frgAccountContainerPaymentMethod.setVisibility(View.INVISIBLE);
        frgBankLoadinhPgr.setVisibility(View.INVISIBLE);
        frgBankLoadingTx.setText(R.string.error_loading_info);
        frgAccountBtnSave.setEnabled(false);
    }

    @Override
    public void loaded(Roller roller) {
        // modelLoaded overwrites this, so account ends up non-null even when roller.account is
        // null.
        this.account = roller.account;
        modelLoaded(roller.account == null ? new Account() : roller.account, roller.paymentInformation);
    }

    private void saveToModel() {
        // Parses the spinner text, which is always one of the numeric strings from
        // getDuesPossibilities.
        account.dues = Integer.parseInt(frgAccountSpnDues.getText().toString());
    }

    public void modelSaved() {
        frgAccountBtnSave.setEnabled(true);
        messageHandler.showCustomMessage(getString(R.string.dues_information_saved));
    }

    private void addNewCreditCard() {
        startActivityForResult(new Intent(getContext(), CardEditActivity.class), REQUEST_NEW_CREDIT_CARD);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_NEW_CREDIT_CARD) {
            if (resultCode == Activity.RESULT_OK) {
                String holderName = data.getStringExtra("card_holder_name");
                String cardNumber = data.getStringExtra("card_number");
                String cardExpiry = data.getStringExtra("card_expiry");
                String cardCVV = data.getStringExtra("card_cvv");

                // Only the number is validated. An unknown issuer becomes "NONE", which
                // fillPaymentMethod shows as a white image.
                CardValidationResult result = RegexCardValidator.isValid(cardNumber);
                if (result.isValid()) {
                    frgBankBtnAddCard.setEnabled(false);
                    CardCompany franchise = result.getCardType();
                    String franchiseClass = franchise == null ? "NONE" : franchise.getIssuerName();
                    frgBankBtnAddCard.setVisibility(View.INVISIBLE);
                    frgBankLoadingContainer.setVisibility(View.VISIBLE);
                    frgBankLoadingTx.setText(R.string.saving_credit_card);
                    tentativePaymentInfo = new PaymentInfo();
                    // Keeps only the last four digits for display; "1234567812345678" becomes
                    // "**** **** **** 5678".
                    tentativePaymentInfo.cardNumber =  "**** **** **** "+cardNumber.substring(cardNumber.length()-4);

                    tentativePaymentInfo.className = franchiseClass;
                    tentativePaymentInfo.cardExpiration = cardExpiry;
                    frgBankLoadingContainer.setVisibility(View.VISIBLE);
                    frgBankLoadingTx.setText(R.string.saving_credit_card);
                    frgBankLoadinhPgr.setVisibility(View.VISIBLE);
                    // Characters 3–4 of the expiry are passed before characters 0–1, so "08/27"
                    // sends "27" then "08". The expiry needs at least five characters.
                    creditTask = passenService.addCreditCard(holderName, cardNumber, cardExpiry.substring(3,5),
                            cardExpiry.substring(0,2), cardCVV, franchiseClass, addCreditCardResponse);
                } else {
                    messageHandler.showCustomMessage(getString(R.string.invalid_credit_number));
                }
            }
        }
    }

    private void removeCreditCard() {
        // The request is sent first; the panel is then hidden and the remove button disabled until
        // the response or responseError.
        creditTask = passenService.removeCreditCard(removeCreditCardResponse);
        frgAccountContainerPaymentMethod.setVisibility(View.INVISIBLE);
        frgBankLoadingContainer.setVisibility(View.VISIBLE);
        frgBankBtnRemoveCard.setEnabled(false);
    }

    @Override
    public void onStop() {
        if (creditTask != null) {
            creditTask.cancel(true);
        }
        if (task != null) {
            task.cancel(true);
        }
        super.onStop();
    }

    /**
     * className must match a case exactly; any other value gets a plain white drawable.
     */
    private void fillPaymentMethod() {
        frgBankLoadingContainer.setVisibility(View.INVISIBLE);
        if (paymentInfo == null) {
            frgAccountContainerPaymentMethod.setVisibility(View.INVISIBLE);
            frgBankBtnAddCard.setVisibility(View.VISIBLE);
        } else {
            frgAccountContainerPaymentMethod.setVisibility(View.VISIBLE);
            frgBankBtnAddCard.setVisibility(View.INVISIBLE);
            frgBankCardNumber.setText(paymentInfo.cardNumber);
            // The card_expires format string receives the expiration text unchanged.
            frgBankExpiration.setText(String.format(getString(R.string.card_expires), paymentInfo.cardExpiration));
            switch (paymentInfo.className) {
                case "VISA":
                    frgBankFranchiseImg.setImageResource(R.drawable.visa);
                    break;
                case "MASTER":
                    frgBankFranchiseImg.setImageResource(R.drawable.mastercard);
                    break;
                case "AMEX":
                    frgBankFranchiseImg.setImageResource(R.drawable.amex);
                    break;
                case "Diners":
                    frgBankFranchiseImg.setImageResource(R.drawable.diners);
                    break;
                default:
                    frgBankFranchiseImg.setImageDrawable(new ColorDrawable(Color.WHITE));
                    break;

            }
        }
    }

    public void modelLoaded(Account account, PaymentInfo paymentInfo) {
        this.account = account;
        this.paymentInfo = paymentInfo;
        fillViewsFromModel();
    }

    private void fillViewsFromModel() {
        fillPaymentMethod();
        // Replaces the default "1" with the stored dues.
        frgAccountSpnDues.setText(String.valueOf(account.dues));
    }

    @Override
    public void responseError(final String message, final Object object) {

        // A visible loading container means a card request was in progress. The view goes back to
        // the add button when there is no card, or to the card panel otherwise.
        if (frgBankLoadingContainer.getVisibility() == View.VISIBLE) {
            frgBankLoadingContainer.setVisibility(View.INVISIBLE);
            if (paymentInfo == null) {
                frgBankBtnAddCard.setVisibility(View.VISIBLE);
            } else {
                frgAccountContainerPaymentMethod.setVisibility(View.VISIBLE);
            }
        }
        // All buttons are re-enabled whichever request failed, because this method cannot tell
        // which one it was.
        frgBankBtnRemoveCard.setEnabled(true);
        frgBankBtnAddCard.setEnabled(true);
        frgAccountBtnSave.setEnabled(true);
        progressIndicator.hideLoadingBar();

        // Two server codes are shown locally as the card_not_saved toast; every other message goes
        // to the activity if it handles errors.
        switch(message) {
            case "CARD_NOT_SAVED":
                Toast.makeText(getContext(), R.string.card_not_saved, Toast.LENGTH_LONG).show();
                break;
            case "PHONE_NO_CONFIRMED":
                Toast.makeText(getContext(), R.string.card_not_saved, Toast.LENGTH_LONG).show();
                break;
            default:
                if(getActivity() instanceof InternetErrorInterface){
                    ((InternetErrorInterface) getActivity()).responseError(message, object);
                }
                break;

        }

    }

    /**
     * Returns "1" through max_due inclusive, so a max_due of 3 gives "1","2","3" and 0 gives an
     * empty list.
     */
    public List<String> getDuesPossibilities(){
        List<String> possibilities = new ArrayList<>();
        int maxDues = getResources().getInteger(R.integer.max_due);
        for(int i = 1; i <= maxDues;i++ ){
            possibilities.add(String.valueOf(i));
        }

        return possibilities ;
    }
}
