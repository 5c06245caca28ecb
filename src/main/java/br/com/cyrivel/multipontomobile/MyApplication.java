/*
 * Application object of the app, reached everywhere through getInstance(). It holds the app-wide
 * flags of the synchronization (SYNCING and the per-step SYNCING_* flags), the texts of the terminal
 * and licence failures, and the shared helpers: logging to logcat and to the log file that the
 * Configurações tab shares, the server base address, network and device checks, the retry of
 * unsynced marks and the 30-minute automatic sync broadcast handled by MyReceiver. It also keeps
 * the face template memory and the face library's activation, and drives the receipt printer.
 */
package br.com.cyrivel.multipontomobile;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.DAO.ApontamentoDAO;
import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.DAO.TerminalDAO;
import br.com.cyrivel.multipontomobile.Enums.WHAT_PRINT;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.ProcessImageAndDrawResults;
import br.com.cyrivel.multipontomobile.Model.Apontamento;
import br.com.cyrivel.multipontomobile.Model.Config;
import br.com.cyrivel.multipontomobile.Model.TemplateFaces;
import br.com.cyrivel.multipontomobile.Model.Terminal;
import br.com.cyrivel.multipontomobile.Synchronize.Synchronize;

import com.luxand.FSDK;
import com.zj.btsdk.BluetoothService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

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
        activateFaceLibrary();
        super.onCreate();
        agendaSincronizacaoAutomatica();
    }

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
     * Writes to logcat at the given android.util.Log priority and, when writeToFile is set, appends
     * the line to the log file; startsFlow marks the start of a flow and puts a blank line before
     * it in the file. Never throws.
     */
    public void myPrintLog(String tag, String className, String method, String msg, boolean writeToFile, Context ctx, boolean startsFlow, int priority) {
        try {
            String texto = "[" + className + "] > " + method + " :: " + msg;
            Log.println(priority, tag == null ? "minha" : tag, texto);
            if (!writeToFile) return;

            synchronized (lockLog) {
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                if (dir == null) return;
                File arquivo = new File(dir, getNameFileLog(getSharedPreferences("sp_multipontomobile", MODE_PRIVATE), this));
                if (arquivo.length() > TAMANHO_MAXIMO_LOG && arquivo.delete())
                    Log.d("minha", "[MyApplication] > myPrintLog :: ARQUIVO DE LOG REINICIADO!");

                try (Writer w = new OutputStreamWriter(new FileOutputStream(arquivo, true), StandardCharsets.UTF_8)) {
                    if (startsFlow) w.write("\n");
                    w.write(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault()).format(new Date())
                            + " " + (priority >= Log.VERBOSE && priority <= Log.ASSERT ? "VDIWEA".charAt(priority - Log.VERBOSE) : '?') + "/" + tag + " " + texto + "\n");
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

    /**
     * Templates of the active collaborators, loaded by PedestreDAO. A copy-on-write list, so the
     * frame processor can walk it while sync threads add or remove entries.
     */
    private volatile List<TemplateFaces> memoryTemplateFaces;

    // The licence key is not part of this code, so activation is refused and face capture stays off.
    private void activateFaceLibrary() {
        int resultado = FSDK.ActivateLibrary("");
        if (resultado == FSDK.FSDKE_OK) {
            resultado = FSDK.Initialize();
        }
        ativouBiblioteca_FSDK = resultado == FSDK.FSDKE_OK;
        myPrintLog("minha", getClass().getSimpleName(), "activateFaceLibrary", "FSDK=" + resultado, true, this, false, ativouBiblioteca_FSDK ? 3 : 6);
    }

    public List<TemplateFaces> getMemoryTemplateFaces() {
        return memoryTemplateFaces;
    }

    public synchronized void instanciateMemoryTemplateFaces() {
        memoryTemplateFaces = new CopyOnWriteArrayList<>();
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
                if (Objects.equals(m.getCodPedestre(), t.getCodPedestre()) && Objects.equals(m.getCampo(), t.getCampo())) {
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
            myPrintLog("minha", getClass().getSimpleName(), "quantityTemplatesInTheMemoryTemplateFaces [" + origem + "]", "TEMPLATES NA MEMÓRIA=" + quantidade, true, ctx, false, Log.DEBUG);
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
            return Arrays.copyOf(template, n);
        } catch (Exception e) {
            myPrintLog("minha", getClass().getSimpleName(), "removeTrailingZeros", e.getMessage(), true, ctx, false, Log.ERROR);
            return null;
        }
    }

    public void pauseProcessFrames(Context ctx, ProcessImageAndDrawResults draw, String origem) {
        if (draw != null) {
            draw.STOPPING = 1;
        }
        myPrintLog("minha", getClass().getSimpleName(), "pauseProcessFrames [" + origem + "]", null, true, ctx, false, Log.DEBUG);
    }

    // The detector's minimum face size follows the "FaceDetectionThreshold" advanced setting (1 to 5),
    // and its liveness check the "DetectLiveness" one (on when absent).
    public void resetTrackerParameters(Context ctx, SharedPreferences sp) {
        try {
            FSDK.SetLivenessDetection(Boolean.parseBoolean(sp.getString("DetectLiveness", "true")));
            int limiar = Integer.parseInt(sp.getString("FaceDetectionThreshold", "1"));
            FSDK.SetFaceDetectionThreshold(limiar);
        } catch (Exception e) {
            myPrintLog("minha", getClass().getSimpleName(), "resetTrackerParameters", e.getMessage(), true, ctx, false, Log.ERROR);
        }
    }

    /**
     * True when the "Dispositivos por perto" permissions (BLUETOOTH_CONNECT and BLUETOOTH_SCAN) are
     * granted; below API 31 they are not runtime permissions, so it is always true there.
     */
    public boolean checkBluetoothPermissions(String origem) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        boolean ok = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        if (!ok) myPrintLog("impressora", getClass().getSimpleName(), "checkBluetoothPermissions [" + origem + "]", "PERMISSÕES DE 'DISPOSITIVOS POR PERTO' NÃO CONCEDIDAS!", true, this, false, Log.DEBUG);
        return ok;
    }

    /**
     * Same steps as HomeActivity.onStart: the shared service is rebuilt (the old one stopped) when
     * none exists or CURRENT_HANDLER is not handler (another screen's, or that of a screen a
     * rotation replaced), so connection messages reach the caller; then, with Bluetooth on and the
     * service idle (NONE or LISTEN), it connects to the given address. An invalid address is only
     * logged.
     */
    public void connectPrinter(Context ctx, Handler handler, String macAddress) {
        if (bluetooth_service == null || CURRENT_HANDLER == null || handler != CURRENT_HANDLER) {
            myPrintLog("impressora", getClass().getSimpleName(), "connectPrinter", "SET BluetoothService", true, ctx, false, Log.DEBUG);
            if (bluetooth_service != null) bluetooth_service.stop();
            CURRENT_HANDLER = handler;
            bluetooth_service = new BluetoothService(ctx, handler);
        }
        if (!bluetooth_service.isBTopen()) {
            myPrintLog("impressora", getClass().getSimpleName(), "connectPrinter", "Bluetooth DESABILITADO!", true, ctx, false, Log.DEBUG);
            return;
        }
        if (bluetooth_service.getState() == BluetoothService.STATE_NONE || bluetooth_service.getState() == BluetoothService.STATE_LISTEN) {
            try {
                BluetoothDevice con_dev = bluetooth_service.getDevByMac(macAddress);
                myPrintLog("impressora", getClass().getSimpleName(), "connectPrinter > address=" + con_dev.getAddress() + " {" + handler.hashCode() + "}", "START CONNECTION...", true, ctx, false, Log.DEBUG);
                bluetooth_service.connect(con_dev);
            } catch (Exception ex) {
                myPrintLog("impressora", getClass().getSimpleName(), "connectPrinter", "INVALID PRINTER ADDRESS!", true, ctx, false, Log.ERROR);
            }
        }
    }

    public String getStateText(int state) {
        switch (state) {
            case BluetoothService.STATE_NONE: return "STATE_NONE";
            case BluetoothService.STATE_LISTEN: return "STATE_LISTEN";
            case BluetoothService.STATE_CONNECTING: return "STATE_CONNECTING";
            case BluetoothService.STATE_CONNECTED: return "STATE_CONNECTED";
            default: return "STATE_DESCONHECIDO (" + state + ")";
        }
    }

    /** Printer code page (ESC t 16 = WPC1252) and the charset the text is encoded in. */
    private static final String CHARSET_IMPRESSORA = "windows-1252";
    private static final byte[] ESC_INICIO = {0x1B, 0x40, 0x1B, 0x74, 16}, ESC_FIM = {0x1B, 0x64, 4, 0x1D, 0x56, 1};

    /**
     * Prints through the shared bluetooth_service when it is connected: TEST a short test page,
     * MARCK the receipt of the mark (ctx and apontamento may be null for TEST). After a MARCK
     * receipt leaves while the link holds, the stored print count becomes qtdImpressoes + 1.
     */
    public void toPrint(Context ctx, WHAT_PRINT what, Apontamento apontamento) {
        Context c = ctx != null ? ctx : this;
        try {
            if (bluetooth_service == null || bluetooth_service.getState() != BluetoothService.STATE_CONNECTED) {
                myPrintLog("impressora", getClass().getSimpleName(), "toPrint [" + what + "]", "IMPRESSORA NÃO CONECTADA!", true, c, false, Log.WARN);
                return;
            }
            String linha = "--------------------------------\n";
            StringBuilder t = new StringBuilder();
            if (what == WHAT_PRINT.TEST) {
                t.append("TESTE DE IMPRESSÃO\n").append(getString(R.string.app_name)).append('\n').append(linha)
                        .append("Impressora: ").append(getSharedPreferences("sp_multipontomobile", MODE_PRIVATE).getString("impressora_nome", "---")).append('\n')
                        .append(DateFormat.format("dd/MM/yyyy HH:mm", new Date())).append('\n')
                        .append("Acentuação: áéíóú âêô ãõ ç ª º\n").append(linha);
            } else if (what == WHAT_PRINT.MARCK && apontamento != null) {
                TerminalDAO terminalDAO = new TerminalDAO(c);
                SQLiteDatabase db = terminalDAO.getReadableDatabase();
                Terminal terminal = terminalDAO.getDatabaseData(db);
                closeDatabase(c, db, "MyApplication toPrint");
                if (terminal == null) terminal = new Terminal();
                String nome;
                try (PedestreDAO pedestreDAO = new PedestreDAO(c)) {
                    nome = pedestreDAO.getName(apontamento.getCodPedestre());
                }
                String[] data = String.valueOf(apontamento.getDataPonto()).split("-");
                String hora = String.valueOf(apontamento.getHoraPonto());
                String cnpj = valorOuTracos(terminal.getCnpj());
                t.append(valorOuTracos(terminal.getRazao())).append('\n')
                        .append(cnpj.length() == 14 || cnpj.equals("---") ? "CNPJ: " : "CPF: ").append(cnpj).append('\n')
                        .append(valorOuTracos(terminal.getEndereco())).append('\n')
                        .append("Coletor: ").append(valorOuTracos(terminal.getDescricao())).append('\n').append(linha)
                        .append("COMPROVANTE DE REGISTRO DE PONTO\n").append(linha)
                        .append("NSR: ").append(valorOuTracos(apontamento.getNsr())).append('\n')
                        .append("Nome: ").append(valorOuTracos(nome)).append('\n')
                        .append("CPF: ").append(valorOuTracos(apontamento.getCpf())).append('\n')
                        .append("Data: ").append(data.length == 3 ? data[2] + "/" + data[1] + "/" + data[0] : "--/--/----")
                        .append("  Hora: ").append(hora.length() >= 5 ? hora.substring(0, 5) : "--:--").append('\n')
                        .append("UTC: ").append(valorOuTracos(apontamento.getUtc())).append('\n')
                        .append("ID: ").append(valorOuTracos(apontamento.getIdApontamento())).append('\n')
                        .append("Hash: ").append(valorOuTracos(apontamento.getCodHash())).append('\n');
                if (apontamento.getQtdImpressoes() > 0)
                    t.append(apontamento.getQtdImpressoes() + 1).append("ª VIA\n");
                t.append(linha);
            } else {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(ESC_INICIO);
            bytes.write(t.toString().getBytes(CHARSET_IMPRESSORA));
            bytes.write(ESC_FIM);
            bluetooth_service.write(bytes.toByteArray());

            // The write drops the link to NONE when it fails, so a count is stored only for a
            // receipt that left.
            if (bluetooth_service.getState() != BluetoothService.STATE_CONNECTED) {
                myPrintLog("impressora", getClass().getSimpleName(), "toPrint [" + what + "]", "FALHA AO IMPRIMIR: CONEXÃO PERDIDA!", true, c, false, Log.ERROR);
                return;
            }
            if (what == WHAT_PRINT.MARCK) {
                int qtd = apontamento.getQtdImpressoes() + 1;
                try (ApontamentoDAO apontamentoDAO = new ApontamentoDAO(c)) {
                    apontamentoDAO.updateQuantityPrinters(apontamento.getIdApontamento(), qtd);
                }
                apontamento.setQtdImpressoes(qtd);
            }
            myPrintLog("impressora", getClass().getSimpleName(), "toPrint [" + what + "]", "IMPRESSO", true, c, false, Log.DEBUG);
        } catch (Exception e) {
            myPrintLog("impressora", getClass().getSimpleName(), "toPrint [" + what + "]", e.getMessage(), true, c, false, Log.ERROR);
        }
    }

    private String valorOuTracos(String valor) {
        return valor == null || valor.trim().isEmpty() ? "---" : valor.trim();
    }
}
