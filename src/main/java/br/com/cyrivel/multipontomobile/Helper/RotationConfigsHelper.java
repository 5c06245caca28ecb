/*
 * Stores and restores camera and image orientation settings per display rotation in
 * home_configs.ini, under the app's external Documents directory. The file holds one line of JSON:
 * an object whose "configs" array contains single-key objects keyed by the rotation number, for
 * example {"configs":[{"1":{...}}]}. The constructor loads the entry for the current rotation into
 * objRotationConfig. saveConfig replaces that rotation's entry and, on HomeActivity, refreshes the
 * on-screen labels. Reads and writes are skipped whenever getScreenRotation cannot tell the
 * rotation and returns 99.
 */
package br.com.cyrivel.multipontomobile.Helper;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import br.com.cyrivel.multipontomobile.Activities.BaseActivity;
import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.Model.ObjRotationConfig;
import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class RotationConfigsHelper {
    private final Context mContext;
    private final BaseActivity mBaseActivity;
    /**
     * Holds the entry for the rotation current at construction time. It is null when the rotation
     * is unknown, the file is absent or unreadable, or no entry matches, and saveConfig does not
     * update it.
     */
    public ObjRotationConfig objRotationConfig;

    public RotationConfigsHelper(Context context, BaseActivity baseActivity) {
        mContext = context;
        mBaseActivity = baseActivity;
        objRotationConfig = loadConfigFromIni();
    }

    // Returns the display rotation constant, or 99 when it cannot be determined
    private int getScreenRotation() {
        int rotation;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // getDisplay can throw or return null for a context that is not tied to a display;
                // both cases end in the catch below.
                rotation = Objects.requireNonNull(mContext.getDisplay()).getRotation();
            } else {
                rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            }
        } catch (Exception e) {
            rotation = 99;
        }

        return rotation;
    }

    /**
     * A null argument is stored as 99 for the three numeric fields and false for mirroring.
     * Exceptions from JSON parsing or file access escape after the finally block closes whatever
     * is still open.
     */
    public void saveConfig(@Nullable ObjRotationConfig objRotationConfig) throws Exception {
        int screenRotationInt = getScreenRotation();

        if (screenRotationInt == 99) return;

        JSONObject joObj = new JSONObject();

        joObj.put("screen_rotation_int", objRotationConfig == null ? 99 : objRotationConfig.getScreen_rotation_int());
        joObj.put("screen_rotation_degrees", objRotationConfig == null ? 99 : objRotationConfig.getScreen_rotation_degrees());
        joObj.put("image_captured_mirror", objRotationConfig != null && objRotationConfig.isImage_captured_mirror());
        joObj.put("image_captured_rotation", objRotationConfig == null ? 99 : objRotationConfig.getImage_captured_rotation());

        JSONObject joObjOrientation = new JSONObject();
        // The rotation becomes the only key of the array entry; for example, rotation 1 gives
        // {"1":{"screen_rotation_int":...}}, which is how the lookups find it later.
        joObjOrientation.putOpt(String.valueOf(screenRotationInt), joObj);

        BufferedWriter bw = null;
        OutputStreamWriter fileOutOsw = null;
        OutputStream fileOut = null;
        JSONArray jaConfigs;
        BufferedReader br = null;

        try {
            JSONObject joMainConfig;

            File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "home_configs.ini");
            // A new file is written through the ContentResolver in Cp1252, while an existing file
            // is rewritten below with FileWriter in the platform default charset.
            if (!file.exists()) {
                fileOut = mContext.getContentResolver().openOutputStream(Uri.fromFile(file));

                jaConfigs = new JSONArray();
                jaConfigs.put(joObjOrientation);

                joMainConfig = new JSONObject();
                joMainConfig.put("configs", jaConfigs);

                Log.d("minha", "[Home] > saveConfig :: " + joMainConfig);

                fileOutOsw = new OutputStreamWriter(fileOut, "Cp1252");

                fileOutOsw.write(joMainConfig.toString());
                fileOutOsw.close();
                // Nulling the writer after closing it stops the finally block from flushing a
                // closed writer, which would throw.
                fileOutOsw = null;

                if (fileOut != null) {
                    fileOut.close();
                }
            } else {
                br = new BufferedReader(new FileReader(file));

                // Only the first line is read, which is enough because the file is always written
                // as a single line of JSON.
                String iniConfigLine = br.readLine();
                // An empty file starts a fresh array and a new top-level object.
                if (iniConfigLine == null) {
                    jaConfigs = new JSONArray();
                    Log.d("minha", "[Home] > saveConfig :: #1 object Added In Array!");
                    jaConfigs.put(joObjOrientation);

                    joMainConfig = new JSONObject();
                } else {
                    JSONObject joConfigsFromIni = new JSONObject(iniConfigLine);
                    // The stored entry for this rotation is removed and the new one is appended at
                    // the end. Other top-level keys in the file survive because the parsed object
                    // is reused as the main object.
                    jaConfigs = new JSONArray(joConfigsFromIni.optString("configs"));

                    if (yetExistsConfigForThisOrientation(jaConfigs, screenRotationInt)) {
                        removeConfig(jaConfigs);
                    }

                    Log.d("minha", "[Home] > saveConfig :: #2 object Added In Array!");
                    jaConfigs.put(joObjOrientation);

                    joMainConfig = joConfigsFromIni;
                }

                joMainConfig.put("configs", jaConfigs);

                // Passing false opens the file for overwrite, so the whole document is replaced
                // rather than appended.
                bw = new BufferedWriter(new FileWriter(file, false));
                bw.write(joMainConfig.toString());
                bw.close();
                bw = null;

                br.close();
            }

            // Only HomeActivity has these labels. getString renders the stored ints as text, and
            // the image rotation code is converted through adjustImageRotation.
            if (mBaseActivity instanceof HomeActivity) {
                HomeActivity mHomeActivity = (HomeActivity) mBaseActivity;
                mHomeActivity.setConfigsOrientationTextValues(
                        R.id.home_ttv_camera_rotation,
                        joObj.getString("screen_rotation_int")
                );
                mHomeActivity.setConfigsOrientationTextValues(
                        R.id.home_ttv_screen_rotation,
                        joObj.getString("screen_rotation_degrees")
                );
                mHomeActivity.setConfigsOrientationTextValues(
                        R.id.home_ttv_image_mirror,
                        joObj.getBoolean("image_captured_mirror") ? "S" : "N"
                );
                mHomeActivity.setConfigsOrientationTextValues(
                        R.id.home_ttv_image_rotation,
                        adjustImageRotation(joObj.getInt("image_captured_rotation"))
                );
            }
        } finally {
            try {
                if (bw != null) {
                    bw.flush();
                    bw.close();
                }
                if (fileOutOsw != null) {
                    fileOutOsw.flush();
                    fileOutOsw.close();
                }
                if (fileOut != null) {
                    fileOut.flush();
                    fileOut.close();
                }
                if (br !=null) {
                    br.close();
                }
            } catch (Exception e) {
                // Failures while closing are logged rather than thrown, so they cannot replace an
                // exception coming from the try block.
                MyApplication.getInstance().myPrintLog("minha", this.getClass().getSimpleName(), "#2 saveConfig", e.getMessage(), true, mContext, false, Log.ERROR);
            }
        }
    }

    /**
     * isNull is true both for an absent key and for an explicit JSON null, so only entries with a
     * real value count. Array or parse errors are logged and reported as not found.
     */
    private boolean yetExistsConfigForThisOrientation(JSONArray jaConfigs, int screenRotationInt) {
        boolean isExistsOrientation = false;
        try {
            for (int i = 0; i < jaConfigs.length(); i++) {
                JSONObject joObj = jaConfigs.getJSONObject(i);
                if (!joObj.isNull(String.valueOf(screenRotationInt))) {
                    Log.d("minha", "[RotationConfigsHelper] > yetExistsConfigForThisOrientation!");
                    isExistsOrientation = true;
                    break;
                }
            }
        } catch (Exception e) {
            MyApplication.getInstance().myPrintLog("minha", this.getClass().getSimpleName(), "yetExistsConfigForThisOrientation", e.getMessage(), true, mContext, false, Log.ERROR);
        }

        return isExistsOrientation;
    }

    /**
     * Reads the rotation again itself rather than taking it from the caller, and does nothing when
     * it is 99. It uses has, so an entry whose value is JSON null is also removed, unlike the
     * check in yetExistsConfigForThisOrientation.
     */
    public void removeConfig(JSONArray jaConfigs) {
        try {
            final int screenRotationInt = getScreenRotation();
            if (screenRotationInt != 99) {
                for (int i = 0; i < jaConfigs.length(); i++) {
                    JSONObject joObj = jaConfigs.getJSONObject(i);
                    if (joObj.has(String.valueOf(screenRotationInt))) {
                        jaConfigs.remove(i);
                        Log.d("minha", "[RotationConfigsHelper] > removeConfig!");
                    }
                }
            }
        } catch (Exception e) {
            MyApplication.getInstance().myPrintLog("minha", this.getClass().getSimpleName(), "removeConfig", e.getMessage(), true, mContext, false, Log.ERROR);
        }
    }

    /**
     * Returns the first entry that matches the current rotation, or null. A file that does not
     * exist gives null without logging. An empty first line makes the JSON parsing throw, and any
     * absent field makes the getters throw; both cases are logged and return null.
     */
    public ObjRotationConfig loadConfigFromIni() {
        BufferedReader br = null;
        try {
            int screenRotationInt = getScreenRotation();

            if (screenRotationInt == 99) return null;

            File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "home_configs.ini");
            //PRIVATE > /Android/data/br.com.cyrivel.multipontomobile/files/Documents/home_configs.ini
            if (file.exists()) {
                br = new BufferedReader(new FileReader(file));

                String iniConfigLine = br.readLine();

                JSONObject joConfigsFromIni;
                JSONArray jaConfigs;

                joConfigsFromIni = new JSONObject(iniConfigLine);
                jaConfigs = new JSONArray(joConfigsFromIni.optString("configs"));

                for (int i = 0; i < jaConfigs.length(); i++) {
                    JSONObject joObj = jaConfigs.getJSONObject(i);

                    if (!joObj.isNull(String.valueOf(screenRotationInt))) {
                        JSONObject joSavedConfig = joObj.getJSONObject(String.valueOf(screenRotationInt));

                        ObjRotationConfig rotationConfig = new ObjRotationConfig();
                        rotationConfig.setScreen_rotation_int(joSavedConfig.getInt("screen_rotation_int"));
                        rotationConfig.setScreen_rotation_degrees(joSavedConfig.getInt("screen_rotation_degrees"));
                        rotationConfig.setImage_captured_mirror(joSavedConfig.getBoolean("image_captured_mirror"));
                        rotationConfig.setImage_captured_rotation(joSavedConfig.getInt("image_captured_rotation"));

                        // The reader is closed before returning, because the catch closes it only
                        // on failure.
                        br.close();

                        return rotationConfig;
                    }
                }

                br.close();
            }
        } catch (Exception e) {
            MyApplication.getInstance().myPrintLog("minha", this.getClass().getSimpleName(), "loadConfigFromIni", e.getMessage(), true, mContext, false, Log.ERROR);

            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ignored) {
            }
        }

        return null;
    }

    /**
     * Returns the whole configs array for every rotation. The current rotation is read only so
     * that an unknown rotation (99) yields null; an absent file or a parse error also gives null.
     */
    public JSONArray getConfigs() {
        JSONArray jaConfigs;
        BufferedReader br = null;

        try {
            int screenRotationInt = getScreenRotation();

            if (screenRotationInt == 99) {
                return null;
            }

            File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "home_configs.ini");

            if (file.exists()) {
                br = new BufferedReader(new FileReader(file));

                String iniConfigLine = br.readLine();

                JSONObject joConfigsFromIni;

                joConfigsFromIni = new JSONObject(iniConfigLine);
                jaConfigs = new JSONArray(joConfigsFromIni.optString("configs"));

                // The reader is closed before returning, because the catch closes it only on
                // failure.
                br.close();

                return jaConfigs;
            }
        } catch (Exception e) {
            MyApplication.getInstance().myPrintLog("minha", this.getClass().getSimpleName(), "getConfigs", e.getMessage(), true, mContext, false, Log.ERROR);

            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ignored) {}
        }

        return null;
    }

    /**
     * Maps the stored rotation code to a label: 1 gives "90º", 2 gives "180º", -1 gives "-90º",
     * and any other value, such as 0 or the 99 default, gives "99".
     */
    public String adjustImageRotation(int rotation) {
        String rotationStr = "99";
        switch (rotation) {
            case 1:
                rotationStr = "90º";
                break;
            case 2:
                rotationStr = "180º";
                break;
            case -1:
                rotationStr = "-90º";
                break;
        }

        return rotationStr;
    }
}
