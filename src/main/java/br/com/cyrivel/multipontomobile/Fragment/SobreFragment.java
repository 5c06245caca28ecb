/*
 * Shows a fixed screen with two clickable images and a version label, all set up in onCreateView.
 */
package br.com.cyrivel.multipontomobile.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import br.com.cyrivel.multipontomobile.BuildConfig;
import br.com.cyrivel.multipontomobile.R;

public class SobreFragment extends BaseFragment {

    public static SobreFragment newInstance() {
        return new SobreFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // No setup of its own; only calls the base class.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        /*
            INFLA O LAYOUT.
         */
        View view = inflater.inflate(R.layout.sobre_fragment, container, false);

        /*
            RECUPERA OS ELEMENTOS.
         */
        ImageView mImgSite = view.findViewById(R.id.sobre_img_site);
        mImgSite.setOnClickListener(this::goToSite);
        putAnimation(mImgSite);

        ImageView mImgFacebook = view.findViewById(R.id.sobre_img_facebook);
        // Both images use the same goToSite handler, so any difference between them must come from
        // the View it receives.
        mImgFacebook.setOnClickListener(this::goToSite);
        putAnimation(mImgFacebook);

        TextView mTtvVersao = view.findViewById(R.id.sobre_ttv_versao);
        // The label is built from "v", then the version name, a space, the version code and an
        // empty suffix, giving "v2.3.01 71".
        mTtvVersao.setText(String.format("v%s %s%s", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, ""));

        return view;
    }
}
