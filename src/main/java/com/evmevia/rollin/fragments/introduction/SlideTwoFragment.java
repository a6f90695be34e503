/*
 * Shows one static introduction slide by inflating its layout into the host's container. It keeps
 * no state and reacts to no events.
 */
package com.evmevia.rollin.fragments.introduction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmevia.rollin.R;

public class SlideTwoFragment extends Fragment {
    public SlideTwoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_slide_two, container, false);
    }
}
