/*
 * SKELETON (to be replaced).
 */
package br.com.cyrivel.multipontomobile.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import br.com.cyrivel.multipontomobile.Model.Pedestre;

import java.util.ArrayList;

public class ColaboradorAdapter extends ArrayAdapter<Pedestre> {
    public ColaboradorAdapter(Context context, ArrayList<Pedestre> pedestres, SharedPreferences sp, Activity activity) {
        super(context, -1, pedestres);
    }
}
