/*
 * SKELETON (to be replaced).
 */
package br.com.cyrivel.multipontomobile.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import br.com.cyrivel.multipontomobile.Enums.KINDS_OF_LAYOUTS;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.Preview;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.ProcessImageAndDrawResults;
import br.com.cyrivel.multipontomobile.MyApplication;

import de.hdodenhof.circleimageview.CircleImageView;

public class BaseActivity extends AppCompatActivity {
    protected MyApplication app = MyApplication.getInstance();
    protected Handler handlerData, handlerHora;
    protected Runnable runnableData, runnableHora;

    public static String checkSerial(SharedPreferences sp, Context ctx) { return null; }
    public String formatDate(long millis, String pattern) { return ""; }
    public void executeLogoffProcess(Context ctx, Activity activity, SharedPreferences sp, boolean flag) { }
    public void setTerminalDescription(HomeActivity home, String descricao) { }
    public void setRazao(Activity activity, String razao) { }
    public void upColaboradorFaceToServidor(Context ctx, SharedPreferences sp, String folderPath, String fileName, String url, String codPedestre) throws Exception { }
    public boolean deleteColaboradorFaceOnServidor(Context ctx, SharedPreferences sp, String faceName) { return false; }
    protected void callDeleteColaboradorFaceOnServidor(Context ctx, SharedPreferences sp, String codPedestre, String prefixo) { }
    public void showToast(String msg) { }
    protected void showSnackBar(View anchor, String msg) { }
    protected void showHideKeyboard(Context ctx, View view, boolean show) { }
    protected void setFont(Context ctx, Button button) { }
    protected void showMessageAuthCamera(Activity activity) { }
    protected String getDeviceSerialNumber(Context ctx) { return null; }
    protected String getRandomUUID() { return ""; }
    protected boolean validateData(String data) { return false; }
    protected void mainUpdateDateAndHour(Enum<KINDS_OF_LAYOUTS> layout) { }
    // Counterpart of app.pauseProcessFrames: frames reach the face processor again, unless a mark is under way.
    protected void liberateToCaptureFaces(Activity activity, Preview preview, ProcessImageAndDrawResults draw, String origem, boolean realizandoMarcacao) {
        if (realizandoMarcacao || draw == null) {
            return;
        }
        if (preview != null) {
            preview.mFinished = false;
        }
        draw.STOPPING = 0;
        app.myPrintLog("minha", getClass().getSimpleName(), "liberateToCaptureFaces [" + origem + "]", null, true, activity, false, 3);
    }
    protected void loadPhoto(CircleImageView view, SharedPreferences sp, String dirPath, String fileName) { }
}
