/*
 * Uploads unsynchronized time marks (apontamentos) from the local database to the server in pages,
 * on a background thread. doInBackground reads a page through ApontamentoDAO and builds a JSON
 * body with convertListToJSONArray and createObjectApontamento. sendApontamentos posts that body,
 * and callResponse reads the reply to mark each record synced or to flag errors. The task shares
 * the database handle, the progress dialog and the terminal-failure flags with the Synchronize
 * instance it was built with. A caller that passes a lock object is woken when the work ends, and
 * the post-sync chain in onPostExecute runs only when no lock was passed.
 */
package br.com.cyrivel.multipontomobile.Synchronize;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import br.com.cyrivel.multipontomobile.Activities.AuxiliarActivity;
import br.com.cyrivel.multipontomobile.Activities.BaseActivity;
import br.com.cyrivel.multipontomobile.BuildConfig;
import br.com.cyrivel.multipontomobile.DAO.ApontamentoDAO;
import br.com.cyrivel.multipontomobile.Helper.RequestHelper;
import br.com.cyrivel.multipontomobile.Model.Apontamento;
import br.com.cyrivel.multipontomobile.MyApplication;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class ApontamentosTask_Upload extends AsyncTask<Object, Void, Boolean> {
    private final Synchronize synchronize;
    private ApontamentoDAO apontamentoDAO;
    private ArrayList<Apontamento> apontamentosList;
    /**
     * Id of the last record in the current page; doInBackground uses it both as the next OFFSET
     * and in the loop's stop test.
     */
    private int ultimo_id_atual = 0;
    /**
     * Requests sent since the HTTP client was last created; sendApontamentos resets it to 0 on
     * every fifth request.
     */
    private int count_requests = 0;

    /**
     * Kept across pages and rebuilt only when null, so one client serves up to five requests.
     */
    private OkHttpClient client;

    /**
     * Set by callResponse when any record comes back with a status other than 200 or 422 or the
     * server refuses the page, and by sendApontamentos when a page fails to go; while true,
     * doInBackground skips stamping the config sync date.
     */
    boolean erro = false;

    ApontamentosTask_Upload(Synchronize synchronize) {
        this.synchronize = synchronize;
    }

    /**
     * With ehParaExibirOProgress set, a dialog that is already showing only gets a new title.
     * Otherwise a horizontal, non-cancelable dialog is created, but only for an AuxiliarActivity
     * and only when none exists yet; both paths run through runOnUiThread.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (synchronize.ehParaExibirOProgress) {
            synchronize.mActivity.runOnUiThread(() -> {
                if (synchronize.mProgress != null && synchronize.mProgress.isShowing()) {
                    synchronize.mProgress.setTitle("Sincronizando - Upload Apontamentos");
                }
            });
        } else {
            if (synchronize.mActivity instanceof AuxiliarActivity) {
                synchronize.mActivity.runOnUiThread(() -> {
                    if (synchronize.mProgress == null) {
                        synchronize.mProgress = new ProgressDialog(synchronize.mContext);
                        synchronize.mProgress.setTitle("Sincronizando - Upload Apontamentos");
                        synchronize.mProgress.setMessage("Por favor, aguarde...");
                        synchronize.mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        synchronize.mProgress.setCancelable(false);
                        synchronize.mProgress.show();
                    }
                });
            }
        }
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // When params[0] is non-null it is a monitor the caller waits on, and it is notified at
        // the end whatever the upload outcome.
        Object lock = null;
        if (params.length > 0 && params[0] != null) {
            lock = params[0];
        }

        // Page size defaults to 100 and is replaced by params[1] only when that parses to a
        // positive number; params[2] replaces the "ASC" ordering passed to the DAO.
        int LIMIT = 100;
        String ORDERBY = "ASC";

        if (params.length > 1 && Integer.parseInt(params[1].toString()) > 0) {
            LIMIT = Integer.parseInt(params[1].toString());
        }

        if (params.length > 2 && params[2] != null) {
            ORDERBY = params[2].toString();
        }

        apontamentoDAO = new ApontamentoDAO(synchronize.mContext);


        // The database handle lives on Synchronize and is shared with the other tasks, so it is
        // opened here only when it is missing or closed.
        if (synchronize.db == null || !synchronize.db.isOpen()) {
            synchronize.db = apontamentoDAO.getWritableDatabase();
        }


        int OFFSET = 0;
        // Each pass asks the DAO for up to LIMIT unsent marks using OFFSET, sends them as one
        // request, then moves OFFSET to the id of the page's last record.
        do {
            apontamentosList = apontamentoDAO.getMarksNotSync(synchronize.db, OFFSET, LIMIT, ORDERBY);
            if (apontamentosList != null && !apontamentosList.isEmpty()) {
                // The progress maximum is the page size, while sendApontamentos sets the progress
                // value from its request count. The size is read here, as the loop replaces the list.
                final int qtdPagina = apontamentosList.size();
                synchronize.runOnUiThread(() -> {
                    if (synchronize.mProgress != null) {
                        synchronize.mProgress.setMax(qtdPagina);
                    }
                });

                synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                        "doInBackground", "Existem " + apontamentosList.size() + " para serem 'UPADOS'",
                        true, synchronize.mContext, false, Log.VERBOSE);

                // The id of the page's last record becomes the next OFFSET; getId must hold a
                // decimal integer or parseInt throws.
                ultimo_id_atual = Integer.parseInt(apontamentosList.get(apontamentosList.size() - 1).getId());
                Log.w("minha", "[" + this.getClass().getSimpleName() + "] > doInBackground :: ultimo_id_atual=" + ultimo_id_atual);
                // A null body means the conversion threw, so that page is not sent, yet the loop
                // still moves OFFSET past it.
                JSONObject request_json = convertListToJSONArray();
                if (request_json != null) {
                    sendApontamentos(request_json);
                }
            } else {
                synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                        "doInBackground", "Não existem ou não tem mais" +
                                " apontamentos para serem 'UPADOS'!",
                        true, synchronize.mContext, false, Log.VERBOSE);
            }

            // The loop stops when a page ends on the same id as the previous OFFSET (for example
            // OFFSET 250 and last id 250), when no marks came back, or when callResponse flagged a
            // terminal failure such as 401 or 429.
            if (OFFSET == ultimo_id_atual || apontamentosList.isEmpty() || synchronize.falhou_terminal) {
                break;
            } else {
                OFFSET = ultimo_id_atual;
            }
        } while (true);

        // The config's last-sync date is stamped only when every page went and no record came back
        // with an error status; a failure to stamp it is only logged.
        if (!erro) {
            try {
                apontamentoDAO.upateDateSyncOfConfig(false, synchronize.db);
            } catch (Exception e) {
                synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                        "callResponse > upateDateSyncOfConfig", e.getMessage(), true, synchronize.mContext,
                        false, Log.ERROR);
            }
        }

        // Wakes every thread waiting on the caller's lock, whether or not the upload succeeded.
        if (lock != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        // Returns true only when no lock was passed, and only then does onPostExecute continue to
        // executaPosSincronizacao; with a lock, onPostExecute only closes the dialog.
        return lock == null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Closes the shared dialog and clears it, so a later onPreExecute finds mProgress null.
        if (synchronize.mActivity != null) {
            synchronize.mActivity.runOnUiThread(() -> {
                if (synchronize.mProgress != null && synchronize.mProgress.isShowing()) {
                    synchronize.mProgress.dismiss();
                    synchronize.mProgress = null;
                }
            });
        }

        if (result) {
            synchronize.executaPosSincronizacao("ApontamentosTask_Upload");
        }
    }

    /**
     * Builds {"apontamentos":[...]} from the current page. Records whose conversion returned null
     * are left out, and any other exception makes the whole method return null.
     */
    private JSONObject convertListToJSONArray() {
        try {
            JSONArray jsonArray = new JSONArray();
            for (Apontamento apontamento : apontamentosList) {
                JSONObject jsonObject = createObjectApontamento(apontamento);
                if (jsonObject != null) {
                    jsonArray.put(jsonObject);
                }
            }

            JSONObject jsonObjectPrincipal = new JSONObject();
            jsonObjectPrincipal.putOpt("apontamentos", jsonArray);

            return jsonObjectPrincipal;
        } catch (Exception e) {
            synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                    "convertListToJSONArray", e.getMessage(), true, synchronize.mContext,
                    false, Log.ERROR);
            return null;
        }
    }

    /**
     * Maps one record to the server's field names. Null fields are sent as empty strings so every
     * key is present, HORA_SERV is always "N", ONLINE is "S" or "N", and IMEI is added only when
     * non-empty. Returns null if building fails.
     */
    private JSONObject createObjectApontamento(Apontamento apontamento) {
        try {
            JSONObject json = new JSONObject();

            json.put("ID_APONTAMENTO", apontamento.getIdApontamento() == null ? "" : apontamento.getIdApontamento());
            json.put("COD_PEDESTRE", apontamento.getCodPedestre() == null ? "" : apontamento.getCodPedestre());
            json.put("CPF", apontamento.getCpf() == null ? "" : apontamento.getCpf());
            json.put("DATA_PONTO", apontamento.getDataPonto() == null ? "" : apontamento.getDataPonto());
            json.put("HORA_PONTO", apontamento.getHoraPonto() == null ? "" : apontamento.getHoraPonto());
            json.put("UTC", apontamento.getUtc() == null ? "" : apontamento.getUtc());
            json.put("COD_HASH", apontamento.getCodHash() == null ? "" : apontamento.getCodHash());
            json.put("HORA_SERV", "N");
            json.put("ONLINE", apontamento.isOnline() ? "S" : "N");

            if (apontamento.getImei() != null && !apontamento.getImei().isEmpty()) {
                json.put("IMEI", apontamento.getImei());
            }

            return json;
        } catch (Exception e) {
            synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                    "createObjectApontamento", e.getMessage(), true, synchronize.mContext,
                    false, Log.ERROR);
            return null;
        }
    }

    /**
     * Adds the access key, the optional database name, the app version and the device data to the
     * page body. It then posts the body synchronously on this background thread and passes the
     * reply to callResponse. Any exception is logged and sets erro, so this method marks nothing
     * for that page and the loop goes on.
     */
    private void sendApontamentos(JSONObject request_json) {
        synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                "sendApontamentos {" + this.hashCode() + "}", null, true,
                synchronize.mContext, false, Log.DEBUG);
        try {
            // finalCount holds the value from before the increment, so the first request reports
            // progress 0.
            final int finalCount = count_requests++;
            synchronize.runOnUiThread(() -> {
                if (synchronize.mProgress != null) {
                    synchronize.mProgress.setProgress(finalCount);
                }
            });


            // Recreate the HTTP client every 5 requests
            if ((count_requests % 5) == 0) {
                // Example: on the fifth request finalCount is 4 and count_requests becomes 5, so
                // the counter is reset to 0 and the client is dropped. The next block then builds
                // a fresh client, as it also does on the very first request, when client is still
                // null.
                count_requests = 0;
                client = null;
                synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                        "doInBackground", "client = null",
                        true, synchronize.mContext, false, Log.WARN);
            }

            if (client == null) {
                client = new RequestHelper(null, 0, 0, synchronize.sp)
                        .createMyClient(synchronize.app.getTimeout(), synchronize.app.getTimeout());
            }

            // Changes the page body in place, adding the authentication and routing fields next to
            // "apontamentos".
            request_json.put("chave_acesso", synchronize.mChaveAcesso);

            //banco
            if (synchronize.NOME_BANCO != null) {
                request_json.put("banco", synchronize.NOME_BANCO);
            }

            request_json.put("versao_app", BuildConfig.VERSION_NAME);

            JSONObject deviceJson = new JSONObject();

            // The device id is uppercased and sent only when non-empty; the terminal code is
            // always sent, as "0" when none is stored.
            String id = BaseActivity.checkSerial(synchronize.sp, synchronize.mContext);

            if (id != null && !id.isEmpty()) {
                deviceJson.put("id", id.toUpperCase());
            }
            deviceJson.put("codigo_terminal", synchronize.sp.getString("CodTerminal", "0"));

            request_json.put("dispositivo", deviceJson);


            MediaType JSON = MediaType.get("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(String.valueOf(request_json), JSON);

            // The bearer token comes from shared preferences and is an empty string when absent;
            // "Connection: close" keeps each request on its own connection.
            Request request = new Request.Builder()
                    .url(synchronize.URL_GRAVA_APONTAMENTO)
                    .method("POST", body)
                    .header("Connection", "close")
                    .header("Authorization", "Bearer " + synchronize.sp.getString("RequestToken", ""))
                    .build();

            Log.v("minha", "    URL {" + this.hashCode() + "} > " + synchronize.URL_GRAVA_APONTAMENTO);
            callResponse(client.newCall(request).execute());
        } catch (Exception e) {
            erro = true;
            synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                    "sendApontamentos {" + this.hashCode() + "}", e.getMessage(), true,
                    synchronize.mContext, false, Log.ERROR);
        }
    }

    private void callResponse(Response response) throws Exception {
        Log.w("minha", "callResponse");
        // The body can be read only once, so its text is kept here and parsed below for both
        // success and failure replies.
        String body = response.body().string();
        Log.v("minha", "[" + this.getClass().getSimpleName() + "] > callResponse :: Resposta AWS=" + body);

        JSONObject jsonObjectPrincipal = new JSONObject(body);
        if (response.isSuccessful()) {
            // A successful reply carries a "result" array with one entry per record, holding
            // id_apt, status_code, an optional nsr and msg.
            JSONArray jsonArray = jsonObjectPrincipal.getJSONArray("result");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id_apt = jsonObject.optString("id_apt");
                int status_code = jsonObject.optInt("status_code");

                String nsr = null;
                // An nsr that is empty or is the text "null" is stored as a null NSR.
                if (!jsonObject.optString("nsr", "").isEmpty() &&
                        !jsonObject.optString("nsr", "").equalsIgnoreCase("null")) {
                    nsr = jsonObject.optString("nsr");
                }

                String msg = jsonObject.optString("msg");


                synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                        "callResponse", "1) '" + id_apt + "' :: " + msg,
                        true, synchronize.mContext, false, Log.DEBUG);

                // Statuses 200 and 422 mark the record synced with no error. Statuses 423, 424 and
                // 428 also mark it synced but set erro. Any other status leaves the record
                // unmarked, logs it and sets erro.
                if (status_code == 200 || status_code == 422) {
                    synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                            "callResponse", "[" + status_code + "] Resposta AWS=" + msg,
                            true, synchronize.mContext, false, Log.DEBUG);

                    apontamentoDAO.updateDateSyncOfMarck(nsr, id_apt, synchronize.db, null);
                } else {
                    if (status_code == 423 || status_code == 424 || status_code == 428) {
                        apontamentoDAO.updateDateSyncOfMarck(nsr, id_apt, synchronize.db, null);
                    } else {
                        synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                                "callResponse", "[" + status_code + "] Resposta AWS=" + msg,
                                true, synchronize.mContext, false, Log.DEBUG);
                    }

                    erro = true;
                }
            }
        } else {
            // The page was refused, so none of its records was stored. An error body without
            // "erro" or "message" still reaches the flags below.
            erro = true;
            synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                    "callResponse", "[" + response.code() + "] Resposta AWS=" + jsonObjectPrincipal.optString("erro"),
                    true, synchronize.mContext, false, Log.ERROR);

            if (response.code() == 401) {
                // A 401 whose body says success is false stores the server's message in
                // MyApplication.MSG_FALHA_TOKEN_401.
                if (jsonObjectPrincipal.has("success") && !jsonObjectPrincipal.getBoolean("success")) {
                    MyApplication.MSG_FALHA_TOKEN_401 = jsonObjectPrincipal.optString("message", MyApplication.MSG_FALHA_TOKEN_401);
                }
            }

            // These codes mark the whole terminal as failed, which stops doInBackground's paging
            // loop after the current page.
            if (response.code() == 401 || response.code() == 405 ||
                    response.code() == 426 || response.code() == 427
                    || response.code() == 429) {
                synchronize.falhou_terminal = true;
                synchronize.code_falha_terminal = response.code();
            }
        }
    }
}
