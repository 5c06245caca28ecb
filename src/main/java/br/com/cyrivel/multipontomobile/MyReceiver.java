/*
 * Starts a full automatic synchronization when the app's sync broadcast arrives, using the stored
 * ChaveAcesso and CodTerminal values.
 */
package br.com.cyrivel.multipontomobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.Enums.LAST_ACTION;
import br.com.cyrivel.multipontomobile.Synchronize.Synchronize;

import java.util.Objects;

public class MyReceiver extends BroadcastReceiver {
    public static final String ACTION_SYNC = "RECEIVER_SINCRONIZAR";
    SharedPreferences sp;
    MyApplication app = MyApplication.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        Objects.requireNonNull(app);
        sp = context.getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
        // A matching action is never BOOT_COMPLETED, so the first group always holds when the
        // second does; in effect only the "RECEIVER_SINCRONIZAR" action starts a sync, whatever
        // primeiroAcesso holds.
        if (((intent.getAction() == null)
                || !intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                || sp.getBoolean("primeiroAcesso", false))
                &&
                (intent.getAction() != null && intent.getAction().equals(ACTION_SYNC))) {

            app.myPrintLog("minha", this.getClass().getSimpleName(), "onReceive", "Passando para fazer a SINCRONIZAÇÃO AUTOMATICA DE 30 EM 30 MINUTOS!", true, context, false, Log.DEBUG);
            // Armazenando última ação
            new ConfigDAO(context).setLastAction(LAST_ACTION.AUTOMATIC_SYNC);

            Synchronize synchronize = new Synchronize(context, null, sp.getString("ChaveAcesso", ""), sp.getString("CodTerminal", ""), false);
            synchronize.sincronizaGeral("onReceive");
        }
    }
}
