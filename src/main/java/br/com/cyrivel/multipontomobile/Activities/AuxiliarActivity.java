/*
 * Manager area opened from the home screen after the manager password: a ViewPager with the six
 * tabs of SectionsPagerAdapter (Colaboradores, Marcações realizadas, Comunicação, Controle,
 * Configurações and Sobre) under a TabLayout. It keeps the collaborators filter in
 * filtroColaboradores, refreshes the collaborators list when the face registration returns, and
 * the printer label of the Configurações tab when the printer screen returns.
 */
package br.com.cyrivel.multipontomobile.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.cyrivel.multipontomobile.Adapter.ColaboradorAdapter;
import br.com.cyrivel.multipontomobile.Adapter.SectionsPagerAdapter;
import br.com.cyrivel.multipontomobile.Fragment.ColaboradoresFragment;
import br.com.cyrivel.multipontomobile.Fragment.ConfiguracoesFragment;
import br.com.cyrivel.multipontomobile.R;

import com.google.android.material.tabs.TabLayout;

public class AuxiliarActivity extends BaseActivity {
    /**
     * Collaborators filter read by ColaboradoresFragment when it loads: 0 all active, 1 with face,
     * 2 without face.
     */
    public int filtroColaboradores = 0;
    public ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auxiliar);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new SectionsPagerAdapter(this, getSupportFragmentManager()));
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
    }

    /**
     * Moves to the page of a navigation item: nav_regRealizados is page 1, any other page 0.
     */
    public void exibeFragment(int navItemId) {
        if (viewPager != null) viewPager.setCurrentItem(navItemId == R.id.nav_regRealizados ? 1 : 0);
    }

    /**
     * The printer screen is opened by ConfiguracoesFragment, which sets clicked; on the way back
     * the flag is cleared and the printer label read again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfiguracoesFragment && ((ConfiguracoesFragment) f).clicked) {
                ((ConfiguracoesFragment) f).clicked = false;
                if (f.getView() != null) ((ConfiguracoesFragment) f).setTextViewImpressora("AuxiliarActivity onResume");
            }
        }
    }

    /**
     * Back from CadastrarFaceActivity the collaborators rows are drawn again, so their face count
     * follows what was saved or deleted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != ColaboradorAdapter.CADASTRO_FACE) return;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof ColaboradoresFragment && ((ColaboradoresFragment) f).adapter != null)
                ((ColaboradoresFragment) f).adapter.notifyDataSetChanged();
        }
    }
}
