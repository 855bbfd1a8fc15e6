/*
 * Supplies the fourth page (position 3) of the startup pager in StartupScreenActivity, where Next
 * asks for notification listener access. It inflates fragment_screen3 with attachToRoot false, and
 * the fragment framework places the view.
 */
package com.zenrolio.whatsdeleted.StartUpScreens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrolio.whatsdeleted.R;

public class FourthPageFragment extends Fragment {

    public FourthPageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen3, container, false);
        return view;
    }
}
