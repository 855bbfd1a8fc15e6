/*
 * Supplies the second page (position 1) of the startup pager in StartupScreenActivity, where Next
 * asks for exemption from battery optimization. It inflates fragment_screen1 with attachToRoot
 * false, so the fragment framework adds the view to the container.
 */
package com.zenrolio.whatsdeleted.StartUpScreens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrolio.whatsdeleted.R;

public class SecondPageFragment extends Fragment {

    public SecondPageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_screen1, container, false);

        return view;
    }
}
