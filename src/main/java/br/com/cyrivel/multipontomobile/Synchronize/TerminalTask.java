/*
 * Fetches the collector terminal record from synchronize.URL_TERMINAL on a background thread,
 * saves it in the local TERMINAL table and in some shared preferences, then hands control back to
 * the shared Synchronize object. All state lives in that Synchronize instance: the activity, the
 * progress dialog, the database, the preference editor and the failure flags. The task only reads
 * and writes that state. onPreExecute adjusts the dialog and doInBackground runs the request and
 * the saving. onPostExecute then either continues with synchronize.sincronizaPedestre() or, after
 * a 405 answer, reschedules through agendaNovamente.
 */
package br.com.cyrivel.multipontomobile.Synchronize;

import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import br.com.cyrivel.multipontomobile.Activities.BaseActivity;
import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.Activities.LoginActivity;
import br.com.cyrivel.multipontomobile.DAO.TerminalDAO;
import br.com.cyrivel.multipontomobile.Helper.RequestHelper;
import br.com.cyrivel.multipontomobile.Model.QueryParams;
import br.com.cyrivel.multipontomobile.Model.RequestParams;
import br.com.cyrivel.multipontomobile.Model.Terminal;
import br.com.cyrivel.multipontomobile.MyApplication;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Boolean result is passed to onPostExecute but not read there; which branch runs there
 * depends only on resp_code.
 */
class TerminalTask extends AsyncTask<Object, Void, Boolean> {
    private final Synchronize synchronize;

    /**
     * Set only for the 405 licence case and stays 0 for every other outcome, so onPostExecute
     * continues the chain unless that case occurred.
     */
    private int resp_code = 0;

    TerminalTask(Synchronize synchronize) {
        this.synchronize = synchronize;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // The dialog is only adjusted here, never created: if no dialog is showing, nothing is
            // displayed. Setting both max and progress to 1 shows this single-request step as
            // complete.
            if (this.synchronize.ehParaExibirOProgress) {
                synchronize.mActivity.runOnUiThread(() -> {
                    if (this.synchronize.mProgress != null && this.synchronize.mProgress.isShowing()) {
                        this.synchronize.mProgress.setTitle("Sincronizando - Dados do Coletor");
                        this.synchronize.mProgress.setMax(1);
                        this.synchronize.mProgress.setProgress(1);
                    }
                });
            }
        } catch (Exception ex) {
            synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "onPreExecute", ex.getMessage(),
                                       true, synchronize.mContext, false, Log.ERROR);
        }
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        try {
            // Try-with-resources closes the DAO on every path, including the early returns, while
            // synchronize.db is passed in on each call.
            try (TerminalDAO terminalDAO = new TerminalDAO(synchronize.mContext)) {
                Response response = getResponse();
                // The body can be consumed only once, so it is read into a string that both the
                // success and error branches parse.
                final String mMessageResponse = response.body().string();

                if (response.isSuccessful()) {
                    JSONObject jo_r = new JSONObject(mMessageResponse);

                    try { // NAO DEVE ESTOURAR ERRO NISSO. PODE ACONTECER D PARAR TUDO A PARTIR AQUI
                        if (jo_r.has("request_token") && !jo_r.getString("request_token").isEmpty()) { // Recebeu um TOKEN?!
                            // A RequestToken already stored is never replaced; commit() writes
                            // synchronously, which is acceptable because this runs off the UI
                            // thread.
                            if (synchronize.sp.getString("RequestToken", null) == null) { // NÃO tenho na Sharedpreferences
                                synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "doInBackground", "Resposta AWS= request_token recebido", true, synchronize.mContext, false, Log.WARN);

                                synchronize.editor.putString("RequestToken", jo_r.getString("request_token"));
                                synchronize.editor.commit();
                            }
                        }
                    }
                    catch (Exception ex) {
                        synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "doInBackground > SAVE TOKEN FAIL!", ex.getMessage(), true, synchronize.mContext, false, Log.ERROR);
                    }

                    // On the login screen the existing TERMINAL rows are kept. Elsewhere the table
                    // is emptied before any insert, so if the server answers terminal "0" the
                    // table stays empty.
                    if (!(synchronize.mActivity instanceof LoginActivity)) {
                        terminalDAO.deleteAllRegisters("TERMINAL", synchronize.db);
                    }

                    // The server sends the string "0" when there is no terminal; otherwise
                    // "terminal" is an array and only its first element is used. Any other
                    // non-array value makes the cast throw, and the outer catch turns that into
                    // false.
                    if (!jo_r.getString("terminal").equals("0")) {
                        JSONArray terminais = (JSONArray) jo_r.get("terminal");
                        JSONObject json_row = terminais.getJSONObject(0);
                        Terminal terminal = new Terminal();
                        // optString yields an empty string for missing keys, so absent fields are
                        // stored as empty strings rather than null.
                        terminal.setSenha(json_row.optString("senha"));
                        terminal.setSenha_sinc_conf(json_row.optString("senha_sinc_conf"));
                        terminal.setDescricao(json_row.optString("descricao"));

                        // The description and company name are pushed to the home screen while the
                        // row is still being built, before it is saved.
                        if (synchronize.mActivity instanceof HomeActivity) {
                            synchronize.setTerminalDescription((HomeActivity) synchronize.mActivity, terminal.getDescricao());
                        }

                        terminal.setFabricacaoREP(json_row.optString("fabricacao_rep"));
                        terminal.setCnpj(json_row.optString("cnpj"));
                        terminal.setRazao(json_row.optString("razao"));
                        
                        if (synchronize.mActivity instanceof HomeActivity) {
                            synchronize.setRazao(synchronize.mActivity, terminal.getRazao());
                        }
                        terminal.setUf(json_row.optString("uf"));
                        terminal.setUf_complemento(json_row.optString("uf_complemento"));
                        terminal.setCei(json_row.optString("cei"));
                        terminal.setEndereco(json_row.optString("endereco"));

                        // NOME_BANCO is written only when the key is present and not null;
                        // otherwise the previous preference value remains.
                        if ((!json_row.isNull("nome_banco")) && synchronize.editor != null) {
                            synchronize.editor.putString("NOME_BANCO", json_row.getString("nome_banco"));
                            synchronize.editor.commit();
                        }

                        terminalDAO.toInsert(terminal, synchronize.db);
                    }

                    synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "doInBackground",
                                               "#1 - Liberei para PEDESTRES", true, synchronize.mContext, false, Log.DEBUG);

                    return true;
                }
                else {
                    // The licence mismatch (405) is handled only outside the login screen. On the
                    // login screen a 405 falls through to the code checks below, and the method
                    // returns true.
                    if (!(synchronize.mActivity instanceof LoginActivity) && response.code() == 405) { // Inconsistencia de licencas
                        // Recording 405 here is what makes onPostExecute stop the chain and
                        // reschedule instead of going on to pedestrians.
                        resp_code = response.code();
                        synchronize.mActivity.runOnUiThread(() -> {
                            if (synchronize.mProgress != null && synchronize.mProgress.isShowing()) {
                                synchronize.mProgress.dismiss();
                                synchronize.mProgress = null;
                            }

                            new AlertDialog.Builder(synchronize.mContext).setTitle("Inconsistência de Licenças!").setCancelable(false)
                                    .setMessage(MyApplication.MSG_INCONSISTENCIA_LICENCA + "\n\nFaça os devidos ajustes utilizando o iPonto desktop.\n\nEm caso de dúvida, consulte sua Revenda Autorizada Tecnoponto.")
                                    .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss()).show();
                        });

                        // The sync is aborted here, so the database is closed and the body
                        // released before returning false; the dialog itself is shown later on the
                        // UI thread.
                        synchronize.app.closeDatabase(synchronize.mContext, synchronize.db, "TerminalTask doInBackground");
                        synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "doInBackground", "======================================= ABORTANDO SINCRONIZAÇÃO", true, synchronize.mContext, false, Log.ERROR);
                        response.body().close();

                        return false; // exit to onPostExecute
                    } else {
                        // For these codes the failure is recorded in falhou_terminal and
                        // code_falha_terminal, but the method still returns true and the chain
                        // continues. Any other failing code is neither recorded nor aborts
                        // anything.
                        if (response.code() == 401 || response.code() == 422 || response.code() == 423 || response.code() == 424) {
                            synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "doInBackground",
                                    "#3 - 401 || 422 || 423 || 424 :: Liberei para PEDESTRES", true, synchronize.mContext, false, Log.ERROR);

                            try { // NAO DEVE ESTOURAR ERRO NISSO. PODE ACONTECER D PARAR TUDO A PARTIR AQUI
                                JSONObject jo_r = new JSONObject(mMessageResponse);
                                // For 401, a body such as {"success": false, "message": ...} sets
                                // the app-wide MSG_FALHA_TOKEN_401; a body that cannot be parsed
                                // is only logged.
                                if (response.code() == 401) {
                                    if (jo_r.has("success") && !jo_r.getBoolean("success")) {
                                        MyApplication.MSG_FALHA_TOKEN_401 = jo_r.getString("message");
                                    }
                                }
                            }
                            catch (Exception ex) {
                                synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "doInBackground > MESSAGE TOKEN FAIL!", ex.getMessage(), true, synchronize.mContext, false, Log.ERROR);
                            }

                            synchronize.falhou_terminal = true;
                            synchronize.code_falha_terminal = response.code();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Network, JSON or database exceptions return false, but resp_code is still 0, so
            // onPostExecute still continues to sincronizaPedestre.
            synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "doInBackground", ex.getMessage(),
                                       true, synchronize.mContext, false, Log.ERROR);
            return false; // exit to onPostExecute
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        try {
            // Example: a 405 outside the login screen sets resp_code to 405 and takes the else
            // branch. A 401 leaves resp_code at 0 and goes on to sincronizaPedestre and
            // validateIfIsInProduction(0, ...).
            if (resp_code != 405) {
                synchronize.sincronizaPedestre();

                synchronize.validateIfIsInProduction(resp_code, this.getClass().getSimpleName());
            } else {
                synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "onPostExecute", "405 :: ABORTANDO SINCRONIZAÇÃO", true, synchronize.mContext, false, Log.ERROR);
                synchronize.agendaNovamente("TerminalTask > onPostExecute");
            }
        } catch (Exception ex) {
            synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "onPostExecute", ex.getMessage(),
                                       true, synchronize.mContext, false, Log.ERROR);
            // If the continuation itself throws, the sync is rescheduled rather than left stalled.
            synchronize.agendaNovamente("TerminalTask > onPostExecute > T/C ");
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.e("minha", "[TerminalTask] > onCancelled");

        // Cancellation only removes the dialog; it neither reschedules nor moves on to the next
        // step.
        synchronize.mActivity.runOnUiThread(() -> {
            if (synchronize.mProgress != null && synchronize.mProgress.isShowing()) {
                synchronize.mProgress.dismiss();
                synchronize.mProgress = null;
            }
        });
    }

    /**
     * Builds and runs the terminal request synchronously on the calling background thread; the
     * caller reads the body of the returned Response.
     */
    private Response getResponse() throws Exception {
        RequestParams requestParams = new RequestParams();
        requestParams.setURL_BASE(synchronize.URL_TERMINAL);

        // NOME_BANCO comes from the Synchronize field here, whereas VersaoTask reads it from
        // preferences.
        if (synchronize.NOME_BANCO != null) {
            requestParams.setNOME_BANCO(synchronize.NOME_BANCO);
        }

        ArrayList<QueryParams> queryParamsList = new ArrayList<>();

        // The device identifier is sent upper-cased as identifica_dispositivo; when checkSerial
        // returns null or empty, the request goes out without it.
        String checkSerialOrIMEI = BaseActivity.checkSerial(synchronize.sp, synchronize.mContext);
        if (checkSerialOrIMEI != null && !checkSerialOrIMEI.isEmpty()) {
            queryParamsList.add(new QueryParams("identifica_dispositivo", checkSerialOrIMEI.toUpperCase(), null));
        }

        requestParams.setQueryParams(queryParamsList);

        // The same app timeout value is passed for both timeout parameters.
        RequestHelper okkhttpHelper = new RequestHelper(requestParams, synchronize.app.getTimeout(), synchronize.app.getTimeout(), synchronize.sp);
        okkhttpHelper.createHttpUrlBuilder();
        okkhttpHelper.setRequest();

        return okkhttpHelper.callExecute();
    }
}
