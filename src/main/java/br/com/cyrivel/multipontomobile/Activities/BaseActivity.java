/*
 * Common base of the app's screens (and of Synchronize, which is created with new and never
 * attached to a window). It offers the shared helpers: device serial and date checks, the on-screen
 * date and clock of the home layouts, the terminal description and company name on the home screen,
 * logoff, toasts, snackbars and dialogs, and the upload and deletion of face photos on the server.
 * Methods that Synchronize calls use their Context or Activity parameters, never this as a Context.
 */
package br.com.cyrivel.multipontomobile.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.Enums.KINDS_OF_LAYOUTS;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.Preview;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.ProcessImageAndDrawResults;
import br.com.cyrivel.multipontomobile.Helper.RequestHelper;
import br.com.cyrivel.multipontomobile.Model.QueryParams;
import br.com.cyrivel.multipontomobile.Model.RequestParams;
import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;

import com.google.android.material.snackbar.Snackbar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    protected MyApplication app = MyApplication.getInstance();
    protected Handler handlerData, handlerHora;
    protected Runnable runnableData, runnableHora;

    /**
     * Device identifier stored by the login as "serial"; null when none is stored.
     */
    public static String checkSerial(SharedPreferences sp, Context ctx) {
        if (sp == null && ctx != null) sp = ctx.getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
        String serial = sp != null ? sp.getString("serial", null) : null;
        return serial == null || serial.isEmpty() ? null : serial;
    }

    public String formatDate(long millis, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
        } catch (Exception e) {
            return "--/--/---- --:--";
        }
    }

    /**
     * Marks the device as not logged in, ends any synchronization and opens the login screen,
     * finishing the given activity; with no activity the login starts in a new task.
     */
    public void executeLogoffProcess(Context ctx, Activity activity, SharedPreferences sp, boolean flag) {
        app.myPrintLog("minha", "BaseActivity", "executeLogoffProcess", "DESLOGANDO... " + flag, true, ctx, true, Log.WARN);
        try {
            if (sp == null) sp = ctx.getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);
            sp.edit().putBoolean("primeiroAcesso", true).commit();
            app.setSyncingToFalse(ctx, "executeLogoffProcess");

            Intent intent = new Intent(activity != null ? activity : ctx, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } else {
                activity.startActivity(intent);
                activity.finish();
            }
        } catch (Exception e) {
            app.myPrintLog("minha", "BaseActivity", "executeLogoffProcess", e.getMessage(), true, ctx, false, Log.ERROR);
        }
    }

    public void setTerminalDescription(HomeActivity home, String descricao) {
        if (home == null) return;
        home.runOnUiThread(() -> {
            try {
                if (home.toolbar != null)
                    home.toolbar.setTitle(home.getString(R.string.app_name) + " :: "
                            + (descricao == null || descricao.isEmpty() ? "Descrição do coletor não definida" : descricao));
            } catch (Exception e) {
                app.myPrintLog("minha", "BaseActivity", "setTerminalDescription", e.getMessage(), true, home, false, Log.ERROR);
            }
        });
    }

    public void setRazao(Activity activity, String razao) {
        if (!(activity instanceof HomeActivity)) return;
        HomeActivity home = (HomeActivity) activity;
        home.runOnUiThread(() -> {
            if (home.lbRazaoSocial != null) home.lbRazaoSocial.setText(razao);
        });
    }

    /**
     * Sends the photo folderPath/fileName to url as the multipart file "arquivo" with the person
     * code; throws when the server does not confirm it stored the photo.
     */
    public void upColaboradorFaceToServidor(Context ctx, SharedPreferences sp, String folderPath, String fileName, String url, String codPedestre) throws Exception {
        ArrayList<QueryParams> campos = new ArrayList<>();
        campos.add(new QueryParams("cod_pedestre", codPedestre, null));
        campos.add(new QueryParams("arquivo", fileName, RequestBody.create(new File(folderPath, fileName), MediaType.get("image/jpeg"))));
        enviaFace(sp, url, campos);
        app.myPrintLog("minha", "BaseActivity", "upColaboradorFaceToServidor", fileName + " ENVIADA!", true, ctx, false, Log.DEBUG);
    }

    /**
     * Asks the server to delete the face faceName (e.g. "f1_15"); true when it confirms that the
     * face is no longer stored there.
     */
    public boolean deleteColaboradorFaceOnServidor(Context ctx, SharedPreferences sp, String faceName) {
        try {
            ArrayList<QueryParams> campos = new ArrayList<>();
            campos.add(new QueryParams("excluir", "S", null));
            campos.add(new QueryParams("arquivo", faceName, null));
            enviaFace(sp, app.getIP(sp) + "server/recebe_imagens_1006.php", campos);
            app.myPrintLog("minha", "BaseActivity", "deleteColaboradorFaceOnServidor", faceName + " EXCLUÍDA NO SERVIDOR!", true, ctx, false, Log.DEBUG);
            return true;
        } catch (Exception e) {
            app.myPrintLog("minha", "BaseActivity", "deleteColaboradorFaceOnServidor", e.getMessage(), true, ctx, false, Log.ERROR);
            return false;
        }
    }

    private void enviaFace(SharedPreferences sp, String url, ArrayList<QueryParams> campos) throws Exception {
        RequestParams requestParams = new RequestParams();
        requestParams.setURL_BASE(url);
        requestParams.setQueryParams(campos);

        RequestHelper requestHelper = new RequestHelper(requestParams, app.getTimeout(), app.getTimeout(), sp);
        requestHelper.createMultipartBodyBuilder();
        requestHelper.setRequest();

        try (Response response = requestHelper.callExecute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful() || !"1".equals(new JSONObject(body).optString("result")))
                throw new Exception("[" + response.code() + "] " + body);
        }
    }

    /**
     * Off the UI thread: deletes the face prefixo + codPedestre on the server when online, then
     * clears its template and records whether the server already knows ("S") or not ("N").
     */
    protected void callDeleteColaboradorFaceOnServidor(Context ctx, SharedPreferences sp, String codPedestre, String prefixo) {
        new Thread(() -> {
            boolean excluida = app.isNetworkAvailable(ctx) && deleteColaboradorFaceOnServidor(ctx, sp, prefixo + codPedestre);
            try (PedestreDAO pedestreDAO = new PedestreDAO(ctx)) {
                SQLiteDatabase db = pedestreDAO.getWritableDatabase();
                pedestreDAO.managerDataFace("f1_".equals(prefixo) ? "1" : "2", codPedestre, null, excluida ? "S" : "N", db, "callDeleteColaboradorFaceOnServidor");
            } catch (Exception e) {
                app.myPrintLog("minha", "BaseActivity", "callDeleteColaboradorFaceOnServidor", e.getMessage(), true, ctx, false, Log.ERROR);
            }
        }).start();
    }

    public void showToast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }

    protected void showSnackBar(View anchor, String msg) {
        try {
            View view = anchor != null ? anchor : findViewById(android.R.id.content);
            if (view != null) Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "showSnackBar", e.getMessage(), true, this, false, Log.ERROR);
        }
    }

    protected void showHideKeyboard(Context ctx, View view, boolean show) {
        InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null && view != null) {
            if (show) inputMethodManager.showSoftInput(view, 0);
            else inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void setFont(Context ctx, Button button) {
        if (button != null) button.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Explains that the camera permission must be granted in the app settings and offers to open
     * them.
     */
    protected void showMessageAuthCamera(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Permissão da câmera")
                .setMessage("Este recurso precisa da câmera, mas a permissão de acesso não foi concedida.\n\nPara usá-lo, libere a permissão 'Câmera' nas configurações do aplicativo.")
                .setNegativeButton("Cancelar", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Abrir configurações", (dialog, which) -> {
                    dialog.dismiss();
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
                })
                .show();
    }

    /**
     * Hardware serial number, or null when it cannot be read.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    protected String getDeviceSerialNumber(Context ctx) {
        try {
            String serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
            return serial == null || serial.isEmpty() || serial.equalsIgnoreCase(Build.UNKNOWN) ? null : serial;
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "getDeviceSerialNumber", e.getMessage(), true, ctx, false, Log.WARN);
            return null;
        }
    }

    protected String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * True for a real date written as yyyy-MM-dd, e.g. "2024-02-29"; "2023-02-29" or "" is false.
     */
    protected boolean validateData(String data) {
        if (data == null || !data.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        return sdf.parse(data, pos) != null && pos.getIndex() == data.length();
    }

    /**
     * Shows the date (dd/MM/yyyy, refreshed every minute) and the clock (HH:mm, refreshed every
     * second) in the home header; any earlier timers are removed first.
     */
    protected void mainUpdateDateAndHour(Enum<KINDS_OF_LAYOUTS> layout) {
        if (handlerData != null) handlerData.removeCallbacks(runnableData);
        if (handlerHora != null) handlerHora.removeCallbacks(runnableHora);

        final TextView ttvData = findViewById(R.id.home_ttv_data);
        final TextView ttvHora = findViewById(R.id.home_ttv_hora);
        final Handler hData = new Handler(Looper.getMainLooper());
        final Handler hHora = new Handler(Looper.getMainLooper());
        handlerData = hData;
        handlerHora = hHora;
        runnableData = new Runnable() {
            @Override
            public void run() {
                if (ttvData != null) ttvData.setText(formatDate(System.currentTimeMillis(), "dd/MM/yyyy"));
                hData.postDelayed(this, 60000);
            }
        };
        runnableHora = new Runnable() {
            @Override
            public void run() {
                if (ttvHora != null) ttvHora.setText(formatDate(System.currentTimeMillis(), "HH:mm"));
                hHora.postDelayed(this, 1000);
            }
        };
        hData.post(runnableData);
        hHora.post(runnableHora);
        Log.v("minha", "[BaseActivity] > mainUpdateDateAndHour :: " + layout);
    }

    // Counterpart of app.pauseProcessFrames: frames reach the face processor again, unless a mark is under way.
    protected void liberateToCaptureFaces(Activity activity, Preview preview, ProcessImageAndDrawResults draw, String origem, boolean realizandoMarcacao) {
        if (realizandoMarcacao || draw == null) {
            return;
        }
        if (preview != null) {
            preview.mFinished = false;
        }
        draw.STOPPING = 0;
        app.myPrintLog("minha", getClass().getSimpleName(), "liberateToCaptureFaces [" + origem + "]", null, true, activity, false, Log.DEBUG);
    }

    /**
     * Shows the photo dirPath/fileName in the avatar, or the default avatar when it is missing.
     */
    protected void loadPhoto(CircleImageView view, SharedPreferences sp, String dirPath, String fileName) {
        try {
            File foto = new File(dirPath, fileName);
            Bitmap bitmap = null;
            if (foto.exists()) {
                try (FileInputStream in = new FileInputStream(foto)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
            if (bitmap != null) view.setImageBitmap(bitmap);
            else view.setImageResource(R.drawable.ic_avatar);
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "loadPhoto", e.getMessage(), true, this, false, Log.ERROR);
        }
    }
}
