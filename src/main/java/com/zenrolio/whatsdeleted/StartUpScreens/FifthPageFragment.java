/*
 * Supplies the last page (position 4) of the startup pager in StartupScreenActivity, where Next
 * opens MainActivity. It inflates fregment_screen4 without attaching it, and the fragment
 * framework places the view.
 */
package com.zenrolio.whatsdeleted.StartUpScreens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrolio.whatsdeleted.R;

public class FifthPageFragment extends Fragment {

    public FifthPageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fregment_screen4, container, false);
        return view;
    }

}
