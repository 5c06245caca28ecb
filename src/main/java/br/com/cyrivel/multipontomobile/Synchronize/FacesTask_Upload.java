/*
 * Syncs changed face photos of Pedestre records with the server, but only when the sync runs from
 * a HomeActivity. For each record the DAO lists as changed, doInBackground looks for the local
 * JPEG. It uploads the file when present; when the file is gone, it asks the server to delete its
 * copy. The outcome is then recorded through managerDataFace. Every failure is logged and the task
 * always returns true, and onPostExecute then starts the configuration sync.
 */
package br.com.cyrivel.multipontomobile.Synchronize;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.Model.Pedestre;

import java.io.File;
import java.util.ArrayList;

class FacesTask_Upload extends AsyncTask<Object, Void, Boolean> {
    private final Synchronize synchronize;

    FacesTask_Upload(Synchronize synchronize) {
        this.synchronize = synchronize;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Only retitles a dialog that is already showing, with a fixed 1-of-1 progress.
        if (synchronize.ehParaExibirOProgress) {
            synchronize.mActivity.runOnUiThread(() -> {
                if (synchronize.mProgress != null && synchronize.mProgress.isShowing()) {
                    synchronize.mProgress.setTitle("Sincronizando - Upload das Faces");
                    synchronize.mProgress.setMax(1);
                    synchronize.mProgress.setProgress(1);
                }
            });
        }
    }

    @Override
    protected Boolean doInBackground(Object... arg) {
        // The DAO is closed after the loop by try-with-resources; from any other activity the task
        // does nothing but still returns true.
        try (PedestreDAO pedestre_dao = new PedestreDAO(synchronize.mContext)) {
            if (synchronize.mActivity instanceof HomeActivity) {
                ArrayList<Pedestre> codigosPedestresFacesChanged = pedestre_dao.getCodigosPedestresFacesChanged(synchronize.db);

                if (codigosPedestresFacesChanged != null && !codigosPedestresFacesChanged.isEmpty()) {
                    for (Pedestre codigosPedestresFacesChanged_AUX : codigosPedestresFacesChanged) {
                        // The photos are kept in the app's external Pictures directory.
                        String folder_path = String.valueOf(synchronize.mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                        try {
                            // Example: FACE_PARA_ATUALIZAR 2 and code 15 give the base name
                            // "f2_15" and the file "f2_15.jpg"; the delete call sends the base
                            // name without the extension.
                            String name_aux = "f" + codigosPedestresFacesChanged_AUX.getFACE_PARA_ATUALIZAR() + "_" + codigosPedestresFacesChanged_AUX.getCodigo();
                            String name_image_jpeg = name_aux + ".jpg";
                            File face = new File(folder_path, name_image_jpeg);
                            if (face.exists()) {
                                try {
                                    synchronize.upColaboradorFaceToServidor(synchronize.mContext, synchronize.sp, folder_path, face.getName(), synchronize.URL_ENVIA_FACE, codigosPedestresFacesChanged_AUX.getCodigo());
                                    // Recorded as "S" only after upColaboradorFaceToServidor
                                    // returns without throwing; an exception goes to the catch
                                    // below, which records "N" instead.
                                    pedestre_dao.managerDataFace(codigosPedestresFacesChanged_AUX.getFACE_PARA_ATUALIZAR(), codigosPedestresFacesChanged_AUX.getCodigo(), new byte[]{}, "S", synchronize.db, "YES > face.exists()");
                                } catch (Exception e) {
                                    synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                                            "sobeFaceFuncionario", e.getMessage(), true, synchronize.mContext,
                                            false, Log.ERROR);

                                    pedestre_dao.managerDataFace(codigosPedestresFacesChanged_AUX.getFACE_PARA_ATUALIZAR(), codigosPedestresFacesChanged_AUX.getCodigo(), new byte[]{}, "N", synchronize.db, "T/C > face.exists()");
                                }

                            } else {
                                // Face file missing on the device: ask the server to delete it
                                synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                                        "face.exists()", name_image_jpeg + "' NÃO ENCONTRADA NO CELULAR", true, synchronize.mContext,
                                        false, Log.DEBUG);

                                // The deletion result picks "S" or "N"; unlike the upload branch,
                                // null is passed for the face bytes.
                                boolean face_deleted = synchronize.deleteColaboradorFaceOnServidor(synchronize.mContext, synchronize.sp, name_aux);
                                if (face_deleted) {
                                    pedestre_dao.managerDataFace(codigosPedestresFacesChanged_AUX.getFACE_PARA_ATUALIZAR(), codigosPedestresFacesChanged_AUX.getCodigo(), null, "S", synchronize.db, "YES > !face.exists()");
                                } else {
                                    pedestre_dao.managerDataFace(codigosPedestresFacesChanged_AUX.getFACE_PARA_ATUALIZAR(), codigosPedestresFacesChanged_AUX.getCodigo(), null, "N", synchronize.db, "NOT > !face.exists()");
                                }
                            }
                        } catch (Exception e) {
                            // Per-record errors are caught here so that one failing face does not
                            // stop the rest of the loop.
                            synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                                    "doInBackground > face.exists()", e.getMessage(), true, synchronize.mContext,
                                    false, Log.ERROR);
                        }
                    }
                } else {
                    synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                            "doInBackground", "Não existem FACES para serem 'UPADAS'",
                            true, synchronize.mContext, false, Log.VERBOSE);
                }
            }
        } catch (Exception e) {
            synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                    "doInBackground", e.getMessage(), true,
                    synchronize.mContext, false, Log.ERROR);
        }

        // Always true, so the configuration sync in onPostExecute starts whatever the face
        // results.
        return true;
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        synchronize.app.myPrintLog("minha", this.getClass().getSimpleName(),
                "onPostExecute", "#1 - Liberei para CONFIGURACOES",
                true, synchronize.mContext, false, Log.DEBUG);
        synchronize.sincronizaConfiguracoes("FacesTask_Upload");
    }

    @Override
    protected void onCancelled() {
        // Closes and clears the shared dialog on cancel, because onPostExecute, which would start
        // the configuration sync, does not run.
        super.onCancelled();
        Log.e("minha", "[FacesTask_Upload] > onCancelled");

        synchronize.mActivity.runOnUiThread(() -> {
            if (synchronize.mProgress != null && synchronize.mProgress.isShowing()) {
                synchronize.mProgress.dismiss();
                synchronize.mProgress = null;
            }
        });
    }
}
