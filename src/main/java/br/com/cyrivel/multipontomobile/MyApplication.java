/*
 * SKELETON (to be replaced).
 */
package br.com.cyrivel.multipontomobile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.Enums.WHAT_PRINT;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.ProcessImageAndDrawResults;
import br.com.cyrivel.multipontomobile.Model.Apontamento;
import br.com.cyrivel.multipontomobile.Model.TemplateFaces;

import com.zj.btsdk.BluetoothService;

import java.util.List;

public class MyApplication extends Application {
    public static BluetoothService bluetooth_service;
    public static Handler CURRENT_HANDLER;
    public static String MSG_INCONSISTENCIA_LICENCA = "", MSG_FALHA_TERMINAL_422 = "", MSG_FALHA_TERMINAL_423 = "",
            MSG_FALHA_TERMINAL_424 = "", MSG_FALHA_TOKEN_401 = "";
    private static MyApplication instance;

    public boolean SYNCING, SYNCING_MANUALLY, SYNCING_UPGRADE, SYNCING_TERMINAL, SYNCING_PEDESTRE,
            SYNCING_FACES, SYNCING_CONFIGURACOES, SYNCING_APONTAMENTOS, GIROU_CELULAR;
    public boolean ativouBiblioteca_FSDK;
    public int layoutAnterior = -1;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }


    // region core
    public void myPrintLog(String tag, String className, String method, String msg, boolean b1, Context ctx, boolean b2, int priority) { }
    public String getIP(SharedPreferences sp) { return ""; }
    public int getTimeout() { return 10000; }
    public void closeDatabase(Context ctx, SQLiteDatabase db, String origem) { }
    public boolean isNetworkAvailable(Context ctx) { return false; }
    public boolean isTablet(Context ctx) { return false; }
    public boolean isUsingREPP(Context ctx) { return false; }
    public void setSyncingToFalse(Context ctx, String origem) { }
    public String getNameFileLog(SharedPreferences sp, Context ctx) { return ""; }
    public void agendaRetentativaMarcacoesNaoSincronizadas(Context ctx, HomeActivity home, String origem) { }
    public org.joda.time.LocalDateTime getDeviceHour() { return new org.joda.time.LocalDateTime(); }
    public String fillWithZeros(String value, String size) { return value; }
    // endregion core



    // region face
    public List<TemplateFaces> getMemoryTemplateFaces() { return null; }
    public void instanciateMemoryTemplateFaces() { }
    public void cleanMemoryTemplateFaces() { }
    public boolean yetExistsInTheMemoryTemplateFaces(Context ctx, TemplateFaces t) { return false; }
    public boolean addTemplateInTheMemoryTemplateFaces(TemplateFaces t, Context ctx) { return false; }
    public boolean removeTemplateOfMemoryTemplateFaces(TemplateFaces t, Context ctx) { return false; }
    public int quantityTemplatesInTheMemoryTemplateFaces(Context ctx, boolean b, String origem) { return 0; }
    public byte[] removeTrailingZeros(Context ctx, byte[] template) { return null; }
    public void pauseProcessFrames(Context ctx, ProcessImageAndDrawResults draw, String origem) { }
    public void resetTrackerParameters(Context ctx, SharedPreferences sp) { }
    // endregion face



    // region printer
    public boolean checkBluetoothPermissions(String origem) { return false; }
    public void connectPrinter(Context ctx, Handler handler, String macAddress) { }
    public String getStateText(int state) { return ""; }
    public void toPrint(Context ctx, WHAT_PRINT what, Apontamento apontamento) { }
    // endregion printer
}
