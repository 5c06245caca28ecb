/*
 * Renders each collaborator of the Colaboradores tab as a row of inflate_colaboradores: name, CPF
 * and how many of the two faces are registered. A slot counts when its photo f<slot>_<code>.jpg is
 * in the app's external Pictures folder and PedestreDAO reports its template, the same rule as
 * CadastrarFaceActivity. Tapping a row opens CadastrarFaceActivity for that collaborator, for a
 * result through the given activity. Built off the UI thread, so the constructor touches no view;
 * the count comes from the supplied list.
 */
package br.com.cyrivel.multipontomobile.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.cyrivel.multipontomobile.Activities.CadastrarFaceActivity;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.Model.Pedestre;
import br.com.cyrivel.multipontomobile.R;

import java.io.File;
import java.util.ArrayList;

public class ColaboradorAdapter extends ArrayAdapter<Pedestre> {
    /**
     * Request code of CadastrarFaceActivity; AuxiliarActivity redraws the list on its result.
     */
    public static final int CADASTRO_FACE = 31;

    private final Context mContext;
    private final ArrayList<Pedestre> mPedestres;
    private final Activity mActivity;
    private final String mDirFotos;
    private final PedestreDAO pedestreDAO;

    public ColaboradorAdapter(Context context, ArrayList<Pedestre> pedestres, SharedPreferences sp, Activity activity) {
        super(context, -1);
        mContext = context;
        mPedestres = pedestres;
        mActivity = activity;
        mDirFotos = String.valueOf(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        pedestreDAO = new PedestreDAO(context);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.inflate_colaboradores, parent, false);

        Pedestre pedestre = mPedestres.get(position);
        String codigo = pedestre.getCodigo();

        int faces = 0;
        for (int slot = 1; slot <= 2; slot++) {
            if (new File(mDirFotos, "f" + slot + "_" + codigo + ".jpg").exists() && pedestreDAO.verifyTemplate(codigo, "TEMPLATE" + slot))
                faces++;
        }

        ((TextView) convertView.findViewById(R.id.infColaboradores_ttv_nome)).setText(pedestre.getNome());
        ((TextView) convertView.findViewById(R.id.infColaboradores_ttv_cpf)).setText(pedestre.getCpf() != null ? pedestre.getCpf() : "---");
        ((TextView) convertView.findViewById(R.id.infColaboradores_ttv_faces)).setText("Faces: " + faces + "/2");

        convertView.setOnClickListener(v -> mActivity.startActivityForResult(new Intent(mActivity, CadastrarFaceActivity.class)
                .putExtra("position", position)
                .putExtra("codigo", codigo)
                .putExtra("nome", pedestre.getNome()), CADASTRO_FACE));

        return convertView;
    }

    @Override
    public Pedestre getItem(int position) {
        return mPedestres.get(position);
    }

    @Override
    public int getCount() {
        return mPedestres != null ? mPedestres.size() : 0;
    }
}
