/*
 * Fetches the terminal's configuration from the server in the background and stores it locally.
 * doInBackground gets the reply through getResponse. On success it copies the first entry of
 * "config" into a Config saved with ConfigDAO, and it also records on Synchronize whether the
 * security type changed. On failure it reports the status code to validateIfIsInProduction.
 * onPostExecute always hands over to executaPosConfiguracoes, whatever the outcome.
 */
package br.com.cyrivel.multipontomobile.Synchronize;

import android.os.AsyncTask;
import android.util.Log;

import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.Helper.RequestHelper;
import br.com.cyrivel.multipontomobile.Model.Config;
import br.com.cyrivel.multipontomobile.Model.RequestParams;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class ConfiguracoesTask extends AsyncTask<Object, Void, Boolean> {
    /**
     * Boxed, so it stays null when getResponse throws and doInBackground then returns null;
     * onPostExecute does not use the value.
     */
    Boolean tudo_ok;
    private final Synchronize synchronize;

    ConfiguracoesTask(Synchronize synchronize) {
        this.synchronize = synchronize;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Only retitles a dialog already on screen, with a fixed 1-of-1 progress; this task never
        // creates a dialog.
        if (synchronize.ehParaExibirOProgress) {
            synchronize.mActivity.runOnUiThread(() -> {
                if (synchronize.mProgress != null && synchronize.mProgress.isShowing()) {
                    synchronize.mProgress.setTitle("Sincronizando - Configurações");
                    synchronize.mProgress.setMax(1);
                    synchronize.mProgress.setProgress(1);
                }
            });
        }
    }

    @Override
    protected Boolean doInBackground(Object... arg) {
        try {
            Response response = getResponse();
            tudo_ok = response.isSuccessful();

            if (tudo_ok) {
                String body = response.body().string();
                JSONObject jsonObjectPrincipal = new JSONObject(body);

                try (ConfigDAO configDAO = new ConfigDAO(synchronize.mContext)) {

                    // The stored config is read before the insert so that its security type can be
                    // compared with the new one.
                    Config configGravada = configDAO.getDatabaseData(synchronize.db);

                    // The server sends "0" in place of the array when there is no config, and
                    // nothing is stored in that case.
                    boolean configs_nao_nulas = !jsonObjectPrincipal.getString("config").equals("0");
                    if (configs_nao_nulas) {
                        JSONArray jsonArray = (JSONArray) jsonObjectPrincipal.get("config");
                        // Only the first array entry is used; missing keys become empty strings or
                        // 0 through optString and optInt.
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        Config config = new Config();
                        config.setPrx_nsr(jsonObject.optString("PRX_NSR"));
                        config.setLimite_pedestres(jsonObject.optString("LIMITE_PEDESTRES"));
                        config.setTipo_seguranca(jsonObject.optString("TIPO_SEGURANCA"));
                        // The comparison ignores case, so a stored value and a received value that
                        // differ only in letter case count as unchanged.
                        synchronize.tipo_seguranca_mudou = !configGravada.getTipo_seguranca().equalsIgnoreCase(config.getTipo_seguranca());
                        config.setLimite_marcacoes_diarias(jsonObject.optInt("QTD_ONLINE"));
                        config.setRepp(jsonObject.optString("HAB_REPP"));
                        config.setRepp_datahora(jsonObject.optString("HAB_REPP_DATAHORA"));
                        config.setTipo_bloq_afastamento(jsonObject.optInt("TIPO_BLOQ_AFASTAMENTO"));
                        config.setTipo_bloq_marcacoes(jsonObject.optInt("TIPO_BLOQ_MARCACOES"));
                        config.setTipo_bloq_horario_invalido(jsonObject.optInt("TIPO_BLOQ_HORARIO_INVALIDO"));
                        configDAO.toInsert(config, synchronize.db);
                    }
                }
            } else {
                // The error body is parsed only to log the server's token-failure message on a
                // 401; a body that is not JSON is just logged as an exception.
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (response.code() == 401) {
                        if (jsonObject.has("success") && !jsonObject.getBoolean("success")) {
                            Log.e("minha", "[ConfiguracoesTask] " + jsonObject.getString("message"));
                        }
                    }
                } catch (Exception e) {
                    synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                            "doInBackground > MESSAGE TOKEN FAIL!", e.getMessage(), true,
                            synchronize.mContext, false, Log.ERROR);
                }

                synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                        "doInBackground", "[" + response.code() + "]", true, synchronize.mContext,
                        false, Log.DEBUG);

                synchronize.validateIfIsInProduction(response.code(), this.getClass().getSimpleName());
            }

            response.body().close();
        } catch (Exception e) {
            synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                    "doInBackground", e.getMessage(), true, synchronize.mContext,
                    false, Log.ERROR);
        }

        return tudo_ok;
    }

    /**
     * Builds the request through RequestHelper from the configuration URL, adding the database
     * name only when it is set, and runs it synchronously on the calling background thread.
     */
    private Response getResponse() throws Exception {
        RequestParams requestParams = new RequestParams();
        requestParams.setURL_BASE(synchronize.URL_CONFIGURACOES);

        //banco
        if (synchronize.NOME_BANCO != null) {
            requestParams.setNOME_BANCO(synchronize.NOME_BANCO);
        }

        RequestHelper requestHelper = new RequestHelper(requestParams,
                synchronize.app.getTimeout(), synchronize.app.getTimeout(), synchronize.sp);
        requestHelper.createHttpUrlBuilder();
        requestHelper.setRequest();

        return requestHelper.callExecute();
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        synchronize.executaPosConfiguracoes("ConfiguracoesTask");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.e("minha", "[ConfiguracoesTask] > onCancelled");

        synchronize.mActivity.runOnUiThread(() -> {
            if (synchronize.mProgress != null && synchronize.mProgress.isShowing()) {
                synchronize.mProgress.dismiss();
                synchronize.mProgress = null;
            }
        });
    }
}
