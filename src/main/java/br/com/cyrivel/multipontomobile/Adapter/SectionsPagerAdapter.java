/*
 * Maps ViewPager positions 0 to 5 to six tab fragments, with titles from TAB_TITLES at the same
 * index. The order matters beyond this class: MrcRealizadasAdapter fetches position 1 and casts it
 * to MrcRealizadasFragment.
 */
package br.com.cyrivel.multipontomobile.Adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.cyrivel.multipontomobile.Activities.ui.main.PlaceholderFragment;
import br.com.cyrivel.multipontomobile.Fragment.ColaboradoresFragment;
import br.com.cyrivel.multipontomobile.Fragment.ComunicacaoFragment;
import br.com.cyrivel.multipontomobile.Fragment.ConfiguracoesFragment;
import br.com.cyrivel.multipontomobile.Fragment.ControleFragment;
import br.com.cyrivel.multipontomobile.Fragment.MrcRealizadasFragment;
import br.com.cyrivel.multipontomobile.Fragment.SobreFragment;
import br.com.cyrivel.multipontomobile.R;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * The array length sets the page count, and each index must match the fragment that getItem
     * returns for that position.
     */
    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.tab_colaboradores, R.string.tab_marcRealizadas, R.string.tab_comunicacao, R.string.tab_controle, R.string.tab_config, R.string.tab_sobre};
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    @NonNull
    public Fragment getItem(int position) {
        if(position == 0){
            return ColaboradoresFragment.newInstance();
        } else if (position == 1){
            return MrcRealizadasFragment.newInstance();
        } else if (position == 2){
            return ComunicacaoFragment.newInstance();
        } else if (position == 3){
            return ControleFragment.newInstance();
        } else if (position == 4){
            return ConfiguracoesFragment.newInstance();
        } else if (position == 5){
            return SobreFragment.newInstance();
        }

        // The pager does not reach this fallback, since getCount limits positions to 0 to 5.
        return PlaceholderFragment.newInstance(99);
    }

    @Override
    @NonNull
    public CharSequence getPageTitle(int position) {
        // A position outside 0 to 5 throws ArrayIndexOutOfBoundsException here.
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }
}
