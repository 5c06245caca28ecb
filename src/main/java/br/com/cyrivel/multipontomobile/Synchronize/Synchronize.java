/*
 * Runs a multi-step synchronization with a remote server whose base address comes from
 * app.getIP(sp). sincronizaGeral checks connectivity and the app-wide SYNCING flag, then hands off
 * to checkIfNeedUpgradeApp. Each later step starts its own task built with this instance, giving
 * it the endpoint URLs, context, database fields and failure flags kept here. Per-step SYNCING_*
 * flags on the shared MyApplication instance block re-entry while app.GIROU_CELULAR is set. The
 * finishing methods close the database, dismiss the progress dialog and then log off, reschedule,
 * return to the home screen or just stop, depending on the hosting activity.
 */
package br.com.cyrivel.multipontomobile.Synchronize;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import br.com.cyrivel.multipontomobile.Activities.AuxiliarActivity;
import br.com.cyrivel.multipontomobile.Activities.BaseActivity;
import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.Activities.LoginActivity;
import br.com.cyrivel.multipontomobile.DAO.ApontamentoDAO;
import br.com.cyrivel.multipontomobile.DAO.PrincipalDAO;
import br.com.cyrivel.multipontomobile.Helper.ConnectivityHelper;
import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class Synchronize extends BaseActivity {

    // region --> PRIVATE----------------------------------------------------------
    final SharedPreferences sp;
    /**
     * Shared editor over sp; agendaNovamente and executaPosConfiguracoes write through it and call
     * commit, which writes synchronously.
     */
    protected final SharedPreferences.Editor editor;
    /**
     * The five endpoint URLs are fixed in the constructor by appending a script path to
     * app.getIP(sp), so a changed stored address only takes effect in a new Synchronize instance.
     */
    protected final String URL_TERMINAL;
    protected final String URL_PEDESTRES;
    protected final String URL_CONFIGURACOES;
    protected final String URL_GRAVA_APONTAMENTO;
    protected final String URL_ENVIA_FACE;
    /**
     * Names whose face template could not be extracted, empty for each new instance;
     * dialogFacesFalharam puts each entry on its own line and goes straight to the configuration
     * step when the list is empty.
     */
    public final ArrayList<String> facesQueFalharam;
    // endregion --> PRIVATE-------------------------------------------------------

    // region --> PROTECTED--------------------------------------------------------
    public final MyApplication app = MyApplication.getInstance();
    protected final Context mContext;
    protected final Activity mActivity;
    /**
     * Copied from the mostraToast argument and published as app.SYNCING_MANUALLY when
     * sincronizaGeral starts a run.
     */
    protected final boolean manual;
    /**
     * True for manual runs and whenever the host is LoginActivity; it gates the success toast in
     * executaPosSincronizacao.
     */
    protected final boolean ehParaExibirOProgress;
    protected final String mChaveAcesso;
    protected final String mCodTerminal;
    protected boolean falhou = false;
    protected boolean falhaGrave = false;
    protected boolean falhou_pedestre = false;
    /**
     * When set, executaPosSincronizacao shows the error for code_falha_terminal and logs off
     * instead of rescheduling.
     */
    protected boolean falhou_terminal = false;
    /**
     * Checked after the next run is posted; when true the HomeActivity is recreated.
     */
    protected boolean tipo_seguranca_mudou = false;
    /**
     * Selects the alert text in executaPosSincronizacao; the initial 0, or any code without a case
     * there, leaves the message empty.
     */
    protected int code_falha_terminal = 0;
    PrincipalDAO dbDAO;
    /**
     * Passed to the ApontamentoDAO calls in executaPosConfiguracoes and closed through
     * app.closeDatabase by both finishing methods.
     */
    SQLiteDatabase db;
    protected String NOME_BANCO = null;
    // endregion --> PROTECTED-----------------------------------------------------

    // region --> PUBLIC-----------------------------------------------------------
    public ProgressDialog mProgress;
    // endregion --> PUBLIC--------------------------------------------------------

    // region --> CONSTRUTOR-------------------------------------------------------
    public Synchronize(Context context, Activity activity, String chaveAcesso, String codTerminal, boolean mostraToast) {
        this.mContext = context;
        this.mActivity = activity;
        this.mChaveAcesso = chaveAcesso;
        this.mCodTerminal = codTerminal;
        this.manual = mostraToast;
        ehParaExibirOProgress = manual || activity instanceof LoginActivity;
        //
        sp = context.getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
        editor = sp.edit();
        // NOME_BANCO stays null unless the preference exists with a non-null value and the host is
        // not LoginActivity, so the login flow never picks up a stored name.
        if (sp.contains("NOME_BANCO") && sp.getString("NOME_BANCO", null) != null && !(activity instanceof LoginActivity))
            NOME_BANCO = sp.getString("NOME_BANCO", null);
        //
        URL_TERMINAL = app.getIP(sp) + "mp_terminal_2200.php";
        URL_PEDESTRES = app.getIP(sp) + "mp_pedestres.php";
        URL_CONFIGURACOES = app.getIP(sp) + "mp_config_2000.php";
        URL_GRAVA_APONTAMENTO = app.getIP(sp) + "mp_grava_apontamento_pacotes.php";
        URL_ENVIA_FACE = app.getIP(sp) + "server/recebe_imagens_1006.php";
        facesQueFalharam = new ArrayList<>();
    }
    // endregion --> CONSTRUTOR----------------------------------------------------

    // region --> FUNÇÕES----------------------------------------------------------
    protected void validateIfIsInProduction(int code_response, String URL) {
    }

    private void avisaTestandoEmProducao(final String BANCO_PRODUCAO) {
        Toast.makeText(mContext, "[" + BANCO_PRODUCAO + "] TESTANDO em PRODUÇÃO! POR FAVOR, USE A API DE TESTE!!!", Toast.LENGTH_LONG).show();
    }

    /**
     * Dismisses a visible progress dialog before the activity is destroyed and nulls it, so the
     * null checks in the finishing methods skip it afterwards.
     */
    @Override
    protected void onDestroy() {
        Log.e("minha", "[Synchronize] > onDestroy");
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
        super.onDestroy();
    }

    /**
     * Entry point of a full run. Without network, and no run in progress, it shows a toast and
     * calls agendaNovamente, which goes through app.setSyncingToFalse and reschedules, so the home
     * screen still tries again later. When app.SYNCING is already set it returns at once, so a run
     * in progress keeps its flags. Otherwise it marks the run active, records whether it is manual
     * and moves on to the upgrade check. Exceptions are only logged.
     */
    public void sincronizaGeral(final String origem) {
        try {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "sincronizaGeral [" + origem + "]", "----- ----- ----- ----- ----- ----- ----- ----- ----- ----- SINCRONIZANDO... {" + hashCode() + "}", true, mContext, true, Log.WARN);

            if (!app.SYNCING && !app.isNetworkAvailable(mContext)) {
                app.myPrintLog("minha", this.getClass().getSimpleName(), "sincronizaGeral", "SEM INTERNET!", true, mContext, false, Log.ERROR);
                Toast.makeText(mContext, "Falha na tentativa de sincronizar o MultiPonto.\n" + mContext.getResources().getString(R.string.error_conexao_internet), Toast.LENGTH_LONG).show();
                agendaNovamente("Synchronize > sincronizaGeral");

                app.myPrintLog("minha", this.getClass().getSimpleName(), "sincronizaGeral", "----- ----- ----- ----- ----- ----- ----- ----- ----- ----- SINCRONIZAÇÃO FINALIZADA!!!", true, mContext, false, Log.WARN);
                return;
            }

            // Returns without calling agendaNovamente, so this call posts no new timer and leaves
            // the flags as they are.
            if (app.SYNCING) {
                app.myPrintLog("minha", this.getClass().getSimpleName(), "sincronizaGeral", "***** ***** ***** ***** ***** ***** ***** ***** ***** ***** JÁ ESTAVA SINCRONIZANDO!!", true, mContext, false, Log.ERROR);
                return;
            }
            app.SYNCING = true;
            app.SYNCING_MANUALLY = this.manual;
            app.myPrintLog("minha", this.getClass().getSimpleName(), "sincronizaGeral > " + "SINCRONIZANDO=" + app.SYNCING + " :: SYNCING_MANUALLY=" + app.SYNCING_MANUALLY, "Manual? " + ehParaExibirOProgress, true, mContext, false, Log.WARN);

            checkIfNeedUpgradeApp("sincronizaGeral");
        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "sincronizaGeral", e.getMessage(), true, mContext, false, Log.ERROR);
        }
    }

    /**
     * The duplicate guard applies only while app.GIROU_CELULAR is set; otherwise a second call
     * starts another VersaoTask. SYNCING_UPGRADE is raised only inside a general run, when
     * app.SYNCING is true, so a standalone call never blocks a later one.
     */
    @SuppressLint("StaticFieldLeak")
    public void checkIfNeedUpgradeApp(final String origem) {

        if (app.GIROU_CELULAR && app.SYNCING_UPGRADE) {
            Log.e("minha", "checkIfNeedUpgradeApp [" + origem + "] > ***** ***** ***** ***** ***** ***** ***** ***** ***** ***** JÁ ESTAVA SINCRONIZANDO!!");
            return;
        }

        if (app.SYNCING) app.SYNCING_UPGRADE = true;

        app.myPrintLog("minha", this.getClass().getSimpleName(), "checkIfNeedUpgradeApp [" + origem + "]", "Comecei 'CHECK IF NEED UPGRADE APP'", true, mContext, true, Log.VERBOSE);

        // The quality check only logs; a poor connection does not stop the task from starting.
        verificaQualidadeConexaoInternet();

        new VersaoTask(this).execute();
    }

    /**
     * Same guard pattern as the other steps: the SYNCING_TERMINAL flag only blocks re-entry while
     * app.GIROU_CELULAR is set, and it is raised unconditionally before TerminalTask starts.
     */
    @SuppressLint("StaticFieldLeak")
    public void sincronizaTerminal() {

        if (app.GIROU_CELULAR && app.SYNCING_TERMINAL) {
            Log.e("minha", "sincronizaTerminal > ***** ***** ***** ***** ***** ***** ***** ***** ***** ***** JÁ ESTAVA SINCRONIZANDO!!");
            return;
        }

        app.SYNCING_TERMINAL = true;

        app.myPrintLog("minha", this.getClass().getSimpleName(), "sincronizaTerminal", "Comecei a sincronizar 'TERMINAL'", true, mContext, true, Log.VERBOSE);

        verificaQualidadeConexaoInternet();

        new TerminalTask(this).execute();
    }

    /**
     * Unlike the other steps, this one skips the connection quality log before starting
     * PedestresTask.
     */
    @SuppressLint("StaticFieldLeak")
    protected void sincronizaPedestre() {

        if (app.GIROU_CELULAR && app.SYNCING_PEDESTRE) {
            Log.e("minha", "sincronizaPedestre > ***** ***** ***** ***** ***** ***** ***** ***** ***** ***** JÁ ESTAVA SINCRONIZANDO!!");
            return;
        }

        app.SYNCING_PEDESTRE = true;

        app.myPrintLog("minha", this.getClass().getSimpleName(), "sincronizaPedestre", "Comecei a sincronizar 'PEDESTRES'", true, mContext, true, Log.VERBOSE);

        new PedestresTask(this).execute();
    }

    /**
     * Raises SYNCING_FACES and starts FacesTask_Upload; the flag blocks a repeat only while
     * app.GIROU_CELULAR is set.
     */
    @SuppressLint("StaticFieldLeak")
    protected void sincronizaFacesUpload() {

        if (app.GIROU_CELULAR && app.SYNCING_FACES) {
            Log.e("minha", "sincronizaFacesUpload > ***** ***** ***** ***** ***** ***** ***** ***** ***** ***** JÁ ESTAVA SINCRONIZANDO!!");
            return;
        }

        app.SYNCING_FACES = true;

        app.myPrintLog("minha", this.getClass().getSimpleName(), "sincronizaFacesUpload", "Comecei a fazer 'UPLOAD DAS FACES DOS COLABORADORES'", true, mContext, true, Log.VERBOSE);

        verificaQualidadeConexaoInternet();

        new FacesTask_Upload(this).execute();
    }

    /**
     * Called from dialogFacesFalharam on every path, whether or not a dialog was shown; origem
     * only labels the log line.
     */
    @SuppressLint("StaticFieldLeak")
    protected void sincronizaConfiguracoes(String origem) {

        if (app.GIROU_CELULAR && app.SYNCING_CONFIGURACOES) {
            Log.e("minha", "sincronizaConfiguracoes > ***** ***** ***** ***** ***** ***** ***** ***** ***** ***** JÁ ESTAVA SINCRONIZANDO!!");
            return;
        }

        app.SYNCING_CONFIGURACOES = true;

        app.myPrintLog("minha", this.getClass().getSimpleName(), "sincronizaConfiguracoes [" + origem + "]", "Comecei a sincronizar 'CONFIGURACOES'", true, mContext, true, Log.VERBOSE);

        verificaQualidadeConexaoInternet();

        new ConfiguracoesTask(this).execute();
    }

    /**
     * The three arguments go unchanged to ApontamentosTask_Upload.execute; executaPosConfiguracoes
     * passes null, 100 and "ASC" from the home screen.
     */
    @SuppressLint("StaticFieldLeak")
    public void sincronizaApontamentos_Upload(final Object object_apont, final int limite, final String orderAsc) {

        if (app.GIROU_CELULAR && app.SYNCING_APONTAMENTOS) {
            Log.e("minha", "sincronizaApontamentos_Upload > ***** ***** ***** ***** ***** ***** ***** ***** ***** ***** JÁ ESTAVA SINCRONIZANDO!!");
            return;
        }

        app.SYNCING_APONTAMENTOS = true;

        app.myPrintLog("minha", this.getClass().getSimpleName(), "sincronizaApontamentos_Upload", "Comecei a sincronizar 'APONTAMENTOS - UPLOAD'", true, mContext, true, Log.VERBOSE);

        verificaQualidadeConexaoInternet();

        new ApontamentosTask_Upload(this).execute(object_apont, limite, orderAsc);
    }

    /**
     * Last step of a run. A terminal failure takes priority over the host type: the progress
     * dialog is dismissed and a non-cancelable alert shows the message for code_falha_terminal,
     * with no rescheduling on this path. On HomeActivity it reschedules and shows a success toast
     * for manual or login-driven runs; on LoginActivity or AuxiliarActivity it only dismisses the
     * dialog. The database is closed in every case.
     */
    public void executaPosSincronizacao(final String origem) {
        app.myPrintLog("minha", this.getClass().getSimpleName(), "executaPosSincronizacao [" + origem + "]", null, true, mContext, true, Log.DEBUG);
        if (falhou_terminal) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "executaPosSincronizacao", "[" + code_falha_terminal + "] Falhou terminal, deslogando ...", true, mContext, false, Log.ERROR);
            this.runOnUiThread(() -> {
                if (mProgress != null)
                    mProgress.dismiss();

                String msg = "";

                // Codes pair up onto three messages: 409 and 423 share one, 408 and 422 another,
                // 410 and 424 a third, and 401 has its own. For example, 408 shows
                // MSG_FALHA_TERMINAL_422, while 500 leaves msg empty.
                switch (code_falha_terminal) {
                    case 409:
                    case 423:
                        msg = app.MSG_FALHA_TERMINAL_423;
                        break;
                    case 408:
                    case 422:
                        msg = app.MSG_FALHA_TERMINAL_422;
                        break;
                    case 410:
                    case 424:
                        msg = app.MSG_FALHA_TERMINAL_424;
                        break;
                    case 401:
                        msg = app.MSG_FALHA_TOKEN_401;
                        break;
                }

                new AlertDialog.Builder(mContext)
                        .setTitle("Atenção!")
                        .setCancelable(false)
                        .setMessage(msg)
                        .setPositiveButton("Ok", (dialog, which) -> {
                            dialog.dismiss();
                            // The dialog cannot be cancelled, so this button is its only exit and
                            // logoff always follows it.
                            executeLogoffProcess(mContext, mActivity, sp, false);
                        })
                        .show();
            });
        } else if (mActivity instanceof HomeActivity) {
            // agendaNovamente runs on the calling thread, before the dialog and toast work is
            // queued on the UI thread.
            agendaNovamente("executaPosSincronizacao");
            mActivity.runOnUiThread(() -> {
                if (mProgress != null)
                    mProgress.dismiss();
                if (ehParaExibirOProgress)
                    Toast.makeText(mContext, "Sincronização realizada com sucesso!", Toast.LENGTH_LONG).show();
            });
        } else if ((mActivity instanceof LoginActivity || mActivity instanceof AuxiliarActivity) && mProgress != null) {
            // Login and auxiliary hosts get neither a toast nor a reschedule here.
            mActivity.runOnUiThread(() -> mProgress.dismiss());
        }

        // fecha conexão
        app.closeDatabase(mContext, db, "Synchronize executaPosSincronizacao");
        app.myPrintLog("minha", this.getClass().getSimpleName(), "executaPosSincronizacao", "----- ----- ----- ----- ----- ----- ----- ----- ----- ----- SINCRONIZADO!!! {" + hashCode() + "}", true, mContext, false, Log.WARN);
    }

    /**
     * Acts only when the host is HomeActivity. Any pending runSynchronizate callback is removed
     * before reposting, so at most one stays queued on that handler from here. 1800000 ms puts the
     * next run 30 minutes later. When tipo_seguranca_mudou is set, the activity is also recreated.
     * Exceptions are logged and swallowed.
     */
    private void realmenteAgendaNovamente() {
        app.myPrintLog("minha", this.getClass().getSimpleName(), "realmenteAgendaNovamente...", null, true, mContext, false, Log.DEBUG);
        try {
            if (mActivity instanceof HomeActivity) {
                HomeActivity homeActivity = (HomeActivity) mActivity;

                if (homeActivity.handlerSynchronizate == null)
                    homeActivity.handlerSynchronizate = new Handler();
                else
                    homeActivity.handlerSynchronizate.removeCallbacks(homeActivity.runSynchronizate);

                homeActivity.handlerSynchronizate.postDelayed(homeActivity.runSynchronizate, 1800000);

                if (tipo_seguranca_mudou) {
                    Log.d("minha", "    realmenteAgendaNovamente > tipo_seguranca_mudou!");
                    homeActivity.recreate();
                }
            }
        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "realmenteAgendaNovamente", e.getMessage(), true, mContext, false, Log.ERROR);
        }
    }

    /**
     * Goes through app.setSyncingToFalse, then stores the current time as datahora_ult_sinc in
     * day/month/year hours:minutes form and commits it. If anything throws, setSyncingToFalse is
     * called again in the catch. realmenteAgendaNovamente runs on both paths.
     */
    protected void agendaNovamente(String origem) {
        try {
            app.setSyncingToFalse(mContext, "agendaNovamente");

            app.myPrintLog("minha", this.getClass().getSimpleName(), "agendaNovamente [" + origem + "]", "SINCRONIZANDO=" + app.SYNCING_MANUALLY, true, mContext, false, Log.WARN);

            Date date = new Date();
            // Guarda dados importantes em SharedPreferences
            editor.putString("datahora_ult_sinc", formatDate(date.getTime(), "dd/MM/yyyy HH:mm"));
            editor.commit();
        } catch (Exception e) {
            app.setSyncingToFalse(mContext, "agendaNovamente > TRY/C");
            app.myPrintLog("minha", this.getClass().getSimpleName(), "agendaNovamente > SINCRONIZANDO=" + app.SYNCING_MANUALLY, e.getMessage(), true, mContext, false, Log.WARN);
        }

        realmenteAgendaNovamente();
    }

    /**
     * Builds a new ConnectivityHelper on every call; a false result only produces a Log.DEBUG log
     * entry, and the caller continues.
     */
    protected void verificaQualidadeConexaoInternet() {
        if (!new ConnectivityHelper().confereQualidadeConexaoInternet(mContext)) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "verificaQualidadeConexaoInternet", "QUALIDADE DA CONEXÃO COM A INTERNET CONSIDERADA NÃO MUITO BOA!", true, mContext, false, Log.DEBUG);
        }
    }

    // region --> FACES QUE FALHARAM -----------------------------------------------
    protected void dialogFacesFalharam() {
        // With a non-empty list, it builds a message with one name per line and shows a
        // non-cancelable alert on the UI thread. Both buttons continue with
        // sincronizaConfiguracoes, and GERAR LOG first writes the whole message to a file. The
        // early return means the trailing call below runs only when the list is empty or building
        // the dialog threw, so the configuration step starts once on each path.
        try {
            if (facesQueFalharam != null && !facesQueFalharam.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("As faces dos colaboradores abaixo não permitiram a extração do template:");
                sb.append("\n\n");

                for (String s : this.facesQueFalharam)
                    sb.append(s).append("\n");

                sb.append("\n").append("Favor cadastrar manualmente as faces no dispositivo!");
                sb.append("\n\n\n").append("Obs.: " + "Para compartilhar o log acesse tela 'Configurações' -> 'Log' -> 'Compartilhar faces que falharam'.");

                mActivity.runOnUiThread(() -> {
                    AlertDialog alert = new AlertDialog.Builder(mContext)
                            .setTitle("Atenção!")
                            .setCancelable(false)
                            .setMessage(sb)
                            .setPositiveButton("OK", (dialog, which) -> {
                                dialog.dismiss();
                                sincronizaConfiguracoes("dialogFacesFalharam > OK");
                            })
                            .setNeutralButton("GERAR LOG", (dialog, which) -> {
                                callCompartilharFacesFalharam(String.valueOf(sb));
                                dialog.dismiss();
                                sincronizaConfiguracoes("dialogFacesFalharam > GERAR LOG");
                            }).show();

                    // The neutral button can only be fetched after show(), so its colour is set
                    // afterwards.
                    Button bt = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                    bt.setTextColor(mContext.getResources().getColor(android.R.color.holo_orange_dark, mContext.getTheme()));
                });
                return;
            }
        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "dialogFacesFalharam", e.getMessage(), true, mContext, false, Log.ERROR);
        }
        sincronizaConfiguracoes("dialogFacesFalharam");
    }

    /**
     * Overwrites faces_falharam.txt in the app's external Documents directory. Any earlier file is
     * deleted first, then a Date.toString line and the given text are written in the Cp1252
     * charset. A null context or text returns without writing. On failure the catch flushes and
     * closes whatever streams were opened, logging a second error if that fails too.
     */
    private void salvaListaEmArquivo(String texto) {
        OutputStream ostream = null;
        OutputStreamWriter ostreamWriter = null;
        try {
            if (mContext == null || texto == null)
                return;

            final File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            File arquivo = new File(dir, "faces_falharam.txt");

            if (arquivo.delete())
                Log.d("minha", "[" + mContext.getClass().getSimpleName() + "] > ARQUIVO COM LISTA DE FACES FALHARAM DELETADO! :: " + "faces_falharam.txt");

            ostream = mContext.getContentResolver().openOutputStream(Uri.fromFile(arquivo));

            ostreamWriter = new OutputStreamWriter(ostream, "Cp1252");
            ostreamWriter.write(new Date() + "\n");
            ostreamWriter.write(texto);
            // Closing the writer flushes it and also closes ostream, so the explicit close below
            // has nothing left to do.
            ostreamWriter.close();

            if (ostream != null) {
                ostream.close();
            }
            Log.d("minha", "[" + mContext.getClass().getSimpleName() + "] > ARQUIVO COM LISTA DE FACES CRIADO COM SUCESSO!");
        } catch (Exception e) {
            app.myPrintLog("minha", mContext.getClass().getSimpleName(), "#1 saveLog", e.getMessage(), true, mContext, false, Log.ERROR);
            try {
                if (ostreamWriter != null) {
                    ostreamWriter.flush();
                    ostreamWriter.close();
                }
                if (ostream != null) {
                    ostream.flush();
                    ostream.close();
                }
            } catch (Exception e1) {
                app.myPrintLog("minha", mContext.getClass().getSimpleName(), "#2 saveLog", e1.getMessage(), true, mContext, false, Log.ERROR);
            }
        }
    }

    private void callCompartilharFacesFalharam(String nome_faces_falharam) {
        // vai salvar em arquivo txt a lista de faces que falharam, para depois com click manual poder compartilhar
        salvaListaEmArquivo(nome_faces_falharam);
    }
    // endregion --> FACES QUE FALHARAM --------------------------------------------

    public void executaPosConfiguracoes(final String origem) {
        // On HomeActivity it hands straight to the appointment upload with limit 100 and "ASC" and
        // returns, so nothing below runs. On LoginActivity it deletes all APONTAMENTO rows when
        // the stored CodUltimoTerminal differs from the terminal just used. It then removes that
        // key, records the config sync date and closes the database. Every non-home host reaches
        // the common tail: dismiss the dialog, reschedule, open HomeActivity and finish the
        // current activity (when there is one).
        if (mActivity instanceof HomeActivity) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "executaPosConfiguracoes [" + origem + "]", "#1 - Liberei para APONTAMENTOS - Upload", true, mContext, false, Log.DEBUG);
            sincronizaApontamentos_Upload(null, 100, "ASC");
            return;
        } else if (mActivity instanceof LoginActivity) {
            try {
                app.myPrintLog("minha", this.getClass().getSimpleName(), "executaPosConfiguracoes [" + origem + "]", "CodUltimoTerminal: " + sp.getString("CodUltimoTerminal", "-1") + " :: Terminal: " + mCodTerminal, true, mContext, false, Log.DEBUG);
                // A missing key reads as "-1", so rows are cleared unless mCodTerminal is itself
                // "-1". For example, stored 12 against terminal 12 keeps the rows, while stored 12
                // against 15 deletes them.
                if (!Objects.equals(sp.getString("CodUltimoTerminal", "-1"), mCodTerminal)) {
                    try (ApontamentoDAO objAPontamentoDAO = new ApontamentoDAO(mContext)) {
                        objAPontamentoDAO.deleteAllRegisters("APONTAMENTO", db);
                    }
                }
                // Removed on both branches, so each stored value is compared only once.
                editor.remove("CodUltimoTerminal");
                editor.commit();
            } catch (Exception e) {
                app.myPrintLog("minha", this.getClass().getSimpleName(), "executaPosLogin > apagaTodosRegistros", e.getMessage(), true, mContext, false, Log.ERROR);
            }

            // Has its own try block, so the config sync date is still recorded when the deletion
            // step threw.
            try (ApontamentoDAO objAPontamentoDAO = new ApontamentoDAO(mContext)) {
                objAPontamentoDAO.upateDateSyncOfConfig(true, db);
            } catch (Exception e) {
                app.myPrintLog("minha", this.getClass().getSimpleName(), "executaPosLogin > atualizaDataSincConfig", e.getMessage(), true, mContext, false, Log.ERROR);
            }

            // fecha conexão
            app.closeDatabase(mContext, db, "ConfiguracoesTask onPostExecute");

            app.myPrintLog("minha", this.getClass().getSimpleName(), "executaPosConfiguracoes", "Finalizando sincronização!", true, mContext, false, Log.DEBUG);
        }

        if (mProgress != null)
            mActivity.runOnUiThread(() -> mProgress.dismiss());

        app.myPrintLog("minha", this.getClass().getSimpleName(), "executaPosConfiguracoes", "----- ----- ----- ----- ----- ----- ----- ----- ----- ----- SINCRONIZADO!!! {" + hashCode() + "}", true, mContext, false, Log.WARN);

        // Reschedules before leaving. On a non-home host realmenteAgendaNovamente posts nothing,
        // so only the sync flags and the last-sync time change.
        agendaNovamente("executaPosConfiguracoes");

        // HomeActivity is started from mActivity, which is then finished so the back button does
        // not return to it. A run without an activity (the broadcast) opens no screen.
        if (mActivity == null) return;
        Intent intent = new Intent(mContext, HomeActivity.class);
        mActivity.startActivity(intent);
        mActivity.finish();
    }
    // endregion --> FUNÇÕES-------------------------------------------------------
}
