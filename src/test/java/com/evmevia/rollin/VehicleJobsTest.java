/*
 * Drives the vehicle-information screen end to end for a freshly logged-in user. It picks a listed
 * brand, model and fuel type, checks that an empty reference blocks saving, attaches a cropped
 * photo and a document, and saves. It then reads the profile back from the backend as that same
 * user to check each stored field. Finally it switches to custom entry and waits until the profile
 * carries the typed brand and reference.
 */
package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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

/** Job 47: editing the vehicle (listed or custom), its photos and documents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class VehicleJobsTest {

    @Test
    public void listedVehicleWithPhotoAndDocumentThenACustomVehicleAreSaved() {
        // A one-element array serves as an out parameter: startLoggedIn fills user[0], and the
        // lambda further down can read it because the array reference itself never changes.
        Backend.User[] user = new Backend.User[1];
        MainActivity main = App.startLoggedIn(user, "Diego");
        // Both permissions are granted before any picker opens.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        AccountJobsTest.openAccount(main);
        main.findViewById(R.id.frg_accopt_vehicle_info).performClick();
        // Waits until the form is built, the save button is enabled and the brand progress is
        // hidden, which means the brand list has loaded.
        Await.until(() -> main.findViewById(R.id.frg_vehicle_btn_save) != null
                && main.findViewById(R.id.frg_vehicle_btn_save).isEnabled()
                && main.findViewById(R.id.frg_vehicle_pgr_brand).getVisibility() == View.GONE);

        ((TextView) main.findViewById(R.id.frg_vehicle_spn_brand)).setText("Renault");
        // Setting a brand loads its references, so the reference progress must disappear before
        // the remaining fields are filled.
        Await.until(() -> main.findViewById(R.id.frg_vehicle_pgr_reference).getVisibility() == View.GONE);
        ((TextView) main.findViewById(R.id.frg_vehicle_spn_model)).setText("2019");
        ((TextView) main.findViewById(R.id.frg_vehicle_spn_fuel_type)).setText("Gasolina");

        // Saving without a reference is caught before anything is sent.
        main.findViewById(R.id.frg_vehicle_btn_save).performClick();
        // String.valueOf turns a null error into "null", so a missing error fails this assertion
        // rather than throwing.
        assertEquals(main.getString(R.string.field_empty),
                String.valueOf(((TextInputLayout) main.findViewById(R.id.frg_profile_til_reference)).getError()));
        ((TextView) main.findViewById(R.id.frg_vehicle_spn_reference)).setText("Logan");

        RecyclerView photos = main.findViewById(R.id.frg_vehicle_recycler_photos);
        ProfileJobsTest.tapPhotoSlot(photos, 0);
        // The photo goes through the crop step, unlike the document below, which is only picked.
        Picker.pickAndCrop(main, Picker.image(main, "carro.png"));

        RecyclerView documents = main.findViewById(R.id.frg_vehicle_recycler_documents);
        // The documents list creates its rows on layout, so the first view holder may not exist
        // yet.
        Await.until(() -> documents.findViewHolderForAdapterPosition(0) != null);
        documents.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_document_img_btn).performClick();
        Picker.pick(main, Picker.image(main, "licencia.png"));

        main.findViewById(R.id.frg_vehicle_btn_save).performClick();
        String saved = main.getString(R.string.vehicle_information_saved);
        // Waits until some text on screen contains the saved message, since the save answers in
        // the background.
        Await.until(() -> Screen.texts(main).stream().anyMatch(t -> t.contains(saved)));

        // The listed brand, reference and fuel type sit in a nested vehicle object, while the
        // model sits on the outer one.
        JSONObject vehicle = AccountJobsTest.profileOf(user[0]).optJSONObject("vehicle");
        assertEquals("Renault", vehicle.optJSONObject("vehicle").optString("brand"));
        assertEquals("Logan", vehicle.optJSONObject("vehicle").optString("reference"));
        assertEquals("2019", vehicle.optString("model"));
        // The spinner shows Gasolina, but the backend stores the code GASOLINE.
        assertEquals("GASOLINE", vehicle.optJSONObject("vehicle").optString("fuel_type"));
        assertEquals(1, vehicle.optJSONArray("images").length());
        // The single document, picked into slot 0, is stored with the type driver_license.
        assertEquals("driver_license", vehicle.optJSONArray("documents").optJSONObject(0).optString("type"));

        // The vehicle is not listed: the user types it instead.
        main.findViewById(R.id.frg_vehicle_btn_custom).performClick();
        ((TextView) main.findViewById(R.id.frg_vehicle_tie_brand_custom)).setText("Zotye");
        ((TextView) main.findViewById(R.id.frg_vehicle_tie_reference_custom)).setText("Z100");
        main.findViewById(R.id.frg_vehicle_btn_save).performClick();
        // Polls the backend on every round until the profile's vehicle has a custom object.
        Await.until(() -> AccountJobsTest.profileOf(user[0]).optJSONObject("vehicle").has("custom"));
        JSONObject custom = AccountJobsTest.profileOf(user[0]).optJSONObject("vehicle").optJSONObject("custom");
        assertEquals("Zotye", custom.optString("brand"));
        assertEquals("Z100", custom.optString("reference"));
    }
}
