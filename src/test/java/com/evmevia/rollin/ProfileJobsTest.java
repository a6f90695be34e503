/*
 * Edits a logged-in user's personal information and checks what the server saved. The test first
 * checks that an empty first name is rejected locally. It then picks occupation, interests and
 * music through list dialogs with choose, and sets the birth date through the date picker. It adds
 * one photo through tapPhotoSlot and the Picker support, saves, and compares the backend profile
 * with the choices made.
 */
package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Picker;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 46: editing the personal information, its chips and photos. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class ProfileJobsTest {

    /** Ticks the named items of the list dialog just opened and accepts it. */
    static void choose(String... items) {
        // Relies on the click just before the call having opened this dialog; any later dialog
        // would be read instead.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Each name is matched against every row, so a missing name clicks nothing and a repeated
        // label clicks each matching row.
        for (String item : items) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (item.equals(list.getAdapter().getItem(i).toString())) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        // The ticks take effect only once the dialog is accepted with its positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> true);
    }

    /** Taps the photo slot at the position (the last one is "add a photo"). */
    static void tapPhotoSlot(RecyclerView recycler, int position) {
        // The holder exists only once the row is laid out, so the wait must come before the click.
        Await.until(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void personalInformationChipsAndPhotosAreSaved() throws Exception {
        Backend.User[] user = new Backend.User[1];
        MainActivity main = App.startLoggedIn(user, "Carla");
        // Camera and storage permissions are granted before any photo slot is tapped.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        AccountJobsTest.openAccount(main);
        main.findViewById(R.id.frg_accopt_personal_info).performClick();
        // The name field showing the registered first name marks that the profile has loaded into
        // the form.
        Await.until(() -> main.findViewById(R.id.frg_profile_iet_names) != null
                && AccountJobsTest.text(main, R.id.frg_profile_iet_names).equals("Carla"));
        EditText names = main.findViewById(R.id.frg_profile_iet_names);

        // The first name left empty is caught before anything is sent.
        names.setText("");
        // Validation runs before any request, so the error is read immediately without waiting.
        main.findViewById(R.id.frg_profile_btn).performClick();
        assertEquals(main.getString(R.string.field_empty),
                ((TextInputLayout) main.findViewById(R.id.frg_profile_til_names)).getError().toString());
        names.setText("Carla");

        main.findViewById(R.id.frg_profile_mult_occupation).performClick();
        choose("Ingeniero");
        main.findViewById(R.id.frg_profile_mult_auto_compl).performClick();
        choose("Cine", "Viajes");
        main.findViewById(R.id.frg_profile_mult_music).performClick();
        choose("Rock", "Salsa");

        // The birth date field opens the date picker, and shows the picked day.
        EditText birthDate = main.findViewById(R.id.frg_profile_iet_birth_date);
        birthDate.performClick();
        DatePickerDialog born = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in the date picker, so 2 means March; the check below matches the
        // month word with \w+ and zero-pads the day to "05".
        born.updateDate(1990, 2, 5);
        born.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> birthDate.getText().toString().matches("05 de \\w+ de 1990"));

        RecyclerView photos = main.findViewById(R.id.fgr_profile_recycler);
        tapPhotoSlot(photos, 0);
        Picker.pickAndCrop(main, Picker.image(main, "perfil1.png"));
        // Two items: the picked photo plus the trailing "add a photo" slot.
        assertEquals(2, photos.getAdapter().getItemCount());

        main.findViewById(R.id.frg_profile_btn).performClick();
        String saved = main.getString(R.string.personal_information_saved);
        Await.until(() -> Screen.texts(main).stream().anyMatch(t -> t.contains(saved)));

        JSONObject profile = AccountJobsTest.profileOf(user[0]);
        assertEquals("Ingeniero", profile.optString("occupation"));
        // The arrays keep the order in which the items were ticked in the dialogs.
        assertEquals("[\"Cine\",\"Viajes\"]", profile.optJSONArray("interests").toString());
        assertEquals("[\"Rock\",\"Salsa\"]", profile.optJSONArray("music_styles").toString());
        assertEquals(1, profile.optJSONArray("profile_images").length());
    }
}
