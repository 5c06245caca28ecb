/*
 * Compares the server's app version code with the fixed version this build carries, then either
 * opens VersaoActivity or moves on to the terminal sync step. It follows the AsyncTask pattern by
 * hand. execute runs onPreExecute on the caller's thread and sends the request on a new Thread,
 * and every path ends in onPostExecute on that thread. The constructor opens the writable database
 * into the shared Synchronize object for later steps to use. The dialog, activity and preferences
 * are also read from and written to that object.
 */
package br.com.cyrivel.multipontomobile.Synchronize;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import br.com.cyrivel.multipontomobile.Activities.VersaoActivity;
import br.com.cyrivel.multipontomobile.BuildConfig;
import br.com.cyrivel.multipontomobile.DAO.PrincipalDAO;
import br.com.cyrivel.multipontomobile.Helper.RequestHelper;
import br.com.cyrivel.multipontomobile.Model.RequestParams;
import br.com.cyrivel.multipontomobile.MyApplication;

import okhttp3.Response;

import org.json.JSONObject;

public class VersaoTask {
    private final Synchronize synchronize;

    public VersaoTask(Synchronize synchronize) {
        this.synchronize = synchronize;

        // Opening the database is tried twice. If both attempts fail, only the error is logged and
        // synchronize.db keeps whatever value it had.
        try {
            this.synchronize.dbDAO = new PrincipalDAO(this.synchronize.mContext);
            this.synchronize.db = this.synchronize.dbDAO.getWritableDatabase();
        }
        catch (Exception ex) {
            try {
                this.synchronize.dbDAO = new PrincipalDAO(this.synchronize.mContext);
                this.synchronize.db = this.synchronize.dbDAO.getWritableDatabase();
            }
            catch (Exception exc) {
                this.synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "new PrincipalDAO", exc.getMessage(),
                                                true, this.synchronize.mContext, false, Log.ERROR);
            }
        }
    }

    private void onPreExecute() {
        try {
            if (this.synchronize.ehParaExibirOProgress) {
                synchronize.mActivity.runOnUiThread(() -> {
                    // Unlike TerminalTask, this creates the dialog when none exists; a dialog left
                    // over from before is reused as it is, with its old title.
                    if (synchronize.mProgress == null) {
                        synchronize.mProgress = new ProgressDialog(synchronize.mContext);
                        synchronize.mProgress.setTitle("Checando atualização de versão!");
                        synchronize.mProgress.setMessage("Por favor, aguarde...");
                        synchronize.mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        synchronize.mProgress.setMax(1);
                        synchronize.mProgress.setProgress(1);
                        synchronize.mProgress.setCancelable(false);
                        synchronize.mProgress.show();
                    }
                });
            }
        } catch (Exception ex) {
            synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "onPreExecute", ex.getMessage(),
                                       true, synchronize.mContext, false, Log.ERROR);
        }
    }

    public void execute() {
        onPreExecute();

        synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "execute()",
                                    null, true, synchronize.mContext, false, Log.DEBUG);

        Thread thread = new Thread(() -> {
            try {
                RequestParams requestParams = new RequestParams();
                // The URL is the server address taken from preferences with mp_versao_app.php
                // appended.
                requestParams.setURL_BASE(synchronize.app.getIP(synchronize.sp) + "mp_versao_app.php");

                if (synchronize.sp.getString("NOME_BANCO", null) != null) {
                    requestParams.setNOME_BANCO(synchronize.sp.getString("NOME_BANCO", null));
                }

                RequestHelper okkhttpHelper = new RequestHelper(requestParams, synchronize.app.getTimeout(),
                                                                synchronize.app.getTimeout(), synchronize.sp);
                okkhttpHelper.createHttpUrlBuilder();
                okkhttpHelper.setRequest();

                Response response = okkhttpHelper.callExecute();
                String mMessageResponse = response.body().string();
                // The body is parsed before the status is checked, so an error response whose body
                // is not JSON throws and ends in the catch with onPostExecute(false).
                JSONObject jo_r = new JSONObject(mMessageResponse);

                if (!response.isSuccessful()) {
                    synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "execute",
                            "[" + response.code() + "] " + (mMessageResponse.isEmpty() ? response.message() : mMessageResponse),
                                                true, synchronize.mContext, false, Log.ERROR);

                    if (response.code() == 401) {
                        if (jo_r.has("success") && !jo_r.getBoolean("success")) {
                            MyApplication.MSG_FALHA_TOKEN_401 = jo_r.getString("message");
                        }
                    }

                    onPostExecute(false); // exit
                }
                else {
                    // getInt throws if "result" is missing or not a number, which also leads to
                    // onPostExecute(false).
                    int version_on_server = jo_r.getInt("result");

                    // A result of -1 is logged as a failure to get the version code and handled
                    // like any other failure, so the sync goes on without an update prompt.
                    if (version_on_server == -1) {
                        synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "execute", "Falha ao obter codigo da versão!",
                                                    true, synchronize.mContext, false, Log.ERROR);

                        onPostExecute(false); // exit
                    } else {
                        synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "execute", "Resposta AWS=" + mMessageResponse,
                                true, synchronize.mContext, false, Log.DEBUG);

                        // Example: a server result of 72 gives 71 < 72, which is true, so the
                        // update screen opens; a result of 71 or lower gives false and the normal
                        // sync continues.
                        onPostExecute(BuildConfig.VERSION_CODE < version_on_server);
                    }
                }
            } catch (Exception ex) {
                synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(), "execute", ex.getMessage(),
                                           true, synchronize.mContext, false, Log.ERROR);

                onPostExecute(false); // exit
            }
        });

        thread.start();
    }

    /**
     * Called on the worker thread, so UI work is posted with runOnUiThread. The false branch calls
     * sincronizaTerminal directly from the worker thread and only while app.SYNCING is set;
     * otherwise the chain ends here.
     */
    private void onPostExecute(boolean temVersaoNova) {
        if (temVersaoNova) {
            synchronize.mActivity.runOnUiThread(() -> {
                // The current activity is finished after launching VersaoActivity, then the dialog
                // is dismissed and the sync is rescheduled rather than continued.
                synchronize.mActivity.startActivity(new Intent(synchronize.mActivity, VersaoActivity.class));
                synchronize.mActivity.finish();

                if (synchronize.mProgress != null && synchronize.mProgress.isShowing()) {
                    synchronize.mProgress.dismiss();
                    synchronize.mProgress = null;
                }

                synchronize.agendaNovamente("VersaoTask onPostExecute");
            });
        } else {
            if (synchronize.app.SYNCING) {
                synchronize.sincronizaTerminal();
            }
        }
    }
}
