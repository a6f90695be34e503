/*
 * Opens the request-group detail fragment when a request group is clicked. It replaces the main
 * container with slide animations and adds the change to the back stack, so Back returns to the
 * list.
 */
package com.evmevia.rollin.fragments.posts;

import android.support.v4.app.FragmentManager;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.RequestGroupClickListener;
import com.evmevia.rollin.models.RequestGroup;

public abstract class RequestGroupPartDecorator extends PostsDecorator implements RequestGroupClickListener {

    private static final String TAG_REQUEST_GROUP = "request_group";

    @Override
    public void onRequestGroupClick(RequestGroup requestGroup) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        RequestSentFromRequestGroupFragment fragment = (RequestSentFromRequestGroupFragment) manager.findFragmentByTag(TAG_REQUEST_GROUP);
        // The tag lookup stops a repeated click from stacking a second copy while one is already
        // present.
        if (fragment == null) {
            manager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.main_fragment_container, RequestSentFromRequestGroupFragment.getInstance(requestGroup), TAG_REQUEST_GROUP)
                    .addToBackStack(null)
                    .commit();
        }
    }

}
