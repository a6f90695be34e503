// Stand-in for the old Places API's autocomplete screen (not served): the user types the place's name.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds its own view: a name field and an accept button. Accepting a non-empty name returns
 * RESULT_OK with it as the place's name and address; back returns RESULT_CANCELED.
 */
public class PlaceAutocompleteActivity extends Activity {
    private EditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);

        nameInput = new EditText(this);
        nameInput.setHint("Buscar lugar");
        nameInput.setSingleLine(true);
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                accept();
                return true;
            }
        });
        content.addView(nameInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button acceptButton = new Button(this);
        acceptButton.setText("Aceptar");
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        content.addView(acceptButton);
        setContentView(content);
    }

    private void accept() {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            nameInput.setError("Escribe un lugar");
            return;
        }
        // The result holds only the two extras that PlaceAutocomplete.getPlace reads; the
        // library's picker returns a full place with an id and coordinates, which this stub never
        // makes.
        Intent result = new Intent();
        result.putExtra(PlaceAutocomplete.EXTRA_PLACE_NAME, name);
        result.putExtra(PlaceAutocomplete.EXTRA_PLACE_ADDRESS, name);
        setResult(RESULT_OK, result);
        finish();
    }
}
