/*
 * Shows the events for a city, passed as the "city_id" intent extra, and returns the one the user
 * taps. onCreate starts ResourceService.getEvents with this activity as the callback.
 * successResponse either reports an empty list or fills the RecyclerView through EventAdapter, and
 * responseError shows an error text and message. eventTask is non-null only while a request is
 * outstanding, which lets onStop cancel it and onRestart issue it again.
 */
package com.evmevia.rollin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.adapters.EventAdapter;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.EventClickListener;
import com.evmevia.rollin.interfaces.EventsRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.models.Event;
import com.evmevia.rollin.services.ResourceService;
import com.evmevia.rollin.utils.MessageUtils;

import java.util.List;

public class EventChooserActivity extends AppCompatActivity implements InternetErrorInterface, EventClickListener, EventsRollinResponse {

    private LinearLayout eventLoadingContainer;
    private TextView eventLoadingTx;
    private ProgressBar eventLoadingPgr;
    private RecyclerView eventRecycler;

    private ResourceService service;
    /**
     * Both callbacks set this to null, so a non-null value after onStop means the request was
     * cancelled before it finished.
     */
    private Cancelable eventTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_chooser);

        eventLoadingContainer = (LinearLayout) findViewById(R.id.event_loading_container);
        eventLoadingTx = (TextView) findViewById(R.id.event_loading_tx);
        eventLoadingPgr = (ProgressBar) findViewById(R.id.event_loading_pgr);
        eventRecycler = (RecyclerView) findViewById(R.id.event_recycler);

        eventRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        service = new ResourceService(this);
        eventTask = service.getEvents(getIntent().getStringExtra("city_id"), this);
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // Fetches again only when the earlier request never completed; an already loaded list or
        // error state is kept as it is.
        if(eventTask != null){
            eventTask = service.getEvents(getIntent().getStringExtra("city_id"), this);
        }
    }

    @Override
    protected void onStop(){
        if(eventTask != null){
            eventTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void responseError(String errorCode, Object errorData) {
        // Clearing the handle marks the request as finished, so onRestart will not retry it.
        eventTask = null;
        eventLoadingTx.setText(R.string.events_error);
        eventLoadingPgr.setVisibility(View.INVISIBLE);
        MessageUtils.showErrorMessage(this, errorCode, errorData);
    }

    @Override
    public void onEventClick(Event event) {
        Intent returnIntent = new Intent();
        // event.id is a string and is parsed to an int for the "event_id" extra; parseInt throws
        // if it is not numeric.
        returnIntent.putExtra("event_id", Integer.parseInt(event.id));
        returnIntent.putExtra("event_title", event.title);
        setResult(RESULT_OK,returnIntent);

        supportFinishAfterTransition();
    }

    @Override
    public void successResponse(List<Event> events) {
        eventTask = null;
        // An empty list keeps the loading container visible, swaps its text and hides the spinner
        // instead of showing the recycler.
        if(events.size() == 0){
            eventLoadingTx.setText(R.string.empty_events);
            eventLoadingPgr.setVisibility(View.INVISIBLE);
        }else{
            EventAdapter adapter = new EventAdapter(this, events, this);
            eventRecycler.setAdapter(adapter);
            eventLoadingContainer.setVisibility(View.INVISIBLE);
            eventRecycler.setVisibility(View.VISIBLE);
        }
    }
}
