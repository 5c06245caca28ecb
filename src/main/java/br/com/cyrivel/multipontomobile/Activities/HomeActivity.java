/*
 * Runs the kiosk screen where a person is identified and a clock mark is recorded, through face
 * recognition (Preview with ProcessImageAndDrawResults), a QR code read by ZXingScannerView, or a
 * badge number and password typed on the on-screen keypad. eaConfirmMarck then asks the server for
 * the date and time, falling back to the device clock, and hands the mark to
 * MarcacaoHelper.callRealizeMarck. alterStatus shows the outcome and restarts capture. Shared
 * flags such as REALIZING_MARCK, TRIGGER_HANDLER_MARCK and SCREEN_PAUSED gate every path, and
 * Handlers supply the timeouts. onCreate builds layout and capture view, onStart connects the
 * printer, and onResume binds widgets and starts the periodic check.
 */
package br.com.cyrivel.multipontomobile.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.DAO.TerminalDAO;
import br.com.cyrivel.multipontomobile.Enums.KINDS_OF_LAYOUTS;
import br.com.cyrivel.multipontomobile.Enums.KIND_MARCK;
import br.com.cyrivel.multipontomobile.Enums.LAST_ACTION;
import br.com.cyrivel.multipontomobile.Enums.LAYOUTS;
import br.com.cyrivel.multipontomobile.Enums.STATUS_MARCK;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.Preview;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.ProcessImageAndDrawResults;
import br.com.cyrivel.multipontomobile.Helper.MarcacaoHelper;
import br.com.cyrivel.multipontomobile.Helper.RequestHelper;
import br.com.cyrivel.multipontomobile.Helper.RotationConfigsHelper;
import br.com.cyrivel.multipontomobile.Model.Config;
import br.com.cyrivel.multipontomobile.Model.ObjRotationConfig;
import br.com.cyrivel.multipontomobile.Model.Terminal;
import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;
import br.com.cyrivel.multipontomobile.Synchronize.Synchronize;

import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zj.btsdk.BluetoothService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ZXingScannerView.ResultHandler so that each decoded QR code is delivered to
 * handleResult.
 */
@SuppressWarnings({"unused", "nullness"})
public class HomeActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    /**********************/
    /**** CONSTANTES ****/
    /********************/
    Config confApp;
    // Receives printer connection events from the BluetoothService built in onStart and turns them
    // into a color on the printer indicator. msg.what 1 carries the new connection state in arg1,
    // while 5 and 6 report a lost or failed connection; other codes are ignored. Because it is
    // created in a field initializer, the no-argument Handler binds to the looper of the thread
    // that builds the activity, which is the main thread.
    public final Handler handlerHome = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                switch (msg.what) {
                    case BluetoothService.MESSAGE_STATE_CHANGE: //MUDANCA DE ESTADO
                        // Only states 0, 2 and 3 change the indicator; state 1 is only logged.
                        switch (msg.arg1) {
                            case BluetoothService.STATE_NONE:
                                app.myPrintLog("impressora", HomeActivity.this.getClass().getSimpleName(), "handlerHome", "STATE_NONE {" + this.hashCode() + "}", true, HomeActivity.this, false, Log.DEBUG);
                                runOnUiThread(() -> setColorStatePrinter(android.R.color.darker_gray));
                                break;
                            case BluetoothService.STATE_LISTEN:
                                app.myPrintLog("impressora", HomeActivity.this.getClass().getSimpleName(), "handlerHome", "STATE_LISTEN {" + this.hashCode() + "}", true, HomeActivity.this, false, Log.DEBUG);
                                break;
                            case BluetoothService.STATE_CONNECTING:
                                app.myPrintLog("impressora", HomeActivity.this.getClass().getSimpleName(), "handlerHome", "STATE_CONNECTING {" + this.hashCode() + "}", true, HomeActivity.this, false, Log.DEBUG);
                                runOnUiThread(() -> setColorStatePrinter(android.R.color.holo_orange_light));
                                break;
                            case BluetoothService.STATE_CONNECTED:
                                app.myPrintLog("impressora", HomeActivity.this.getClass().getSimpleName(), "handlerHome", "STATE_CONNECTED {" + this.hashCode() + "}", true, HomeActivity.this, false, Log.DEBUG);
                                runOnUiThread(() -> setColorStatePrinter(R.color.stt_sucesso));
                                break;
                        }
                        break;
                    case BluetoothService.MESSAGE_UNABLE_CONNECT:
                        app.myPrintLog("impressora", HomeActivity.this.getClass().getSimpleName(), "handlerHome", "MESSAGE_UNABLE_CONNECT {" + this.hashCode() + "}", true, HomeActivity.this, false, Log.ERROR);
                        runOnUiThread(() -> setColorStatePrinter(R.color.stt_falha));
                        break;
                    case BluetoothService.MESSAGE_CONNECTION_LOST:
                        app.myPrintLog("impressora", HomeActivity.this.getClass().getSimpleName(), "handlerHome", "MESSAGE_CONNECTION_LOST {" + this.hashCode() + "}", true, HomeActivity.this, false, Log.DEBUG);
                        runOnUiThread(() -> setColorStatePrinter(R.color.stt_falha));
                        break;
                }
            } catch (Exception ex) {
                // Any failure while handling an event paints the indicator as failed instead of
                // leaving the previous color.
                app.myPrintLog("impressora", HomeActivity.this.getClass().getSimpleName(), "handlerHome", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
                runOnUiThread(() -> setColorStatePrinter(R.color.stt_falha));
            }
        }
    };

    // The Brazilian state codes accepted as the estado parameter of the server-time request;
    // eaConfirmMarck replaces any terminal UF outside this list with "DF".
    private final String[] arrayEstados = {"AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS", "MG", "PA", "PB", "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO"};
    // Static, so the value outlives recreate(); executeDeviceHaveCamera sets it from scaledDensity
    // just before ProcessImageAndDrawResults is built with it.
    public static float sDensity = 1.0f;
    // Assigned in onResume from sp.edit(). The rotation and mirror listeners and
    // callSaveConfigurations use it, so they depend on onResume having run; onPause builds it when
    // it is still null.
    SharedPreferences.Editor editor;
    private static final long TIME_STATUS_IN_SCREEN = 3000L; //TEMPO DO STATUS NA TELA ANTES DE RETOMAR A CAPTURA
    // Sixty seconds drives two timers: manageHandlerCamera stops an idle camera after this time,
    // and reschedule uses it as the period of the sync-and-camera check.
    private static final long TIME_NO_ACTION_CAMERA = 60000L;
    // Deadline for confirming an identified person, by buttons or by password; when it expires,
    // enableHandlerConfirmMarck's runnable cancels the mark with a CANCEL status.
    private static final long TIME_CONFIRM_MARCK = 7500L;
    // Delay that callLiberateToCaptureFaces waits before handing the preview back to face capture.
    private static final long TIME_START_CAPTURE_AGAIN = 750L;
    private static final long TIME_KEYBOARD_IN_SCREEN = 10000L; //PARA QUE A TELA INICIAL RETORNE AUTOMATICAMENTE PARA A CAPTURA DE FACE(S)/QR CODE(S)
    // Gap between the periodic check deciding that a sync is due and runSynchronizate starting it.
    private static final long DELAY_SYNC_AUTOMATICALLY = 5000L; //DELAY PARA SINCRONIZAR AUTOMATICAMENTE

    /**********************/
    /******* TELA ********/
    /********************/
    private ConstraintLayout mCslConfiguracoes;
    // Start button for capture. Besides user taps, many paths call performClick on it to restart
    // capture or keep it alive, so its listener eaIniciarFaceQrCode is the common way back to
    // capture.
    public ImageButton mBtnIniciaFaceQrCode;
    public ProgressDialog mProgressFaces;
    public TextView lbRazaoSocial, ttvStatus;
    public Toolbar toolbar;
    private ImageView imgBordaFacial;
    private ConstraintLayout imgBordaFacialDois;
    private ImageView imgStatus;
    private TextInputEditText edtSenha;
    private ToneGenerator tone;
    public Button btnOK, mBtnConfirmaMarcacao;
    // Layout one toggles mLayoutTeclado and mLayoutAcoesMarcacao directly. Layout two also wraps
    // them in mLayoutTecladoAcoesMarcacao and switches mLayoutAcaoMarcacaoBotoes against
    // mLayoutAcaoMarcacaoOK. adjustLayout hides these differences from callers.
    public ConstraintLayout mLayoutTecladoAcoesMarcacao, mLayoutTeclado, mLayoutAcoesMarcacao, mLayoutAcaoMarcacaoBotoes, mLayoutAcaoMarcacaoOK, mLayoutFaceQrCode;
    private TextView ttvFalhas, ttvIniciarFaceQrCode, ttvNomeConfirmacaoMarcacao;
    public ProgressBar mPrgMarcacao, mPrgConfirmacao;
    // Built only in face mode; instanciateComponents sets its matchingThreShold from the
    // configured security level.
    protected ProcessImageAndDrawResults mDraw;
    public Preview mPreview;
    // Built only in QR mode, so several methods tell face mode from QR mode by whether this is
    // null.
    private ZXingScannerView mScannerView;

    // At creation its objRotationConfig is the object assigned to mDraw.objRotationConfig, so
    // setter calls from the rotation buttons reach the face processor directly.
    private RotationConfigsHelper classRotationConfigsHelper;

    /**********************/
    /**** ESTADO ******/
    /********************/
    private boolean device_tem_camera;
    // True only when the stored Config has tipo_seguranca "F". stopFaceQrCode, the start button
    // icon and onWindowFocusChanged branch on it.
    private boolean tipo_face;
    private boolean som_conf;
    // Checked by manageHandlerCamera and passed to liberateToCaptureFaces. resetVariables,
    // alterStatus with allClean, and onRestart clear it.
    public boolean REALIZING_MARCK = false;
    // alterStatus sets it while a result is on screen and clears it when capture resumes. While it
    // is set, eaConfirmMarck ignores clicks, so paths that confirm through performClick clear it
    // first.
    public boolean TRIGGER_HANDLER_MARCK = false;
    // Set in onPause and cleared in onStart, onResume and onRestart. The start button and the
    // delayed capture callbacks do nothing while it is set.
    public boolean SCREEN_PAUSED = false; // CONTROLE DE ESTADO DA APLICAÇÃO
    public SharedPreferences sp;

    /*********************/
    /**** VARIAVEIS ****/
    /*******************/
    public boolean PASSWORD_CONFIRMED = false;
    // Password digits typed after the badge or QR code was accepted; ttvStatus shows only one
    // asterisk per digit.
    public String senha = "";
    private String cracha = "", nomePedestre = "";
    // Message shown in ttvFalhas in place of the start button; null means there is no failure. It
    // is cleared when the start button or the periodic check restarts capture.
    private String texto_falha_camera = null;
    // Failure found during setup, such as no camera or the facial library not activated.
    // onWindowFocusChanged moves it into texto_falha_camera.
    private String texto_falha_camera_tmp = null;
    // Person code found from the badge or QR code; 0 means nobody has been identified yet.
    private int codPedestreTcl = 0;
    // Filled from the server response or from the device clock just before callRealizeMarck;
    // resetVariables empties them.
    public String dataPonto, horaPonto, utc;
    private MediaPlayer mpSucesso, mpError;
    public boolean gTipo_marcacao = false; //variavel global para guardar o tipo de marcação (reconhecimento facial ou qrcode ou leitura de crachá/teclado), visto que de um ponto ele precisa ser usado em duas funções para finalizar as marcações
    public boolean comeFromCallMyOnResume = false;
    // While set, ttvStatus keeps the typed badge after it is accepted instead of being cleared.
    public boolean TESTANDO = false;
    // Switches the keypad from badge entry to password entry, and keeps the start button from
    // reopening capture while an identification is pending.
    private boolean validouCrachaOuCPF;
    // jaMarcou lets one mark through per confirmation: doMarckWithHourOfDevice, which the timeout
    // runnable and the request thread can both fall back to, or the server-time mark; both claim it
    // through reservaMarcacao. eaConfirmMarck resets it. STARTED_QRCODE stops startQRCode from
    // opening the camera twice.
    private boolean jaMarcou = false, STARTED_QRCODE = false;
    // The request thread writes these and the timeout runnable on the main thread reads them to
    // learn whether the server answered.
    private Response responseHoraServidor = null;
    private Call callHoraServidor = null;
    // While either dialog is showing, capture is not restarted and the periodic check does not
    // trigger a sync.
    public AlertDialog alertOrBlockDialog, passwordDialog;
    // Which of the two content layouts onCreate inflated; adjustLayout, setBorder and
    // dontNeedLoadLayout branch on it.
    private Enum<KINDS_OF_LAYOUTS> tipo_layoutDefinido = KINDS_OF_LAYOUTS.LAYOUT_ONE;
    public MarcacaoHelper marcacaoHelper;

    /*********************/
    /**** HANDLERS *****/
    /*******************/
    private Handler handlerTeclado;
    // Each Handler below is paired with the Runnable it posts. The disable methods remove the
    // callback and null both fields, so a null handler means nothing is pending.
    private Runnable runnKeyboard;
    private Handler handlerCamera;
    private Runnable runnCamera;
    private Handler handlerConfirmMarck;
    private Runnable runnConfirmMarck;
    private Handler handlerHoraServidor;
    private Runnable runnableHoraServidor;
    private Handler handlerNeedSyncAndValidateCamera;
    private Runnable runnNeedSyncAndValidateCamera;
    // activeHandlers creates the handler only once but rebuilds runSynchronizate every time;
    // runnNeedSyncAndValidateCamera posts it, and onPause clears it.
    public Handler handlerSynchronizate;
    public Runnable runSynchronizate;

    private View decorView;
    Synchronize synchronize;

    // Opens AuxiliarActivity after eaPositiveButton accepts the manager password; its callback
    // takes no action on the result.
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

    });

    // Not launched by this class. Both outcomes are only logged, and a non-OK code just returns
    // after logging.
    public ActivityResultLauncher<Intent> updateAppResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() != RESULT_OK) {
            app.myPrintLog("minha", getClass().getSimpleName(), "updateAppResultLauncher", String.valueOf(result.getResultCode()), true, HomeActivity.this, false, Log.DEBUG);
            return;
        }
        app.myPrintLog("minha", getClass().getSimpleName(), "updateAppResultLauncher", String.valueOf(result.getResultCode()), true, HomeActivity.this, false, Log.DEBUG);
    });

    // Sticky immersive mode hides the status and navigation bars and lets them show only briefly
    // after a swipe. onWindowFocusChanged reapplies it after every focus change.
    private void hideSystemUI() {
        try {
            // Set the IMMERSIVE flag.
            decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "hideSystemUI", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // When focus returns, restarts or revalidates capture depending on what the capture container
    // holds. When focus is lost to anything other than alertOrBlockDialog, cancels any mark in
    // progress and stops the camera.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            if (hasFocus) {
                MyApplication.getInstance().quantityTemplatesInTheMemoryTemplateFaces(HomeActivity.this, true, "onWindowFocusChanged > hasFocus");

                // The capture container's child count stands in for what was added to it. With
                // three or more children the capture views are treated as present. With four or
                // more, and no manual sync and no pause, capture resumes by clicking the start
                // button.
                if (mLayoutFaceQrCode != null && mLayoutFaceQrCode.getChildCount() >= 3) {

                    if (mLayoutFaceQrCode.getChildCount() >= 4 && !app.SYNCING_MANUALLY && !SCREEN_PAUSED) { //se o layout de captura estiver na tela
                        if (mBtnIniciaFaceQrCode != null) {
                            mBtnIniciaFaceQrCode.performClick();
                        }
                    } else if (!app.SYNCING_MANUALLY) {
                        // Skips, once, the revalidation for the focus that returns after the sync
                        // password dialog.
                        if (PASSWORD_CONFIRMED) {
                            PASSWORD_CONFIRMED = false;
                        } else {
                            /********************************************************************************/
                            //validar a 'OPERAÇÃO DA CAMERA'
                            try {
                                // Re-adds the preview and then checks the camera hours. A stored
                                // failure text takes priority over the default out-of-hours
                                // message, and a visible failure banner is hidden when nothing is
                                // wrong.
                                add_mPreview_inScreen("onWindowFocusChanged");
                                if (cameraIsGetOutHourOfOperation() || texto_falha_camera != null) {
                                    if (texto_falha_camera == null) {
                                        texto_falha_camera = getResources().getString(R.string.fora_horario);
                                    }
                                    stopFaceQrCode("eaSystemUiVisibility > cameraIsGetOutHourOfOperation");
                                    if (ttvFalhas != null) {
                                        defineTextAndVisibilityTtvFalhas(texto_falha_camera == null ? getResources().getString(R.string.fora_horario) : texto_falha_camera, View.VISIBLE);
                                    }
                                } else if (ttvFalhas != null && ttvFalhas.getVisibility() == View.VISIBLE) {
                                    defineTextAndVisibilityTtvFalhas("", View.GONE);
                                }
                            } catch (Exception ex) {
                                app.myPrintLog("minha", getClass().getSimpleName(), "eaSystemUIVisibility", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
                            }
                        }
                    }
                } else if (!tipo_face && !app.SYNCING_MANUALLY && !SCREEN_PAUSED && !cameraIsGetOutHourOfOperation() && texto_falha_camera_tmp == null) {
                    if (mBtnIniciaFaceQrCode != null) {
                        app.myPrintLog("minha", getClass().getSimpleName(), "onWindowFocusChanged   ::   #2 CLICANDO NO BOTAO INICIAR CAMERA PROGRAMATICAMENTE!", null, true, HomeActivity.this, false, Log.DEBUG);
                        mBtnIniciaFaceQrCode.performClick();
                    }
                } else {
                    if (cameraIsGetOutHourOfOperation()) {
                        texto_falha_camera = getResources().getString(R.string.fora_horario);
                        stopFaceQrCode("onWindowFocusChanged");
                    } else {
                        if (texto_falha_camera == null) {
                            texto_falha_camera = texto_falha_camera_tmp;
                        }
                        texto_falha_camera_tmp = null;
                        if (ttvFalhas != null) {
                            defineTextAndVisibilityTtvFalhas(texto_falha_camera, View.VISIBLE);
                        }
                    }
                }
            } else if (alertOrBlockDialog == null || !alertOrBlockDialog.isShowing()) {
                cancelMarck(STATUS_MARCK.CANCEL, "N", "onWindowFocusChanged !hasFocus");
                stopFaceQrCode("onWindowFocusChanged > !hasFocus");
            }
            hideSystemUI();
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "onWindowFocusChanged", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Creates the capture view for the configured mode. "F" keeps face mode and, if the facial
    // library was activated, builds mDraw and mPreview and starts loading templates. "Q" builds a
    // ZXingScannerView limited to QR codes and adds it to the capture container. Any other value
    // only shows a snackbar. A failed activation is stored in texto_falha_camera_tmp for
    // onWindowFocusChanged to show.
    private void executeDeviceHaveCamera() {
        try (ConfigDAO configDAO = new ConfigDAO(HomeActivity.this)) {
            mLayoutFaceQrCode = findViewById(R.id.home_csl_face_qrcode); //PROCURANDO A CAMERA
            /*********************************/
            /**** VERIFICA SE CAPTURA POR QR CODE OU FACE ****/
            /*******************************/
            Config config = configDAO.getDatabaseData(configDAO.getReadableDatabase());
            // A missing config or security type leaves tipo_face false, so control reaches the QR
            // check or the snackbar.
            tipo_face = config != null && config.getTipo_seguranca() != null && config.getTipo_seguranca().equals("F");
            if (tipo_face) {
                if (!app.ativouBiblioteca_FSDK) {
                    texto_falha_camera_tmp = "Falha ao ATIVAR biblioteca facial com a chave informada!";
                } else {
                    sDensity = getResources().getDisplayMetrics().scaledDensity;
                    instanciate_mDraw_mPreview();
                }
            } else if (config != null && config.getTipo_seguranca() != null && config.getTipo_seguranca().equals("Q")) {
                /*********************************/
                /**** QR CODE ****/
                /*******************************/
                try {
                    // The scanner view is added now, but startQRCode opens the camera later.
                    // setResultHandler(this) sends each decoded code to handleResult.
                    mScannerView = new ZXingScannerView(this); // Programmatically initialize the scanner view
                    mScannerView.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE)); //Formato QRCODE
                    /*****************************/
                    mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
                    mScannerView.setAutoFocus(true); // Set autofocus
                    /*******************************/
                    mLayoutFaceQrCode.addView(mScannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); // Set the scanner view as the content view
                } catch (Exception ex) {
                    Log.d("minha", "[HomeActivity] > executeDeviceHaveCamera > new ZXingScannerView > T/C :: " + ex.getMessage());
                }
            } else {
                showSnackBar(mLayoutFaceQrCode, "O Modo de Identificação (Face/QRCode) não foi encontrado!");
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "executeDeviceHaveCamera", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    /**************************************************/
    /**** MÉTODO RESPONSAVEL POR CARREGAR FACE(S) ****/
    /************************************************/
    private void loadFacesToMemory() {
        // Runs on a worker thread, and creates and dismisses the progress dialog through
        // runOnUiThread because views belong to the main thread. While the dialog is showing,
        // needSync, the start button and the periodic re-add of the preview hold back. Existing
        // template memory is cleaned rather than replaced. A failed load is retried once with the
        // same steps.
        new Thread(() -> {
            app.myPrintLog("minha", getClass().getSimpleName(), "loadFacesToMemory ----- ----- ----- ----- ----- ----- ----- ----- ----- -----", null, true, HomeActivity.this, false, Log.DEBUG);
            //Use ProgressDialog to show templates loading progress
            runOnUiThread(() -> {
                showOrHideComponentsAuxCamera(true, "loadFacesToMemory");
                mProgressFaces = new ProgressDialog(HomeActivity.this);
                mProgressFaces.setTitle("Carregando faces para memória!");
                mProgressFaces.setMessage("Por favor, aguarde...");
                mProgressFaces.setCancelable(false);
                mProgressFaces.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressFaces.show();
            });
            try (PedestreDAO pedestreDAO = new PedestreDAO(HomeActivity.this)) {
                if (MyApplication.getInstance().getMemoryTemplateFaces() == null) { //INSTANCIA A MEMORIA PARA ARMAZENAR FACES
                    MyApplication.getInstance().instanciateMemoryTemplateFaces();
                } else {
                    MyApplication.getInstance().cleanMemoryTemplateFaces();
                }
                pedestreDAO.populateTemplates(HomeActivity.this);
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "loadFacesToMemory", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
                try (PedestreDAO pedestreDAO = new PedestreDAO(HomeActivity.this)) {
                    if (MyApplication.getInstance().getMemoryTemplateFaces() == null) { //INSTANCIA A MEMORIA PARA ARMAZENAR FACES
                        MyApplication.getInstance().instanciateMemoryTemplateFaces();
                    } else {
                        MyApplication.getInstance().cleanMemoryTemplateFaces();
                    }
                    pedestreDAO.populateTemplates(HomeActivity.this);
                } catch (Exception ex2) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "loadFacesToMemory", ex2.getMessage(), true, HomeActivity.this, false, Log.ERROR);
                }
            }

            //Dismiss the dialog when loading templates is finished
            runOnUiThread(() -> {
                try {
                    if (mProgressFaces != null) {
                        mProgressFaces.dismiss();
                    }
                } catch (Exception ignored) {
                }
            });
            app.myPrintLog("minha", getClass().getSimpleName(), " ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- loadFacesToMemory!", null, true, HomeActivity.this, false, Log.DEBUG);
        }).start();
    }

    /*****************************************************/
    /**** MÉTODO RESPONSAVEL INVOCAR DRAW E PREVIEW ****/
    /***************************************************/
    private void instanciate_mDraw_mPreview() {
        // Template loading starts on its own thread first. mDraw must exist before Preview, which
        // takes it in its constructor. classRotationConfigsHelper must already be built, which is
        // why onCreate runs callLoadConfigOrientationFromIni before executeDeviceHaveCamera;
        // otherwise the exception is logged and mDraw and mPreview stay null.
        try {
            if (tipo_face) {
                /*********************/
                loadFacesToMemory();
                /*********************/
            }
            mDraw = new ProcessImageAndDrawResults(this, HomeActivity.this, sDensity, true, "");
            mDraw.objRotationConfig = classRotationConfigsHelper.objRotationConfig;
            mPreview = new Preview(this, HomeActivity.this, mDraw);
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "instanciate_mDraw_mPreview", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Removes mPreview and mDraw before adding them, because adding a view that already has a
    // parent throws IllegalStateException. mDraw is added after mPreview, so it draws above the
    // camera image. Face capture is then released again through callLiberateToCaptureFaces.
    private void add_mPreview_inScreen(String stepFrom) {
        try {
            if (mLayoutFaceQrCode != null) {
                try {
                    mLayoutFaceQrCode.removeView(mPreview);
                    mLayoutFaceQrCode.removeView(mDraw);
                } catch (Exception ex) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "add_mPreview_inScreen [" + stepFrom + "]", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
                }

                if (mPreview != null && mDraw != null) {
                    mLayoutFaceQrCode.addView(mPreview);
                    mLayoutFaceQrCode.addView(mDraw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    mLayoutFaceQrCode.setVisibility(View.VISIBLE);
                    mPreview.setVisibility(View.VISIBLE);
                    callLiberateToCaptureFaces("add_mPreview_inScreen [" + stepFrom + "]");
                }
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "add_mPreview_inScreen [" + stepFrom + "]", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // A visibility of -1 changes the text only. Showing the banner also hides the start button and
    // its hint, so the failure text takes their place in the capture area. A null ttvFalhas throws
    // and is logged.
    private void defineTextAndVisibilityTtvFalhas(String text, int visibility) {
        try {
            ttvFalhas.setText(text);
            if (visibility != -1) {
                if (visibility == View.VISIBLE) {
                    showOrHideComponentsAuxCamera(false, "defineTextAndVisibilityTtvFalhas");
                }
                ttvFalhas.setVisibility(visibility);
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "defineTextAndVisibilityTtvFalhas", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    /***********************/
    /** MÉTODO ONCREATE() **/
    /*********************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the local config first because cnf_layout chooses the content view: 0 gives layout
        // one, any other value gives layout two, and a missing config falls through the exception
        // to layout one. A first access goes straight to LoginActivity. Otherwise, unless this
        // orientation is not to be shown, the rotation settings load before
        // executeDeviceHaveCamera, which needs them.
        super.onCreate(savedInstanceState);
        try (ConfigDAO configDAO = new ConfigDAO(this)) {
            confApp = configDAO.getLocalConfigurations();
        }

        try {
            if (confApp.getCnf_layout() == 0) {
                /******** LAYOUT 01 ********/
                tipo_layoutDefinido = KINDS_OF_LAYOUTS.LAYOUT_ONE;
                setContentView(R.layout.activity_home_layout_um);
            } else {
                /******** LAYOUT 02 ********/
                tipo_layoutDefinido = KINDS_OF_LAYOUTS.LAYOUT_TWO;
                setContentView(R.layout.activity_home_layout_dois);
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "onCreate", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
            tipo_layoutDefinido = KINDS_OF_LAYOUTS.LAYOUT_ONE;
            setContentView(R.layout.activity_home_layout_um);
        }
        // "primeiroAcesso" defaults to true, so a device where it was never stored is sent to
        // LoginActivity.
        sp = getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
        if (sp.getBoolean("primeiroAcesso", true)) {
            Intent parentIntent = new Intent(HomeActivity.this, LoginActivity.class);// Navegar para a tela Login
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(parentIntent);
            finish();
        } else {
            app.myPrintLog("minha", getClass().getSimpleName(), "onCreate", null, true, HomeActivity.this, true, Log.DEBUG);
            /*********************************/
            /**** VERIFICA SE DEVE EXIBIR LAYOUT ****/
            /*******************************/
            if (!verifyIfIsntToShowLayout()) {
                /*******************/
                ttvFalhas = findViewById(R.id.home_ttv_falhas);
                // FEATURE_CAMERA_ANY accepts front, back or external cameras. Without one, the
                // failure text is kept for onWindowFocusChanged.
                device_tem_camera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
                if (device_tem_camera) {
                    /*********************************/
                    /**** SETA CONFIGURACOES DE ORIENTACAO SALVAS NO INI ****/
                    /*******************************/
                    callLoadConfigOrientationFromIni();
                    /*********************************/
                    /**** EXECUTA METODOS PARA SETAR A CAPTURA (CAMERA/FACE/QRCODE) ****/
                    /*******************************/
                    executeDeviceHaveCamera();
                } else {
                    texto_falha_camera_tmp = "Não foi encontrada uma câmera para uso!";
                }

                decorView = getWindow().getDecorView();

                // Built here to check for an app update; the sync itself is started later by
                // runnSynchronization or by the manual menu.
                synchronize = new Synchronize(HomeActivity.this, HomeActivity.this, sp.getString("ChaveAcesso", ""), sp.getString("CodTerminal", ""), false);
                synchronize.checkIfNeedUpgradeApp("onCreate");
            }
        }
    }

    @Override
    protected void onStart() {
        // Runs on every start. It reloads config and, if printing is enabled, makes the shared
        // BluetoothService report to handlerHome and connects to the saved printer. Each early
        // exit paints the indicator: purple when permissions are missing or Bluetooth is off, the
        // primary color when no printer is chosen.
        super.onStart();
        app.myPrintLog("minha", getClass().getSimpleName(), "onStart", "SCREEN_PAUSED = false", true, HomeActivity.this, true, Log.WARN);
        SCREEN_PAUSED = false;
        sp = getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
        try (ConfigDAO configDAO = new ConfigDAO(this)) {
            confApp = configDAO.getLocalConfigurations();
        }
        // Printer handling is skipped entirely when config is missing or printing is disabled.
        if (confApp != null && confApp.isCnf_habImpressora()) {
            if (!app.checkBluetoothPermissions("HomeActivity onStart")) {
                app.myPrintLog("impressora", getClass().getSimpleName(), "onStart", "PERMISSÕES DE 'DISPOSITIVOS POR PERTO' NÃO CONCEDIDAS!", true, HomeActivity.this, true, Log.DEBUG);
                setColorStatePrinter(android.R.color.holo_purple);
                return;
            }
            // The service is rebuilt when none exists or when MyApplication.CURRENT_HANDLER is not
            // this screen's handlerHome (another screen's, or that of a screen a rotation
            // replaced). The previous service is stopped before it is replaced.
            if ((MyApplication.bluetooth_service == null) || (handlerHome != MyApplication.CURRENT_HANDLER)) {
                app.myPrintLog("impressora", getClass().getSimpleName(), "onStart", "SET BluetoothService", true, HomeActivity.this, false, Log.DEBUG);
                if (MyApplication.bluetooth_service != null) {
                    MyApplication.bluetooth_service.stop();
                }
                MyApplication.CURRENT_HANDLER = handlerHome;
                MyApplication.bluetooth_service = new BluetoothService(this, handlerHome);
            }
            if (!MyApplication.bluetooth_service.isBTopen()) {
                app.myPrintLog("impressora", getClass().getSimpleName(), "onStart", "Bluetooth DESABILITADO!", true, HomeActivity.this, false, Log.DEBUG);
                setColorStatePrinter(android.R.color.holo_purple);
                return;
            }
            if (sp.getString("impressora", "").isEmpty()) {
                Log.d("impressora", "[HomeActivity] > onStart :: IMPRESSORA NÃO DEFINIDA!");
                setColorStatePrinter(R.color.colorPrimary);
                return;
            }
            //ESTADOS 0 (NONE) E 1 (LISTEN)
            if (MyApplication.bluetooth_service.getState() == BluetoothService.STATE_NONE ||
                    MyApplication.bluetooth_service.getState() == BluetoothService.STATE_LISTEN) {
                // A connection is attempted only from states 0 and 1, so a connection already in
                // progress or established is left alone. An invalid saved address throws, and the
                // exception is only logged.
                try {
                    BluetoothDevice con_dev = MyApplication.bluetooth_service.getDevByMac(sp.getString("impressora", ""));
                    app.myPrintLog("impressora", getClass().getSimpleName(), "onStart > address=" + con_dev.getAddress() + " {" + handlerHome.hashCode() + "}", "START CONNECTION...", true, HomeActivity.this, false, Log.DEBUG);
                    MyApplication.bluetooth_service.connect(con_dev);
                } catch (Exception ex) {
                    app.myPrintLog("impressora", getClass().getSimpleName(), "onStart", "INVALID PRINTER ADDRESS!", true, HomeActivity.this, false, Log.ERROR);
                }
            }
        }
    }

    /********************************************/
    /**** CARREGA A CONFIGURACAO DA ORIENTACAO ****/
    /******************************************/
    private void callLoadConfigOrientationFromIni() {
        // Loads the saved orientation settings into classRotationConfigsHelper, using a fresh
        // ObjRotationConfig when none exists, and shows them in the configuration panel. The
        // camera field shows getScreen_rotation_int, the screen field shows the degrees with "º",
        // and setConfigsOrientationTextValues blanks the 99 sentinel.
        try {
            classRotationConfigsHelper = new RotationConfigsHelper(this, HomeActivity.this);
            if (classRotationConfigsHelper.objRotationConfig == null) {
                classRotationConfigsHelper.objRotationConfig = new ObjRotationConfig();
            }
            setConfigsOrientationTextValues(R.id.home_ttv_camera_rotation, String.valueOf(classRotationConfigsHelper.objRotationConfig.getScreen_rotation_int()));
            setConfigsOrientationTextValues(R.id.home_ttv_screen_rotation, classRotationConfigsHelper.objRotationConfig.getScreen_rotation_degrees() + "º");
            setConfigsOrientationTextValues(R.id.home_ttv_image_mirror, classRotationConfigsHelper.objRotationConfig.isImage_captured_mirror() ? "S" : "N");
            setConfigsOrientationTextValues(R.id.home_ttv_image_rotation, classRotationConfigsHelper.adjustImageRotation(classRotationConfigsHelper.objRotationConfig.getImage_captured_rotation()));
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "loadConfigsOrientationFromIni", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Dismisses progress dialogs that are still showing, since a dialog left open when its
    // activity is destroyed leaks its window. Also stops the shared printer service.
    @Override
    protected void onDestroy() {
        Log.d("minha", "[HomeActivity] > onDestroy");
        if (mProgressFaces != null && mProgressFaces.isShowing()) {
            mProgressFaces.dismiss();
            mProgressFaces = null;
        }
        if (synchronize != null && synchronize.mProgress != null && synchronize.mProgress.isShowing()) {
            synchronize.mProgress.dismiss();
            synchronize.mProgress = null;
        }
        if (MyApplication.bluetooth_service != null) {
            MyApplication.bluetooth_service.stop();
        }
        super.onDestroy();
    }

    // Maps a wanted state onto the panels that the current layout has. Every view is null-checked,
    // so a panel missing from the inflated layout is skipped. Example: EXIBIR_BOTOES on layout two
    // shows the wrapper, the actions panel and its buttons, and hides the keypad and the OK panel;
    // on layout one it swaps the keypad for the actions panel.
    public void adjustLayout(LAYOUTS layouts) {
        switch (layouts) {
            case EXIBIR_TECLADO:
                if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_ONE) {
                    if (mLayoutAcoesMarcacao != null) {
                        mLayoutAcoesMarcacao.setVisibility(View.GONE);
                    }
                    if (mLayoutTeclado != null) {
                        mLayoutTeclado.setVisibility(View.VISIBLE);
                    }
                } else if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_TWO) {
                    if (mLayoutTecladoAcoesMarcacao != null) {
                        mLayoutTecladoAcoesMarcacao.setVisibility(View.VISIBLE);
                    }
                    if (mLayoutAcoesMarcacao != null) {
                        mLayoutAcoesMarcacao.setVisibility(View.GONE);
                    }
                    if (mLayoutTeclado != null) {
                        mLayoutTeclado.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case ESCONDER_TECLADO_ACOESMARCACAO:
                // Layout one hides both panels; layout two hides only the wrapper, which takes its
                // children with it.
                if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_ONE) {
                    if (mLayoutAcoesMarcacao != null) {
                        mLayoutAcoesMarcacao.setVisibility(View.GONE);
                    }
                    if (mLayoutTeclado != null) {
                        mLayoutTeclado.setVisibility(View.GONE);
                    }
                } else if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_TWO) {
                    if (mLayoutTecladoAcoesMarcacao != null) {
                        mLayoutTecladoAcoesMarcacao.setVisibility(View.GONE);
                    }
                }
                break;
            case EXIBIR_BOTOES:
                if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_ONE) {
                    if (mLayoutTeclado != null) {
                        mLayoutTeclado.setVisibility(View.GONE);
                    }
                    if (mLayoutAcoesMarcacao != null) {
                        mLayoutAcoesMarcacao.setVisibility(View.VISIBLE);
                    }
                } else if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_TWO) {
                    if (mLayoutTecladoAcoesMarcacao != null) {
                        mLayoutTecladoAcoesMarcacao.setVisibility(View.VISIBLE);
                    }
                    if (mLayoutTeclado != null) {
                        mLayoutTeclado.setVisibility(View.GONE);
                    }
                    if (mLayoutAcoesMarcacao != null) {
                        mLayoutAcoesMarcacao.setVisibility(View.VISIBLE);
                    }
                    if (mLayoutAcaoMarcacaoOK != null) {
                        mLayoutAcaoMarcacaoOK.setVisibility(View.GONE);
                    }
                    if (mLayoutAcaoMarcacaoBotoes != null) {
                        mLayoutAcaoMarcacaoBotoes.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case EXIBIR_CONFIRMACAO_MARCACAO:
                if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_ONE) {
                    if (mLayoutTeclado != null) {
                        mLayoutTeclado.setVisibility(View.GONE);
                    }
                    if (mLayoutAcoesMarcacao != null) {
                        mLayoutAcoesMarcacao.setVisibility(View.VISIBLE);
                    }
                } else if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_TWO) {
                    if (mLayoutTecladoAcoesMarcacao != null) {
                        mLayoutTecladoAcoesMarcacao.setVisibility(View.VISIBLE);
                    }
                    if (mLayoutTeclado != null) {
                        mLayoutTeclado.setVisibility(View.GONE);
                    }
                    if (mLayoutAcoesMarcacao != null) {
                        mLayoutAcoesMarcacao.setVisibility(View.VISIBLE);
                    }
                    if (mLayoutAcaoMarcacaoBotoes != null) {
                        mLayoutAcaoMarcacaoBotoes.setVisibility(View.GONE);
                    }
                    if (mLayoutAcaoMarcacaoOK != null) {
                        mLayoutAcaoMarcacaoOK.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    // The value 99 marks an unset setting, so any text containing it is shown blank; for example
    // "99º" becomes "". A null value or a missing TextView leaves the screen unchanged.
    public void setConfigsOrientationTextValues(@IdRes int layout_id, @Nullable String valor) {
        if (valor != null) {
            TextView ttvValor = findViewById(layout_id);
            if (ttvValor != null) {
                //INTERPRETA SE O VALOR É O DEFAULT(99) PARA QUE SEJA ZERADO
                if (valor.contains("99")) {
                    valor = "";
                }
                ttvValor.setText(valor);
            }
        }
    }

    /*********************************************/
    /**** MÉTODO RESPONSAVEL POR CRIAR E COMPONENTES  ****/
    /*******************************************/
    private void instanciateComponents() {
        // Binds every widget and listener. It runs on each callMyOnResume, so listeners are
        // reattached on every resume. It needs sp and confApp, and in face mode mDraw, from
        // onCreate. It ends by placing the capture area relative to the keypad.
        marcacaoHelper = new MarcacaoHelper(HomeActivity.this, HomeActivity.this, sp); /***************** INITIALIZATION: MARCACAO HELPER *****************/
        // When cnf_perAtivo is set, the display does not sleep while this window is shown.
        if (confApp != null && confApp.isCnf_perAtivo()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        /*************************************************/
        /**** SE O DISPOSITIVO POSSUIR CAMERA, PREENCHE A 'matchingThreShold'. ****/
        /***********************************************/
        if (device_tem_camera && confApp != null) {
            // Security level 0 sets a match threshold of 0.97, level 1 sets 0.98, and any other
            // level sets 0.99.
            switch (confApp.getCnf_nivelSeguranca()) {
                case 0:
                    if (mDraw != null) {
                        mDraw.matchingThreShold = (float) 0.97;
                    }
                    break;
                case 1:
                    if (mDraw != null) {
                        mDraw.matchingThreShold = (float) 0.98;
                    }
                    break;
                default:
                    if (mDraw != null) {
                        mDraw.matchingThreShold = (float) 0.99;
                    }
                    break;
            }
        }
        /********************/
        /**** TOOLBAR ****/
        /******************/
        toolbar = findViewById(R.id.toolbar);
        lbRazaoSocial = findViewById(R.id.home_lb_razaosocial);
        // The terminal row supplies the toolbar description and the company name; the database
        // handle is closed right after the read.
        TerminalDAO terminalDAO = new TerminalDAO(this);
        SQLiteDatabase dbRead = terminalDAO.getReadableDatabase();
        Terminal terminal = terminalDAO.getDatabaseData(dbRead);
        app.closeDatabase(this, dbRead, "HomeActivity instanciateComponents");

        if (terminal != null) {
            try {
                if (toolbar != null) {
                    setTerminalDescription(this, terminal.getDescricao());
                    setSupportActionBar(toolbar);
                }
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "instanciateComponents > terminal", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
            }
            setRazao(this, terminal.getRazao());
        }
        /********************/
        /**** HINT DO STATUS ****/
        /******************/
        try {
            ttvStatus = findViewById(R.id.home_ttv_status);
            if (ttvStatus != null) {
                ttvStatus.setHint(getHintStatusInicial());
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "instanciateComponents > ttvStatus", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
        /************************/
        /**** BOTÃO DE TECLADO ****/
        /**********************/
        try {
            // Opens the keypad only when its wrapper is hidden: capture stops, the keypad shows,
            // and a 10 s timer will click the start button to return to capture.
            // mLayoutTecladoAcoesMarcacao is looked up later in this method, which works because
            // it is only read on click.
            Button mBtnExibeTeclado = findViewById(R.id.home_bt_exibe_teclado);
            if (mBtnExibeTeclado != null) {
                mBtnExibeTeclado.setOnClickListener(clicked -> {
                    if (mLayoutTecladoAcoesMarcacao.getVisibility() != View.VISIBLE) {
                        stopFaceQrCode("mBtnExibeTeclado");
                        adjustLayout(LAYOUTS.EXIBIR_TECLADO);
                        myAddHandlerTeclado();
                    }
                });
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "instanciateComponents > ttvStatus", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
        imgStatus = findViewById(R.id.home_img_status);
        mPrgMarcacao = findViewById(R.id.home_pgb_marcacao);
        mPrgConfirmacao = findViewById(R.id.home_pgb_confirmacao);
        ttvIniciarFaceQrCode = findViewById(R.id.home_ttv_iniciar_face_qrcode);
        /**********************/
        /**** DEFININDO OBJETOS ****/
        /**************************/
        if (device_tem_camera) {
            try {
                mCslConfiguracoes = findViewById(R.id.home_csl_configuracoes);
                // Visibility comes from the "exibe_configuracoes_camera" preference, which onPause
                // resets to false, so the panel is hidden again after leaving the screen.
                mCslConfiguracoes.setVisibility(sp.getBoolean("exibe_configuracoes_camera", false) ? View.VISIBLE : View.GONE);
                //INSTANCIA COMPONENTES DO CONSTRAINT LAYOUT PARA FAZER OS LISTENERS
                ImageButton imgCameraRotation = findViewById(R.id.home_img_camera_rotation);
                // Cycles the camera rotation 0 to 1, 1 to 2, 2 to 3 and 3 to 0; the unset value 99
                // goes to 0, and other values stay as read. A stored "cnf_rotation" preference
                // overrides the object once and is then removed, so later taps cycle the object's
                // value. Capture is then stopped and restarted to apply the change.
                imgCameraRotation.setOnClickListener(clicked -> {
                    if (classRotationConfigsHelper.objRotationConfig != null) {
                        int tipo_rotacao = sp.getInt("cnf_rotation", classRotationConfigsHelper.objRotationConfig.getScreen_rotation_int());
                        switch (tipo_rotacao) {
                            case 0:
                                tipo_rotacao = 1;
                                break;
                            case 1:
                                tipo_rotacao = 2;
                                break;
                            case 2:
                                tipo_rotacao = 3;
                                break;
                            case 3:
                            case 99:
                                tipo_rotacao = 0;
                                break;
                        }
                        classRotationConfigsHelper.objRotationConfig.setScreen_rotation_int(tipo_rotacao);
                        setConfigsOrientationTextValues(R.id.home_ttv_camera_rotation, String.valueOf(tipo_rotacao));
                        Log.d("minha", "[Home] > setCamera_rotation=" + tipo_rotacao);

                        if (sp.contains("cnf_rotation")) {
                            editor.remove("cnf_rotation").commit();
                        }
                        stopFaceQrCode("imgCameraRotation.setOnClickListener");
                        mBtnIniciaFaceQrCode.performClick();
                    }
                });
                ImageButton imgScreenRotation = findViewById(R.id.home_img_screen_rotation);
                // Same pattern for screen rotation in degrees: 0, 90, 180, 270 and back to 0, with
                // 99 going to 0. No preference override applies here.
                imgScreenRotation.setOnClickListener(clicked -> {
                    if (classRotationConfigsHelper.objRotationConfig != null) {
                        int stRotationDegrees = classRotationConfigsHelper.objRotationConfig.getScreen_rotation_degrees();
                        switch (stRotationDegrees) {
                            case 0:
                                stRotationDegrees = 90;
                                break;
                            case 90:
                                stRotationDegrees = 180;
                                break;
                            case 180:
                                stRotationDegrees = 270;
                                break;
                            case 99:
                            case 270:
                                stRotationDegrees = 0;
                                break;
                        }
                        classRotationConfigsHelper.objRotationConfig.setScreen_rotation_degrees(stRotationDegrees);
                        setConfigsOrientationTextValues(R.id.home_ttv_screen_rotation, stRotationDegrees + "º");
                        Log.d("minha", "[Home] > setScreen_rotation=" + stRotationDegrees);

                        stopFaceQrCode("imgScreenRotation.setOnClickListener");
                        mBtnIniciaFaceQrCode.performClick();
                    }
                });
                ImageButton imgImageMirror = findViewById(R.id.home_img_image_mirror);
                // Flips mirroring. It starts from a stored "cnf_mirror" preference if one exists,
                // which is then removed, or else from the object's value.
                imgImageMirror.setOnClickListener(clicked -> {
                    if (classRotationConfigsHelper.objRotationConfig != null) {
                        boolean stMirror = sp.getBoolean("cnf_mirror", classRotationConfigsHelper.objRotationConfig.isImage_captured_mirror());
                        classRotationConfigsHelper.objRotationConfig.setImage_captured_mirror(!stMirror);
                        setConfigsOrientationTextValues(R.id.home_ttv_image_mirror, !stMirror ? "S" : "N");
                        Log.d("minha", "[Home] > setImage_captured_mirror=" + !stMirror);
                        if (sp.contains("cnf_mirror")) {
                            editor.remove("cnf_mirror").commit();
                        }
                        stopFaceQrCode("imgImageMirror.setOnClickListener");
                        mBtnIniciaFaceQrCode.performClick();
                    }
                });
                ImageButton imgImageCapturedRotation = findViewById(R.id.home_img_image_rotation);
                // Cycles the captured-image rotation -1 to 1, 1 to 2 and 2 to -1. 99, which is
                // also used when no config object exists, goes to -1, and a value such as 0 is
                // left unchanged. The label text comes from adjustImageRotation.
                imgImageCapturedRotation.setOnClickListener(clicked -> {
                    int image_capture_rotation = 99;
                    if (classRotationConfigsHelper.objRotationConfig != null) {
                        image_capture_rotation = classRotationConfigsHelper.objRotationConfig.getImage_captured_rotation();
                    }
                    switch (image_capture_rotation) {
                        case -1:
                            image_capture_rotation = 1;
                            break;
                        case 1:
                            image_capture_rotation = 2;
                            break;
                        case 2:
                        case 99:
                            image_capture_rotation = -1;
                            break;
                    }
                    if (classRotationConfigsHelper.objRotationConfig != null) {
                        classRotationConfigsHelper.objRotationConfig.setImage_captured_rotation(image_capture_rotation);
                    }
                    setConfigsOrientationTextValues(R.id.home_ttv_image_rotation, classRotationConfigsHelper.adjustImageRotation(image_capture_rotation));
                    Log.d("minha", "[Home] > cnf_image_captured_rotation=" + image_capture_rotation);
                    stopFaceQrCode("imgImageCapturedRotation.setOnClickListener");
                    mBtnIniciaFaceQrCode.performClick();
                });
                // Save persists the edited object. Restore deletes the saved config with
                // saveConfig(null) and recreates the activity, so every setting reloads from
                // scratch.
                Button mBtnSalvar = findViewById(R.id.home_bt_salvar);
                mBtnSalvar.setOnClickListener(callSaveConfigurations());
                Button mBtnRestaurar = findViewById(R.id.home_bt_default);
                mBtnRestaurar.setOnClickListener(clicked -> {
                    RotationConfigsHelper slHelper = new RotationConfigsHelper(HomeActivity.this, HomeActivity.this);
                    if (slHelper.getConfigs() != null) {
                        try {
                            slHelper.saveConfig(null);
                            mCslConfiguracoes.setVisibility(View.GONE);
                            showToast("Configuração removida!");
                        } catch (Exception ignored) {
                        }
                    }
                    recreate();
                });
            } catch (Exception ignored) {

            }
            imgBordaFacial = findViewById(R.id.home_facial_borda);
            imgBordaFacialDois = findViewById(R.id.home_csl_face_qrcode_geral);
            try {
                // The icon reflects the mode. The button starts hidden until stopFaceQrCode or
                // another idle path shows it.
                mBtnIniciaFaceQrCode = findViewById(R.id.home_btn_iniciar_Face_QrCode);
                showOrHideComponentsAuxCamera(false, "instanciateComponents");
                mBtnIniciaFaceQrCode.setImageResource(tipo_face ? R.drawable.ic_iniciar_face : R.drawable.ic_iniciar_qrcode);
                mBtnIniciaFaceQrCode.setOnClickListener(eaIniciarFaceQrCode());
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "instanciateComponents > mBtnIniciaFaceQrCode", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
            }
            try {
                if (ttvIniciarFaceQrCode != null) {
                    ttvIniciarFaceQrCode.setVisibility(View.GONE);
                    ttvIniciarFaceQrCode.setText(tipo_face ? "TOQUE PARA INICIAR O RECONHECIMENTO FACIAL" : "TOQUE PARA INICIAR A CAPTURA DE QRCODE");
                }
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "instanciateComponents > ttvIniciarFaceQrCode", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
            }
        }
        /********************/
        /**** DATA E HORA ****/
        /******************/
        mainUpdateDateAndHour(tipo_layoutDefinido);
        /** BOTÃO CONFIRMA MARCAÇÃO **/
        try {
            // Confirm and cancel are driven by taps and also by performClick from the keypad, QR
            // and face paths. The person code travels in the confirm button's tag.
            mBtnConfirmaMarcacao = findViewById(R.id.home_btn_confirma_marcacao);
            mBtnConfirmaMarcacao.setOnClickListener(eaConfirmMarck());
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "instanciateComponents > mBtnConfirmaMarcacao", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
        /** BOTÃO CANCELA MARCAÇÃO **/
        try {
            Button mBtnCancelaMarcacao = findViewById(R.id.home_btn_cancela_marcacao);
            mBtnCancelaMarcacao.setOnClickListener(eaCancelMarck());
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "instanciateComponents > mBtnCancelaMarcacao", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
        /********************/
        /*** TECLADO ***/
        /******************/
        try {
            mLayoutTecladoAcoesMarcacao = findViewById(R.id.home_csl_teclado_acoesMarcacao);
            mLayoutTeclado = findViewById(R.id.home_csl_teclado);
            mLayoutAcoesMarcacao = findViewById(R.id.home_csl_acoes_marcacao);
            mLayoutAcaoMarcacaoBotoes = findViewById(R.id.home_csl_acao_botoes);
            mLayoutAcaoMarcacaoOK = findViewById(R.id.home_csl_acao_marcacaoOk);
            ttvNomeConfirmacaoMarcacao = findViewById(R.id.home_ttv_nome_confirmeMarcacao);
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "instanciateComponents > mLayoutTeclado", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
        try {
            // All keys share the same logic from eaBtnTecladoClick, which dispatches on the view
            // id.
            Button btnUm = findViewById(R.id.home_tec_um);
            btnUm.setOnClickListener(eaBtnTecladoClick());
            Button btnDois = findViewById(R.id.home_tec_dois);
            btnDois.setOnClickListener(eaBtnTecladoClick());
            Button btnTres = findViewById(R.id.home_tec_tres);
            btnTres.setOnClickListener(eaBtnTecladoClick());
            Button btnQuatro = findViewById(R.id.home_tec_quatro);
            btnQuatro.setOnClickListener(eaBtnTecladoClick());
            Button btnCinco = findViewById(R.id.home_tec_cinco);
            btnCinco.setOnClickListener(eaBtnTecladoClick());
            Button btnSeis = findViewById(R.id.home_tec_seis);
            btnSeis.setOnClickListener(eaBtnTecladoClick());
            Button btnSete = findViewById(R.id.home_tec_sete);
            btnSete.setOnClickListener(eaBtnTecladoClick());
            Button btnOito = findViewById(R.id.home_tec_oito);
            btnOito.setOnClickListener(eaBtnTecladoClick());
            Button btnNove = findViewById(R.id.home_tec_nove);
            btnNove.setOnClickListener(eaBtnTecladoClick());
            Button btnZero = findViewById(R.id.home_tec_zero);
            btnZero.setOnClickListener(eaBtnTecladoClick());
            btnOK = findViewById(R.id.home_tec_ok);
            btnOK.setOnClickListener(eaBtnTecladoClick());
            Button btnCorrige = findViewById(R.id.home_tec_corrige);
            btnCorrige.setOnClickListener(eaBtnTecladoClick());
            Button btnLimpa = findViewById(R.id.home_tec_limpa);
            btnLimpa.setOnClickListener(eaBtnTecladoClick());
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "instanciateComponents > TECLADO", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }

        try {
            // Global sound switch: setColor_Icon_Sound_Status and numbersOfKeyboard play sounds
            // only when it is on.
            som_conf = confApp != null && confApp.isCnf_sons();
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "instanciateComponents > som_conf", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
        try {
            // Volume is 75 on ToneGenerator's 0 to 100 scale. If construction throws, tone stays
            // null and keypad beeps are skipped.
            if (tone != null) tone.release();
            tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 75); //Instancia o gerador de sons
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "instanciateComponents > ToneGenerator", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
        SetSound();

        // cnf_tec_camera decides the order of the capture area and the keypad in the main row.
        alterLayouts_FaceWithKeyboard(); //DEIXA EM LUGAR FIXO O TECLADO OU A FACE
    }

    // Opens a camera for the ZXing scanner once (tracked by STARTED_QRCODE), unless the camera is
    // out of hours, and arms the idle-camera timer. stopFaceQrCode and onPause reset the flag so
    // the next start reopens the camera. On an exception the flag stays false so a later call can
    // retry.
    private void startQRCode(@NonNull String from) {
        if (STARTED_QRCODE) {
            Log.d("minha", "[HomeActivity] > startQRCode > QRCode JÁ TINHA INICIADO!");
            return;
        }
        if (cameraIsGetOutHourOfOperation()) {
            texto_falha_camera = getResources().getString(R.string.fora_horario);
            stopFaceQrCode("startQRCode > cameraForaHorarioOperacao()");
            return;
        }
        Log.d("minha", "[HomeActivity] > startQRCode" + "   ::   " + "[" + from + "]");
        try {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            int cameraId = 0;
            boolean encontrouFrontId = false;
            // The loop keeps the last front-facing index it finds: with a back camera at 0 and a
            // front one at 1, cameraId becomes 1. Devices without a front camera use index 0.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, ci);
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    encontrouFrontId = true;
                }
            }
            /*********************************/
            /*****  Comando para ligar a CAMERA *****/
            /*********************************/
            mScannerView.startCamera(encontrouFrontId ? cameraId : 0); //ZXING
            manageHandlerCamera("startQRCode");
            STARTED_QRCODE = true;
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "startQRCode", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
            STARTED_QRCODE = false;
        }
    }

    // A sync is due once 30 minutes have passed since the last one, but only when a timestamp
    // exists and nothing else is busy (no sync, mark, password dialog, face loading or alert). The
    // text is parsed as "dd/MM/yyyy HH:mm": after a sync at 14:00, 14:29 gives false and 14:30
    // gives true. A parse failure is logged and gives false.
    private boolean needSync(String datahora_ult_sinc) {
        if ((datahora_ult_sinc != null && !datahora_ult_sinc.isEmpty()) && (!app.SYNCING && !REALIZING_MARCK &&
                (passwordDialog == null || !passwordDialog.isShowing()) && (mProgressFaces == null || !mProgressFaces.isShowing()) &&
                (alertOrBlockDialog == null || !alertOrBlockDialog.isShowing()))) {
            try {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
                LocalDateTime dataMaisMinutos = formatter.parseLocalDateTime(datahora_ult_sinc).plusMinutes(30);
                LocalDateTime horaAtualDispositivo = app.getDeviceHour();
                boolean sync = (horaAtualDispositivo.isEqual(dataMaisMinutos) || horaAtualDispositivo.isAfter(dataMaisMinutos));
                app.myPrintLog("minha", this.getClass().getSimpleName(), "needSync", "'horaAtualDispositivo' -> " + horaAtualDispositivo + "  >  'Proxima' -> " + dataMaisMinutos + " ::: " + sync, false, HomeActivity.this, false, Log.INFO);
                return sync;
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "needSync", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
            }
        }
        return false;
    }

    // The handlers are created once and reused, but both runnables are rebuilt. Posting runs the
    // first check immediately, and that check posts the sync itself when one is needed.
    private void activeHandlers() {
        try {
            if (handlerSynchronizate == null) {
                handlerSynchronizate = new Handler();
            }
            if (handlerNeedSyncAndValidateCamera == null) {
                handlerNeedSyncAndValidateCamera = new Handler();
            }
            //CHAMA O MÉTODO QUE IRÁ SINCRONIZAR
            runSynchronizate = runnSynchronization();
            //CHAMA O MÉTODO QUE IRÁ VERIFICAR SE NECESSITA FAZER SINCRONIZAÇÃO AUTOMATICAMENTE (A CADA 30 MINUTOS)
            runnNeedSyncAndValidateCamera = runnNeedSyncAndValidateCamera();
            handlerNeedSyncAndValidateCamera.post(runnNeedSyncAndValidateCamera);
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "activeHandlers > hSincronizacao", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Shared resume path for onResume and the periodic check. It rebinds widgets; with camera
    // permission it restarts the matching capture (face tracker reset and release, or startQRCode)
    // and starts the periodic handlers. Without permission it either requests it with code 20,
    // when a rationale should be shown, or shows the authorization message; both denied paths
    // return early. comeFromCallMyOnResume lets the next check re-add the preview.
    private void callMyOnResume(String from) {
        app.myPrintLog("minha", getClass().getSimpleName(), "callMyOnResume [" + from + "]", null, true, HomeActivity.this, true, Log.DEBUG);
        comeFromCallMyOnResume = true;
        instanciateComponents();
        if (device_tem_camera) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            20);
                } else {
                    // Only a call from onResume shows the message and starts the handlers, so the
                    // periodic check calling back here does not stack dialogs.
                    if (from.equalsIgnoreCase("onResume")) {
                        showMessageAuthCamera(HomeActivity.this);
                        activeHandlers(); //INICIALIZA OS HANDLER PARA FAZER A SINCRONIZAÇÃO AUTOMATICAMENTE
                    }
                }
                return;
            } else {
                //INICIA CAPTURA DA CAMERA
                if (app.ativouBiblioteca_FSDK && tipo_face) {
                    /*******************************/
                    /*********** FSDK **********/
                    /*****************************/
                    //QUANDO JÁ TEM LIBERADO A CAMERA
                    app.resetTrackerParameters(HomeActivity.this, sp);
                    callLiberateToCaptureFaces("callMyOnResume app.ativouBiblioteca_FSDK [" + from + "]");
                    // stopFaceQrCode may have hidden the preview; it is shown again here.
                    if (mPreview != null && mPreview.getVisibility() == View.GONE) {
                        mPreview.setVisibility(View.VISIBLE);
                    }
                } else if (mScannerView != null) {
                    /*********************/
                    /*****  ZXING *****/
                    /*******************/
                    startQRCode("callMyOnResume > deviceTemCamera");
                    if (mScannerView.getVisibility() == View.GONE) {
                        mScannerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    app.resetTrackerParameters(HomeActivity.this, sp);
                    callLiberateToCaptureFaces("callMyOnResume else [" + from + "]");
                }
            }
        } else {
            texto_falha_camera_tmp = "Não foi encontrada uma câmera para uso!";
        }
        activeHandlers(); //INICIALIZA OS HANDLER PARA FAZER A SINCRONIZAÇÃO AUTOMATICAMENTE
    }

    // Clears the paused flag, refreshes editor, and redirects to login on first access. cnf_layout
    // is compared with app.layoutAnterior, which is -1 until first set; a changed layout recreates
    // the activity so onCreate inflates the other layout file. Only an unchanged layout that may
    // be shown reaches callMyOnResume.
    @Override
    public void onResume() {
        super.onResume();
        app.myPrintLog("minha", getClass().getSimpleName(), "onResume", "SCREEN_PAUSED = false", true, HomeActivity.this, true, Log.WARN);
        SCREEN_PAUSED = false; // CONTROLE DE ESTADO DA APLICAÇÃO
        editor = sp.edit();
        //PESQUISA SE PRIMEIRO ACESSO
        if (sp.getBoolean("primeiroAcesso", true)) {
            Intent parentIntent = new Intent(HomeActivity.this, LoginActivity.class);// Navegar para a tela Login
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(parentIntent);
            finish();
        } else {
            try (ConfigDAO configDAO = new ConfigDAO(this)) {
                confApp = configDAO.getLocalConfigurations();
                if (app.layoutAnterior == -1) {
                    app.layoutAnterior = confApp.getCnf_layout();
                } else if (app.layoutAnterior != confApp.getCnf_layout()) {
                    app.layoutAnterior = confApp.getCnf_layout();
                    recreate();
                    return;
                }
                /*********************************/
                /**** VERIFICA SE DEVE EXIBIR LAYOUT ****/
                /*******************************/
                if (verifyIfIsntToShowLayout()) {
                    return;
                }
            }
            /*********************************/
            /**** EXECUTA METODOS ****/
            /*******************************/
            callMyOnResume("onResume");
        }
    }

    // Returns true when dontNeedLoadLayout rejects the current layout and orientation; layout two
    // then swaps the main panel for the "not shown" panel. Otherwise the main panel is shown and,
    // from API 35, the header takes the system bar insets as left, top and right margins.
    // Returning CONSUMED keeps those insets from reaching the header's children.
    private boolean verifyIfIsntToShowLayout() {
        ConstraintLayout cslExibe = findViewById(R.id.home_csl_exibe);
        ConstraintLayout cslNaoExibe = findViewById(R.id.home_csl_nao_exibe);

        if (dontNeedLoadLayout("onResume")) {
            if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_TWO) {
                if (cslExibe != null) {
                    cslExibe.setVisibility(View.GONE);
                }
                if (cslNaoExibe != null) {
                    cslNaoExibe.setVisibility(View.VISIBLE);
                }
            }
            return true;
        }

        if (cslExibe != null) {
            cslExibe.setVisibility(View.VISIBLE);
            ConstraintLayout clCabecalhoPrincipal = findViewById(R.id.inflate_cabecalho_principal);
            if ((clCabecalhoPrincipal != null) & (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)) {
                ViewCompat.setOnApplyWindowInsetsListener(clCabecalhoPrincipal, (v, windowInsets) -> {
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    mlp.leftMargin = insets.left;
                    mlp.topMargin = insets.top;
                    mlp.rightMargin = insets.right;
                    v.setLayoutParams(mlp);
                    return WindowInsetsCompat.CONSUMED;
                });
            }
        }
        if (cslNaoExibe != null) {
            cslNaoExibe.setVisibility(View.GONE);
        }

        return false;
    }

    /***********************************************************/
    /**** MÉTODO RESPONSAVEL POR MANIPULAR HANDLER SDK   ****/
    /*********************************************************/
    @SuppressLint("LongLogTag")
    private Runnable runnNeedSyncAndValidateCamera() {
        // Periodic check that every exit reschedules about 60 s later. It posts an automatic sync
        // when needSync is due, a "uQtd_face_down" entry exists, or "ult_cod_ped" holds a positive
        // code. Then it handles the camera: out of hours stops capture; the first run after
        // callMyOnResume re-adds the preview when there is no failure; a hidden or missing start
        // button is clicked or replaced by rerunning callMyOnResume. Finally, a face preview that
        // went hidden while idle is added back.
        return () -> {
            try {
                String data_sinc = sp.getString("datahora_ult_sinc", "");
                // A non-numeric "ult_cod_ped" makes parseInt throw, which skips the camera steps;
                // the catch still reschedules.
                if (needSync(data_sinc) || sp.contains("uQtd_face_down") || (sp.contains("ult_cod_ped") && Integer.parseInt(sp.getString("ult_cod_ped", "0")) > 0)) {
                    Log.d("minha", "[HomeActivity] > chamando hSincronizacao!!!");
                    handlerSynchronizate.postDelayed(runSynchronizate, DELAY_SYNC_AUTOMATICALLY);
                }
                /********************************************************************************/
                //validar a 'OPERAÇÃO DA CAMERA'
                if (cameraIsGetOutHourOfOperation()) {
                    texto_falha_camera = getResources().getString(R.string.fora_horario);
                    comeFromCallMyOnResume = false;
                    stopFaceQrCode("runnNeedSyncAndValidateCamera > cameraForaHorarioOperacao()");
                    reschedule("cameraForaHorarioOperacao");
                    return;
                } else if (comeFromCallMyOnResume) {
                    comeFromCallMyOnResume = false;
                    if (texto_falha_camera == null && texto_falha_camera_tmp == null) {
                        if (mProgressFaces == null || !mProgressFaces.isShowing()) {
                            add_mPreview_inScreen("runnNeedSyncAndValidateCamera > vemDoChamaMyOnResume");
                        }
                        defineTextAndVisibilityTtvFalhas("", ttvFalhas.getVisibility() == View.VISIBLE ? View.GONE : -1);
                    }
                    reschedule("comeFromCallMyOnResume");
                    return;
                } else if (!(mBtnIniciaFaceQrCode != null && mBtnIniciaFaceQrCode.getVisibility() == View.VISIBLE &&
                        (texto_falha_camera == null || !texto_falha_camera.equals(getResources().getString(R.string.fora_horario))))) {
                    // Reached when the button is null or hidden, or when the failure is the
                    // out-of-hours message. Clicking it reruns eaIniciarFaceQrCode's checks and
                    // the stored failure is cleared.
                    if (mBtnIniciaFaceQrCode != null) {
                        /*******************************/
                        /**** EXECUTA MÉTODOS ****/
                        /*****************************/
                        //INICIAR A CAMERA
                        mBtnIniciaFaceQrCode.performClick();
                        texto_falha_camera = null;
                        defineTextAndVisibilityTtvFalhas("", ttvFalhas.getVisibility() == View.VISIBLE ? View.GONE : -1);
                        reschedule("!botao_visivel");
                        return;
                    } else {
                        callMyOnResume("runnNeedSyncAndValidateCamera");
                        defineTextAndVisibilityTtvFalhas(texto_falha_camera_tmp, View.VISIBLE);
                    }
                }
                // The preview was added but is not on screen while the start button is gone and no
                // failure or face loading is pending, so it is put back and capture is released.
                if (mPreview != null && !mPreview.isShown()) {
                    //O COMPONENTE JÁ FOI ADICIONADO NA TELA E DE ALGUMA FORMA FICOU OCULTO
                    if (mBtnIniciaFaceQrCode != null && mBtnIniciaFaceQrCode.getVisibility() == View.GONE &&
                            texto_falha_camera == null && texto_falha_camera_tmp == null && ((mProgressFaces == null || !mProgressFaces.isShowing()))) {
                        add_mPreview_inScreen("runnNeedSyncAndValidateCamera > NOT mPreview.isShown");
                        callLiberateToCaptureFaces("runnNeedSyncAndValidateCamera > NOT mPreview.isShown");
                    }
                }
                reschedule("FINAL T/C");
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "runnNeedSyncAndValidateCamera", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
                reschedule("Exception T/C");
            }
        };
    }

    // Cancels the pending check and posts a new one after TIME_NO_ACTION_CAMERA, so this path
    // keeps a single check queued.
    private void reschedule(String from) {
        try {
            disableHandlerNeedSyncAndValidateCamera("reschedule");
            /********************************/
            /**** RESCHEDULE - AUTO ****/
            /******************************/
            handlerNeedSyncAndValidateCamera = new Handler();
            runnNeedSyncAndValidateCamera = runnNeedSyncAndValidateCamera();
            handlerNeedSyncAndValidateCamera.postDelayed(runnNeedSyncAndValidateCamera, TIME_NO_ACTION_CAMERA);
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "reschedule [" + from + "]", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    /***************************************************/
    /**** MÉTODO RESPONSAVEL POR CHAMAR SINCRONIZAÇÃO  ****/
    /**************************************************/
    private Runnable runnSynchronization() {
        // Records the automatic sync as the last action before starting it, and passes false where
        // the manual menu path passes true.
        return () -> {
            try (ConfigDAO configDAO = new ConfigDAO(this)) {
                configDAO.setLastAction(LAST_ACTION.AUTOMATIC_SYNC);
                synchronize = new Synchronize(HomeActivity.this, HomeActivity.this, sp.getString("ChaveAcesso", ""), sp.getString("CodTerminal", ""), false);
                synchronize.sincronizaGeral("runnSynchronization");
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "runnSynchronization", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
            }
        };
    }

    // Returning from a stopped state clears the pause and marking flags, closes any leftover
    // password or alert dialog, and resets the status line, icon and border to idle. Layout one
    // shows the keypad; layout two hides the keypad wrapper if it was open.
    @Override
    protected void onRestart() {
        super.onRestart();
        app.myPrintLog("minha", getClass().getSimpleName(), "onRestart", "SCREEN_PAUSED = false", true, HomeActivity.this, true, Log.WARN);
        SCREEN_PAUSED = false; // CONTROLE DE ESTADO DA APLICAÇÃO
        REALIZING_MARCK = false;

        MyApplication.getInstance().quantityTemplatesInTheMemoryTemplateFaces(HomeActivity.this, true, "onRestart");
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }
        if (alertOrBlockDialog != null && alertOrBlockDialog.isShowing()) {
            alertOrBlockDialog.dismiss();
        }
        if (ttvStatus != null) {
            ttvStatus.setText("");
            ttvStatus.setHint(getHintStatusInicial());
        }
        setColor_Icon_Sound_Status(android.R.color.black, -1, false, -1, tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_ONE ? R.drawable.bf_default : setBorder(-1));
        /*** EXIBE O TECLADO ***/
        if (KINDS_OF_LAYOUTS.LAYOUT_ONE == tipo_layoutDefinido) {
            adjustLayout(LAYOUTS.EXIBIR_TECLADO);
        } else if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_TWO) {
            if (mLayoutTecladoAcoesMarcacao != null && mLayoutTecladoAcoesMarcacao.getVisibility() == View.VISIBLE) {
                adjustLayout(LAYOUTS.ESCONDER_TECLADO_ACOESMARCACAO);
            }
        }
    }

    // Stops capture and cancels an ongoing mark (status CANCEL, no sound) only when the
    // idle-camera timer is active. It then removes every periodic callback and the MarcacaoHelper
    // test timer, so nothing fires while paused. The hidden settings panel state is persisted, and
    // STARTED_QRCODE is reset so startQRCode reopens the camera on return.
    @Override
    public void onPause() {
        super.onPause();
        app.myPrintLog("minha", getClass().getSimpleName(), "onPause", "SCREEN_PAUSED = true", true, HomeActivity.this, true, Log.WARN);
        SCREEN_PAUSED = true; // CONTROLE DE ESTADO DA APLICAÇÃO
        try {
            //PESQUISA SE O HANDLER DE PROCESSAMENTO DE FRAMES ESTA ATIVO
            if (handlerCamera != null) {
                //PARA A CAPTURA DE FACE E QR CODE
                runOnUiThread(() -> stopFaceQrCode("onPause"));
                //STATUS = CANCELADO E SEM SOM
                cancelMarck(STATUS_MARCK.CANCEL, null, "onPause");
            }
            if (handlerData != null) {
                handlerData.removeCallbacks(runnableData);
                handlerData = null;
                runnableData = null;
            }
            if (handlerHora != null) {
                handlerHora.removeCallbacks(runnableHora);
                handlerHora = null;
                runnableHora = null;
            }
            disableHandlerSynchronizate("onPause");
            disableHandlerNeedSyncAndValidateCamera("onPause");
            if (marcacaoHelper != null && marcacaoHelper.handlerTeste != null) {
                marcacaoHelper.handlerTeste.removeCallbacks(marcacaoHelper.runnTeste);
                marcacaoHelper.handlerTeste = null;
                marcacaoHelper.runnTeste = null;
            }
            // editor is otherwise only assigned in onResume.
            if (editor == null) {
                sp = getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
                editor = sp.edit();
            }
            editor.putBoolean("exibe_configuracoes_camera", false);
            if (editor.commit() && mCslConfiguracoes != null) {
                mCslConfiguracoes.setVisibility(View.GONE);
            }

            STARTED_QRCODE = false;
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "onPause", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Turns capture off. It cancels the idle-camera and confirmation timers, then stops the
    // scanner in QR mode, or pauses frame processing and hides the preview in face mode.
    // Afterwards the start button returns when there is no failure, and the failure text is shown
    // otherwise; without a camera, only the failure text is shown.
    private void stopFaceQrCode(String from) {
        try {
            disableHandlerCamera("stopFaceQrCode [" + from + "]");

            disableHandlerConfirmMarck("stopFaceQrCode [" + from + "]");
            //DESLIGA A CAMERA
            if (device_tem_camera) {
                if (!tipo_face) {
                    //ZXING - QUANDO FOR VALIDAR QRCODE
                    if (mScannerView != null) {
                        try {
                            mScannerView.stopCamera();
                            mScannerView.setVisibility(View.GONE);
                            STARTED_QRCODE = false;
                        } catch (Exception ignore) {
                        }
                    }
                } else {
                    if (mDraw != null) {
                        /***********************************************/
                        /****** PAUSANDO FRAMES ******/
                        /****************************************/
                        app.pauseProcessFrames(this, mDraw, "stopFaceQrCode [" + from + "]");
                        mDraw.invalidate();
                    }
                    if (mPreview != null && mPreview.getVisibility() == View.VISIBLE) {
                        mPreview.mFinished = true;
                        mPreview.setVisibility(View.GONE);
                    }
                }
                //SEM FALHA EXIBE O BOTAO DE INICIAR, SENAO EXIBE A FALHA
                if (texto_falha_camera == null) {
                    showOrHideComponentsAuxCamera(true, "stopFaceQrCode");
                } else if (ttvFalhas != null) {
                    defineTextAndVisibilityTtvFalhas(texto_falha_camera, View.VISIBLE);
                }
                TextView teste = findViewById(R.id.home_ttv_teste_captura);
                if (teste != null) {
                    teste.setText("");
                }
            } else {
                showOrHideComponentsAuxCamera(false, "stopFaceQrCode");
                if (ttvFalhas != null) {
                    defineTextAndVisibilityTtvFalhas(texto_falha_camera, View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "stopFaceQrCode", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    /**********************************************/
    /**** MÉTODO RESPONSAVEL POR MANIPULAR TECLADO ****/
    /**********************************************/
    private View.OnClickListener eaBtnTecladoClick() {
        // Every key cancels the 10 s keypad auto-return. Digits go to numbersOfKeyboard, and Clear
        // cancels the mark unless the confirmation progress is showing. OK works in two phases,
        // chosen by validouCrachaOuCPF. First, the typed badge is looked up and checked for keypad
        // permission; on acceptance a 7.5 s confirmation timer starts and the hint asks for the
        // password. Second, the password is checked and, if correct, the confirm button is clicked
        // with the person code in its tag.
        return view -> {
            myRemoveHandlerTeclado();
            try (PedestreDAO pedestreDAO = new PedestreDAO(HomeActivity.this)) {
                if (view.getId() == R.id.home_tec_zero) {
                    numbersOfKeyboard("0");
                } else if (view.getId() == R.id.home_tec_um) {
                    numbersOfKeyboard("1");
                } else if (view.getId() == R.id.home_tec_dois) {
                    numbersOfKeyboard("2");
                } else if (view.getId() == R.id.home_tec_tres) {
                    numbersOfKeyboard("3");
                } else if (view.getId() == R.id.home_tec_quatro) {
                    numbersOfKeyboard("4");
                } else if (view.getId() == R.id.home_tec_cinco) {
                    numbersOfKeyboard("5");
                } else if (view.getId() == R.id.home_tec_seis) {
                    numbersOfKeyboard("6");
                } else if (view.getId() == R.id.home_tec_sete) {
                    numbersOfKeyboard("7");
                } else if (view.getId() == R.id.home_tec_oito) {
                    numbersOfKeyboard("8");
                } else if (view.getId() == R.id.home_tec_nove) {
                    numbersOfKeyboard("9");
                } else if (view.getId() == R.id.home_tec_limpa) {
                    if (mPrgMarcacao.getVisibility() != View.VISIBLE) {
                        app.myPrintLog("minha", getClass().getSimpleName(), "eaBtnTecladoClick", "home_tec_limpa", true, HomeActivity.this, false, Log.DEBUG);
                        if (mDraw != null) {
                            app.pauseProcessFrames(HomeActivity.this, mDraw, "HomeActivity home_tec_limpa");
                            mDraw.invalidate();
                        }
                        cancelMarck(STATUS_MARCK.CANCEL, "S", "home_tec_limpa");
                    }
                } else if (view.getId() == R.id.home_tec_ok) {
                    if (!ttvStatus.getText().toString().isEmpty()) {
                        if (!validouCrachaOuCPF) {
                            cracha = ttvStatus.getText().toString();
                            codPedestreTcl = validateCracha(pedestreDAO);
                            if (codPedestreTcl == 0) {
                                alterStatus(STATUS_MARCK.NOT_IDENTIFIED, true, "S", false, "#1 eaBtnTecladoClick codPedestreTcl {CRACHA=" + cracha + "}");
                            } else {
                                if (!pedestreDAO.ifKeyboardIsEnabled(String.valueOf(codPedestreTcl))) {
                                    alterStatus(STATUS_MARCK.KEYBOARD_DISABLED, true, "S", false, "#1 eaBtnTecladoClick ifKeyboardIsEnabled {COLABORADOR=" + codPedestreTcl + "}");
                                } else {
                                    validouCrachaOuCPF = true;
                                    /**********/
                                    /** HANDLER PARA STATUS **/
                                    enableHandlerConfirmMarck("eaBtnTecladoClick");
                                    /**********/
                                    if (ttvStatus != null && !TESTANDO) {
                                        ttvStatus.setText("");
                                    }
                                    nomePedestre = pedestreDAO.getName(String.valueOf(codPedestreTcl));
                                    if (ttvStatus != null) {
                                        ttvStatus.setHint(nomePedestre.isEmpty() ? getResources().getString(R.string.hint_status_senha) : (nomePedestre.split(" ")[0] + ", " + getResources().getString(R.string.hint_status_senha)));
                                    }
                                }
                            }
                        } else {
                            if (codPedestreTcl == 0) {
                                alterStatus(STATUS_MARCK.NOT_IDENTIFIED, true, "S", false, "#2 eaBtnTecladoClick codPedestreTcl {CRACHA=" + cracha + "}");
                            } else {
                                /************** LOGIN **************/
                                boolean testSenha = pedestreDAO.checkSenha(String.valueOf(codPedestreTcl), senha);
                                /***********************************/
                                if (!testSenha) {
                                    // A wrong password keeps the badge accepted (allClean is
                                    // false), so only the password has to be retyped.
                                    senha = "";
                                    alterStatus(STATUS_MARCK.INVALID_PASSWORD, false, "S", false, "eaBtnTecladoClick checkSenha {COLABORADOR=" + codPedestreTcl + "}");
                                } else {
                                    if (mBtnConfirmaMarcacao != null) {
                                        // Cleared first because eaConfirmMarck ignores clicks
                                        // while a status return is pending.
                                        TRIGGER_HANDLER_MARCK = false;
                                        mBtnConfirmaMarcacao.setTag(codPedestreTcl);//pedestre
                                        mBtnConfirmaMarcacao.performClick();
                                    }
                                }
                            }
                        }
                    }
                } else if (view.getId() == R.id.home_tec_corrige) {
                    // Each password digit adds one asterisk, so removing one character from the
                    // text and one from senha keeps the two in step. In the badge phase senha is
                    // empty and only the text shrinks.
                    if (!ttvStatus.getText().toString().isEmpty()) { //só apaga se houver algo digitado
                        String ttvText = ttvStatus.getText().toString();
                        ttvText = ttvText.substring(0, ttvText.length() - 1);
                        ttvStatus.setText(ttvText);
                        if (senha != null && !senha.isEmpty()) {
                            senha = senha.substring(0, senha.length() - 1); //removendo o ultimo caracter da string
                        }
                    }
                }
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "eaBtnTecladoClick", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
            }
        };
    }

    // Routes a digit by phase. Before the badge is accepted, the digit is appended to the visible
    // text and capture stops; for example "12" plus "3" becomes "123". Afterwards it is appended
    // to senha, an asterisk is shown, and the confirmation timeout is cancelled, so entering the
    // password has no deadline. The beep plays only when sounds are enabled.
    private void numbersOfKeyboard(String digito) {
        try {
            //emite um beep quando for pressionado uma tecla do teclado
            if (som_conf && tone != null) {
                tone.startTone(ToneGenerator.TONE_CDMA_ONE_MIN_BEEP, 120); //emite um beep
            }
            if (!validouCrachaOuCPF) {
                //não foi digitado nenhum cracha ou cpf
                ttvStatus.setText(String.format("%s" + digito, ttvStatus.getText()));
                if (mPreview != null && mPreview.getVisibility() == View.VISIBLE) {
                    stopFaceQrCode("numbersOfKeyboard");
                } else if (mScannerView != null) {
                    mScannerView.stopCameraPreview();
                }
            } else {
                disableHandlerConfirmMarck("numbersOfKeyboard");
                senha += digito;
                ttvStatus.setText(String.format("%s*", ttvStatus.getText())); //mascara a senha com asterisco
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "numbersOfKeyboard", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    /***********************************************************/
    /**** MÉTODO RESPONSAVEL POR MANIPULAR INICIAR BOTÃO ****/
    /*********************************************************/
    private View.OnClickListener eaIniciarFaceQrCode() {
        // Face mode (mPreview present) with no manual sync and no open dialog: if within hours and
        // idle (no text, initial hint, nothing validated), the preview is shown and capture
        // released; out of hours, capture stops and the message shows. A blocked face branch falls
        // through to the QR section, where the null scanner ends the click. In QR mode the failure
        // is cleared and, when nothing is typed, the button is hidden and the scanner started.
        return view -> {
            try {
                if (SCREEN_PAUSED) {
                    return;
                }
                if ((mPreview != null && !app.SYNCING_MANUALLY) && (passwordDialog == null || !passwordDialog.isShowing()) &&
                        (mProgressFaces == null || !mProgressFaces.isShowing()) && (alertOrBlockDialog == null || !alertOrBlockDialog.isShowing())) {
                    if (!cameraIsGetOutHourOfOperation() && ttvStatus != null && ttvStatus.getText().toString().isEmpty() && !ttvStatus.getHint().toString().isEmpty() &&
                            ttvStatus.getHint().toString().equalsIgnoreCase(getHintStatusInicial()) && !validouCrachaOuCPF) {
                        // Set the camera to start preview
                        showOrHideComponentsAuxCamera(false, "eaIniciarFaceQrCode !cameraForaHorarioOperacao()");
                        adjustLayout(tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_ONE ? LAYOUTS.EXIBIR_TECLADO : LAYOUTS.ESCONDER_TECLADO_ACOESMARCACAO);

                        if (!mPreview.isShown()) {
                            add_mPreview_inScreen("eaIniciarFaceQrCode !mPreview.isShown()");
                        } else if (mPreview.getVisibility() != View.VISIBLE) {
                            mPreview.setVisibility(View.VISIBLE);
                            if (!REALIZING_MARCK) {
                                callLiberateToCaptureFaces("eaIniciarFaceQrCode > mPreview.getVisibility() != View.VISIBLE");
                            }
                        } else if (!REALIZING_MARCK) {
                            callLiberateToCaptureFaces("eaIniciarFaceQrCode > else");
                        }
                        if (ttvFalhas != null) {
                            texto_falha_camera = null;
                            defineTextAndVisibilityTtvFalhas("", ttvFalhas.getVisibility() == View.VISIBLE ? View.GONE : -1);
                        }
                        return;
                    }
                    if (cameraIsGetOutHourOfOperation()) {
                        texto_falha_camera = getResources().getString(R.string.fora_horario);
                        stopFaceQrCode("eaIniciarFaceQrCode > cameraForaHorarioOperacao");
                        if (ttvFalhas != null) {
                            defineTextAndVisibilityTtvFalhas(texto_falha_camera, View.VISIBLE);
                        }
                    }
                    return;
                }

                if (cameraIsGetOutHourOfOperation() || mScannerView == null) {
                    // The text becomes the stored failure or empty. The banner is hidden only when
                    // it is visible and there is no failure; otherwise -1 keeps its visibility.
                    if (ttvFalhas != null) {
                        defineTextAndVisibilityTtvFalhas(texto_falha_camera != null ? texto_falha_camera : "",
                                ttvFalhas.getVisibility() == View.VISIBLE && texto_falha_camera == null ? View.GONE : -1);
                        return;
                    }
                    showOrHideComponentsAuxCamera(true, "eaIniciarFaceQrCode");
                    return;
                }

                texto_falha_camera = null;

                if (ttvStatus != null && ttvStatus.getText().toString().isEmpty()) {
                    view.setVisibility(View.GONE);//esconde o botao iniciar para não dar dois cliques sem querer
                    if (ttvIniciarFaceQrCode != null) {
                        ttvIniciarFaceQrCode.setVisibility(View.GONE);
                    }

                    if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_TWO) {
                        adjustLayout(LAYOUTS.ESCONDER_TECLADO_ACOESMARCACAO);
                    }
                    /**********************************************/
                    /**** MÉTODO RESPONSAVEL POR MANIPULAR ZXING - QRCODE ****/
                    /*********************************************/

                    startQRCode("eaIniciarFaceQrCode");

                    if (mScannerView.getVisibility() == View.GONE) {
                        mScannerView.setVisibility(View.VISIBLE);
                    }
                    // startQRCode already armed the timer; one is created only when none is
                    // pending, so this second call leaves it as it is.
                    manageHandlerCamera("eaIniciarFaceQrCode");
                }
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "eaIniciarFaceQrCode", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
            }
        };
    }

    // Releases face capture 750 ms later, but only when the preview is on screen and the status
    // hint is still the initial one, meaning no identification is under way. The delayed step
    // skips the release while paused but still calls manageHandlerCamera. If the checks throw, for
    // example because ttvStatus is null, capture is released immediately instead.
    private void callLiberateToCaptureFaces(String tipo) {
        try {
            if (mPreview != null && mPreview.isShown() && ttvStatus.getHint().equals(getHintStatusInicial())) {
                new Handler().postDelayed(() -> {
                    if (mDraw != null && !SCREEN_PAUSED) {
                        liberateToCaptureFaces(HomeActivity.this, mPreview, mDraw, "callLiberateToCaptureFaces [" + tipo + "]", REALIZING_MARCK);
                    }
                    manageHandlerCamera("callLiberateToCaptureFaces [" + tipo + "]");
                }, TIME_START_CAPTURE_AGAIN);
            }
        } catch (Exception ex) {
            if (mDraw != null && !SCREEN_PAUSED) {
                liberateToCaptureFaces(HomeActivity.this, mPreview, mDraw, "HomeActivity callLiberateToCaptureFaces T/C", REALIZING_MARCK);
            }
        }
    }

    /*********************************/
    /**** LEITURA DE QRCODE/FACE ****/
    /*******************************/
    @Override
    public void handleResult(Result rawResult) {
        // ZXing calls this for each decoded code; it acts only while nothing is typed. The text
        // must be "code;CPF": "123;12345678901" looks up person 123's stored CPF, strips "." and
        // "-" ("123.456.789-01" becomes "12345678901"), and compares it with the second field. A
        // single field or a mismatch gives NOT_IDENTIFIED, and a missing CPF gives
        // CPF_NOT_FOUNDED. A match also needs keypad permission before eaFaceOrQrCodeValidated.
        // The scanner resumes later in alterStatus.
        try (PedestreDAO pedestreDAO = new PedestreDAO(this)) {
            if (ttvStatus == null || ttvStatus.getText().toString().isEmpty()) {
                /**** CAPTURA AUTOMATICAMENTE ****/
                app.myPrintLog("minha", getClass().getSimpleName(), "handleResult", rawResult.getText(), false, HomeActivity.this, false, Log.DEBUG);
                String[] campos = rawResult.getText().split(";");
                if (campos.length <= 1) {
                    /********************/
                    /*** STATUS = NÃO IDENTIFICADO ***/
                    /********************/
                    cancelMarck(STATUS_MARCK.NOT_IDENTIFIED, "S", "handleResult campos.length <= 1");
                } else {
                    String cpfRes = pedestreDAO.getCPF(campos[0]); //'campos[0]' é o 'CD_PEDESTRE' e 'campos[1]' o 'NR_CPF'
                    if (cpfRes != null && !cpfRes.isEmpty()) {
                        cpfRes = cpfRes.replace(".", "");
                        cpfRes = cpfRes.replace("-", "");
                        if (cpfRes.equals(campos[1])) {
                            if (!pedestreDAO.ifKeyboardIsEnabled(campos[0])) {
                                alterStatus(STATUS_MARCK.KEYBOARD_DISABLED, true, "S", false, "handleResult !seTecladoHabilitado");
                                return;
                            }
                            /********************/
                            /*** CPF VALIDADO ***/
                            /********************/
                            validouCrachaOuCPF = true;
                            // A non-numeric code fails here, after the CPF matched; the exception
                            // is logged and no status is shown.
                            codPedestreTcl = Integer.parseInt(campos[0]);
                            eaFaceOrQrCodeValidated(String.valueOf(codPedestreTcl), KIND_MARCK.QR_CODE);
                        } else {
                            cancelMarck(STATUS_MARCK.NOT_IDENTIFIED, "S", "handleResult cpfRes");
                        }
                    } else {
                        /********************/
                        /*** STATUS = CPF NÃO ENCONTRADO ***/
                        /********************/
                        cancelMarck(STATUS_MARCK.CPF_NOT_FOUNDED, "S", "handleResult cpfRes == null");
                    }
                }
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "handleResult", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    /**************************/
    /****** PEDESTRE OK *******/
    /************************/
    public void eaFaceOrQrCodeValidated(String codPed, KIND_MARCK tipoMarcacao) {
        // Second step after an identification. When no confirmation is required (facial with
        // cnf_exgToque off, or QR with cnf_exgSenha off), the confirm button is clicked at once
        // with the code in its tag. Otherwise facial shows confirm and cancel buttons with the
        // first name and success color, sound and border, and QR opens the keypad for the
        // password. Both start the 7.5 s confirmation timeout. With no config loaded, the
        // confirmation path is always taken.
        try (PedestreDAO pedestreDAO = new PedestreDAO(this)) {
            app.myPrintLog("minha", getClass().getSimpleName(), "eaFaceOrQrCodeValidated...", "COLABORADOR=" + codPed, true, HomeActivity.this, true, Log.DEBUG);

            nomePedestre = pedestreDAO.getName(codPed);
            if (((tipoMarcacao == KIND_MARCK.FACIAL && (confApp != null && !confApp.isCnf_exgToque())) || (tipoMarcacao == KIND_MARCK.QR_CODE && confApp != null && !confApp.isCnf_exgSenha()))) {
                app.myPrintLog("minha", getClass().getSimpleName(), "eaFaceOrQrCodeValidated", "SEM EXIGÊNCIA DE CONFIRMAÇÃO, CONTINUANDO MARCAÇÃO...", true, HomeActivity.this, false, Log.DEBUG);
                gTipo_marcacao = tipoMarcacao == KIND_MARCK.FACIAL;
                if (mBtnConfirmaMarcacao != null) {
                    TRIGGER_HANDLER_MARCK = false;
                    mBtnConfirmaMarcacao.setTag(codPed);
                    mBtnConfirmaMarcacao.performClick();
                }
            } else {
                app.myPrintLog("minha", getClass().getSimpleName(), "eaFaceOrQrCodeValidated", "AGUARDANDO CONFIRMAÇÃO DA MARCAÇÃO...", true, HomeActivity.this, false, Log.DEBUG);
                switch (tipoMarcacao) {
                    case FACIAL:
                        if (nomePedestre != null && !nomePedestre.isEmpty()) {
                            String nomePedestreCF = nomePedestre.split(" ")[0];
                            if (ttvStatus != null) {
                                ttvStatus.setHint(nomePedestreCF + ", CONFIRME A MARCAÇÃO!");
                            }
                            if (ttvNomeConfirmacaoMarcacao != null) {
                                ttvNomeConfirmacaoMarcacao.setText(String.format(Locale.getDefault(), "%s, %s", nomePedestreCF, getResources().getString(R.string.confirme_marcacao)));
                            }
                        } else {
                            if (ttvStatus != null) {
                                ttvStatus.setHint(getResources().getString(R.string.confirme_marcacao));
                            }
                            if (ttvNomeConfirmacaoMarcacao != null) {
                                ttvNomeConfirmacaoMarcacao.setText(getResources().getString(R.string.confirme_marcacao));
                            }
                        }
                        gTipo_marcacao = true;
                        setColor_Icon_Sound_Status(R.color.stt_sucesso, R.drawable.stt_su, true, R.raw.som_su, setBorder(2));
                        adjustLayout(LAYOUTS.EXIBIR_BOTOES);
                        if (mBtnConfirmaMarcacao != null) {
                            mBtnConfirmaMarcacao.setTag(codPed);
                        }
                        enableHandlerConfirmMarck("eaFaceOrQrCodeValidated");
                        break;
                    case QR_CODE:
                        if (nomePedestre != null && !nomePedestre.isEmpty()) {
                            String nomePedestreCF = nomePedestre.split(" ")[0];
                            if (ttvStatus != null) {
                                ttvStatus.setHint(nomePedestreCF + ", DIGITE SUA SENHA E CONFIRME");
                            }
                        } else if (ttvStatus != null) {
                            ttvStatus.setHint("DIGITE SUA SENHA E CONFIRME");
                        }
                        gTipo_marcacao = false;
                        setColor_Icon_Sound_Status(R.color.stt_sucesso, R.drawable.stt_su, true, R.raw.som_su, 0);
                        adjustLayout(LAYOUTS.EXIBIR_TECLADO);
                        enableHandlerConfirmMarck("eaFaceOrQrCodeValidated");
                        break;
                }
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "eaFaceOrQrCodeValidated", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    /*************************************************/
    /**** VALIDA AS CONFIGURAÇÕES AUTOMÁTICAS ****/
    /***********************************************/
    private boolean validateAutomaticsConfigurations(String pedestre) {
        // Reads Android's automatic date and time-zone settings, treating a missing setting as 1.
        // Automatic time off fails at once; automatic time zone off fails only when the terminal
        // has no uf_complemento. A tipo_bloq_horario_invalido of 0 calls showAlertDialog with the
        // person code, and any other value calls showBlockDialog. Returning false stops the mark.
        try (ConfigDAO dbConfigDAO = new ConfigDAO(HomeActivity.this)) {
            Config confApp = dbConfigDAO.getDatabaseData(dbConfigDAO.getReadableDatabase());
            int tipo_block = confApp.getTipo_bloq_horario_invalido();

            final int AUTO_TIME = Settings.Global.getInt(HomeActivity.this.getContentResolver(), Settings.Global.AUTO_TIME, 1);
            final int AUTO_TIME_ZONE = Settings.Global.getInt(HomeActivity.this.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
            int dwLogType = Log.ERROR;
            if (AUTO_TIME == 1 && AUTO_TIME_ZONE == 1) {
                dwLogType = Log.DEBUG;
            }
            app.myPrintLog("minha", getClass().getSimpleName(), "validateAutomaticsConfigurations", "AUTO_TIME=" + AUTO_TIME + " :: AUTO_TIME_ZONE=" + AUTO_TIME_ZONE, true, HomeActivity.this, false, dwLogType);

            if (AUTO_TIME != 1) {
                if (tipo_block == 0) {
                    marcacaoHelper.showAlertDialog(STATUS_MARCK.AUTOMATIC_DATE, pedestre);
                } else {
                    marcacaoHelper.showBlockDialog(STATUS_MARCK.AUTOMATIC_DATE);
                }
                return false;
            } else {
                try (TerminalDAO terminalDAO = new TerminalDAO(this)) {
                    Terminal terminal = terminalDAO.getDatabaseData(terminalDAO.getReadableDatabase());
                    if (terminal.getUf_complemento() == null && AUTO_TIME_ZONE != 1) {
                        if (tipo_block == 0) {
                            marcacaoHelper.showAlertDialog(STATUS_MARCK.AUTOMATIC_FUSE_TIME, pedestre);
                        } else {
                            marcacaoHelper.showBlockDialog(STATUS_MARCK.AUTOMATIC_FUSE_TIME);
                        }
                        return false;
                    }
                }
                return true;
            }
        }
    }

    // Stamps the mark with the device clock: the date as yyyy-MM-dd, the time with seconds forced
    // to 00 (14:07:42 becomes 14:07:00), and the zone with pattern "ZZZZ". It then passes "N" to
    // callRealizeMarck, where the server-time path passes "S".
    public void eaContinuarConfiguracoesAutomaticas(String codPed) {
        dataPonto = formatDate(new Date().getTime(), "yyyy-MM-dd");
        horaPonto = formatDate(new Date().getTime(), "HH:mm:00");
        utc = formatDate(new Date().getTime(), "ZZZZ"); //Utc do Aparelho
        //GRAVA MARCACAO OFFLINE E MOSTRA NA TELA
        if (marcacaoHelper != null) {
            marcacaoHelper.callRealizeMarck("N", codPed, checkSerial(sp, HomeActivity.this));
        }
    }

    // Claims this confirmation's one mark: true for the first caller, false once a mark has gone.
    // The lock keeps the main thread and the request thread from both passing.
    private synchronized boolean reservaMarcacao() {
        boolean primeiro = !jaMarcou;
        jaMarcou = true;
        return primeiro;
    }

    /*****************************************/
    /**** MÉTODO PARA COLETAR A HORA DO DISPOSITIVO ****/
    /***************************************/
    private void doMarckWithHourOfDevice(String codPed, String motivo) {
        // VERIFICA SE JA FOI CHAMADO PELO MOTIVO DO MÉTODO
        if (!reservaMarcacao()) {
            // Every fallback lands here, including the server-time timeout and the request
            // thread's failure branches, so only the first of them (or the request thread's
            // server-time mark) proceeds for each confirmation.
            app.myPrintLog("minha", getClass().getSimpleName(), "doMarckWithHourOfDevice", "JA CHAMOU PELO MOTIVO ACIMA!", true, HomeActivity.this, false, Log.DEBUG);
            return;
        }

        //se chamou pela hora do servidor, remover o handler
        if (handlerHoraServidor != null) {
            app.myPrintLog("minha", getClass().getSimpleName(), "doMarckWithHourOfDevice", "removeCallbacks handlerHoraServidor!", true, HomeActivity.this, false, Log.DEBUG);
            handlerHoraServidor.removeCallbacks(runnableHoraServidor);
        }

        // Falls back to the device clock. It cancels the server-time timeout if one is pending
        // and, when the config requires automatic date and zone, validates them first. A failed
        // validation stops here, with the dialog raised by validateAutomaticsConfigurations left
        // showing. Otherwise eaContinuarConfiguracoesAutomaticas records the mark. This can run on
        // the request worker thread, not only on the main thread.
        try {
            app.myPrintLog("minha", getClass().getSimpleName(), "doMarckWithHourOfDevice", motivo, true, HomeActivity.this, false, Log.DEBUG);

            boolean continuaQuery = true;
            try (ConfigDAO configDAO = new ConfigDAO(this)) {
                Config confApp = configDAO.getLocalConfigurations();
                if (confApp.isCnf_exigir_data_fuso_automaticos()) {
                    //VALIDA SE CONFIGURAÇÕES AUTOMÁTICAS ESTÃO LIGADAS (HORA e UTC)
                    continuaQuery = validateAutomaticsConfigurations(codPed);
                }
            }

            if (continuaQuery) {
                //GRAVA MARCACAO OFFLINE E MOSTRA NA TELA
                eaContinuarConfiguracoesAutomaticas(codPed);
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "doMarckWithHourOfDevice", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    /********************/
    /**** MARCACAO ****/
    /******************/
    public void cancelMarck(STATUS_MARCK status, String playSound, String from) {
        // Resets the mark state immediately, then hides the progress and shows the status on the
        // UI thread; a null status only resets. A playSound of "S" plays the status sound, while
        // "N" or null stays silent.
        try {
            resetVariables();
            runOnUiThread(() -> {
                showOrHideProgress(false);
                if (status != null) {
                    alterStatus(status, true, playSound, false, "cancelMarck [" + from + "]");
                }
            });
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "cancelMarck", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Ends the marking flag, empties the timestamps and cancels the confirmation timeout.
    public void resetVariables() {
        try {
            REALIZING_MARCK = false;
            dataPonto = "";
            horaPonto = "";
            utc = "";
            if (mLayoutTecladoAcoesMarcacao != null && mLayoutTecladoAcoesMarcacao.getVisibility() == View.VISIBLE) {
                runOnUiThread(() -> {
                });
            }
            disableHandlerConfirmMarck("resetVariables");
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "resetVariables", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Showing puts up both progress bars and makes the confirm button invisible while it keeps its
    // space. Hiding acts only when mPrgMarcacao is visible, so calling it with false a second time
    // changes nothing.
    public void showOrHideProgress(boolean exibe) {
        try {
            if (exibe) {
                if (mPrgMarcacao != null) {
                    mPrgMarcacao.setVisibility(View.VISIBLE);
                }
                if (mPrgConfirmacao != null) {
                    mPrgConfirmacao.setVisibility(View.VISIBLE);
                }
                if (mBtnConfirmaMarcacao != null) {
                    mBtnConfirmaMarcacao.setVisibility(View.INVISIBLE);
                }
            } else if (mPrgMarcacao != null && mPrgMarcacao.getVisibility() == View.VISIBLE) {
                mPrgMarcacao.setVisibility(View.GONE);
                if (mPrgConfirmacao != null) {
                    mPrgConfirmacao.setVisibility(View.INVISIBLE);
                }
                if (mBtnConfirmaMarcacao != null) {
                    mBtnConfirmaMarcacao.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "showOrHideProgress", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Records a confirmed mark. It is ignored while the progress shows (a mark is running) or
    // while a status return is pending. Offline goes straight to the device clock. Online, a 1250
    // ms timer on the main thread races a worker thread: the thread requests hora_servidor2.php
    // and records with server time ("S"). If no response comes first, the timer cancels the call
    // and falls back to the device clock, and the jaMarcou guard absorbs the thread's own later
    // fallback or server-time mark.
    @SuppressWarnings("unused")
    private View.OnClickListener eaConfirmMarck() {
        return view -> {
            try {
                app.myPrintLog("minha", getClass().getSimpleName(), "eaConfirmMarck...", null, true, HomeActivity.this, false, Log.DEBUG);
                jaMarcou = false; //permite chamar pelo motivo abaixo
                if (mPrgMarcacao.getVisibility() == View.VISIBLE || TRIGGER_HANDLER_MARCK) {
                    Log.d("minha", "mPrgMarcacao || TRIGGER_HANDLER_MARCK || REALIZING_MARCK");
                    return;
                }

                runOnUiThread(() -> showOrHideProgress(true));
                disableHandlerConfirmMarck("eaConfirmMarck");
                // toString() handles both tag types: the keypad sets an Integer code, while the QR
                // and face paths set a String.
                final String cod_pedestre = view.getTag().toString();

                if (!app.isNetworkAvailable(HomeActivity.this)) {
                    doMarckWithHourOfDevice(cod_pedestre, "#1 - !AndroidUtils.isNetworkAvailable");
                    return;
                }
                responseHoraServidor = null;
                callHoraServidor = null;
                // Example: a response at 900 ms removes this callback before it runs. A server
                // still silent at 1250 ms has its call cancelled, retried every 100 ms until
                // OkHttp reports it cancelled, and the mark then uses device time. If
                // callHoraServidor was never created, for example because the thread failed
                // earlier, nothing happens here.
                runnableHoraServidor = () -> {
                    Log.d("minha", "[HomeActivity] > CONFERINDO responseHoraServidor...");
                    if (responseHoraServidor == null) {
                        if (callHoraServidor != null) {
                            while (!callHoraServidor.isCanceled()) {
                                Log.d("minha", "[HomeActivity] > CANCELANDO callHoraServidor...");
                                callHoraServidor.cancel();
                                if (callHoraServidor != null && callHoraServidor.isCanceled()) {
                                    break;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        }
                        if (callHoraServidor != null && callHoraServidor.isCanceled()) {
                            Log.d("minha", "[HomeActivity] > callHoraServidor CANCELADO!!!");
                            doMarckWithHourOfDevice(cod_pedestre, "[HomeActivity] > HANDLER callHoraServidor");
                        }
                    }
                };
                handlerHoraServidor = new Handler();
                if (handlerHoraServidor.postDelayed(runnableHoraServidor, 1250)) {
                    Log.d("minha", "[HomeActivity] > handlerHoraServidor ADICIONADO NA FILA...");
                }
                // Looper.prepare lets code running on this worker thread create Handlers (the mark's
                // 1250 ms watchdog among them); Looper.loop afterwards processes that queue until
                // the quit posted just before it, 1250 ms later, ends the thread.
                new Thread(() -> {
                    Looper.prepare();
                    try {
                        RequestHelper requestHelper = new RequestHelper(null, 0, 0, sp);
                        OkHttpClient mClient = requestHelper.createMyClient(2000, 2000);
                        TerminalDAO terminalDAO = new TerminalDAO(HomeActivity.this);
                        SQLiteDatabase dbRead = terminalDAO.getReadableDatabase();
                        Terminal terminal = terminalDAO.getDatabaseData(dbRead);
                        String uf;
                        // A terminal without a UF skips the server entirely. A UF outside
                        // arrayEstados is sent as "DF", and uf_complemento is added as "comp" when
                        // present.
                        if (terminal.getUf() == null || terminal.getUf().isEmpty()) {
                            app.closeDatabase(HomeActivity.this, dbRead, "HomeActivity eaConfirmMarck");
                            doMarckWithHourOfDevice(cod_pedestre, "#2 - terminal.getUf() == null");
                            return;
                        } else {
                            uf = terminal.getUf();
                            if (!Arrays.asList(arrayEstados).contains(terminal.getUf())) {
                                uf = "DF";
                            }
                        }
                        String url = app.getIP(sp) + "hora_servidor2.php";
                        if (terminal.getUf_complemento() != null && !terminal.getUf_complemento().isEmpty()) {
                            url = url + "?estado=" + uf + "&comp=" + terminal.getUf_complemento();
                        } else {
                            url = url + "?estado=" + uf;
                        }
                        Log.v("minha", "    URL -> " + url);

                        Request okHttpRequest = new Request.Builder().url(url).header("Connection", "close").header("Authorization", "Bearer " + sp.getString("RequestToken", "")).build();
                        app.closeDatabase(HomeActivity.this, dbRead, "HomeActivity eaConfirmMarck");

                        // The call is stored before execute so the timeout runnable can cancel it;
                        // cancelling makes execute throw, which lands in the catch below.
                        callHoraServidor = mClient.newCall(okHttpRequest);
                        app.myPrintLog("minha", getClass().getSimpleName(), "eaConfirmMarck", "INI - PEGA HORA SERVIDOR", true, HomeActivity.this, false, Log.DEBUG);
                        responseHoraServidor = callHoraServidor.execute();
                        app.myPrintLog("minha", getClass().getSimpleName(), "eaConfirmMarck", "FIM - PEGA HORA SERVIDOR", true, HomeActivity.this, false, Log.DEBUG);
                        //se o servidor respondeu, remover o handler
                        if (handlerHoraServidor != null) {
                            app.myPrintLog("minha", getClass().getSimpleName(), "eaConfirmMarck", "removeCallbacks handlerHoraServidor", true, HomeActivity.this, false, Log.DEBUG);
                            handlerHoraServidor.removeCallbacks(runnableHoraServidor);
                        }
                        //resposta: data, hora e utc separados por espaço
                        String body = responseHoraServidor.body().string();
                        if (responseHoraServidor.isSuccessful()) {
                            // The body is "date time utc" separated by spaces, and the time has no
                            // seconds, so "08:15" becomes "08:15:00". A body with fewer fields
                            // throws and falls back to device time, as does a date that
                            // validateData rejects.
                            String[] data = body.split(" ");
                            dataPonto = data[0];
                            horaPonto = data[1] + ":00";
                            utc = data[2];
                            if (!validateData(dataPonto)) {
                                doMarckWithHourOfDevice(cod_pedestre, "#4 - !validaDados");
                            } else {
                                app.myPrintLog("minha", getClass().getSimpleName(), "eaConfirmMarck", "TUDO CERTO COM O HORÁRIO DO SERVIDOR", true, HomeActivity.this, false, Log.DEBUG);
                                //GRAVA MARCACAO E MOSTRA NA TELA
                                // Only when the timeout has not already fallen back to the device
                                // clock for this confirmation; otherwise it would be a second mark.
                                if (reservaMarcacao() && marcacaoHelper != null) {
                                    marcacaoHelper.callRealizeMarck("S", cod_pedestre, checkSerial(sp, HomeActivity.this));
                                }
                            }
                        } else {
                            // A 401 only adds the server's message to the log; every unsuccessful
                            // reply ends with the device clock.
                            if (responseHoraServidor.code() == 401) {
                                try {
                                    JSONObject jObj = new JSONObject(body);
                                    if (jObj.has("success") && !jObj.getBoolean("success")) {
                                        app.myPrintLog("minha", getClass().getSimpleName(), "eaConfirmMarck", "[" + responseHoraServidor.code() + "] " + jObj.getString("message"), true, HomeActivity.this, false, Log.ERROR);
                                    }
                                } catch (JSONException jex) {
                                    Log.e("minha", "[HomeActivity] > #5 - " + Objects.requireNonNull(jex.getMessage()));
                                }
                            }
                            doMarckWithHourOfDevice(cod_pedestre, "#6 - else response.isSuccessful()");
                        }
                        responseHoraServidor.body().close();
                    } catch (Exception ex) {
                        doMarckWithHourOfDevice(cod_pedestre, "#7 - T/C :: " + ex.getMessage());
                    }
                    new Handler().postDelayed(() -> Looper.myLooper().quitSafely(), 1250);
                    Looper.loop();
                }).start();
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "eaConfirmMarck", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
            }
        };
    }

    // Cancelling is refused while the confirmation progress shows, so a mark already being sent
    // cannot be cancelled from this button.
    @SuppressWarnings("unused")
    private View.OnClickListener eaCancelMarck() {
        return view -> {
            try {
                if (mPrgMarcacao.getVisibility() == View.VISIBLE) {
                    return;
                }
                cancelMarck(STATUS_MARCK.CANCEL, "S", "eaCancelMarck");
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "eaCancelMarck", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
            }
        };
    }

    /********************/
    /**** STATUS ****/
    /******************/

    private int setBorder(int posicao) {
        // Position 0 is failure, 1 is alert, 2 is success, and anything else is the default.
        // Layout one has one drawable per state, while layout two has a portrait and a landscape
        // variant of each.
        switch (posicao) {
            case 0:
                return tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_ONE ? R.drawable.bf_err : (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.bd_error_dois : R.drawable.bd_error_dois_p);
            case 1:
                return tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_ONE ? R.drawable.bf_al : (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.bd_alert_dois : R.drawable.bd_alert_dois_p);
            case 2:
                return tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_ONE ? R.drawable.bf_su : (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.bd_success_dois : R.drawable.bd_success_dois_p);
            default:
                return tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_ONE ? R.drawable.bf_default : (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.bd_default_dois : R.drawable.bd_default_dois_p);
        }
    }

    // Shows the outcome of an identification or mark and schedules the return to idle; the call is
    // ignored while a mark is running and a return is already pending. allClean forgets the badge,
    // password, person code and mark type. Statuses map to a code: 0 failure and -1 unknown use
    // the failure style, 1 face-capture problems the attention style, 2 success. After
    // TIME_STATUS_IN_SCREEN the hint, colors and border return to idle and capture resumes, except
    // after INVALID_PASSWORD or while a dialog shows.
    public void alterStatus(final STATUS_MARCK status, boolean allClean, final String playSound, boolean isDailyMarck, @NonNull String from) {
        if (REALIZING_MARCK && TRIGGER_HANDLER_MARCK) {
            Log.d("minha", "alterStatus > REALIZANDO_MARCACAO=" + REALIZING_MARCK + "   ::   DISPAROU_HANDLER_MARCACAO=" + TRIGGER_HANDLER_MARCK);
            return;
        }
        try {
            if (allClean) {
                REALIZING_MARCK = false;
                validouCrachaOuCPF = false;
                cracha = "";
                senha = "";
                codPedestreTcl = 0;
                gTipo_marcacao = false;
            }
            // Only the exact string "S" enables the sound.
            boolean comSom = playSound != null && playSound.equals("S");
            runOnUiThread(() -> {
                if (ttvStatus != null) {
                    ttvStatus.setText("");
                }
                int status_code;
                switch (status) {
                    case NOT_IDENTIFIED:
                        status_code = 0;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("COLABORADOR NÃO IDENTIFICADO!");
                        }
                        break;
                    case COLLABORATOR_FIRED:
                        status_code = 0;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("COLABORADOR DEMITIDO!");
                        }
                        break;
                    case DISABLED:
                        status_code = 0;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("COLABORADOR NÃO HABILITADO NESTE TERMINAL!");
                        }
                        break;
                    case QUANTITY_DAILY_MARCK:
                        status_code = 0;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("LIMITE DIÁRIO DE MARCAÇÕES ALCANÇADO! CONTATE O GESTOR DO PONTO!");
                        }
                        break;
                    case TIME_BETWEEN_MARCKS:
                        status_code = 0;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("MARCAÇÃO NÃO PERMITIDA! BLOQUEIO POR INTERVALO MÍNIMO");
                        }
                        break;
                    case ABSENCE:
                        status_code = 0;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("COLABORADOR EM AFASTAMENTO! CONTATE O GESTOR DE PONTO");
                        }
                        break;
                    case INVALID_TIME:
                        status_code = 0;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("HORÁRIO NÃO PERMITIDO!");
                        }
                        break;
                    case INVALID_PASSWORD:
                        //STATUS = TENTE NOVAMENTE
                        status_code = 0;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("SENHA INCORRETA! TENTE NOVAMENTE!");
                        }
                        break;
                    case CPF_NOT_FOUNDED:
                        status_code = 0;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("CPF NÃO ENCONTRADO!");
                        }
                        break;
                    case KEYBOARD_DISABLED:
                        status_code = 0;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("TECLADO NÃO HABILITADO PARA ESTE COLABORADOR!");
                        }
                        break;
                    case CANCEL:
                        status_code = 0;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("MARCAÇÃO CANCELADA!");
                        }
                        break;
                    case REAL_OR_FAKE_UNDEFINED:
                        status_code = 1;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("REAL OU FAKE N/D!");
                        }
                        break;
                    case UNRECOGNIZED_FACE:
                        status_code = 1;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("FACE NÃO RECONHECIDA!");
                        }
                        break;
                    case MORE_THAN_ONE_FACE:
                        status_code = 1;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("MAIS DE UMA FACE DETECTADA!");
                        }
                        break;
                    case MORE_THAN_ONE_NAME_SAME_ID:
                        status_code = 1;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("MAIS DE UMA PESSOA PARA O MESMO ID!");
                        }
                        break;
                    case FACE_OF_AN_IMAGE:
                        status_code = 1;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("FACE DE UMA IMAGEM NÃO PERMITIDA!");
                        }
                        break;
                    case SUCCESS:
                        if (nomePedestre != null && !nomePedestre.isEmpty()) {
                            String nomePedestreCF = nomePedestre.split(" ")[0];
                            if (ttvStatus != null) {
                                ttvStatus.setHint(nomePedestreCF + ", " + getResources().getString(R.string.marcacao_sucesso));
                            }
                            if (ttvNomeConfirmacaoMarcacao != null) {
                                ttvNomeConfirmacaoMarcacao.setText(String.format(Locale.getDefault(), "%s, %s", nomePedestreCF, getResources().getString(R.string.marcacao_sucesso)));
                            }
                        } else {
                            if (ttvStatus != null) {
                                ttvStatus.setHint(getResources().getString(R.string.marcacao_sucesso));
                            }
                            if (ttvNomeConfirmacaoMarcacao != null) {
                                ttvNomeConfirmacaoMarcacao.setText(getResources().getString(R.string.marcacao_sucesso));
                            }
                        }
                        status_code = 2;
                        break;
                    default:
                        status_code = -1;
                        if (ttvStatus != null) {
                            ttvStatus.setHint("FALHA DESCONHECIDA!");
                        }
                        break;
                }
                app.myPrintLog("minha", getClass().getSimpleName(), "alterStatus [" + from + "]", status + " (SOM E VISUAL)", true, HomeActivity.this, false, status_code != 2 ? Log.ERROR : Log.DEBUG);

                switch (status_code) {
                    case -1:
                    case 0:
                        setColor_Icon_Sound_Status(R.color.stt_falha, R.drawable.stt_er, comSom, R.raw.som_er, setBorder(0));
                        // INVALID_PASSWORD keeps the keypad open, so only the password has to be
                        // retyped.
                        if (status != STATUS_MARCK.INVALID_PASSWORD && mLayoutTecladoAcoesMarcacao != null && mLayoutTecladoAcoesMarcacao.getVisibility() == View.VISIBLE) {
                            adjustLayout(LAYOUTS.ESCONDER_TECLADO_ACOESMARCACAO);
                        }
                        break;
                    case 1:
                        setColor_Icon_Sound_Status(android.R.color.black, R.drawable.stt_atn, comSom, R.raw.som_er, setBorder(1));
                        if (mLayoutTecladoAcoesMarcacao != null && mLayoutTecladoAcoesMarcacao.getVisibility() == View.VISIBLE) {
                            adjustLayout(LAYOUTS.ESCONDER_TECLADO_ACOESMARCACAO);
                        }
                        break;
                    case 2:
                        adjustLayout(LAYOUTS.ESCONDER_TECLADO_ACOESMARCACAO);
                        // A success border appears only for a daily mark; 0 leaves the current
                        // border as it is.
                        setColor_Icon_Sound_Status(R.color.stt_sucesso, R.drawable.stt_su, comSom, R.raw.som_su, isDailyMarck ? setBorder(2) : 0);
                        break;
                }
                // Stays set until capture resumes below. When the resume is skipped, it remains
                // set, which is why the keypad and eaFaceOrQrCodeValidated clear it before
                // confirming.
                TRIGGER_HANDLER_MARCK = true;
                new Handler().postDelayed(() -> runOnUiThread(() -> {
                    if (KINDS_OF_LAYOUTS.LAYOUT_ONE == tipo_layoutDefinido) {
                        adjustLayout(LAYOUTS.EXIBIR_TECLADO);
                    }
                    String hintSenha = nomePedestre.isEmpty() ? getResources().getString(R.string.hint_status_senha) : (nomePedestre.split(" ")[0] + ", " + getResources().getString(R.string.hint_status_senha));
                    if (ttvStatus != null) {
                        // Without allClean the person is still identified, so the hint goes back
                        // to the password prompt with the first name.
                        ttvStatus.setHint(allClean ? getHintStatusInicial() : hintSenha);
                    }
                    setColor_Icon_Sound_Status(android.R.color.black, -1, false, -1, tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_ONE ? R.drawable.bf_default : setBorder(-1));
                    if (status != STATUS_MARCK.INVALID_PASSWORD && (mPreview != null || mScannerView != null) && (passwordDialog == null || !passwordDialog.isShowing()) && (alertOrBlockDialog == null || !alertOrBlockDialog.isShowing())) {
                        if (mScannerView != null) {
                            // ZXingScannerView stops delivering results after handleResult until
                            // resumeCameraPreview is called, so scanning reopens here.
                            mScannerView.resumeCameraPreview(HomeActivity.this); // retoma a leitura do QR
                        }
                        if (status == STATUS_MARCK.SUCCESS && (mLayoutTecladoAcoesMarcacao != null && mLayoutTecladoAcoesMarcacao.getVisibility() == View.VISIBLE) && tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_TWO) {
                            adjustLayout(LAYOUTS.ESCONDER_TECLADO_ACOESMARCACAO);
                        }
                        TRIGGER_HANDLER_MARCK = false;
                        if (mBtnIniciaFaceQrCode != null) {
                            mBtnIniciaFaceQrCode.performClick();
                        } else {
                            callLiberateToCaptureFaces("TIME_STATUS_IN_SCREEN");
                        }
                        app.myPrintLog("minha", getClass().getSimpleName(), "alterStatus", "----- ----- ---- ---- ---- ----- ----- ---- ---- ---- ----- ----- FIM MARCACÃO", true, HomeActivity.this, false, Log.WARN);
                    }
                }), TIME_STATUS_IN_SCREEN);
            });
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "alterStatus", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Applies one visual state: hint color, status icon (-1 clears it), sound, and border drawable
    // (0 keeps the current border). Sound plays only when both the global setting and this call
    // allow it; som_su selects the success player and any other id the error player. The players
    // are recreated when either one is missing.
    private void setColor_Icon_Sound_Status(int color, int icon, boolean som_status, int som, int borda) {
        try {
            if (ttvStatus != null) {
                ttvStatus.setHintTextColor(getResources().getColor(color, getTheme()));
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "setColor_Icon_Sound_Status > ttvStatus", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
        try {
            if (imgStatus != null) {
                if (icon != -1) {
                    imgStatus.setBackgroundResource(icon);
                } else {
                    imgStatus.setBackground(null);
                }
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "setColor_Icon_Sound_Status > imgStatus", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
        try {
            if (mpSucesso == null || mpError == null) {
                SetSound();
            }
            if (som_conf && som_status && som != -1) {
                if (som == R.raw.som_su) {
                    if (mpSucesso != null) {
                        mpSucesso.start();
                    }
                } else if (mpError != null) {
                    mpError.start();
                }
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "setColor_Icon_Sound_Status > somSu || somEr", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
        try {
            if (borda != 0) {
                if (imgBordaFacial != null && tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_ONE) {
                    imgBordaFacial.setBackgroundResource(borda);
                } else if (imgBordaFacialDois != null && tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_TWO) {
                    imgBordaFacialDois.setBackgroundResource(borda);
                }
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "setColor_Icon_Sound_Status > imgBordaFacial", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    /*********************/
    /**** HANDLERS ****/
    /*******************/
    private void enableHandlerConfirmMarck(String from) {
        // Arms the 7.5 s confirmation timeout only when none is pending, so repeated calls do not
        // extend it: armed at 0 s and called again at 3 s, it still fires at 7.5 s. The runnable
        // nulls the fields before cancelMarck, so the disable call inside resetVariables does
        // nothing.
        try {
            if (handlerConfirmMarck == null) {
                //cria o handler
                handlerConfirmMarck = new Handler();
                /******************************************************************************************************/
                runnConfirmMarck = () -> {
                    try {
                        handlerConfirmMarck = null;
                        runnConfirmMarck = null;
                        cancelMarck(STATUS_MARCK.CANCEL, "S", "runnConfirmMarck");
                    } catch (Exception ex) {
                        app.myPrintLog("minha", getClass().getSimpleName(), "enableHandlerConfirmMarck > runnConfirmMarck", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
                    }
                };
                handlerConfirmMarck.postDelayed(runnConfirmMarck, TIME_CONFIRM_MARCK); //TIMEOUT - CANCELA A MARCAÇÃO NÃO CONFIRMADA
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "enableHandlerConfirmMarck", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Removes a pending confirmation timeout and nulls the pair, so enableHandlerConfirmMarck can
    // arm a fresh one.
    public void disableHandlerConfirmMarck(String from) {
        try {
            if (handlerConfirmMarck != null) {
                // Remove the removable post(runnable)
                handlerConfirmMarck.removeCallbacks(runnConfirmMarck);
                // Destroy the handler
                handlerConfirmMarck = null;
                runnConfirmMarck = null;
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "disableHandlerConfirmMarck", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Arms the 60 s idle-camera stop only when confApp is missing or isCnf_energia is set, nothing
    // is syncing, marking or paused, no timer is pending, and a preview or scanner is visible.
    // Within this class only stopFaceQrCode cancels it, so capture stops 60 s after arming unless
    // it is stopped sooner.
    public void manageHandlerCamera(String from) {
        try {
            if (confApp == null || confApp.isCnf_energia()) {
                if (app.SYNCING_MANUALLY || REALIZING_MARCK || SCREEN_PAUSED) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "manageHandlerCamera", "SYNCING_MANUALLY=" + app.SYNCING_MANUALLY + " || REALIZING_MARCK=" + REALIZING_MARCK + " || SCREEN_PAUSED=" + SCREEN_PAUSED, true, HomeActivity.this, false, Log.DEBUG);
                    return;
                }
                if (handlerCamera == null) {
                    if ((mPreview == null || mPreview.getVisibility() != View.VISIBLE) && (mScannerView == null || mScannerView.getVisibility() != View.VISIBLE)) {
                        return;
                    }
                    //cria o handler
                    handlerCamera = new Handler();
                    /******************************************************************************************************/
                    runnCamera = () -> runOnUiThread(() -> stopFaceQrCode("manageHandlerCamera Executando"));
                    handlerCamera.postDelayed(runnCamera, TIME_NO_ACTION_CAMERA); //TIMEOUT - DESLIGA A CAMERA SEM AÇÃO
                }
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "manageHandlerCamera", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // onPause also reads a non-null handlerCamera as a sign that capture is running, so clearing
    // it here changes what onPause does.
    public void disableHandlerCamera(String from) {
        try {
            if (handlerCamera != null) {
                // Remove the removable post(runnable)
                handlerCamera.removeCallbacks(runnCamera);

                // Destroy the handler
                handlerCamera = null;
                runnCamera = null;
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "disableHandlerCamera", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // reschedule calls this to drop the pending check before posting the next one.
    private void disableHandlerNeedSyncAndValidateCamera(String from) {
        if (handlerNeedSyncAndValidateCamera != null) {
            // Remove the removable post(runnable)
            handlerNeedSyncAndValidateCamera.removeCallbacks(runnNeedSyncAndValidateCamera);

            // Destroy the handler
            handlerNeedSyncAndValidateCamera = null;
            runnNeedSyncAndValidateCamera = null;
        }
    }

    // Removes only the queued sync; a sync that runnSynchronization has already started keeps
    // running.
    private void disableHandlerSynchronizate(String from) {
        if (handlerSynchronizate != null) {
            // Remove the removable post(runnable)
            handlerSynchronizate.removeCallbacks(runSynchronizate);

            // Destroy the handler
            handlerSynchronizate = null;
            runSynchronizate = null;
        }
    }

    /*************************/
    /**** MENU SUPERIOR ****/
    /***********************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item 0 is visible only when cnf_telaMarcacoes is set; any failure hides it.
        try (ConfigDAO configDAO = new ConfigDAO(HomeActivity.this)) { // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_main, menu);
            //oculta o botão de abrir a tela de marcações conforme a configuração
            menu.getItem(0).setVisible(configDAO.getLocalConfigurations().isCnf_telaMarcacoes());
        } catch (Exception ex) {
            menu.getItem(0).setVisible(false);
        }
        return true;
    }

    // Compares the typed text with the terminal's getSenha_sinc_conf, so an empty stored password
    // rejects every entry. On success, the sync item starts a manual Synchronize (true) and sets
    // PASSWORD_CONFIRMED, and the auxiliary item opens AuxiliarActivity. Wrong or empty input only
    // sets an error on the field.
    private void eaPositiveButton(int idMenu, AlertDialog dialog) {
        try {
            showHideKeyboard(this, edtSenha, false);
            if (Objects.requireNonNull(edtSenha.getText()).toString().isEmpty()) {
                edtSenha.setError(getString(R.string.error_field_required));
                return;
            }

            try (TerminalDAO terminalDAO = new TerminalDAO(HomeActivity.this)) {
                SQLiteDatabase db = terminalDAO.getReadableDatabase();
                Terminal terminal = terminalDAO.getDatabaseData(db);
                String password = terminal.getSenha_sinc_conf();
                if (!TextUtils.isEmpty(password) && Objects.requireNonNull(edtSenha.getText()).toString().equals(password)) {
                    dialog.dismiss();
                    edtSenha.setError(null);
                    if (idMenu == R.id.home_menu_sync) {
                        PASSWORD_CONFIRMED = true;
                        synchronize = new Synchronize(HomeActivity.this, HomeActivity.this, sp.getString("ChaveAcesso", ""), sp.getString("CodTerminal", ""), true);
                        synchronize.sincronizaGeral("home_menu_sync");
                    } else if (idMenu == R.id.home_menu_auxiliar) {
                        Intent parentIntent = new Intent(HomeActivity.this, AuxiliarActivity.class);// Navegar para a tela AuxiliarActivity
                        activityResultLauncher.launch(parentIntent);
                    }
                } else {
                    edtSenha.setError(getString(R.string.error_password));
                }
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "eaPositiveButton", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // The positive button is built with a null listener and gets its real one after show(),
    // because getButton returns it only once the dialog is shown. A listener set this way also
    // keeps the dialog open on a wrong password. Cancel dismisses and restarts capture through the
    // start button, and the keyboard's Go action also submits. Nothing new is built while a
    // password dialog is already showing.
    private void callDialogPassword(int idMenu) {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            View passwordView = inflater.inflate(R.layout.dialog_login_gestor, null);

            if (passwordDialog == null || !passwordDialog.isShowing()) {
                passwordDialog = new AlertDialog.Builder(HomeActivity.this).create();
                passwordDialog.setCancelable(false);
                passwordDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Confirmar", (DialogInterface.OnClickListener) null);
                passwordDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    if (mBtnIniciaFaceQrCode != null) {
                        mBtnIniciaFaceQrCode.performClick();
                    }
                });
                passwordDialog.setView(passwordView);
                passwordDialog.show();
                Button negativeButton = passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(getResources().getColor(android.R.color.holo_red_light, getTheme()));
                Button positiveButton = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(clicked -> eaPositiveButton(idMenu, passwordDialog));
                edtSenha = passwordView.findViewById(R.id.dlgLogin_edt_password);
                edtSenha.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        eaPositiveButton(idMenu, passwordDialog);
                        return true;
                    }
                    return false;
                });
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "callDialogPassword", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // The recorded-marks screen opens directly; the auxiliary screen and the manual sync both go
    // through the manager password dialog first.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.home_menu_marc) {
            try {
                app.myPrintLog("minha", getClass().getSimpleName(), "onOptionsItemSelected", "home_menu_marc", true, HomeActivity.this, true, Log.DEBUG);
                Intent parentIntent = new Intent(HomeActivity.this, HomeMrcRealizadasActivity.class);// Navegar para a tela de marcações realizadas
                startActivity(parentIntent);
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "onOptionsItemSelected", ex.getMessage(), true, HomeActivity.this, true, Log.ERROR);
            }
        } else if (id == R.id.home_menu_auxiliar) {
            app.myPrintLog("minha", getClass().getSimpleName(), "onOptionsItemSelected", "home_menu_auxiliar", true, HomeActivity.this, true, Log.DEBUG);
            callDialogPassword(R.id.home_menu_auxiliar);
        } else if (id == R.id.home_menu_sync) {
            app.myPrintLog("minha", getClass().getSimpleName(), "onOptionsItemSelected", "home_menu_sync", true, HomeActivity.this, true, Log.DEBUG);
            callDialogPassword(R.id.home_menu_sync);
        }
        return super.onOptionsItemSelected(item);
    }

    // An empty badge returns 0 without a query. Otherwise the badge goes through app.fillWithZeros
    // with "16" before checkCracha. 0 means not found, and errors also give 0.
    private int validateCracha(PedestreDAO pedestreDAO) {
        try {
            int cod = 0;
            if (!cracha.isEmpty()) {
                cod = pedestreDAO.checkCracha(app.fillWithZeros(cracha, "16"));
            }
            return cod;
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "validateCracha", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
            return 0;
        }
    }

    // This hint also serves as the idle marker: eaIniciarFaceQrCode and callLiberateToCaptureFaces
    // proceed only while ttvStatus still shows it.
    private String getHintStatusInicial() {
        return getResources().getString(R.string.hint_status_cracha);
    }

    /***************************************************/
    /**** MÉTODO RESPONSAVEL POR MUDAR LAYOUT FACE/TECLADO   ****/
    /*************************************************/
    private void alterLayouts_FaceWithKeyboard() {
        // Reorders the three children of the main row, keeping the keypad at index 1 and swapping
        // the other two. With cnf_tec_camera set and the capture group at index 0, the group moves
        // to index 2; with it unset and the group at index 2, it moves to 0. Any other arrangement
        // is left as is, and a child that is not a ConstraintLayout throws and is logged.
        try {
            LinearLayout linAuxPrincipal = findViewById(R.id.home_lnl_principal);
            if (confApp != null && confApp.isCnf_tec_camera()) { //SE MARCAR PARA PRIORIZAR A FACE OU QRCODE
                //se a face ou o qrcode estiver em primeiro lugar
                if (linAuxPrincipal != null && linAuxPrincipal.indexOfChild(linAuxPrincipal.findViewById(R.id.home_csl_face_qrcode_geral)) == 0) {
                    ConstraintLayout primeiroFilho = (ConstraintLayout) linAuxPrincipal.getChildAt(0);
                    ConstraintLayout teclado = (ConstraintLayout) linAuxPrincipal.getChildAt(1);
                    ConstraintLayout ultimoFilho = (ConstraintLayout) linAuxPrincipal.getChildAt(2);
                    if (primeiroFilho != null && teclado != null && ultimoFilho != null) {
                        linAuxPrincipal.removeAllViews();
                        //inverte a ordem do primeiro e do último filho
                        linAuxPrincipal.addView(ultimoFilho, 0);
                        linAuxPrincipal.addView(teclado, 1);
                        linAuxPrincipal.addView(primeiroFilho, 2);
                    }
                }
            } else { //SE NÃO MARCAR ESSA OPÇÃO, DEIXA O TECLADO EM PRIMEIRO LUGAR
                //se a face ou o qrcode estiver em último lugar
                if (linAuxPrincipal != null && linAuxPrincipal.indexOfChild(linAuxPrincipal.findViewById(R.id.home_csl_face_qrcode_geral)) == 2) {
                    ConstraintLayout primeiroFilho = (ConstraintLayout) linAuxPrincipal.getChildAt(0);
                    ConstraintLayout teclado = (ConstraintLayout) linAuxPrincipal.getChildAt(1);
                    ConstraintLayout ultimoFilho = (ConstraintLayout) linAuxPrincipal.getChildAt(2);
                    if (ultimoFilho != null && teclado != null && primeiroFilho != null) {
                        linAuxPrincipal.removeAllViews();
                        //inverte a ordem do primeiro e do último filho
                        linAuxPrincipal.addView(ultimoFilho, 0);
                        linAuxPrincipal.addView(teclado, 1);
                        linAuxPrincipal.addView(primeiroFilho, 2);
                    }
                }
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "alterLayouts_FaceWithKeyboard", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Both players play at a quarter of full volume. MediaPlayer.create returns null on failure,
    // the following setVolume then throws and is logged, and setColor_Icon_Sound_Status tries
    // again on its next call.
    private void SetSound() {
        try {
            if (mpSucesso != null) mpSucesso.release();
            if (mpError != null) mpError.release();
            mpSucesso = MediaPlayer.create(this, R.raw.som_su);
            mpSucesso.setVolume((float) 0.25, (float) 0.25);
            mpError = MediaPlayer.create(this, R.raw.som_er);
            mpError.setVolume((float) 0.25, (float) 0.25);
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "SetSound", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    /***********************************************/
    /**** MÉTODO RESPONSAVEL POR USAR HORÁRIOS DA CAMERA ***/
    /*********************************************/
    private boolean cameraIsGetOutHourOfOperation() {
        // Returns true when the current HH:mm falls between cnf_cameraIni (inclusive) and
        // cnf_cameraFim (exclusive), and only when the window is enabled and both ends are set;
        // equal ends give false. A window that crosses midnight counts both ends: with 22:00 to
        // 06:00, 23:00 and 06:00 are true and 07:00 is false. With 12:00 to 13:00, 12:00 is true
        // and 13:00 false. Config is read from the database on every call, and parse errors give
        // false.
        try (ConfigDAO configDAO = new ConfigDAO(HomeActivity.this)) {
            Config configs = configDAO.getLocalConfigurations();
            if (configs != null && configs.isCnf_horCamAtiva() && configs.getCnf_cameraIni() != null && configs.getCnf_cameraFim() != null) {
                try {
                    LocalTime localTimeIni = new LocalTime(configs.getCnf_cameraIni());
                    LocalTime localTimeFim = new LocalTime(configs.getCnf_cameraFim());

                    LocalTime localTimeHoraAtual = new LocalTime(formatDate(new Date().getTime(), "HH:mm"));

                    if (localTimeIni.isEqual(localTimeFim)) {
                        return false;
                    } else if (localTimeFim.isBefore(localTimeIni)) {
                        // intervalo que atravessa a meia-noite
                        return (localTimeHoraAtual.isEqual(localTimeIni) || localTimeHoraAtual.isAfter(localTimeIni)) || (localTimeHoraAtual.isEqual(localTimeFim) || localTimeHoraAtual.isBefore(localTimeFim));
                    } else {
                        return (localTimeHoraAtual.isEqual(localTimeIni) || localTimeHoraAtual.isAfter(localTimeIni)) && (localTimeHoraAtual.isBefore(localTimeFim));
                    }
                } catch (Exception ex) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "cameraIsGetOutHourOfOperation > configLocais", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
                }
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "cameraIsGetOutHourOfOperation", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
        return false;
    }

    // Toggles the idle capture look as one unit: the capture container's background, the start
    // button and its hint.
    private void showOrHideComponentsAuxCamera(boolean exibe, String from) {
        try {
            if (mLayoutFaceQrCode != null) {
                mLayoutFaceQrCode.setBackground(exibe ? getResources().getDrawable(R.drawable.bg_captura, getTheme()) : null);
            }
            if (mBtnIniciaFaceQrCode != null) {
                mBtnIniciaFaceQrCode.setVisibility(exibe ? View.VISIBLE : View.GONE);
            }
            if (ttvIniciarFaceQrCode != null) {
                ttvIniciarFaceQrCode.setVisibility(exibe ? View.VISIBLE : View.GONE);
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "showOrHideComponentsAuxCamera", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // A rotation triggers a full recreate, so onCreate and dontNeedLoadLayout apply their layout
    // choices for the new orientation; app.GIROU_CELULAR records that it happened.
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        app.myPrintLog("minha", getClass().getSimpleName(), "onConfigurationChanged", "GIRANDO O CELULAR :: " + newConfig.orientation, true, HomeActivity.this, false, Log.ERROR);
        app.GIROU_CELULAR = true;
        recreate();
    }

    // True means the screen is not to be shown for the current layout and orientation. That covers
    // layout one in portrait, layout two in landscape with cnf_layout 1 or in portrait with
    // cnf_layout 2, and layout two in landscape when app.isTablet is false. Example: a non-tablet
    // in landscape on layout two returns true, while a tablet there with cnf_layout 2 returns
    // false.
    private boolean dontNeedLoadLayout(String from) {
        boolean naoExibe = false;

        if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_ONE && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //CASO SEJA LAYOUT 01 E ESTIVER EM RETRATO
            naoExibe = true;
        } else if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_TWO && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && confApp.getCnf_layout() == 1) {
            naoExibe = true;
        } else if (tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_TWO && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && confApp.getCnf_layout() == 2) {
            naoExibe = true;
        } else if (!app.isTablet(HomeActivity.this) && tipo_layoutDefinido == KINDS_OF_LAYOUTS.LAYOUT_TWO && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            naoExibe = true;
        }
        return naoExibe;
    }

    // Restarts the 10 s keypad timer; when it fires, the start button is clicked to return to
    // capture. Each keypad key cancels the timer through myRemoveHandlerTeclado and does not
    // re-arm it, so after the first key the keypad no longer times out by itself.
    private void myAddHandlerTeclado() {
        try {
            myRemoveHandlerTeclado();
            if (handlerTeclado == null) {
                handlerTeclado = new Handler();
                runnKeyboard = () -> {
                    mBtnIniciaFaceQrCode.performClick();
                    handlerTeclado = null;
                };
                handlerTeclado.postDelayed(runnKeyboard, TIME_KEYBOARD_IN_SCREEN);
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "myAddHandlerTeclado", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Removes the pending keypad timer and nulls the pair, so myAddHandlerTeclado can arm a new
    // one.
    private void myRemoveHandlerTeclado() {
        try {
            if (handlerTeclado != null) {
                // Remove the removable post(runnable)
                handlerTeclado.removeCallbacks(runnKeyboard);

                // Destroy the handler
                handlerTeclado = null;
                runnKeyboard = null;
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "myRemoveHandlerTeclado", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }

    // Persists the edited orientation object and clears the four pending preference overrides so
    // later reads use the saved values, then hides the panel.
    private View.OnClickListener callSaveConfigurations() {
        return view -> {
            try {
                Log.d("minha", "callSaveConfigurations");
                classRotationConfigsHelper.saveConfig(classRotationConfigsHelper.objRotationConfig);
                editor.remove("cnf_rotation");
                editor.remove("cnf_screen_rotation");
                editor.remove("cnf_mirror");
                editor.remove("cnf_image_captured_rotation");
                editor.commit();
                mCslConfiguracoes.setVisibility(View.GONE);
                showToast("Configuração salva!");
            } catch (Exception ex) {
                app.myPrintLog("minha", getClass().getSimpleName(), "callSaveConfigurations", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
            }
        };
    }

    // Receives the color resource chosen by handlerHome and onStart for the printer indicator; a
    // layout without home_view_status_printer is skipped.
    public void setColorStatePrinter(int color) {
        Log.d("impressora", "[HomeActivity] > setColorStatePrinter()");
        try {
            View viewPrinter = findViewById(R.id.home_view_status_printer);
            if (viewPrinter != null) {
                viewPrinter.setVisibility(View.VISIBLE);
                if (viewPrinter.getVisibility() == View.VISIBLE) {
                    viewPrinter.setBackgroundColor(getResources().getColor(color, getTheme()));
                }
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", getClass().getSimpleName(), "setColorStatePrinter", ex.getMessage(), true, HomeActivity.this, false, Log.ERROR);
        }
    }
}
