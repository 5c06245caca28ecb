/*
 * Runs one time-clock marking from start to finish for a person code. callRealizeMarck stores the
 * inputs and builds fresh DAOs, then runs a chain of checks: identity, fired, absence, enabled,
 * clock order, minimum gap, CPF and daily count. A failed check cancels through HomeActivity or
 * opens a dialog whose button resumes the chain at the next step. When every check passes, an
 * Apontamento is built and posted to the server on a worker thread, while a 1.25 s watchdog on the
 * caller's Handler cancels a slow request. Whichever path finishes first stores the record once in
 * the local database, and unsynced records get a retry scheduled.
 */
package br.com.cyrivel.multipontomobile.Helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.cyrivel.multipontomobile.Activities.BaseActivity;
import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.BuildConfig;
import br.com.cyrivel.multipontomobile.DAO.ApontamentoDAO;
import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.Enums.STATUS_MARCK;
import br.com.cyrivel.multipontomobile.Enums.WHAT_PRINT;
import br.com.cyrivel.multipontomobile.Model.Apontamento;
import br.com.cyrivel.multipontomobile.Model.Config;
import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;

import com.zj.btsdk.BluetoothService;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state of the marking in progress (apontamento, person code, server-time flag, HTTP
 * call and response) in fields that every callRealizeMarck overwrites, so only one marking at a
 * time can use an instance.
 */
public class MarcacaoHelper {
    /**
     * Application singleton used for logging, network checks, the server base address, printing
     * and scheduling retries of unsynced markings.
     */
    private static final MyApplication app = MyApplication.getInstance();

    private ConfigDAO configDAO;
    private Apontamento apontamento;
    private PedestreDAO pedestreDAO;
    private ApontamentoDAO apontamentoDAO;
    /**
     * Handler and runnableMarcacao form the timeout watchdog: realizeMarck posts the runnable, and
     * callResponse removes it once a response arrives.
     */
    private Handler handlerMarcacao;
    public Handler handlerTeste;
    public Runnable runnTeste;

    private final Context mContext;
    private final HomeActivity mHomeActivity;

    private final SharedPreferences sp;
    private final String URL_GRV_APONTAMENTO;
    private Runnable runnableMarcacao;
    /**
     * "S" (in any case) means the marking time came from the server; this flag feeds the online
     * flag in saveMarckLocalDataBase and the HORA_SERV and ONLINE JSON fields.
     */
    private String mHoraServidor;
    /**
     * Sent as dispositivo.id only when it is non-null and non-empty.
     */
    private String mSerialNumberDevice;
    private int qtdRequisicoes = 0; //APENAS PARA FINS DE DESENVOLVIMENTO

    //VARIAVEIS PARA GERENCIAR A VALIDAÇÃO DE MARCAÇÕES POR AFASTAMENTO
    private boolean ja = false;
    /**
     * Set when the user chooses "Continuar Marcação" on the absence alert. It is sent as
     * CONFIRMOU_MANUALMENTE = "S" together with NAO_QUER_BLOQUEAR_AFASTAMENTO.
     */
    private boolean CONFIRMOU_MANUALMENTE = false;
    /**
     * Set by validateAbsence whenever the absence check does not stop the marking: the person is
     * not in an absence period, or the block type is 2.
     */
    private boolean NAO_QUER_BLOQUEAR_AFASTAMENTO = false;

    /**
     * Shared between the worker thread (sendApontamento/callResponse) and the watchdog runnable. A
     * non-null response tells the watchdog that the server already answered, and the call object
     * is what the watchdog cancels.
     */
    private Response responseMarcacao = null;
    private Call callMarcacao = null;

    /**
     * Starts as "0", which validateMarck rejects as NOT_IDENTIFIED, so a marking cannot proceed
     * until callRealizeMarck supplies a positive numeric code.
     */
    private String mCodPedestre = "0";

    public MarcacaoHelper(Context mContext, HomeActivity mHomeActivity, SharedPreferences sp) {
        this.mContext = mContext;
        this.mHomeActivity = mHomeActivity;
        this.sp = sp;
        // Built once from the base address stored in the preferences. A later change to that
        // address does not reach an existing helper.
        this.URL_GRV_APONTAMENTO = app.getIP(sp) + "mp_grava_apontamento_pacotes.php";
    }

    /**
     * RETOMADA APÓS A CHECAGEM DE AFASTAMENTO
     */
    private void eaContinueAbsence() {
        // A null result means the person was not found and "N" means disabled. Any other value
        // lets the marking continue.
        String retorno = pedestreDAO.isEnabled(mCodPedestre);
        if (retorno == null) {
            mHomeActivity.cancelMarck(STATUS_MARCK.NOT_IDENTIFIED, "S", "isEnabled COLABORADOR=" + mCodPedestre);
            return;
        } else if (retorno.equals("N")) {
            mHomeActivity.cancelMarck(STATUS_MARCK.DISABLED, "S", "isEnabled COLABORADOR=" + mCodPedestre);
            return;
        }
        // When the new date and time fall before the last stored marking, the outcome depends on
        // the configured invalid-time block type. Otherwise the chain goes on with
        // eaContinueInvalidHorary.
        if (!validateLastMarck(mHomeActivity.dataPonto, mHomeActivity.horaPonto)) {
            try {
                Config config = configDAO.getDatabaseData(configDAO.getReadableDatabase());
                // Block type 0 shows an alert that lets the user continue or cancel, and 1 shows a
                // block dialog that can only cancel. In both cases the chain pauses until a button
                // is pressed. Any other type (2) does not block, so the chain goes on.
                if (config.getTipo_bloq_horario_invalido() == 0) {
                    showAlertDialog(STATUS_MARCK.INVALID_TIME, null);
                } else if (config.getTipo_bloq_horario_invalido() == 1) {
                    showBlockDialog(STATUS_MARCK.INVALID_TIME);
                } else
                    eaContinueInvalidHorary();
            } catch (Exception e) {
                app.myPrintLog("minha", getClass().getSimpleName(), "eaContinueAbsence", e.getMessage(), true, mContext, false, Log.ERROR);
                // Without the config the marking cannot go on, so it is cancelled instead of
                // left waiting with the progress shown.
                mHomeActivity.cancelMarck(STATUS_MARCK.CANCEL, "S", "eaContinueAbsence");
            }
        } else
            eaContinueInvalidHorary();
    }

    private void eaContinueInvalidHorary() {
        // Cancels when the DAO reports that this marking is too close to the person's previous
        // one, based on horaPonto.
        if (!apontamentoDAO.validateMinimunTimeBetweenMarcks(mCodPedestre, mHomeActivity.horaPonto)) {
            mHomeActivity.cancelMarck(STATUS_MARCK.TIME_BETWEEN_MARCKS, "S", "validateMinimunTimeBetweenMarcks COLABORADOR=" + mCodPedestre);
            return;
        }

        // A CPF is required because it goes into the record and into the MD5 hash. Null or empty
        // cancels with CPF_NOT_FOUNDED.
        String cpf = pedestreDAO.getCPF(mCodPedestre);
        if (cpf == null || cpf.isEmpty()) {
            mHomeActivity.cancelMarck(STATUS_MARCK.CPF_NOT_FOUNDED, "S", "CPF_NOT_FOUNDED COLABORADOR=" + mCodPedestre);
            return;
        }

        // When the daily limit is hit, validateQuantityDailyMarck has already opened a dialog.
        // This method then just returns and the dialog's button decides whether
        // eaContinueQuantityDailyMarck runs.
        if (validateQuantityDailyMarck() != STATUS_MARCK.ALL_OK)
            return;
        else
            eaContinueQuantityDailyMarck();
    }

    /**
     * VALIDAÇÃO DE AFASTAMENTO
     *
     * @return status
     */
    private STATUS_MARCK validateAbsence() {
        app.myPrintLog("minha", getClass().getSimpleName(), "validateAbsence...", null, true, mContext, false, Log.DEBUG);
        try {
            Config config = configDAO.getDatabaseData(configDAO.getReadableDatabase());
            // Only an absent person with a block type other than 2 is stopped here: 0 shows an
            // alert and 1 shows a block. Returning ABSENCE tells validateMarck to wait for the
            // dialog instead of continuing.
            if (pedestreDAO.isAbsence(mCodPedestre, null) && config.getTipo_bloq_afastamento() != 2) {
                if (config.getTipo_bloq_afastamento() == 0) {
                    showAlertDialog(STATUS_MARCK.ABSENCE, null);
                } else if (config.getTipo_bloq_afastamento() == 1) {
                    showBlockDialog(STATUS_MARCK.ABSENCE);
                }
                return STATUS_MARCK.ABSENCE;
            } else
                NAO_QUER_BLOQUEAR_AFASTAMENTO = true;
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "validateAbsence", e.getMessage(), true, mContext, false, Log.ERROR);
        }
        // A failure reading the config or the absence data is only logged. ALL_OK is returned, so
        // the marking proceeds as if no absence applied.
        return STATUS_MARCK.ALL_OK;
    }

    /**
     * RETOMADA APÓS A CHECAGEM DE QUANTIDADE DE MARCAÇÕES DIÁRIAS
     */
    private void eaContinueQuantityDailyMarck() {
        // A random UUID identifies the record both locally and on the server, where callResponse
        // reads it back as id_apt for logging.
        String idApontamento = UUID.randomUUID().toString();
        apontamento = new Apontamento();
        try {
            apontamento.setIdApontamento(idApontamento);
            apontamento.setCodPedestre(mCodPedestre);
            apontamento.setCpf(pedestreDAO.getCPF(mCodPedestre));
            apontamento.setDataPonto(mHomeActivity.dataPonto);
            apontamento.setHoraPonto(mHomeActivity.horaPonto);
            apontamento.setUtc(mHomeActivity.utc);
            // The hash is computed from the current device clock, not from dataPonto/horaPonto. It
            // comes back empty when the CPF is missing or hashing fails.
            apontamento.setCodHash(geraCodHashDoApontamento(mHomeActivity, mCodPedestre));
            // IMEI when the telephony service offers one, otherwise ANDROID_ID, or null if reading
            // it throws.
            apontamento.setImei(getDeviceID());
            apontamento.setCodTerminal(sp.getString("CodTerminal", ""));
            apontamento.setColetadoVia(""); //enviar branco
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "eaContinueQuantityDailyMarck", e.getMessage(), true, mContext, false, Log.ERROR);
            mHomeActivity.cancelMarck(STATUS_MARCK.CANCEL, "S", "new Apontamento() {" + mCodPedestre + "}");
            return;
        }
        // A record with a field the model reports as empty is cancelled rather than sent.
        // Otherwise realizeMarck starts the network and save phase.
        if (apontamento.existsEmptyField(apontamento)) {
            mHomeActivity.cancelMarck(STATUS_MARCK.CANCEL, "S", "existsEmptyField {" + mCodPedestre + "}");
        } else
            realizeMarck();
    }

    /**
     * VALIDAÇÃO DA QUATIDADE DE MARCAÇÕES DIÁRIAS
     *
     * @return status
     */
    private STATUS_MARCK validateQuantityDailyMarck() {
        app.myPrintLog("minha", getClass().getSimpleName(), "validateQuantityDailyMarck...", null, true, mContext, false, Log.DEBUG);
        try {
            Config config = configDAO.getDatabaseData(configDAO.getReadableDatabase());
            // Only an over-limit person with a block type other than 2 is stopped: 0 alerts and 1
            // blocks. An exception while checking is logged and ALL_OK is returned.
            if (!apontamentoDAO.quantityMarcksIsOk(mCodPedestre) && config.getTipo_bloq_marcacoes() != 2) {
                if (config.getTipo_bloq_marcacoes() == 0) {
                    showAlertDialog(STATUS_MARCK.QUANTITY_DAILY_MARCK, null);
                } else if (config.getTipo_bloq_marcacoes() == 1) {
                    showBlockDialog(STATUS_MARCK.QUANTITY_DAILY_MARCK);
                }
                return STATUS_MARCK.QUANTITY_DAILY_MARCK;
            }
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "validateQuantityDailyMarck", e.getMessage(), true, mContext, false, Log.ERROR);
        }
        return STATUS_MARCK.ALL_OK;
    }

    /**
     * VALIDAÇÃO DA MARCAÇÃO
     */
    private void validateMarck() {
        app.myPrintLog("minha", getClass().getSimpleName(), "validateMarck...", "COLABORADOR=" + mCodPedestre, true, mContext, false, Log.DEBUG);
        // Codes "0" and negative codes cancel as NOT_IDENTIFIED. A non-numeric code throws
        // NumberFormatException out to callRealizeMarck's caller, because nothing here catches it.
        if (Integer.parseInt(mCodPedestre) <= 0) {
            mHomeActivity.cancelMarck(STATUS_MARCK.NOT_IDENTIFIED, "S", "NOT_IDENTIFIED COLABORADOR=" + mCodPedestre);
            return;
        }
        // A fired person is cancelled before any config-based check runs.
        if (pedestreDAO.wasFired(mCodPedestre, null)) {
            mHomeActivity.cancelMarck(STATUS_MARCK.COLLABORATOR_FIRED, "S", "COLLABORATOR_FIRED COLABORADOR=" + mCodPedestre);
            return;
        }
        // ABSENCE means a dialog now owns the flow. Its "Continuar Marcação" button later calls
        // eaContinueAbsence directly.
        STATUS_MARCK validaAfastamento = validateAbsence();
        if (validaAfastamento != STATUS_MARCK.ALL_OK)
            return;
        else
            eaContinueAbsence();
    }

    private void resetVariablesDAO() {
        if (configDAO != null)
            configDAO = null;
        // Each marking gets new ConfigDAO, PedestreDAO and ApontamentoDAO instances bound to
        // mContext, created before validateMarck uses them.
        configDAO = new ConfigDAO(mContext);
        if (pedestreDAO != null)
            pedestreDAO = null;
        pedestreDAO = new PedestreDAO(mContext);
        if (apontamentoDAO != null)
            apontamentoDAO = null;
        apontamentoDAO = new ApontamentoDAO(mContext);
    }

    /**
     * Entry point for a marking. The arguments are stored in fields first because the later steps,
     * the dialog callbacks and the worker thread all read them from there instead of receiving
     * them as parameters.
     */
    public void callRealizeMarck(String horaServidor, String codPedestre, String serialNumber) {
        app.myPrintLog("minha", getClass().getSimpleName(), "callRealizeMarck", "REALIZANDO MARCAÇÃO ----- ----- ---- ---- ---- ----- ----- ---- ---- ----", true, mContext, false, Log.DEBUG);
        mCodPedestre = codPedestre;
        mHoraServidor = horaServidor;
        mSerialNumberDevice = serialNumber;
        // Asks the activity to stop its confirm-marking handler before validation starts. The tag
        // passed is only a label naming the caller.
        mHomeActivity.disableHandlerConfirmMarck("callRealizeMarck");
        resetVariablesDAO();
        validateMarck();
    }

    /**
     * REALIZAÇÃO DA MARCAÇÃO
     */
    private void realizeMarck() {
        Log.w("minha", "realizeMarck()");
        // Clears what the previous marking left behind. Without resetting ja,
        // saveMarckLocalDataBase would return early and the new record would never be stored.
        responseMarcacao = null;
        callMarcacao = null;
        ja = false;
        // The watchdog is only armed when the network looks available. Offline, the worker thread
        // saves the record locally right away instead.
        if (app.isNetworkAvailable(mContext)) {
            // new Handler() binds to the calling thread's Looper, so realizeMarck must run on a
            // thread that has one, such as the UI thread, where the dialog callbacks also run.
            handlerMarcacao = new Handler();
            runnableMarcacao = () -> {
                app.myPrintLog("minha", getClass().getSimpleName(), "realizeMarck", "CONFERINDO responseMarcacao...", true, mContext, false, Log.DEBUG);
                // A non-null responseMarcacao means callResponse already took over. If the call
                // object does not exist yet, the runnable does nothing.
                if (responseMarcacao == null) {
                    if (callMarcacao != null) {
                        // Calls cancel() until OkHttp reports the call as cancelled, pausing 100
                        // ms between tries. Cancelling makes the blocking execute() in
                        // sendApontamento throw, so callResponse is not reached on that path.
                        while (!callMarcacao.isCanceled()) {
                            app.myPrintLog("minha", getClass().getSimpleName(), "realizeMarck", "CANCELANDO callMarcacao...", true, mContext, false, Log.DEBUG);
                            callMarcacao.cancel();
                            if (callMarcacao != null && callMarcacao.isCanceled())
                                break;
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    if (callMarcacao != null && callMarcacao.isCanceled()) {
                        app.myPrintLog("minha", getClass().getSimpleName(), "realizeMarck", "callMarcacao CANCELADO!", true, mContext, false, Log.DEBUG);
                        // Saves the record as unsynced with a timeout reason. The ja flag stops a
                        // second save if the worker thread also reaches saveMarckLocalDataBase.
                        saveMarckLocalDataBase(null, mHoraServidor.equalsIgnoreCase("S"), false, "CONEXÃO TIMEOUT!");
                    }
                }
            };
            //IMPORTANTE: O HANDLER É ACIONADO APÓS 1,25 SEGUNDOS, POIS IREMOS CONFERIR SE A MARCAÇÃO FOI SINCRONIZADA COM SUCESSO ATÉ ESSE TEMPO!
            if (handlerMarcacao.postDelayed(runnableMarcacao, 1250L))
                app.myPrintLog("minha", getClass().getSimpleName(), "realizeMarck", "handlerMarcacao ADICIONADO NA FILA...", true, mContext, false, Log.DEBUG);
        }
        // Network I/O runs off the caller's thread because sendApontamento uses the blocking
        // execute(). The thread gets maximum priority to shorten the wait for the server.
        Thread thr = new Thread(() -> {
            try {
                // Gives this worker thread a Looper of its own before any code on it needs one.
                Looper.prepare();
                // Network availability is checked again on the worker thread. Offline, the record
                // is saved unsynced with "SEM INTERNET NO MOMENTO DA MARCAÇÃO!".
                if (!app.isNetworkAvailable(mContext))
                    saveMarckLocalDataBase(null, mHoraServidor.equalsIgnoreCase("S"), false, "SEM INTERNET NO MOMENTO DA MARCAÇÃO!");
                else
                    sendApontamento();
            } catch (Exception e) {
                app.myPrintLog("minha", getClass().getSimpleName(), "realizeMarck > Thread", e.getMessage(), true, mContext, false, Log.ERROR);
            }
            // Runs this thread's message loop after the send or save work. The loop is told to quit
            // first, so it delivers what the work queued and returns, and the thread ends.
            Looper.myLooper().quitSafely();
            Looper.loop();
        });
        thr.setPriority(Thread.MAX_PRIORITY);
        thr.start();
    }

    /**
     * SALVA A MARCAÇÃO NO BANCO LOCAL COMO UM CACHE
     *
     * @param nsr          NSR devolvido pelo servidor, ou null
     * @param horaServ     true se a hora da marcação veio do servidor
     * @param sincronizado true se a marcação foi sincronizada com o servidor
     * @param motivo       motivo gravado na marcação, ou null
     */
    private void saveMarckLocalDataBase(String nsr, boolean horaServ, boolean sincronizado, String motivo) {
        // Only the first caller per marking saves. Both the watchdog and the worker thread may get
        // here, and ja is set before the insert, so a failed insert is not attempted again. The
        // check and the set run under one lock, so the two threads cannot both pass.
        synchronized (this) {
            if (ja) {
                app.myPrintLog("minha", getClass().getSimpleName(), "saveMarckLocalDataBase", "JA SALVOU [" + motivo + "]!", true, mContext, false, Log.DEBUG);
                return;
            } else
                ja = true;
        }

        if (motivo != null)
            apontamento.setMotivo(motivo);
        // A synced record gets dataSinc set to now ("yyyy-MM-dd HH:mm:ss") and coletadoVia "M". An
        // unsynced one gets null in both, which overwrites the "" set when the record was built.
        apontamento.setDataSinc(sincronizado ? formataData(new Date().getTime()) : null);
        apontamento.setColetadoVia(sincronizado ? "M" : null);
        apontamento.setNsr(nsr);
        // Online only when the server time was used and the server accepted the record. For
        // example, mHoraServidor "S" with status 200 gives true, while "S" with a timeout gives
        // false.
        apontamento.setOnline((horaServ && sincronizado));
        try {
            // The insert runs on whichever thread called this method, and only the UI updates are
            // posted to the activity.
            apontamentoDAO.toInsert(apontamento);
            app.myPrintLog("minha", getClass().getSimpleName(), "saveMarckLocalDataBase", "2) Apontamento '" + apontamento.getIdApontamento() + "' salvo no banco local com sucesso!", true, mContext, false, Log.VERBOSE);
            // On a successful insert the progress is hidden and SUCCESS is shown, whether or not
            // the server received the record.
            mHomeActivity.runOnUiThread(() -> {
                mHomeActivity.showOrHideProgress(false);
                mHomeActivity.alterStatus(STATUS_MARCK.SUCCESS, true, "S", mHomeActivity.gTipo_marcacao, "saveMarckLocalDataBase SUCESSO");
                try {
                    // The receipt is printed only when printing is enabled in the local config and
                    // the Bluetooth service reports STATE_CONNECTED. A printing failure is logged
                    // and does not change the success status.
                    Config config = configDAO.getLocalConfigurations();
                    // 3 = IMPRESSORA BLUETOOTH CONECTADA
                    if (config != null && config.isCnf_habImpressora() &&
                            MyApplication.bluetooth_service.getState() == BluetoothService.STATE_CONNECTED)
                        MyApplication.getInstance().toPrint(mContext, WHAT_PRINT.MARCK, apontamento);
                } catch (Exception e) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "saveMarckLocalDataBase > IMPRIMINDO", e.getMessage(), true, mContext, false, Log.ERROR);
                }
            });
        } catch (Exception e) {
            mHomeActivity.runOnUiThread(() -> {
                // If the local insert fails but the server already has the record, the user still
                // sees success. Otherwise the marking is cancelled.
                if (sincronizado) {
                    mHomeActivity.showOrHideProgress(false);
                    mHomeActivity.alterStatus(STATUS_MARCK.SUCCESS, true, "S", mHomeActivity.gTipo_marcacao, "saveMarckLocalDataBase Exception");
                } else
                    mHomeActivity.cancelMarck(STATUS_MARCK.CANCEL, "S", "salvaApontamentoNoBancoLocal");
            });
            app.myPrintLog("minha", getClass().getSimpleName(), "saveMarckLocalDataBase", e.getMessage(), true, mContext, false, Log.ERROR);
        }
        // Runs whether the insert succeeded or not, so the activity is always reset and an
        // unsynced marking always gets a retry scheduled.
        callAfterSaveMarckInLocalDataBase(sincronizado);
    }

    private void callAfterSaveMarckInLocalDataBase(boolean sincronizado) {
        // The activity state is reset after every save attempt. The retry is scheduled only when
        // sincronizado is false, such as after a timeout, offline use or a status code other than
        // 200.
        mHomeActivity.resetVariables();
        if (!sincronizado)
            MyApplication.getInstance().agendaRetentativaMarcacoesNaoSincronizadas(mContext, mHomeActivity, "callAfterSaveMarckInLocalDataBase");
    }

    private String formataData(long millisegundos) {
        try {
            // Uses the device's default locale and time zone, for example 1,700,000,000,000 ms
            // formatted as a "yyyy-MM-dd HH:mm:ss" string in local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date netDate = new Date(millisegundos);
            return sdf.format(netDate);
        } catch (Exception e) {
            // On a formatting failure a fixed string resource is returned instead of a date.
            return mContext.getResources().getString(R.string.data_hora);
        }
    }

    /**
     * DEVOLVE O IMEI DO DISPOSITIVO OU, NA FALTA DELE, O ANDROID_ID
     *
     * @return String -> imei
     */
    @SuppressWarnings("deprecation")
    public String getDeviceID() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId may return null on devices without telephony. ANDROID_ID is then
            // returned in its place.
            if (telephonyManager != null && telephonyManager.getDeviceId() != null)
                return telephonyManager.getDeviceId(); //Tablets ou emuladores podem retornar null
            else
                return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "getDeviceID", e.getMessage(), true, mContext, false, Log.ERROR);
            // Null here makes the hash use an empty IMEI and leaves the record's IMEI field null.
            return null;
        }
    }

    /**
     * GERA O HASH MD5 DO APONTAMENTO (IMEI + CPF + DATA/HORA ATUAL)
     *
     * @return String -> cod_hash
     */
    private String geraCodHashDoApontamento(Context context, String codPedestre) {
        try {
            // The hash input is IMEI + CPF digits + current time as "yyyyMMddHHmmss", hashed with
            // MD5 and returned as 32 lowercase hex characters.
            MessageDigest md = MessageDigest.getInstance("MD5");
            String imei = getDeviceID();
            // A missing IMEI adds nothing to the hash input, so the hash then depends only on the
            // CPF and the time.
            imei = (imei == null) ? "" : imei;
            String cpf = pedestreDAO.getCPF(codPedestre);
            // No CPF gives an empty hash instead of a hash of the IMEI and time alone.
            if (cpf == null || cpf.isEmpty())
                return "";
            else {
                // Removes formatting so that, for example, "111.222.333-44" becomes "11122233344"
                // before hashing.
                cpf = cpf.replace(".", "");
                cpf = cpf.replace("-", "");
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                Date dateObj = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateObj);
                // The device clock at the moment of hashing, so two markings hashed one second
                // apart produce different hashes.
                String horaServidor = format.format(calendar.getTime());
                String cod_hash = imei + cpf + horaServidor;
                md.update(cod_hash.getBytes());
                StringBuilder sb = new StringBuilder();
                for (byte b : md.digest())
                    sb.append(String.format("%02x", b & 0xff));
                return sb.toString();
            }
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "geraCodHashDoApontamento", e.getMessage(), true, context, false, Log.ERROR);
            return "";
        }
    }

    /**
     * VALIDA A DATA/HORA DA MARCAÇÃO ATUAL EM RELAÇÃO À ÚLTIMA BATIDA
     *
     * @param dataPonto poderá ser pego do servidor ou do dispositivo
     * @param horaPonto poderá ser pego do servidor ou do dispositivo
     * @return boolean
     */
    private boolean validateLastMarck(String dataPonto, String horaPonto) {
        app.myPrintLog("minha", getClass().getSimpleName(), "validateLastMarck...", null, true, mContext, false, Log.DEBUG);
        try {
            Apontamento lastMarck = apontamentoDAO.getLastMarck();
            // The trailing ":00" is literal text in a Joda pattern, so a time with seconds other
            // than 00 (for example "08:15:30") fails to parse. The resulting exception returns
            // false.
            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:00"); // SEGUNDOS SEMPRE 00 PARA FACILITAR A COMPARAÇÃO
            LocalDateTime dateTime = dtf.parseLocalDateTime(dataPonto + " " + horaPonto);
            if (lastMarck != null) {
                LocalDateTime dateTimeLastMarck = dtf.parseLocalDateTime(lastMarck.getDataPonto() + " " + lastMarck.getHoraPonto());
                // Equal or later times pass. For example, last 08:15 and current 08:15 on the same
                // day gives true, while last 08:15 and current 08:10 gives false. With no stored
                // marking the check always passes.
                if (dateTime.isAfter(dateTimeLastMarck) || dateTime.isEqual(dateTimeLastMarck))
                    return true;
                else
                    return false;
            } else
                return true;
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "validateLastMarck", e.getMessage(), true, mContext, false, Log.ERROR);
            // A parse or database failure counts as an invalid time, which opens the invalid-time
            // alert or block dialog in eaContinueAbsence.
            return false;
        }
    }

    /**
     * MOSTRA O ALERT EM CASO DE WARNING
     *
     * @param status        "AUTOMATIC_DATE", "AUTOMATIC_FUSE_TIME", "INVALID_TIME", "QUANTITY_DAILY_MARCK" ou "ABSENCE"
     * @param nome_web_conf em caso de configurações não permitidas
     */
    public void showAlertDialog(Enum<STATUS_MARCK> status, String nome_web_conf) {
        app.myPrintLog("minha", getClass().getSimpleName(), "showAlertDialog [" + status.name() + "]", null, true, mContext, false, Log.WARN);
        // A status not listed below leaves both title and message empty, but the dialog is still
        // shown.
        String title = "", msg = "";
        if (status == STATUS_MARCK.ABSENCE) {
            title = "Período de Afastamento";
            msg = "Você está tentando realizar uma marcação dentro de um período de afastamento configurado pelo gestor!\n" +
                    "O que deseja fazer?";
        } else if (status == STATUS_MARCK.AUTOMATIC_DATE) {
            title = "Configuração não Permitida!";
            msg = "Identificamos que a data/hora automática nas configurações do dispositivo não está ativada.\n" +
                    "O que deseja fazer?";
        } else if (status == STATUS_MARCK.AUTOMATIC_FUSE_TIME) {
            title = "Configuração não Permitida!";
            msg = "Identificamos que o fuso automático nas configurações do dispositivo não está ativado.\n" +
                    "O que deseja fazer?";
        } else if (status == STATUS_MARCK.INVALID_TIME) {
            title = "Horário não Permitido";
            msg = "Verificamos uma inconsistência no horário do dispositivo!\n" +
                    "O que deseja fazer?";
        } else if (status == STATUS_MARCK.QUANTITY_DAILY_MARCK) {
            title = "Limite de Marcações de Ponto";
            msg = "Você realizou o número máximo de marcações que o sistema pode tratar!\n" +
                    "Caso continue, a marcação será realizado mas poderá não ser tratada.\n" +
                    "O que deseja fazer?";
        }
        // The layout is inflated on the calling thread. Only building and showing the dialog is
        // posted to the UI thread.
        View customView = LayoutInflater.from(mContext).inflate(R.layout.dialog_custom, null);
        ((ImageView) customView.findViewById(R.id.dialog_custom_img_default)).setImageResource(R.drawable.ic_dialog_alerta);
        ((TextView) customView.findViewById(R.id.dialog_custom_ttv_title)).setText(title);
        ((TextView) customView.findViewById(R.id.dialog_custom_ttv_msg)).setText(msg);
        mHomeActivity.runOnUiThread(() -> {
            // Not cancelable, so the user has to pick a button. The dialog is stored on the
            // activity so eaCancelAlertBlockDialog and the activity can dismiss it.
            mHomeActivity.alertOrBlockDialog = new AlertDialog.Builder(mContext).setCancelable(false)
                    .setView(customView)
                    .setPositiveButton("Continuar Marcação", null).setNegativeButton("Cancelar", null).show();
            // The buttons are created with null listeners and then replaced after show().
            // getButton returns the buttons only once the dialog is shown, and this lets each
            // click run its own resume or cancel step.
            Button positiveButton = mHomeActivity.alertOrBlockDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark, mContext.getTheme()));
            positiveButton.setOnClickListener(v -> {
                if (mHomeActivity.alertOrBlockDialog != null && mHomeActivity.alertOrBlockDialog.isShowing())
                    mHomeActivity.alertOrBlockDialog.dismiss();
                // Each status resumes the chain just past the check that raised it. An absence
                // confirmation also sets CONFIRMOU_MANUALMENTE, so the server is told the user
                // overrode the absence.
                if (status == STATUS_MARCK.ABSENCE) {
                    CONFIRMOU_MANUALMENTE = true;
                    eaContinueAbsence();
                } else if (status == STATUS_MARCK.AUTOMATIC_DATE || status == STATUS_MARCK.AUTOMATIC_FUSE_TIME)
                    mHomeActivity.eaContinuarConfiguracoesAutomaticas(nome_web_conf);
                else if (status == STATUS_MARCK.INVALID_TIME)
                    eaContinueInvalidHorary();
                else if (status == STATUS_MARCK.QUANTITY_DAILY_MARCK)
                    eaContinueQuantityDailyMarck();
            });
            Button negativeButton = mHomeActivity.alertOrBlockDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor(mContext.getResources().getColor(R.color.stt_falha, mContext.getTheme()));
            // Cancel dismisses the dialog and cancels the marking with STATUS_MARCK.CANCEL.
            negativeButton.setOnClickListener(v -> eaCancelAlertBlockDialog());
        });
    }

    public void showBlockDialog(Enum<STATUS_MARCK> status) {
        app.myPrintLog("minha", getClass().getSimpleName(), "showBlockDialog [" + status.name() + "]", null, true, mContext, false, Log.ERROR);
        String title = "", msg = "";
        if (status == STATUS_MARCK.ABSENCE) { //AFASTAMENTO
            title = "Período de Afastamento";
            msg = "Marcação bloqueada!\n" +
                    "Você está dentro do período de afastamento configurado pelo gestor do ponto.";
        } else if (status == STATUS_MARCK.AUTOMATIC_DATE) {
            title = "Configuração não Permitida!";
            msg = "Identificamos que a data/hora automática nas configurações do dispositivo não está ativada.\n" +
                    "Por favor, contate o gestor do ponto para fazer os devidos ajustes.";
        } else if (status == STATUS_MARCK.AUTOMATIC_FUSE_TIME) {
            title = "Configuração não Permitida!";
            msg = "Identificamos que o fuso automático nas configurações do dispositivo não está ativado.\n" +
                    "Por favor, contate o gestor do ponto para fazer os devidos ajustes.";
        } else if (status == STATUS_MARCK.INVALID_TIME) {
            title = "Horário não Permitido!";
            msg = "Verificamos uma inconsistência no horário do dispositivo!\n" +
                    "Por favor, contate o gestor do ponto para fazer os devidos ajustes.";
        } else if (status == STATUS_MARCK.QUANTITY_DAILY_MARCK) {
            title = "Limite de Marcações de Ponto";
            msg = "Marcação bloqueada!\n" +
                    "Você realizou o número máximo de marcações que o sistema pode tratar.";
        }
        View customView = LayoutInflater.from(mContext).inflate(R.layout.dialog_custom, null);
        ((ImageView) customView.findViewById(R.id.dialog_custom_img_default)).setImageResource(R.drawable.ic_dilaog_bloqueio);
        ((TextView) customView.findViewById(R.id.dialog_custom_ttv_title)).setText(title);
        ((TextView) customView.findViewById(R.id.dialog_custom_ttv_msg)).setText(msg);
        mHomeActivity.runOnUiThread(() -> {
            // A block dialog has only "OK", which always cancels the marking. Unlike
            // showAlertDialog, it offers no way to continue.
            mHomeActivity.alertOrBlockDialog = new AlertDialog.Builder(mContext).setCancelable(false).setView(customView).setPositiveButton("OK", null).show();
            Button positiveButton = mHomeActivity.alertOrBlockDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark, mContext.getTheme()));
            // The OK button dismisses the dialog and cancels the marking.
            positiveButton.setOnClickListener(v -> eaCancelAlertBlockDialog());
        });
    }

    /**
     * CANCELA O ALERT OU BLOCK DIALOG
     */
    private void eaCancelAlertBlockDialog() {
        // Dismisses only a dialog still on screen, then cancels the marking whatever the dialog's
        // state.
        if (mHomeActivity.alertOrBlockDialog != null && mHomeActivity.alertOrBlockDialog.isShowing())
            mHomeActivity.alertOrBlockDialog.dismiss();
        mHomeActivity.cancelMarck(STATUS_MARCK.CANCEL, "S", "eaCancelAlertBlockDialog");
    }

    /**
     * Fills the activity's date, time (seconds forced to 00) and UTC offset from the current
     * clock, then runs a marking with server-time flag "S" for a random code from 0 to 99. Code 0
     * is rejected by validateMarck as NOT_IDENTIFIED.
     */
    private void executarTeste() {
        Date date = new Date();
        long millisegundos = date.getTime();
        mHomeActivity.dataPonto = mHomeActivity.formatDate(millisegundos, "yyyy-MM-dd");
        mHomeActivity.horaPonto = mHomeActivity.formatDate(millisegundos, "HH:mm:00");
        mHomeActivity.utc = mHomeActivity.formatDate(millisegundos, "ZZZZ");
        int codigo = new Random().nextInt(100);
        Log.d("minha", " ");
        // The prefix increment numbers each run in the log: the first run prints "1º", the next
        // "2º".
        Log.d("minha", "{" + ++qtdRequisicoes + "º} executando runnTeste {CODIGO=" + codigo + "}");
        mHomeActivity.gTipo_marcacao = true;
        mHomeActivity.showOrHideProgress(true);
        // Afterwards handlerTeste and runnTeste are set to null.
        callRealizeMarck("S", String.valueOf(codigo), BaseActivity.checkSerial(sp, mContext));
        handlerTeste = null;
        runnTeste = null;
    }

    /**
     * ENVIA O APONTAMENTO AO SERVIDOR
     */
    private void sendApontamento() throws Exception {
        Log.w("minha", "sendApontamento()");
        // Builds a client through RequestHelper with the arguments 2000 and 2000. The worker
        // thread blocks on this client until execute() returns or the watchdog cancels the call.
        RequestHelper requestHelper = new RequestHelper(null, 0, 0, sp);
        OkHttpClient httpClient = requestHelper.createMyClient(2000, 2000);
        ArrayList<Apontamento> arrApontamentos = new ArrayList<>();
        arrApontamentos.add(apontamento);
        // The body is {"apontamentos":[record]} with exactly one record. A null result means the
        // JSON build failed, and no request is sent.
        JSONObject jsonObject = convertListToJSONArray(arrApontamentos);
        if (jsonObject == null) {
            app.myPrintLog("minha", getClass().getSimpleName(), "sendApontamento ", "jsonObject IS NULL!", true, mContext, false, Log.ERROR);
            return;
        }
        // Access key, optional database name, app version and a dispositivo object with the serial
        // and terminal code are added next to the apontamentos array. An unset terminal code is
        // sent as "0".
        jsonObject.put("chave_acesso", Objects.requireNonNull(sp.getString("ChaveAcesso", "")));
        if (sp.getString("NOME_BANCO", null) != null)
            jsonObject.put("banco", sp.getString("NOME_BANCO", ""));
        jsonObject.put("versao_app", BuildConfig.VERSION_NAME);
        JSONObject info_device = new JSONObject();
        // The serial is only sent when present, so dispositivo may hold codigo_terminal alone.
        if (mSerialNumberDevice != null && !mSerialNumberDevice.isEmpty())
            info_device.put("id", mSerialNumberDevice);
        info_device.put("codigo_terminal", sp.getString("CodTerminal", "0"));
        jsonObject.put("dispositivo", info_device);
        MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
        // The JSON is sent as a UTF-8 application/json body.
        RequestBody body = RequestBody.create(String.valueOf(jsonObject), JSON_MEDIA_TYPE);
        // POST with "Connection: close" and a Bearer token read from the RequestToken preference.
        // A missing token is sent as "Bearer " with nothing after it.
        Request request = new Request.Builder().url(URL_GRV_APONTAMENTO)
                .method("POST", body)
                .header("Connection", "close")
                .header("Authorization", "Bearer " + sp.getString("RequestToken", ""))
                .build();

        Log.v("minha", "    URL -> " + URL_GRV_APONTAMENTO);
        app.myPrintLog("minha", getClass().getSimpleName(), "sendApontamento", "'" + apontamento.getIdApontamento() + "'", true, mContext, false, Log.INFO);

        // callMarcacao is stored before execute() so the watchdog can find the running call and
        // cancel it.
        callMarcacao = httpClient.newCall(request);
        callResponse(callMarcacao.execute());
    }

    private void callResponse(Response response) {
        Log.w("minha", "callResponse()");
        String retornoAWS;
        JSONObject jsonResult;
        try {
            // Stored first so that a watchdog run after this point sees a response and leaves the
            // call alone.
            responseMarcacao = response;
            app.myPrintLog("minha", getClass().getSimpleName(), "callResponse", "removeCallbacks handlerMarcacao", true, mContext, false, Log.DEBUG);
            // Stops the pending watchdog. removeCallbacks can be called from this worker thread
            // because it acts on the Handler's queue.
            handlerMarcacao.removeCallbacks(runnableMarcacao); //O HANDLER É REMOVIDO!
            // If the watchdog already cancelled the call, it also saved the record, so nothing
            // more is done here.
            if (callMarcacao.isCanceled()) {
                app.myPrintLog("minha", getClass().getSimpleName(), "callResponse", "JÁ FOI CANCELADO PELO HANDLER!", true, mContext, false, Log.DEBUG);
                return;
            } else {
                retornoAWS = responseMarcacao.body().string();
                Log.v("minha", "[" + this.getClass().getSimpleName() + "] > callResponse :: Resposta AWS=" + retornoAWS);
                // The body is parsed as JSON before the status code is checked. A non-JSON body on
                // any status throws, and the catch block then saves the record unsynced.
                jsonResult = new JSONObject(retornoAWS);
                // 405 cancels the marking and shows a license dialog. 408, 409, 410 and 401 show a
                // message whose OK resets the activity and logs off. Any other failure code saves
                // the record unsynced with "MARCAÇÃO NÃO SINCRONIZADA!".
                if (!responseMarcacao.isSuccessful()) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "callResponse", "[" + responseMarcacao.code() + "] Resposta AWS=" + jsonResult.optString("erro"), true, mContext, false, Log.ERROR);
                    // Runs on the UI thread because it changes views and shows a dialog from this
                    // worker thread.
                    if (responseMarcacao.code() == 405) {
                        mHomeActivity.runOnUiThread(() -> {
                            mHomeActivity.cancelMarck(STATUS_MARCK.CANCEL, "S", "realizaMarcacao=" + responseMarcacao.code());
                            mHomeActivity.showOrHideProgress(false);
                            new AlertDialog.Builder(mContext).setTitle("Inconsistência de Licenças!").setCancelable(false)
                                    .setMessage(MyApplication.MSG_INCONSISTENCIA_LICENCA + "\n" + "\n" + "Comunique o Gestor do ponto de sua empresa.")
                                    .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                                    .show();
                        });
                    } else if (responseMarcacao.code() == 408 ||
                            responseMarcacao.code() == 409 ||
                            responseMarcacao.code() == 410 ||
                            responseMarcacao.code() == 401) {
                        // 408, 409 and 410 map to the MSG_FALHA_TERMINAL_422, 423 and 424 texts.
                        // For 401, the server's "message" is shown when the body has "success" set
                        // to false; otherwise "Token inválido!" is shown.
                        String mensagem = "";
                        switch (responseMarcacao.code()) {
                            case 408:
                                mensagem = MyApplication.MSG_FALHA_TERMINAL_422;
                                break;
                            case 409:
                                mensagem = MyApplication.MSG_FALHA_TERMINAL_423;
                                break;
                            case 410:
                                mensagem = MyApplication.MSG_FALHA_TERMINAL_424;
                                break;
                            case 401:
                                mensagem = (jsonResult.has("success") && !jsonResult.getBoolean("success")) ? jsonResult.getString("message") : "Token inválido!";
                                break;
                        }
                        String finalMensagem = mensagem;
                        mHomeActivity.runOnUiThread(() -> {
                            mHomeActivity.showOrHideProgress(false);
                            // The logoff happens only when the user presses OK, and the activity's
                            // variables are reset just before it.
                            new AlertDialog.Builder(mContext).setCancelable(false).setTitle("Atenção!").setMessage(finalMensagem).setPositiveButton("Ok", (dialog, which) -> {
                                dialog.dismiss();
                                mHomeActivity.resetVariables();
                                mHomeActivity.executeLogoffProcess(mContext, mHomeActivity, sp, false);
                            }).show();
                        });
                    } else
                        saveMarckLocalDataBase(null, mHoraServidor.equalsIgnoreCase("S"), false, "MARCAÇÃO NÃO SINCRONIZADA!");
                    // Returns here for every failure code, so the success parsing below only runs
                    // for 2xx responses.
                    responseMarcacao.body().close();
                    return;
                }
                // Only the first element of "result" is read, because exactly one record was sent.
                jsonResult = jsonResult.getJSONArray("result").getJSONObject(0);
                String idApontamento = jsonResult.optString("id_apt");
                int codigo_resposta = jsonResult.optInt("status_code");
                // A missing or empty nsr, or the text "null", is stored as a real null. For example,
                // "nsr":"" gives null and "nsr":"000123" is kept as it is.
                String nsr = (jsonResult.optString("nsr", "").isEmpty() || jsonResult.optString("nsr", "").equalsIgnoreCase("null")) ? null : jsonResult.optString("nsr");
                String msg = jsonResult.optString("msg");
                // 423, 424 and 428 cancel the marking as fired, absence or disabled, and nothing
                // is saved locally. Any other code saves the record, marked as synced only when
                // the code is 200.
                if (codigo_resposta == 423 || codigo_resposta == 424 || codigo_resposta == 428) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "callResponse > '" + idApontamento + "'", "[" + codigo_resposta + "] Resposta AWS=" + msg, true, mContext, false, Log.ERROR);
                    STATUS_MARCK status = null;
                    switch (codigo_resposta) {
                        case 423:
                            status = STATUS_MARCK.COLLABORATOR_FIRED;
                            break;
                        case 424:
                            status = STATUS_MARCK.ABSENCE;
                            break;
                        case 428:
                            status = STATUS_MARCK.DISABLED;
                            break;
                    }
                    mHomeActivity.cancelMarck(status, "S", "realizaMarcacao=" + codigo_resposta);
                } else // é_sincronizado será TRUE se 'codigo_resposta' == 200
                    saveMarckLocalDataBase(nsr, mHoraServidor.equalsIgnoreCase("S"), (codigo_resposta == 200), null);
            }
        } catch (Exception e) {
            // On any error, such as a JSON parse failure or a missing field, the watchdog is
            // removed first, because the record is saved right here and the watchdog has no need
            // to run.
            Log.w("minha", "[MarcacaoHelper] > removeCallbacks handlerMarcacao");
            handlerMarcacao.removeCallbacks(runnableMarcacao);
            app.myPrintLog("minha", getClass().getSimpleName(), "callResponse", e.getMessage(), true, mContext, false, Log.ERROR);
            // Saved unsynced so the scheduled retry sends it later.
            saveMarckLocalDataBase(null, mHoraServidor.equalsIgnoreCase("S"), false, "MARCAÇÃO NÃO SINCRONIZADA!");
        }
        // Closes the response body after a success path or the catch path. The failure and cancel
        // paths above return before reaching this line.
        responseMarcacao.body().close();
    }

    /**
     * Wraps the records as {"apontamentos":[...]}. Records whose JSON could not be built are left
     * out, and any exception returns null, which sendApontamento treats as a reason to abort.
     */
    private JSONObject convertListToJSONArray(ArrayList<Apontamento> arrApontamentos) {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject objJson;
            for (Apontamento apontamento : arrApontamentos) {
                objJson = createObjectApontamento(apontamento);
                if (objJson != null)
                    jsonArray.put(objJson);
            }
            JSONObject objRaiz = new JSONObject();
            // putOpt adds the key only for a non-null value. Here it is always present, holding an
            // array that may be empty.
            objRaiz.putOpt("apontamentos", jsonArray);
            return objRaiz;
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "convertListToJSONArray", ex.getMessage(), true, mContext, false, Log.ERROR);
        }
        return null;
    }

    /**
     * CRIA O OBJETO APONTAMENTO NO FORMATO JSON
     *
     * @param apontamento the object
     * @return objJson
     */
    private JSONObject createObjectApontamento(Apontamento apontamento) {
        try {
            JSONObject objJson = new JSONObject();
            // Null fields are sent as empty strings, so the server always receives every key.
            objJson.put("ID_APONTAMENTO", apontamento.getIdApontamento() == null ? "" : apontamento.getIdApontamento());
            objJson.put("COD_PEDESTRE", apontamento.getCodPedestre() == null ? "" : apontamento.getCodPedestre());
            objJson.put("CPF", apontamento.getCpf() == null ? "" : apontamento.getCpf());
            objJson.put("DATA_PONTO", apontamento.getDataPonto() == null ? "" : apontamento.getDataPonto());
            objJson.put("HORA_PONTO", apontamento.getHoraPonto() == null ? "" : apontamento.getHoraPonto());
            objJson.put("UTC", apontamento.getUtc() == null ? "" : apontamento.getUtc());
            objJson.put("COD_HASH", apontamento.getCodHash() == null ? "" : apontamento.getCodHash());
            objJson.put("HORA_SERV", "N");
            objJson.put("ONLINE", apontamento.isOnline() ? "S" : "N");
            // IMEI is left out entirely when null or empty, rather than sent as "".
            if (apontamento.getImei() != null && !apontamento.getImei().isEmpty())
                objJson.put("IMEI", apontamento.getImei());
            // These puts replace the HORA_SERV and ONLINE values written above, so both keys end
            // up carrying mHoraServidor.
            objJson.put("HORA_SERV", mHoraServidor);
            objJson.put("ONLINE", mHoraServidor);
            // "S" if the user confirmed the absence alert or the absence check let the marking
            // through. Otherwise "N".
            objJson.put("CONFIRMOU_MANUALMENTE", CONFIRMOU_MANUALMENTE || NAO_QUER_BLOQUEAR_AFASTAMENTO ? "S" : "N");
            return objJson;
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "createObjectApontamento", ex.getMessage(), true, mContext, false, Log.ERROR);
        }
        return null;
    }

    /**
     * Has an empty body, so calling it changes nothing.
     */
    public void chamaAcessoTeste(String mensagem) {
    }

} //CLASS
