// Stand-in for the CreditCardDesign library (not served): a card entry screen that returns what was typed.
package com.cooltechworks.creditcarddesign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Builds its own form. Done returns RESULT_OK with the extras card_holder_name, card_number (digits
 * only), card_expiry ("MM/YY") and card_cvv; back returns RESULT_CANCELED.
 */
public class CardEditActivity extends Activity {
    private static final String EXTRA_CARD_HOLDER_NAME = "card_holder_name";
    private static final String EXTRA_CARD_NUMBER = "card_number";
    private static final String EXTRA_CARD_EXPIRY = "card_expiry";
    private static final String EXTRA_CARD_CVV = "card_cvv";

    private EditText numberInput;
    private EditText holderInput;
    private EditText expiryInput;
    private EditText cvvInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The form is plain fields built in code, unlike the library's screen, which shows a card
        // preview that fills in as the user types and turns over for the CVV.
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);

        numberInput = addField(form, "Número de la tarjeta", InputType.TYPE_CLASS_NUMBER);
        holderInput = addField(form, "Nombre del titular",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        expiryInput = addField(form, "Vencimiento (MM/AA)", InputType.TYPE_CLASS_DATETIME);
        cvvInput = addField(form, "CVV", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        Button done = new Button(this);
        done.setText("Listo");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithCard();
            }
        });
        form.addView(done);
        setContentView(form);
    }

    private EditText addField(LinearLayout form, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        form.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Checks the form's shape (not the card itself) and returns the card, or marks the first wrong
     * field.
     */
    private void finishWithCard() {
        String number = numberInput.getText().toString().replaceAll("[^0-9]", "");
        String holder = holderInput.getText().toString().trim();
        String expiry = expiryInput.getText().toString().trim();
        String cvv = cvvInput.getText().toString().trim();
        if (expiry.matches("\\d{4}")) {
            expiry = expiry.substring(0, 2) + "/" + expiry.substring(2);
        }
        if (number.length() < 12 || number.length() > 19) {
            numberInput.setError("Número inválido");
        } else if (holder.isEmpty()) {
            holderInput.setError("Ingresa el nombre");
        } else if (!expiry.matches("(0[1-9]|1[0-2])/\\d{2}")) {
            expiryInput.setError("Usa MM/AA");
        } else if (!cvv.matches("\\d{3,4}")) {
            cvvInput.setError("CVV inválido");
        } else {
            Intent result = new Intent();
            result.putExtra(EXTRA_CARD_HOLDER_NAME, holder);
            result.putExtra(EXTRA_CARD_NUMBER, number);
            result.putExtra(EXTRA_CARD_EXPIRY, expiry);
            result.putExtra(EXTRA_CARD_CVV, cvv);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
