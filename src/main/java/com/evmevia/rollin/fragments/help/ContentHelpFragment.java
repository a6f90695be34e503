/*
 * Shows one help topic in a WebView: the index string picks the page path appended to the help
 * base URL, and the text becomes part of the title. getInstance stores both values in fields.
 * onSaveInstanceState writes them to the bundle under "index" and "text", and onViewCreated reads
 * them back from any saved state before it builds the URL. The host activity must implement
 * CanSetTitle, because the fragment casts it to set the title.
 */
package com.evmevia.rollin.fragments.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.HasTitle;

public class ContentHelpFragment extends Fragment implements HasTitle {


    /**
     * Topic key, "0" to "8", that selects the page path; set by getInstance or restored from the
     * saved bundle.
     */
    private String index;
    private String text;

    private WebView frgCntHelpWebView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected is not called for the toolbar home item.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Log.i("Fabric", "Back Button Pressed");
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.i("Fabric", "home on backpressed");
                // The home item goes to the activity's back handling and is consumed by returning
                // true; any other item falls through to the superclass.
                getActivity().onBackPressed();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fields are set directly rather than through fragment arguments, so after re-creation the
     * values come only from the bundle written in onSaveInstanceState.
     */
    public static Fragment getInstance(final String index, final String text) {
        final ContentHelpFragment contentHelpFragment = new ContentHelpFragment();
        contentHelpFragment.index = index;
        contentHelpFragment.text = text;
        return contentHelpFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_content_help, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            index = savedInstanceState.getString("index");
            text = savedInstanceState.getString("text");
        }
        ((CanSetTitle) getActivity()).setCustomTitle(getTitle());

        frgCntHelpWebView = view.findViewById(R.id.frg_cnt_help_web_view);
        // An index outside "0" to "8" leaves the base URL with nothing appended; for example, "4"
        // gives the base plus "payment".
        String url = "https://app.example/api/help/";
        switch (index) {
            case "0":
                url += "home";
                break;
            case "1":
                url += "myRollin";
                break;
            case "2":
                url += "publish";
                break;
            case "3":
                url += "myAccount";
                break;
            case "4":
                url += "payment";
                break;
            case "5":
                url += "menu";
                break;
            case "6":
                url += "captain";
                break;
            case "7":
                url += "partner";
                break;
            case "8":
                url += "penalty";
                break;
            default:

        }
        frgCntHelpWebView.loadUrl(url);
        frgCntHelpWebView.getSettings().setBuiltInZoomControls(true);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString("index", index);
        outState.putString("text", text);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getTitle() {
        // For example, with text "Pagos" the title is the help string, then ": ", then "Pagos".
        return getString(R.string.help) + ": " + text;
    }
}
