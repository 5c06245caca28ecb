/*
 * Downloads face photos from the configured server, shrinks and saves them as JPEGs in the app's
 * external pictures folder, and turns each saved photo into a face template that PedestreDAO
 * stores. A successful download passes through saveFaceFromBitmap, callSaveImageIntheDisc and
 * saveImageInTheDisc, while a 404 removes the local photo. Each file name carries the face number
 * (its second character) and the person's code (between the first underscore and the first dot),
 * which key the DAO updates. Failures are logged rather than thrown, and failed template
 * extractions are added to the caller's Synchronize failure list.
 */
package br.com.cyrivel.multipontomobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.Synchronize.Synchronize;

import com.luxand.FSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadImagens {
    /**
     * Read once when the class loads and shared by every static method; the null check in
     * downloadFace sits outside its try block, so a missing instance reaches the caller as a
     * NullPointerException.
     */
    private static final MyApplication app = MyApplication.getInstance();

    public static void downloadFace(Synchronize synchronize, String fileName, Context context, OkHttpClient client, SQLiteDatabase db) {
        InputStream inputStream = null;
        Objects.requireNonNull(app);
        SharedPreferences sp = context.getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
        String path = app.getIP(sp) + "server/faces/" + Objects.requireNonNull(sp.getString("ChaveAcesso", "")).toLowerCase() + "/" + fileName;

        try {
            Request request = new Request.Builder()
                    .url(path)
                    .build();

            // Only a success or a 404 is acted on; any other status leaves local files and data
            // untouched, and network or I/O exceptions go to the outer catch.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                inputStream = response.body().byteStream();
                Bitmap faceBitmap = BitmapFactory.decodeStream(inputStream);
                // An undecodable body gives a null bitmap, which is logged and skipped, so no file
                // or template is written.
                if (faceBitmap == null || faceBitmap.getWidth() <= 0 || faceBitmap.getHeight() <= 0) {
                    app.myPrintLog("minha", "DownloadImagens", "downloadFace", "INVALID BITMAP", true, context, false, Log.DEBUG);
                } else {
                    DownloadImagens.saveFaceFromBitmap(synchronize, faceBitmap, fileName, context, db, sp);
                }
                inputStream.close();
            } else if (response.code() == 404) {
                // Face no longer on the server: remove the local file and clear its data
                try (PedestreDAO dao = new PedestreDAO(context)) {
                    String picturesDir = String.valueOf(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                    String faceFileName = fileName.replace(".", "@");
                    // For a name such as "F3_abc.jpg", replacing dots gives "F3_abc@jpg", so
                    // numFace is "3" (only the character at index 1) and codPedestre is "abc". A
                    // name with no underscore, or fewer than two characters before it, throws and
                    // is logged by the inner catch.
                    String numFace = String.valueOf(faceFileName.split("_")[0].charAt(1));
                    String codPedestre = faceFileName.split("_")[1].split("@")[0];

                    File dest = new File(picturesDir, fileName);
                    if (dest.exists()) {
                        if (dest.delete()) {
                            app.myPrintLog("minha", "DownloadImagens", "downloadFace > [404]", "    " + fileName + " deletada no dispositivo", true, context, false, Log.DEBUG);
                        }
                    } else {
                        app.myPrintLog("minha", "DownloadImagens", "downloadFace", "    Face " + fileName + " já foi excluída anteriormente!", true, context, false, Log.DEBUG);
                    }
                    // Runs whether or not the file existed, passing a null template for this face
                    // of this person.
                    dao.managerDataFace(numFace, codPedestre, null, "S", db, "404 > DownloadImagens");

                } catch (Exception e) {
                    app.myPrintLog("minha", "DownloadImagens", "downloadFace > 404", e.getMessage(), true, context, false, Log.ERROR);
                }
            }
            // Releases the connection for every status; on success the body is already closed.
            response.close();

        } catch (Exception e) {
            app.myPrintLog("minha", "DownloadImagens", "downloadFace #1", e.getMessage(), true, context, false, Log.ERROR);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    app.myPrintLog("minha", "DownloadImagens", "downloadFace > finally", e.getMessage(), true, context, false, Log.ERROR);
                }
            }
        }

    }

    /**
     * String.valueOf on a null directory, as when external storage is unavailable, yields the text
     * "null"; in that case the bitmap is dropped without a log.
     */
    public static void saveFaceFromBitmap(Synchronize synchronize, Bitmap bitmap, String fileName, Context context, SQLiteDatabase db, SharedPreferences sp) {
        try {
            String picturesDir = String.valueOf(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            if (!picturesDir.equals("null")) {
                DownloadImagens.callSaveImageIntheDisc(synchronize, context, bitmap, new File(picturesDir, fileName), db, sp);
            }
        } catch (Exception e) {
            app.myPrintLog("minha", "DownloadImagens", "saveFaceFromBitmap", e.getMessage(), true, context, false, Log.ERROR);
        }
    }

    /**
     * The template is read back from the saved JPEG rather than the bitmap in memory, so it comes
     * from the same scaled, compressed image kept on disk; nothing happens when saving fails.
     */
    private static void callSaveImageIntheDisc(Synchronize synchronize, Context context, Bitmap img, File imageFile, SQLiteDatabase db, SharedPreferences sp) {
        if (saveImageInTheDisc(context, img, imageFile)) {
            try (PedestreDAO dao = new PedestreDAO(context)) {
                String faceFileName = imageFile.getName().replace(".", "@");
                String numFace = String.valueOf(faceFileName.split("_")[0].charAt(1));
                String codPedestre = faceFileName.split("_")[1].split("@")[0];

                try {
                    FSDK.HImage imagemHandle = new FSDK.HImage();
                    FSDK.CreateEmptyImage(imagemHandle);
                    // Carregando imagem na memória
                    int carregaImg = FSDK.LoadImageFromFile(imagemHandle, imageFile.getAbsolutePath());
                    // Each FSDK step returns FSDKE_OK on success; any other code is reported with
                    // that code and the method returns before touching the DAO.
                    if (carregaImg != FSDK.FSDKE_OK) {
                        failExtractTemplateFromImage(synchronize, context, imagemHandle, "FileName=" + imageFile.getName() + " :: Falha LoadImageFromFile [" + carregaImg + "]!", codPedestre, numFace);
                        return;
                    }

                    FSDK.FSDK_FaceTemplate template = new FSDK.FSDK_FaceTemplate();
                    Log.d("TEMPOS", "INI - GetFaceTemplate");
                    carregaImg = FSDK.GetFaceTemplate(imagemHandle, template);
                    Log.d("TEMPOS", "FIM - GetFaceTemplate");
                    if (carregaImg != FSDK.FSDKE_OK) {
                        failExtractTemplateFromImage(synchronize, context, imagemHandle, "FileName=" + imageFile.getName() + " :: Falha GetFaceTemplate [" + carregaImg + "]!", codPedestre, numFace);
                        return;
                    }
                    // The template holds what is needed, so the image is freed here.
                    FSDK.FreeImage(imagemHandle);

                    // Reached only when both FSDK steps succeed; the trimmed bytes are what gets
                    // stored for this face of this person.
                    byte[] template_bytes = app.removeTrailingZeros(context, template.template);

                    dao.managerDataFace(numFace, codPedestre, template_bytes, "S", db, "callSaveImageIntheDisc");

                } catch (Exception e) {
                    app.myPrintLog("minha", "DownloadImagens", "#1 callSaveImageIntheDisc", (e.getMessage()), true, context, false, Log.ERROR);
                }
            } catch (Exception e) {
                app.myPrintLog("minha", "DownloadImagens", "#2 callSaveImageIntheDisc", e.getMessage(), true, context, false, Log.ERROR);
            }
        }
    }

    /**
     * Returns true only once the scaled JPEG is written and closed; a scaling or write exception
     * is logged and yields false, so the caller skips template extraction.
     */
    private static boolean saveImageInTheDisc(Context context, Bitmap img, File imageFile) {
        FileOutputStream fos = null;
        Bitmap scaledImg = null;
        try {
            int width = img.getWidth();
            int height = img.getHeight();

            // Only width is capped: an image wider than 256 pixels becomes 256 wide with height
            // scaled alike, e.g. 1024x768 gives a factor of 0.25 and 256x192; narrower images keep
            // their size however tall.
            if (img.getWidth() > 256) {
                width = 256;
                double result = (256d / (double) img.getWidth());
                height = (int) ((double) img.getHeight() * result);
            }
            scaledImg = Bitmap.createScaledBitmap(img, width, height, false);
        } catch (Exception e) {
            app.myPrintLog("minha", "DownloadImagens", "createScaledBitmap [" + imageFile.getName() + "]", e.getMessage(), true, context, false, Log.ERROR);
            return false;
        }

        try {

            fos = new FileOutputStream(imageFile);
            scaledImg.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.flush();
            fos.close();

            app.myPrintLog("minha", "DownloadImagens", "saveImageInTheDisc", "    FACE salva no disco com sucesso! [" + imageFile.getName() + "]", true, context, false, Log.VERBOSE);
            return true;
        } catch (Exception e) {
            app.myPrintLog("minha", "DownloadImagens", "compress [" + imageFile.getName() + "]", e.getMessage(), true, context, false, Log.ERROR);
            // Releases the file handle on the failure path; an error here is logged separately.
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e2) {
                app.myPrintLog("minha", "DownloadImagens", "#2 saveImageInTheDisc", e2.getMessage(), true, context, false, Log.ERROR);
            }
            return false;
        }
    }

    /**
     * Frees the FSDK image handle and records the face as "FACE" plus numFace plus the person name
     * looked up by codPedestre; with no Synchronize or no failure list the entry only reaches the
     * log.
     */
    private static void failExtractTemplateFromImage(Synchronize synchronize, Context context, FSDK.HImage imagemHandle, String msg, String codPedestre, String numFace) {
        try (PedestreDAO dao = new PedestreDAO(context)) {
            app.myPrintLog("minha", "DownloadImagens", "failExtractTemplateFromImage", msg, true, context, false, Log.ERROR);

            FSDK.FreeImage(imagemHandle);

            if (synchronize != null && synchronize.facesQueFalharam != null) {
                synchronize.facesQueFalharam.add("FACE" + numFace + "  ::  " + dao.getName(codPedestre));
            } else {
                Log.e("minha", "[DownloadImagens] > failExtractTemplateFromImage :: synchronize=NULL");
            }
        } catch (Exception e) {
            app.myPrintLog("minha", "DownloadImagens", "failExtractTemplateFromImage", e.getMessage(), true, context, false, Log.ERROR);
        }
    }

    /**
     * Deletes every entry of the external pictures folder one level deep; File.delete leaves
     * folders that still hold files, and only successful deletions are logged.
     */
    public static void deletePhotos(Context context) {
        File dir = new File(String.valueOf(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)));

        if (dir.isDirectory() && dir.canRead()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File deletar : files) {
                    if (deletar.delete()) {
                        app.myPrintLog("minha", "DownloadImagens", "deletePhotos", "" + deletar.getName() + " APAGADA!", false, context, false, Log.ERROR);
                    }
                }
            }
        }
    }

}
