/*
 * Downloads the pedestrian list from the server page by page, storing each record and its two face
 * images locally, then moves on to the face step. doInBackground enqueues the first request and
 * then waits on a local lock object. The OkHttp callback handles each page on its own thread,
 * chaining the next request with the last CODIGO received, until the downloaded count equals the
 * server total. It wakes the waiter on completion, on an empty page or on any failure. State is
 * shared through the Synchronize instance: the flags falhaGrave, falhou and falhou_pedestre, the
 * progress dialog, and the preference keys falhou_pedestre and ult_cod_ped, which decide whether
 * the next run resumes, reloads fully or syncs incrementally.
 */
package br.com.cyrivel.multipontomobile.Synchronize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import br.com.cyrivel.multipontomobile.Activities.LoginActivity;
import br.com.cyrivel.multipontomobile.BuildConfig;
import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.DownloadImagens;
import br.com.cyrivel.multipontomobile.Helper.RequestHelper;
import br.com.cyrivel.multipontomobile.Model.Pedestre;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returns false only when a severe failure was flagged; onPostExecute uses that to show the
 * unstable-connection toast instead of saving the resume state.
 */
class PedestresTask extends AsyncTask<Object, Void, Boolean> {


    /**
     * Owner of all shared state: the context, activity, preferences, database, progress dialog and
     * failure flags.
     */
    private final Synchronize synchronize;
    PedestresTask(Synchronize synchronize) {
        this.synchronize = synchronize;
    }

    /**
     * Built lazily in buscaPedestres and discarded every fifth page request, so one client serves
     * at most five consecutive pages.
     */
    OkHttpClient client = null;
    /**
     * Parsed body of the latest page, overwritten by each response.
     */
    JSONObject oRespPedestre = null;
    /**
     * Element currently being stored; after a page's loop it still holds that page's last record.
     */
    JSONObject objDoArrayPedestre;
    /**
     * Records processed across all pages; the progress bar position follows it.
     */
    int cont = 0;
    /**
     * CODIGO of the last record of the latest page, sent as ult_cod_ped so the server returns the
     * following page; onPostExecute saves it when falhou is set, so a later run can resume there.
     */
    int ult_cod_ped = 0;
    /**
     * Zero means the total is not yet known, so the first-page block in onResponse runs again
     * while it stays zero.
     */
    int qtd_total_ped_download = 0;
    /**
     * Running sum of page sizes, compared against the total to decide whether another page is
     * needed.
     */
    int qtd_atual_ped_download = 0;
    /**
     * Page requests made with the current client; buscaPedestres resets it to 0 when it reaches 5.
     */
    int _qtdReq = 0;
    /**
     * Set under esp_lib_faces by whichever path releases the waiter, so a release sent before
     * doInBackground reaches wait is not lost.
     */
    boolean liberado = false;


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            // Shows a placeholder 1 of 1 until the first response supplies the real total; any
            // error while touching the dialog is ignored.
            if (synchronize.ehParaExibirOProgress) {
                synchronize.mActivity.runOnUiThread(() -> {
                    if (synchronize.mProgress != null && synchronize.mProgress.isShowing()) {
                        synchronize.mProgress.setTitle("Sincronizando - Dados dos Colaboradores");
                        synchronize.mProgress.setMax(1);
                        synchronize.mProgress.setProgress(1);
                    }
                });
            }
        } catch (Exception ignored) {

        }

    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Local lock shared with buscaPedestres and its callbacks; whichever path finishes the
        // download calls notify on it to release this thread.
        Object esp_lib_faces = new Object();
        cont = 0;
        // Returns as soon as the request is enqueued; the result arrives on an OkHttp thread.
        buscaPedestres(_qtdReq, esp_lib_faces);
        synchronized (esp_lib_faces) {
            try {
                synchronize.app.myPrintLog("minha", getClass().getSimpleName(), "doInBackground", "Esperando o response dos PEDESTRES", true, synchronize.mContext, false, Log.DEBUG);
                // Blocks until a callback signals completion: the last page stored, an empty page,
                // an HTTP error, an IOException or an exception while handling a page.
                while (!liberado) esp_lib_faces.wait();
                // Set only when the client cannot be built or the request fails with an
                // IOException. A non-success HTTP code sets falhou instead, so that case still
                // continues below.
                if (synchronize.falhaGrave) {
                    if (synchronize.mActivity instanceof LoginActivity) {
                        // On the login screen, marks primeiroAcesso so the first-access flow
                        // repeats on the next attempt.
                        synchronize.editor.putBoolean("primeiroAcesso", true);
                        synchronize.editor.commit();
                    }
                    return false;
                } else {
                    // Outside the login screen the face upload follows; on the login screen
                    // dialogFacesFalharam is called instead.
                    if (!(synchronize.mActivity instanceof LoginActivity)) {
                        synchronize.sincronizaFacesUpload();
                    } else {
                        synchronize.dialogFacesFalharam();
                    }
                }
            } catch (Exception e) {
                // Exceptions here are only logged and the method still returns true, so
                // onPostExecute saves the resume state rather than showing the toast.
                synchronize.app.myPrintLog("minha", getClass().getSimpleName(), "doInBackground", e.getMessage(), true, synchronize.mContext, false, Log.ERROR);
            }
        }

        return true;
    }

    private void buscaPedestres(int qtdReq, Object esp_lib_faces) {
        // Request counters run 0,1,2,3,4 on one client; the call numbered 5 drops the client and
        // resets the counter to 0, so a new client is built below.
        if (qtdReq == 5) {
            client = null;
            _qtdReq = 0;
        } else {
            _qtdReq = qtdReq;
        }

        if (client == null) {
            try {
                client = (new RequestHelper(null, 0, 0, synchronize.sp)).createMyClient(synchronize.app.getTimeout(), synchronize.app.getTimeout());
            } catch (Exception e) {
                // No request can be sent, so the waiter is released with falhaGrave set and
                // doInBackground returns false.
                synchronize.falhaGrave = true;
                synchronized (esp_lib_faces) {
                    liberado = true;
                    esp_lib_faces.notifyAll();
                    synchronize.app.myPrintLog("minha", getClass().getSimpleName(), "buscaPedestres > createMyClient", e.getMessage(), true, synchronize.mContext, false, Log.ERROR);
                }
                return;
            }
        }

        // requireNonNull throws if URL_PEDESTRES does not parse as an HTTP URL.
        HttpUrl.Builder urlBuilder = Objects.requireNonNull(HttpUrl.parse(synchronize.URL_PEDESTRES)).newBuilder();
        urlBuilder.addQueryParameter("chave_acesso", synchronize.mChaveAcesso);
        urlBuilder.addQueryParameter("codterminal", synchronize.mCodTerminal);
        urlBuilder.addQueryParameter("versao_app", String.valueOf(BuildConfig.VERSION_CODE));
        urlBuilder.addQueryParameter("logando", (synchronize.mActivity instanceof LoginActivity ? "S" : "N"));
        // On login, or after a run where storing a record failed, an empty data_ult_sinc requests
        // a full download. The failure flag is cleared here so only one full reload follows each
        // failed run.
        if (synchronize.mActivity instanceof LoginActivity || synchronize.sp.getBoolean("falhou_pedestre", false)) {
            urlBuilder.addQueryParameter("data_ult_sinc", "");

            synchronize.editor.putBoolean("falhou_pedestre", false);
            synchronize.editor.commit();

            // A stored ult_cod_ped counts only if present, non-blank and greater than 0. It is
            // consumed once: copied into the field, then blanked in preferences. The login screen
            // empties PEDESTRE on the first page, so there the download starts from the beginning.
            if (!(synchronize.mActivity instanceof LoginActivity) && synchronize.sp.contains("ult_cod_ped") && !Objects.requireNonNull(synchronize.sp.getString("ult_cod_ped", "")).isEmpty() && Integer.parseInt(Objects.requireNonNull(synchronize.sp.getString("ult_cod_ped", "0"))) > 0) {
                synchronize.app.myPrintLog("minha", getClass().getSimpleName(), "buscaPedestres", "Falhou na última sincronização, continuando a partir do CODIGO: " + synchronize.sp.getString("ult_cod_ped", ""), true, synchronize.mContext, false, Log.DEBUG);
                ult_cod_ped = Integer.parseInt(Objects.requireNonNull(synchronize.sp.getString("ult_cod_ped", "")));
                synchronize.editor.putString("ult_cod_ped", "");
                synchronize.editor.commit();
            }

        } else if (synchronize.sp.contains("ult_cod_ped") && !Objects.requireNonNull(synchronize.sp.getString("ult_cod_ped", "")).isEmpty() && Integer.parseInt(Objects.requireNonNull(synchronize.sp.getString("ult_cod_ped", "0"))) > 0) {
            synchronize.app.myPrintLog("minha", synchronize.mContext.getClass().getSimpleName(), "buscaPedestres", "Falhou na última sincronização, continuando a partir do CODIGO: " + synchronize.sp.getString("ult_cod_ped", ""), true, synchronize.mContext, false, Log.DEBUG);
            ult_cod_ped = Integer.parseInt(Objects.requireNonNull(synchronize.sp.getString("ult_cod_ped", "")));
            synchronize.editor.putString("ult_cod_ped", "");
            synchronize.editor.commit();
            urlBuilder.addQueryParameter("data_ult_sinc", "");
        } else if (synchronize.sp.contains("ult_cod_ped") && Objects.requireNonNull(synchronize.sp.getString("ult_cod_ped", "")).isEmpty()) {
            urlBuilder.addQueryParameter("data_ult_sinc", "");
        } else {
            // Incremental case: only changes since the stored date are requested.
            // try-with-resources closes the ConfigDAO.
            try (ConfigDAO configDAO = new ConfigDAO(synchronize.mContext)) {
                String data_ult_sinc = configDAO.getDatabaseData(synchronize.db).getData_ult_sinc();
                synchronize.app.myPrintLog("minha", getClass().getSimpleName(), "buscaPedestres > data_ult_sinc", data_ult_sinc, true, synchronize.mContext, false, Log.DEBUG);
                urlBuilder.addQueryParameter("data_ult_sinc", data_ult_sinc);
            }
        }

        // 0 for the first page of a fresh run; otherwise the last CODIGO of the previous page or
        // the resumed value.
        urlBuilder.addQueryParameter("ult_cod_ped", String.valueOf(ult_cod_ped));
        if (synchronize.NOME_BANCO != null) {
            urlBuilder.addQueryParameter("banco", synchronize.NOME_BANCO);
        }
        String url = urlBuilder.build().toString();
        // Runs before every page request, not just the first.
        synchronize.verificaQualidadeConexaoInternet();
        synchronize.app.myPrintLog("minha", getClass().getSimpleName(), "URL -> " + url, null, false, synchronize.mContext, false, Log.VERBOSE);

        // The token comes from preferences; an absent token sends "Bearer " with nothing after it.
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + synchronize.sp.getString("RequestToken", ""))
                .header("Connection", "close")
                .build();

        // enqueue returns immediately; onFailure and onResponse run on an OkHttp worker thread, so
        // later pages are requested from inside the callback.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                try {
                    synchronize.app.myPrintLog("minha", PedestresTask.this.getClass().getSimpleName(), "onFailure #1", e.getMessage(), true, synchronize.mContext, false, Log.ERROR);
                    call.cancel();
                    // This is the only callback path that sets falhaGrave, which makes
                    // doInBackground return false.
                    synchronize.falhaGrave = true;
                    synchronized (esp_lib_faces) {
                        liberado = true;
                        esp_lib_faces.notify();
                    }
                } catch (Exception ex) {
                    synchronize.app.myPrintLog("minha", PedestresTask.this.getClass().getSimpleName(), "onFailure #2", ex.getMessage(), true, synchronize.mContext, false, Log.ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (PedestreDAO pedestreDAO = new PedestreDAO(synchronize.mContext)) {
                    // Gives this worker thread its own Looper (a reused pooled thread keeps the one
                    // it had); Looper.loop at the end of both paths runs what was queued on it and
                    // returns, since the loop is quit first.
                    if (Looper.myLooper() == null) Looper.prepare();

                    // For a non-2xx reply the body is parsed only to log the server message on a
                    // 401 with success false; parse errors are logged and ignored.
                    if (!response.isSuccessful()) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());

                            if (response.code() == 401 && jsonObject.has("success") && !jsonObject.getBoolean("success")) {
                                Log.e("minha", "[PedestreTask] " + jsonObject.getString("message"));
                            }
                        } catch (Exception e) {
                            synchronize.app.myPrintLog("minha", getClass().getSimpleName(), "onResponse > MESSAGE TOKEN FAIL!", e.getMessage(), true, synchronize.mContext, false, Log.ERROR);
                        }

                        // falhou makes onPostExecute store ult_cod_ped so the next run resumes
                        // from the last stored page; it is set before the waiter is released.
                        synchronize.falhou = true;
                        synchronized (esp_lib_faces) {
                            liberado = true;
                            esp_lib_faces.notifyAll();
                            synchronize.app.myPrintLog("minha", PedestresTask.this.getClass().getSimpleName(), "buscaPedestres > Falhou e estou liberando para FACES", "[" + response.code() + "]", true, synchronize.mContext, false, Log.DEBUG);
                        }

                        synchronize.validateIfIsInProduction(response.code(), PedestresTask.this.getClass().getSimpleName());
                    } else {
                        String body = Objects.requireNonNull(response.body()).string();
                        oRespPedestre = new JSONObject(body);

                        //Verifica se já buscou a quantidade total
                        if (qtd_total_ped_download == 0) {

                            // First page only: on the login screen the PEDESTRE table is emptied
                            // so the full download replaces rather than merges.
                            if (synchronize.mActivity instanceof LoginActivity) {
                                synchronize.app.myPrintLog("minha", PedestresTask.this.getClass().getSimpleName(), "buscaPedestres > onResponse", "Apagando TODOS os PEDESTRES do banco", true, synchronize.mContext, false, Log.DEBUG);
                                synchronize.dbDAO.deleteAllRegisters("PEDESTRE", synchronize.db);
                            }

                            // qtd_total can arrive empty or as the text null; then the total stays
                            // 0 and the progress maximum is left unchanged.
                            if (!oRespPedestre.getString("qtd_total").isEmpty() && !oRespPedestre.getString("qtd_total").equalsIgnoreCase("null")) {
                                qtd_total_ped_download = Integer.parseInt(oRespPedestre.getString("qtd_total"));
                                // The dialog is updated on the UI thread because this callback
                                // runs on a worker thread.
                                synchronize.runOnUiThread(() -> {
                                    if (synchronize.mProgress != null) synchronize.mProgress.setMax(qtd_total_ped_download);
                                });
                            }

                            synchronize.app.myPrintLog("minha", PedestresTask.this.getClass().getSimpleName(), "buscaPedestres > onResponse",
                                    "Total de " + qtd_total_ped_download + " PEDESTRES para fazer download", true, synchronize.mContext, false, Log.DEBUG);
                        }

                        //Verifica se o retorno é um array ou apenas um inteiro (no caso 0)
                        if (!oRespPedestre.getString("pedestres").equals("0")) {
                            //Armazena todos os dados que vieram
                            JSONArray jsonArray = (JSONArray) oRespPedestre.get("pedestres");
                            // The server signals no records with the value 0; any other value is
                            // cast to a JSONArray, and a failed cast goes to the outer catch.
                            synchronize.app.myPrintLog("minha", PedestresTask.this.getClass().getSimpleName(), "buscaPedestres > onResponse", "Pacote com " + jsonArray.length() + " PEDESTRES", true, synchronize.mContext, false, Log.DEBUG);

                            // Added before the loop so that the check at the last element already
                            // includes this page. Example: total 250 in pages of 100, 100 and 50
                            // gives 100, 200, then 250, which ends the download.
                            qtd_atual_ped_download += jsonArray.length();

                            // Percorre cada item do array que retornou JSON
                            for (int i = 0; i < jsonArray.length(); i++) {
                                cont++;
                                // Copied because the lambda needs an effectively final value.
                                int finalCont = cont;
                                synchronize.runOnUiThread(() -> {
                                    if (synchronize.mProgress != null) synchronize.mProgress.setProgress(finalCont);
                                });

                                objDoArrayPedestre = jsonArray.getJSONObject(i);

                                Pedestre pedestre = new Pedestre();
                                // optString yields an empty string for missing keys, so absent
                                // fields are stored as blank.
                                pedestre.setCodigo(objDoArrayPedestre.optString("CODIGO"));
                                pedestre.setNome(objDoArrayPedestre.optString("NOME"));
                                pedestre.setCracha(objDoArrayPedestre.optString("CRACHA"));
                                pedestre.setSenha(objDoArrayPedestre.optString("SENHA"));
                                pedestre.setAfastamentoDe(objDoArrayPedestre.optString("AFASTAMENTO_DE"));
                                pedestre.setAfastamentoAte(objDoArrayPedestre.optString("AFASTAMENTO_ATE"));
                                pedestre.setDtRescisao(objDoArrayPedestre.optString("DTRESCISAO"));
                                pedestre.setHabilitado(objDoArrayPedestre.optString("HABILITADO"));
                                pedestre.setTecladoHabilitado(objDoArrayPedestre.optString("HAB_TECLADO"));
                                pedestre.setCpf(objDoArrayPedestre.optString("CPF"));

                                try {
                                    // Any exception from the insert or the face handling marks
                                    // falhou_pedestre; onPostExecute saves it, which forces a full
                                    // download next time. The loop still moves on to the next
                                    // record.
                                    pedestreDAO.toInsert(pedestre, synchronize.db);

                                    //Alguns pedestres não vão ter face cadastrada
                                    String nameFace1 = "f1_" + pedestre.getCodigo() + ".jpg";
                                    // isNull is true for a missing key or a JSON null. A face
                                    // present in the response is Base64-decoded and turned into a
                                    // bitmap; bytes that do not decode give null and are only
                                    // logged.
                                    if (!objDoArrayPedestre.isNull("FACE1")) {

                                        //Convert bytes to bitmap
                                        byte[] byteArray = Base64.decode(objDoArrayPedestre.optString("FACE1").getBytes(), Base64.DEFAULT);
                                        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                                        if (bmp == null) {
                                            synchronize.app.myPrintLog("minha", synchronize.mContext.getClass().getSimpleName(), "f1_" + pedestre.getCodigo(), "bitmap == null", true, synchronize.mContext, false, Log.ERROR);
                                        } else {
                                            DownloadImagens.saveFaceFromBitmap(synchronize, bmp, nameFace1, synchronize.mContext, synchronize.db, synchronize.sp);
                                        }
                                    } else {
                                        // Without a face in the response, any local f1 file is
                                        // deleted. The face record is updated only when a file
                                        // actually existed and was removed.
                                        boolean isDelete = deleteFaceFromDisc(nameFace1);

                                        if (isDelete) {
                                            pedestreDAO.managerDataFace("1", pedestre.getCodigo(), null, "S", synchronize.db, "buscaPedestres");
                                        }
                                    }

                                    //Mesmo código acima mas para FACE 2
                                    String nameFace2 = "f2_" + pedestre.getCodigo() + ".jpg";
                                    // Same handling as face 1, for the f2 file and face slot 2.
                                    if (!objDoArrayPedestre.isNull("FACE2")) {

                                        //Convert bytes to bitmap
                                        byte[] byteArray = Base64.decode(objDoArrayPedestre.optString("FACE2").getBytes(), Base64.DEFAULT);
                                        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                                        if (bmp == null) {
                                            synchronize.app.myPrintLog("minha", synchronize.mContext.getClass().getSimpleName(), "f2_" + pedestre.getCodigo(), "bitmap == null", true, synchronize.mContext, false, Log.ERROR);
                                        } else {
                                            DownloadImagens.saveFaceFromBitmap(synchronize, bmp, nameFace2, synchronize.mContext, synchronize.db, synchronize.sp);
                                        }
                                    } else {
                                        boolean isDelete = deleteFaceFromDisc(nameFace2);

                                        if (isDelete) {
                                            pedestreDAO.managerDataFace("2", pedestre.getCodigo(), null, "S", synchronize.db, "buscaPedestres");
                                        }
                                    }
                                } catch (Exception ex) {
                                    synchronize.falhou_pedestre = true;
                                    synchronize.app.myPrintLog("minha", PedestresTask.this.getClass().getSimpleName(), "buscaPedestres > onResponse", "Falha ao inserir PEDESTRE :: " + pedestre.getCodigo() + " - " + ex.getMessage(), true, synchronize.mContext, false, Log.ERROR);
                                }

                                //Só vai liberar a espera quando fizer o download de todos
                                if (i == jsonArray.length() - 1) {

                                    // optInt returns 0 if CODIGO is missing or not numeric.
                                    ult_cod_ped = objDoArrayPedestre.optInt("CODIGO");//É esse cara que vou passar para o próximo request paginar o ult_cod_ped

                                    // Equality with the server total ends the download and
                                    // releases doInBackground; otherwise the next page is
                                    // requested with the request counter advanced by one.
                                    if (qtd_atual_ped_download == qtd_total_ped_download) {
                                        synchronized (esp_lib_faces) {
                                            liberado = true;
                                            esp_lib_faces.notifyAll();
                                            synchronize.app.myPrintLog("minha", PedestresTask.this.getClass().getSimpleName(), "buscaPedestres > onResponse", "#1 - Liberei para FACES", true, synchronize.mContext, false, Log.DEBUG);
                                        }
                                    } else {
                                        // Recursion happens inside this callback, so each page
                                        // runs on a worker thread and doInBackground stays blocked
                                        // in wait.
                                        buscaPedestres(_qtdReq + 1, esp_lib_faces);
                                    }
                                }
                            }
                        } else {
                            synchronize.app.myPrintLog("minha", PedestresTask.this.getClass().getSimpleName(), "buscaPedestres > onResponse", "Não foi feito download de nenhum PEDESTRE", true, synchronize.mContext, false, Log.DEBUG);
                            // An empty result still releases the waiter without error, leaving
                            // falhou unchanged.
                            synchronized (esp_lib_faces) {
                                liberado = true;
                                esp_lib_faces.notifyAll();
                                synchronize.app.myPrintLog("minha", PedestresTask.this.getClass().getSimpleName(), "buscaPedestres > onResponse", "#2 - Liberei para FACES", true, synchronize.mContext, false, Log.DEBUG);
                            }
                        }
                    }
                    // Closes the body explicitly; it stays open for the whole page loop.
                    Objects.requireNonNull(response.body()).close();

                    Looper.myLooper().quitSafely();
                    Looper.loop();
                } catch (Exception exc) {
                    // Covers JSON errors and a failed cast of pedestres: falhou is set so the
                    // resume point is saved, and then the waiter is released.
                    synchronize.falhou = true;
                    synchronized (esp_lib_faces) {
                        liberado = true;
                        esp_lib_faces.notifyAll();
                        synchronize.app.myPrintLog("minha", PedestresTask.this.getClass().getSimpleName(), "buscaPedestres > Falhou e estou liberando para FACES", exc.getMessage(), true, synchronize.mContext, false, Log.ERROR);
                    }
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }
        });
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.e("minha", "[PedestresTask] > onCancelled");
        // Dismissing and dropping the dialog reference on the UI thread keeps later tasks from
        // updating a closed dialog.
        synchronize.mActivity.runOnUiThread(() -> {
            if (synchronize.mProgress != null) {
                if (synchronize.mProgress.isShowing()) {
                    synchronize.mProgress.dismiss();
                    synchronize.mProgress = null;
                }
            }
        });
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // false comes only from the falhaGrave path, in which nothing is written to preferences.
        if (!result) {
            synchronize.runOnUiThread(() -> {
                if (synchronize.mProgress != null) {
                    if (synchronize.mProgress.isShowing()) {
                        synchronize.mProgress.dismiss();
                        synchronize.mProgress = null;
                    }
                }
            });


            // The retry hint is added only when the progress dialog was in use.
            String extraMsg = (!synchronize.ehParaExibirOProgress ? "" : " Tente novamente em alguns instantes.");
            Toast.makeText(synchronize.mContext, ("Internet instável no momento!".concat(extraMsg)), Toast.LENGTH_LONG).show();

            synchronize.app.setSyncingToFalse(synchronize.mContext, "onPostExecute");
        } else {
            // On success the record-failure flag is saved. When falhou is set the last CODIGO
            // becomes the resume point; otherwise the key is removed, so the next run takes the
            // incremental branch using data_ult_sinc.
            synchronize.editor.putBoolean("falhou_pedestre", synchronize.falhou_pedestre);
            if (synchronize.falhou) {
                synchronize.editor.putString("ult_cod_ped", String.valueOf(ult_cod_ped));
            } else if (synchronize.sp.contains("ult_cod_ped")) {
                synchronize.editor.remove("ult_cod_ped");
            }
            synchronize.editor.commit();
        }
    }

    private boolean deleteFaceFromDisc(String nameFace) {

        // Faces are stored under the app's external Pictures directory, so the path is rebuilt
        // from the context each time.
        String absoluteLocalFaces = String.valueOf(synchronize.mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        File face = new File(absoluteLocalFaces, nameFace);
        boolean isDelete;

        // Returns true only when the file existed and File.delete succeeded; a missing file or a
        // failed delete both give false, and the face record is then left unchanged.
        if (!face.exists()) {
            isDelete = false;
        } else {
            isDelete = face.delete();
            if (isDelete) {
                synchronize.app.myPrintLog("minha", getClass().getSimpleName(), "deleteFaceFromDisc", nameFace + " deletada no dispositivo", true, synchronize.mContext, false, Log.WARN);
            }
        }

        return isDelete;
    }



}
