/*
 * Shows a title-less dialog with a maintenance notice's title and description, hides the come-back
 * text and offers a close button that dismisses it. The Maintenance model given to getInstance is
 * kept in a field, saved to the Bundle as JSON under "model" and read back in onViewCreated after
 * recreation. When the dialog is dismissed while its view still exists, the listener set through
 * setMaintenanceListener is called on the main thread about 500 ms later. A dismissal after the
 * view is torn down skips the listener.
 */
package com.evmevia.rollin.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.models.Maintenance;
import com.google.gson.Gson;

public class MaintenanceFragment extends DialogFragment {
    private Maintenance maintenance;
    private TextView frgMtTxtTitle;
    private TextView frgMtTxtDesc;
    private TextView frgMtTxtComeBack;
    private Button frgMtBtnClose;
    /**
     * Set to false in onCreateView and to true in onDestroyView, so onDismiss can tell a close of
     * the live dialog from one that follows view teardown.
     */
    private boolean viewDestroyed;

    public static MaintenanceFragment getInstance(Maintenance maintenance) {
        MaintenanceFragment maintenanceFragment = new MaintenanceFragment();
        // The model is set on the instance, not in arguments, so after recreation it comes back
        // only through the saved Bundle.
        maintenanceFragment.maintenance = maintenance;
        return maintenanceFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The feature must be requested before the dialog's content is set, which is why this
        // happens here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset here because the same instance can build a new view after an earlier onDestroyView
        // set the flag.
        viewDestroyed = false;
        View view = inflater.inflate(R.layout.fragment_maintenance, container, false);

        frgMtTxtTitle = (TextView) view.findViewById(R.id.frg_mt_txt_title);
        frgMtTxtDesc = (TextView) view.findViewById(R.id.frg_mt_txt_desc);
        frgMtTxtComeBack = (TextView) view.findViewById(R.id.frg_mt_txt_come_back);
        frgMtBtnClose = (Button) view.findViewById(R.id.frg_mt_btn_close);

        frgMtBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Set before super so that any onDismiss reached after teardown takes the early return and
        // does not notify the listener.
        viewDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (viewDestroyed) {
            super.onDismiss(dialog);
            return;
        }
        // The listener field is read only when the delayed task runs, so a listener set or cleared
        // within those 500 ms is the one that counts.
        Handler mHandler = new Handler(getActivity().getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (maintenanceListener != null) {
                    maintenanceListener.onCloseMaintenance();
                }
            }
        }, 500);
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // After recreation the field is empty, so the JSON saved in onSaveInstanceState
            // restores the model before the texts are filled.
            maintenance = new Gson().fromJson(savedInstanceState.getString("model"), Maintenance.class);
        }
        // With no model the texts keep their layout defaults and the come-back text stays visible.
        if (maintenance != null) {
            frgMtTxtTitle.setText(maintenance.title);
            frgMtTxtDesc.setText(maintenance.description);
            frgMtTxtComeBack.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("model", new Gson().toJson(maintenance));
        super.onSaveInstanceState(outState);
    }

    /**
     * Null means no callback, which the delayed task in onDismiss checks.
     */
    private MaintenanceListener maintenanceListener;

    public void setMaintenanceListener(MaintenanceListener maintenanceListener) {
        this.maintenanceListener = maintenanceListener;
    }

    public interface MaintenanceListener {
        void onCloseMaintenance();
    }
}
