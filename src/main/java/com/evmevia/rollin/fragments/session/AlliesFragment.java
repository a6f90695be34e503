/*
 * Lists partner advertisements in a vertical RecyclerView. The list request starts in
 * onViewCreated. onStop cancels a request still in flight and flags it so onStart issues it again,
 * while success and error both clear alliesTask so a finished load is not repeated. Tapping an
 * item opens a popup with the ad's vertical image, and tapping that image opens the ad's url.
 */
package com.evmevia.rollin.fragments.session;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.AlliesAdapter;
import com.evmevia.rollin.interfaces.AdvertisingRollinResponse;
import com.evmevia.rollin.interfaces.AlliesClickListener;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.models.Advertising;
import com.evmevia.rollin.services.ResourceService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.views.PopupImage;

import java.util.List;

public class AlliesFragment extends Fragment implements HasTitle, InternetErrorInterface {
    private ProgressBar eventLoadingPgr;
    private RecyclerView eventRecycler;
    private LinearLayout eventLoadingContainer;
    private TextView eventLoadingTx;

    private ResourceService service;
    private Cancelable alliesTask;
    /**
     * True only when onStop cancelled a load before it finished.
     */
    private boolean reloadAllies;

    public AlliesFragment() {  }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_allies, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        ((CanSetTitle)getActivity()).setCustomTitle(getTitle());

        // Only reissues a load that onStop interrupted; service is set in onViewCreated.
        if (reloadAllies && service != null) {
            reloadAllies = false;
            alliesTask = service.getAdvertising(adResponse);
        }
    }

    @Override
    public void onStop() {
        // alliesTask is non-null only while a request is pending, so only an unfinished load is
        // marked for reload.
        if (alliesTask != null) {
            alliesTask.cancel(true);
            alliesTask = null;
            reloadAllies = true;
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        eventLoadingPgr = (ProgressBar) view.findViewById(R.id.allies_loading_pgr);
        eventRecycler = (RecyclerView) view.findViewById(R.id.allies_recycler);
        eventLoadingContainer = (LinearLayout) view.findViewById(R.id.allies_loading_container);
        eventLoadingTx = (TextView) view.findViewById(R.id.allies_loading_tx);

        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        eventRecycler.setLayoutManager(llm);

        // This fragment receives the service's failures through responseError.
        service = new ResourceService(this);
        reloadAllies = false;
        alliesTask = service.getAdvertising(adResponse);
    }

    private final AdvertisingRollinResponse adResponse = new AdvertisingRollinResponse() {
        @Override
        public void successResponse(List<Advertising> advertisings) {
            // Cleared so a later onStop does not schedule a reload.
            alliesTask = null;
            RecyclerView.Adapter adapter = new AlliesAdapter(getContext(), advertisings, new AlliesClickListener() {
                @Override
                public void onAlliesClick(Advertising advertising) {
                    showBigImage(advertising);
                }
            });

            eventRecycler.setAdapter(adapter);
            // Hides the loading area and reveals the list in its place.
            eventLoadingContainer.setVisibility(View.INVISIBLE);
            eventRecycler.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void responseError(String errorMessage, Object response) {
        // Leaves the loading area visible with error text and no spinner, and also shows the error
        // as a message; since alliesTask is null, no retry happens on the next start.
        alliesTask = null;
        eventLoadingTx.setText(R.string.events_error);
        eventLoadingPgr.setVisibility(View.INVISIBLE);
        MessageUtils.showErrorMessage(getContext(), errorMessage, response);
    }

    /**
     * With no vertical image nothing is set on the popup. Otherwise the image is requested at the
     * popup's width, and a tap opens the ad's url with ACTION_VIEW.
     */
    private void showBigImage(final Advertising advertising) {
        PopupImage popupImage = new PopupImage(getActivity());
        if (advertising.verticalImage != null) {
            popupImage.setImage(ResourceService.getImageUrl( String.valueOf(advertising.verticalImage.id)  , popupImage.getWidth()), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = advertising.url;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.allies_events);
    }
}
