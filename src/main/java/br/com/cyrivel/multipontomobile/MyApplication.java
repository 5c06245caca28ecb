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
        activateFaceLibrary();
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
    /**
     * Templates of the active collaborators, loaded by PedestreDAO. A copy-on-write list, so the
     * frame processor can walk it while sync threads add or remove entries.
     */
    private volatile List<TemplateFaces> memoryTemplateFaces;

    // The licence key is not part of this code, so activation is refused and face capture stays off.
    private void activateFaceLibrary() {
        int resultado = com.luxand.FSDK.ActivateLibrary("");
        if (resultado == com.luxand.FSDK.FSDKE_OK) {
            resultado = com.luxand.FSDK.Initialize();
        }
        ativouBiblioteca_FSDK = resultado == com.luxand.FSDK.FSDKE_OK;
        myPrintLog("minha", getClass().getSimpleName(), "activateFaceLibrary", "FSDK=" + resultado, true, this, false, ativouBiblioteca_FSDK ? 3 : 6);
    }

    public List<TemplateFaces> getMemoryTemplateFaces() {
        return memoryTemplateFaces;
    }

    public synchronized void instanciateMemoryTemplateFaces() {
        memoryTemplateFaces = new java.util.concurrent.CopyOnWriteArrayList<>();
    }

    public void cleanMemoryTemplateFaces() {
        if (memoryTemplateFaces != null) {
            memoryTemplateFaces.clear();
        }
    }

    // Same collaborator and same column ("TEMPLATE1"/"TEMPLATE2").
    public boolean yetExistsInTheMemoryTemplateFaces(Context ctx, TemplateFaces t) {
        List<TemplateFaces> memoria = memoryTemplateFaces;
        if (memoria != null && t != null) {
            for (TemplateFaces m : memoria) {
                if (java.util.Objects.equals(m.getCodPedestre(), t.getCodPedestre()) && java.util.Objects.equals(m.getCampo(), t.getCampo())) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized boolean addTemplateInTheMemoryTemplateFaces(TemplateFaces t, Context ctx) {
        if (memoryTemplateFaces == null) {
            instanciateMemoryTemplateFaces();
        }
        return t != null && memoryTemplateFaces.add(t);
    }

    public boolean removeTemplateOfMemoryTemplateFaces(TemplateFaces t, Context ctx) {
        List<TemplateFaces> memoria = memoryTemplateFaces;
        return memoria != null && memoria.remove(t);
    }

    public int quantityTemplatesInTheMemoryTemplateFaces(Context ctx, boolean log, String origem) {
        List<TemplateFaces> memoria = memoryTemplateFaces;
        int quantidade = memoria == null ? 0 : memoria.size();
        if (log) {
            myPrintLog("minha", getClass().getSimpleName(), "quantityTemplatesInTheMemoryTemplateFaces [" + origem + "]", "TEMPLATES NA MEMÓRIA=" + quantidade, true, ctx, false, 3);
        }
        return quantidade;
    }

    // Drops the zeros that pad a template to the library's size; null when that fails.
    public byte[] removeTrailingZeros(Context ctx, byte[] template) {
        try {
            int n = template.length;
            while (n > 0 && template[n - 1] == 0) {
                n--;
            }
            return java.util.Arrays.copyOf(template, n);
        } catch (Exception e) {
            myPrintLog("minha", getClass().getSimpleName(), "removeTrailingZeros", e.getMessage(), true, ctx, false, 6);
            return null;
        }
    }

    public void pauseProcessFrames(Context ctx, ProcessImageAndDrawResults draw, String origem) {
        if (draw != null) {
            draw.STOPPING = 1;
        }
        myPrintLog("minha", getClass().getSimpleName(), "pauseProcessFrames [" + origem + "]", null, true, ctx, false, 3);
    }

    // The detector's minimum face size follows the "FaceDetectionThreshold" advanced setting (1 to 5).
    public void resetTrackerParameters(Context ctx, SharedPreferences sp) {
        try {
            int limiar = Integer.parseInt(sp.getString("FaceDetectionThreshold", "1"));
            com.luxand.FSDK.SetFaceDetectionThreshold(limiar);
        } catch (Exception e) {
            myPrintLog("minha", getClass().getSimpleName(), "resetTrackerParameters", e.getMessage(), true, ctx, false, 6);
        }
    }
    // endregion face



    // region printer
    public boolean checkBluetoothPermissions(String origem) { return false; }
    public void connectPrinter(Context ctx, Handler handler, String macAddress) { }
    public String getStateText(int state) { return ""; }
    public void toPrint(Context ctx, WHAT_PRINT what, Apontamento apontamento) { }
    // endregion printer
}
