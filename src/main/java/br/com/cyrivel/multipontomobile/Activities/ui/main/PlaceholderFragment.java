/*
 * Fallback page of SectionsPagerAdapter: an empty fragment that keeps its section number in its
 * arguments. The pager never shows it, since getCount limits positions to 0 to 5.
 */
package br.com.cyrivel.multipontomobile.Activities.ui.main;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class PlaceholderFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    public static PlaceholderFragment newInstance(int index) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }
}
