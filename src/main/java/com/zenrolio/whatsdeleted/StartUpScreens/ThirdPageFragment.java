/*
 * Supplies the third page (position 2) of the startup pager in StartupScreenActivity, where Next
 * asks for storage permission. It inflates fragment_screen2 without attaching it, and the fragment
 * framework places the view.
 */
package com.zenrolio.whatsdeleted.StartUpScreens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrolio.whatsdeleted.R;

public class ThirdPageFragment extends Fragment {

    public ThirdPageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen2, container, false);
        return view;
    }
}
