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
    /**
     * True when the "Dispositivos por perto" permissions (BLUETOOTH_CONNECT and BLUETOOTH_SCAN) are
     * granted; below API 31 they are not runtime permissions, so it is always true there.
     */
    public boolean checkBluetoothPermissions(String origem) {
        if (android.os.Build.VERSION.SDK_INT < 31) return true;
        boolean ok = checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == android.content.pm.PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (!ok) myPrintLog("impressora", getClass().getSimpleName(), "checkBluetoothPermissions [" + origem + "]", "PERMISSÕES DE 'DISPOSITIVOS POR PERTO' NÃO CONCEDIDAS!", true, this, false, 3);
        return ok;
    }

    /**
     * Same steps as HomeActivity.onStart: the shared service is rebuilt (the old one stopped) when
     * none exists or CURRENT_HANDLER is of another class than handler, so connection messages reach
     * the caller; then, with Bluetooth on and the service idle (NONE or LISTEN), it connects to the
     * given address. An invalid address is only logged.
     */
    public void connectPrinter(Context ctx, Handler handler, String macAddress) {
        if (bluetooth_service == null || CURRENT_HANDLER == null || handler.getClass() != CURRENT_HANDLER.getClass()) {
            myPrintLog("impressora", getClass().getSimpleName(), "connectPrinter", "SET BluetoothService", true, ctx, false, 3);
            if (bluetooth_service != null) bluetooth_service.stop();
            CURRENT_HANDLER = handler;
            bluetooth_service = new BluetoothService(ctx, handler);
        }
        if (!bluetooth_service.isBTopen()) {
            myPrintLog("impressora", getClass().getSimpleName(), "connectPrinter", "Bluetooth DESABILITADO!", true, ctx, false, 3);
            return;
        }
        if (bluetooth_service.getState() == BluetoothService.STATE_NONE || bluetooth_service.getState() == BluetoothService.STATE_LISTEN) {
            try {
                android.bluetooth.BluetoothDevice con_dev = bluetooth_service.getDevByMac(macAddress);
                myPrintLog("impressora", getClass().getSimpleName(), "connectPrinter > address=" + con_dev.getAddress() + " {" + handler.hashCode() + "}", "START CONNECTION...", true, ctx, false, 3);
                bluetooth_service.connect(con_dev);
            } catch (Exception ex) {
                myPrintLog("impressora", getClass().getSimpleName(), "connectPrinter", "INVALID PRINTER ADDRESS!", true, ctx, false, 6);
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
                myPrintLog("impressora", getClass().getSimpleName(), "toPrint [" + what + "]", "IMPRESSORA NÃO CONECTADA!", true, c, false, 5);
                return;
            }
            String linha = "--------------------------------\n";
            StringBuilder t = new StringBuilder();
            if (what == WHAT_PRINT.TEST) {
                t.append("TESTE DE IMPRESSÃO\n").append(getString(R.string.app_name)).append('\n').append(linha)
                        .append("Impressora: ").append(getSharedPreferences("sp_multipontomobile", MODE_PRIVATE).getString("impressora_nome", "---")).append('\n')
                        .append(android.text.format.DateFormat.format("dd/MM/yyyy HH:mm", new java.util.Date())).append('\n')
                        .append("Acentuação: áéíóú âêô ãõ ç ª º\n").append(linha);
            } else if (what == WHAT_PRINT.MARCK && apontamento != null) {
                br.com.cyrivel.multipontomobile.DAO.TerminalDAO terminalDAO = new br.com.cyrivel.multipontomobile.DAO.TerminalDAO(c);
                SQLiteDatabase db = terminalDAO.getReadableDatabase();
                br.com.cyrivel.multipontomobile.Model.Terminal terminal = terminalDAO.getDatabaseData(db);
                closeDatabase(c, db, "MyApplication toPrint");
                if (terminal == null) terminal = new br.com.cyrivel.multipontomobile.Model.Terminal();
                String nome;
                try (br.com.cyrivel.multipontomobile.DAO.PedestreDAO pedestreDAO = new br.com.cyrivel.multipontomobile.DAO.PedestreDAO(c)) {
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
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            bytes.write(ESC_INICIO);
            bytes.write(t.toString().getBytes(CHARSET_IMPRESSORA));
            bytes.write(ESC_FIM);
            bluetooth_service.write(bytes.toByteArray());

            // The write drops the link to NONE when it fails, so a count is stored only for a
            // receipt that left.
            if (bluetooth_service.getState() != BluetoothService.STATE_CONNECTED) {
                myPrintLog("impressora", getClass().getSimpleName(), "toPrint [" + what + "]", "FALHA AO IMPRIMIR: CONEXÃO PERDIDA!", true, c, false, 6);
                return;
            }
            if (what == WHAT_PRINT.MARCK) {
                int qtd = apontamento.getQtdImpressoes() + 1;
                try (br.com.cyrivel.multipontomobile.DAO.ApontamentoDAO apontamentoDAO = new br.com.cyrivel.multipontomobile.DAO.ApontamentoDAO(c)) {
                    apontamentoDAO.updateQuantityPrinters(apontamento.getIdApontamento(), qtd);
                }
                apontamento.setQtdImpressoes(qtd);
            }
            myPrintLog("impressora", getClass().getSimpleName(), "toPrint [" + what + "]", "IMPRESSO", true, c, false, 3);
        } catch (Exception e) {
            myPrintLog("impressora", getClass().getSimpleName(), "toPrint [" + what + "]", e.getMessage(), true, c, false, 6);
        }
    }

    private String valorOuTracos(String valor) {
        return valor == null || valor.trim().isEmpty() ? "---" : valor.trim();
    }
    // endregion printer
}
