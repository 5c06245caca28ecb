/*
 * Application object of the app, reached everywhere through getInstance(). It holds the app-wide
 * flags of the synchronization (SYNCING and the per-step SYNCING_* flags), the texts of the terminal
 * and licence failures, and the shared helpers: logging to logcat and to the log file that the
 * Configurações tab shares, the server base address, network and device checks, the retry of
 * unsynced marks and the 30-minute automatic sync broadcast handled by MyReceiver. The face
 * template memory and the printer live in their own regions below.
 */
package br.com.cyrivel.multipontomobile;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.Enums.WHAT_PRINT;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.ProcessImageAndDrawResults;
import br.com.cyrivel.multipontomobile.Model.Apontamento;
import br.com.cyrivel.multipontomobile.Model.Config;
import br.com.cyrivel.multipontomobile.Model.TemplateFaces;
import br.com.cyrivel.multipontomobile.Synchronize.Synchronize;

import com.zj.btsdk.BluetoothService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyApplication extends Application {
    public static BluetoothService bluetooth_service;
    public static Handler CURRENT_HANDLER;
    public static String MSG_INCONSISTENCIA_LICENCA = "Foi encontrada uma inconsistência nas licenças deste coletor.";
    public static String MSG_FALHA_TERMINAL_422 = "O servidor recusou este coletor (falha 422).\n\nSerá necessário fazer o login novamente.";
    public static String MSG_FALHA_TERMINAL_423 = "O servidor recusou este coletor (falha 423).\n\nSerá necessário fazer o login novamente.";
    public static String MSG_FALHA_TERMINAL_424 = "O servidor recusou este coletor (falha 424).\n\nSerá necessário fazer o login novamente.";
    /**
     * Replaced by the server's "message" when a request answers 401 with success false.
     */
    public static String MSG_FALHA_TOKEN_401 = "Token inválido!";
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
        agendaSincronizacaoAutomatica();
    }


    // region core
    /**
     * Base address used while no "ip_address" preference is stored; the same value LoginActivity
     * offers in its address dialog.
     */
    private static final String DOMINIO_PADRAO = "192.168.0.250:81/php_ipt/";
    private static final int TIMEOUT = 20000;
    /**
     * Past this size the log file is started again, so it cannot fill the storage.
     */
    private static final long TAMANHO_MAXIMO_LOG = 5 * 1024 * 1024;
    private final Object lockLog = new Object();
    private Handler handlerRetentativa;
    private Runnable runnableRetentativa;

    /**
     * Writes to logcat at the given android.util.Log priority and, when b1 is set, appends the line
     * to the log file; b2 marks the start of a flow and puts a blank line before it in the file.
     * Never throws.
     */
    public void myPrintLog(String tag, String className, String method, String msg, boolean b1, Context ctx, boolean b2, int priority) {
        try {
            String texto = "[" + className + "] > " + method + " :: " + msg;
            Log.println(priority, tag == null ? "minha" : tag, texto);
            if (!b1) return;

            synchronized (lockLog) {
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                if (dir == null) return;
                File arquivo = new File(dir, getNameFileLog(getSharedPreferences("sp_multipontomobile", MODE_PRIVATE), this));
                if (arquivo.length() > TAMANHO_MAXIMO_LOG && arquivo.delete())
                    Log.d("minha", "[MyApplication] > myPrintLog :: ARQUIVO DE LOG REINICIADO!");

                try (Writer w = new OutputStreamWriter(new FileOutputStream(arquivo, true), StandardCharsets.UTF_8)) {
                    if (b2) w.write("\n");
                    w.write(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault()).format(new Date())
                            + " " + (priority >= 2 && priority <= 7 ? "VDIWEA".charAt(priority - 2) : '?') + "/" + tag + " " + texto + "\n");
                }
            }
        } catch (Throwable t) {
            Log.e("minha", "[MyApplication] > myPrintLog :: " + t.getMessage());
        }
    }

    /**
     * Base address of the server from the "ip_address" preference (the default one when absent
     * or empty), always with a scheme and a trailing "/", so callers only append a script path.
     */
    public String getIP(SharedPreferences sp) {
        String ip = sp != null ? sp.getString("ip_address", "") : "";
        ip = ip == null || ip.trim().isEmpty() ? DOMINIO_PADRAO : ip.trim();
        if (!ip.contains("://")) ip = "http://" + ip;
        return ip.endsWith("/") ? ip : ip + "/";
    }

    /**
     * Connect and read timeout of the server requests, in milliseconds.
     */
    public int getTimeout() {
        return TIMEOUT;
    }

    public void closeDatabase(Context ctx, SQLiteDatabase db, String origem) {
        try {
            if (db != null && db.isOpen()) db.close();
        } catch (Exception e) {
            myPrintLog("minha", getClass().getSimpleName(), "closeDatabase [" + origem + "]", e.getMessage(), true, ctx, false, Log.ERROR);
        }
    }

    public boolean isNetworkAvailable(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            myPrintLog("minha", getClass().getSimpleName(), "isNetworkAvailable", e.getMessage(), true, ctx, false, Log.ERROR);
            return false;
        }
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public boolean isTablet(Context ctx) {
        try {
            int tamanho = (ctx != null ? ctx : this).getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            return tamanho >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when CONFIG.REPP holds "S".
     */
    public boolean isUsingREPP(Context ctx) {
        try (ConfigDAO configDAO = new ConfigDAO(ctx != null ? ctx : this); SQLiteDatabase db = configDAO.getReadableDatabase()) {
            Config config = configDAO.getDatabaseData(db);
            return config != null && "S".equals(config.getRepp());
        } catch (Exception e) {
            myPrintLog("minha", getClass().getSimpleName(), "isUsingREPP", e.getMessage(), true, ctx, false, Log.ERROR);
            return false;
        }
    }

    /**
     * Ends a synchronization run: the general, manual and per-step flags all go back to false.
     */
    public void setSyncingToFalse(Context ctx, String origem) {
        SYNCING = false;
        SYNCING_MANUALLY = false;
        SYNCING_UPGRADE = false;
        SYNCING_TERMINAL = false;
        SYNCING_PEDESTRE = false;
        SYNCING_FACES = false;
        SYNCING_CONFIGURACOES = false;
        SYNCING_APONTAMENTOS = false;
        myPrintLog("minha", getClass().getSimpleName(), "setSyncingToFalse [" + origem + "]", null, true, ctx, false, Log.DEBUG);
    }

    /**
     * Name of the log file in the external Documents directory, one per terminal code.
     */
    public String getNameFileLog(SharedPreferences sp, Context ctx) {
        String codTerminal = sp != null ? sp.getString("CodTerminal", "") : "";
        return "log_MULTIPONTO_" + (codTerminal == null || codTerminal.isEmpty() ? "0" : codTerminal) + ".txt";
    }

    /**
     * Schedules once, on the main thread, an upload of the marks not yet synchronized, one minute
     * from now; a retry already pending is kept, and none runs while a synchronization is active
     * or offline.
     */
    public void agendaRetentativaMarcacoesNaoSincronizadas(Context ctx, HomeActivity home, String origem) {
        myPrintLog("minha", getClass().getSimpleName(), "agendaRetentativaMarcacoesNaoSincronizadas [" + origem + "]", null, true, ctx, false, Log.DEBUG);
        if (handlerRetentativa == null) handlerRetentativa = new Handler(Looper.getMainLooper());
        handlerRetentativa.post(() -> {
            if (runnableRetentativa != null) return;
            runnableRetentativa = () -> {
                runnableRetentativa = null;
                try {
                    if (SYNCING || home == null || home.isFinishing() || !isNetworkAvailable(ctx)) {
                        myPrintLog("minha", getClass().getSimpleName(), "agendaRetentativaMarcacoesNaoSincronizadas", "RETENTATIVA IGNORADA!", true, ctx, false, Log.DEBUG);
                        return;
                    }
                    SharedPreferences sp = getSharedPreferences("sp_multipontomobile", MODE_PRIVATE);
                    new Synchronize(home, home, sp.getString("ChaveAcesso", ""), sp.getString("CodTerminal", ""), false)
                            .sincronizaApontamentos_Upload(null, 100, "ASC");
                } catch (Exception e) {
                    myPrintLog("minha", getClass().getSimpleName(), "agendaRetentativaMarcacoesNaoSincronizadas", e.getMessage(), true, ctx, false, Log.ERROR);
                }
            };
            handlerRetentativa.postDelayed(runnableRetentativa, 60000);
        });
    }

    public org.joda.time.LocalDateTime getDeviceHour() {
        return new org.joda.time.LocalDateTime();
    }

    /**
     * Left-pads value with zeros to the width size, e.g. ("42", "5") gives "00042".
     */
    public String fillWithZeros(String value, String size) {
        return String.format("%" + size + "s", value).replace(' ', '0');
    }

    /**
     * Sends MyReceiver's RECEIVER_SINCRONIZAR broadcast every 30 minutes; registering it again
     * replaces the previous alarm.
     */
    private void agendaSincronizacaoAutomatica() {
        try {
            Intent intent = new Intent(this, MyReceiver.class).setAction(MyReceiver.ACTION_SYNC);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                    AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        } catch (Exception e) {
            myPrintLog("minha", getClass().getSimpleName(), "agendaSincronizacaoAutomatica", e.getMessage(), true, this, false, Log.ERROR);
        }
    }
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
