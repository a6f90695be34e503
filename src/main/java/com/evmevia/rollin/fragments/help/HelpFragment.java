/*
 * Builds the help menu: each topic row in the container opens a ContentHelpFragment, and a
 * separate contact row starts an email to support. Topic rows are TextViews whose tag holds the
 * topic index and whose text becomes the topic title. A tap replaces the main fragment container
 * and adds the transaction to the back stack, so back returns here. createEmailIntent returns a
 * direct mailto intent, a chooser over several mail apps, or a plain-text send chooser when
 * nothing handles mailto.
 */
package com.evmevia.rollin.fragments.help;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.HasTitle;

import java.util.List;

public class HelpFragment extends Fragment implements HasTitle {


    private LinearLayout frgHelpContainer;
    private RelativeLayout frgHelpCommunicateWithUs;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_help, container, false);
        return view;
    }

    @Override
    public void onStart() {
        // Setting the title in onStart rather than onViewCreated sets it again each time this
        // screen starts, such as after returning from a topic.
        super.onStart();
        ((CanSetTitle) getActivity()).setCustomTitle(getTitle());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the home item reach onOptionsItemSelected below.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Log.i("Fabric", "Back Button Pressed");
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.i("Fabric", "home on backpressed");
                getActivity().onBackPressed();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        frgHelpContainer = view.findViewById(R.id.frg_help_container);
        frgHelpCommunicateWithUs = view.findViewById(R.id.frg_help_communicate_with_us);
        frgHelpCommunicateWithUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = createEmailIntent("soporte@app.example", "Ayuda App Rollin", "");
                getContext().startActivity(intent);
            }
        });
        // The last child of the container is left out of the loop and gets no topic listener; with
        // five children, only indexes 0 to 3 are wired.
        int config = frgHelpContainer.getChildCount() - 1;
        for (int i = 0; i < config; i++) {
            frgHelpContainer.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Each wired child must be a TextView with a non-null tag, or the cast and the
                    // toString call throw.
                    final TextView textView = (TextView) view;
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_fragment_container, ContentHelpFragment.getInstance(textView.getTag().toString(), textView.getText().toString()), "help")
                            .addToBackStack(null)
                            .commit();
                }
            });
        }

    }

    public Intent createEmailIntent(final String email, final String subject, final String body) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Each part is URI-encoded so spaces and symbols survive; with an empty body the URI ends
        // in "&body=".
        intent.setData(Uri.parse("mailto:" + Uri.encode(email) + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));

        final PackageManager packageManager = getContext().getPackageManager();
        final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        // With more than one matching activity a chooser is returned; with exactly one, the plain
        // intent is returned and starts that app directly.
        final boolean isIntentSafe = !activities.isEmpty();

        if (isIntentSafe) {
            if (activities.size() > 1) {
                final Intent shareIntent = Intent.createChooser(intent, "Enviar correo usando...");
                return shareIntent;
            } else {
                return intent;
            }
        } else {
            // No app handles mailto: fall back to a generic send intent
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // EXTRA_EMAIL takes a String array, so the single address is wrapped in a one-element
            // array.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            final Intent shareIntent = Intent.createChooser(emailIntent, "Enviar correo usando...");

            return shareIntent;
        }
    }


    @Override
    public String getTitle() {
        return getString(R.string.help);
    }
}
