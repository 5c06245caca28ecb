/*
 * Decides whether the active network is good enough to use, returning true or false.
 * confereQualidadeConexaoInternet first rejects a missing or disconnected network.
 * qualidadeConexaoInternet then grades what is left: Wi-Fi by a five-level signal bucket, and
 * mobile data by a network class from getNetworkClass. getNetworkClass first calls a hidden
 * TelephonyManager method by reflection and falls back to its own table of radio types. Every
 * grade is logged through the shared MyApplication instance, and unknown grades are treated as
 * usable.
 */
package br.com.cyrivel.multipontomobile.Helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import br.com.cyrivel.multipontomobile.MyApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ConnectivityHelper {

    /**
     * IDEN, EHRPD and HSPAP are matched through these codes in the fallback switch of
     * getNetworkClass, next to TelephonyManager's own constants.
     */
    public static final int NETWORK_TYPE_EVDO_B = 12;
    public static final int NETWORK_TYPE_EHRPD = 14;
    public static final int NETWORK_TYPE_HSPAP = 15;
    public static final int NETWORK_TYPE_IDEN = 11;
    public static final int NETWORK_TYPE_LTE = 13;

    /**
     * Application singleton, used here only for myPrintLog; it is fetched when the helper is
     * constructed.
     */
    MyApplication app = MyApplication.getInstance();
    /**
     * When there is no active network, or it is not yet connected, this returns false without
     * grading it; otherwise the result of qualidadeConexaoInternet is returned unchanged.
     */
    public boolean confereQualidadeConexaoInternet(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (null == networkInfo || !networkInfo.isConnected()) {
            return false;
        } else {

            return qualidadeConexaoInternet(context, networkInfo.getType(), networkInfo.getSubtype());
        }
    }

    /**
     * Maps the connection to good (true) or poor (false). Anything that throws, such as an
     * unavailable system service, is logged at ERROR level and returns false. Network types other
     * than Wi-Fi and mobile return true.
     */
    private boolean qualidadeConexaoInternet(Context context, int networkType, int networkSubtype) {

        try {
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // calculateSignalLevel buckets the RSSI into levels 0 to 4 when asked for five
                // levels. Levels 0 through 2 return false and levels 3 and 4 return true; for
                // example, level 2 logs MODERADA and rejects the connection.
                int qualidadeWIFI = WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), 5);

                if (qualidadeWIFI <= 1) {
                    app.myPrintLog("minha", this.getClass().getSimpleName(), "qualidadeConexaoInternet > WIFI", "RUIM", true, context, false, Log.DEBUG);
                    return false;
                } else if (qualidadeWIFI == 2) {
                    app.myPrintLog("minha", this.getClass().getSimpleName(), "qualidadeConexaoInternet > WIFI", "MODERADA", true, context, false, Log.DEBUG);
                    return false;
                } else if (qualidadeWIFI == 3) {
                    app.myPrintLog("minha", this.getClass().getSimpleName(), "qualidadeConexaoInternet > WIFI", "BOA", true, context, false, Log.DEBUG);
                    return true;
                } else if (qualidadeWIFI == 4) {
                    app.myPrintLog("minha", this.getClass().getSimpleName(), "qualidadeConexaoInternet > WIFI", "EXCELENTE", true, context, false, Log.DEBUG);
                    return true;
                } else {
                    app.myPrintLog("minha", this.getClass().getSimpleName(), "qualidadeConexaoInternet > WIFI", "UNKNOWN", true, context, false, Log.DEBUG);
                    return true;
                }
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                // The mobile radio type is read fresh from TelephonyManager rather than taken from
                // networkSubtype, and it is 0 without READ_PHONE_STATE.
                int mobileNetworkType = getNetworkType(context);
                int networkClass = getNetworkClass(context, mobileNetworkType);

                // Class 1 is rejected, while 2, 3 and anything else, including 0 for an
                // unrecognised type, are accepted. For example, an EDGE connection handled by the
                // fallback table gets class 1 and returns false.
                if (networkClass == 1) {
                    app.myPrintLog("minha", this.getClass().getSimpleName(), "qualidadeConexaoInternet > DADOS MOVEIS", "RUIM", true, context, false, Log.DEBUG);
                    return false;
                } else if (networkClass == 2) {
                    app.myPrintLog("minha", this.getClass().getSimpleName(), "qualidadeConexaoInternet > DADOS MOVEIS", "BOA", true, context, false, Log.DEBUG);
                    return true;
                } else if (networkClass == 3) {
                    app.myPrintLog("minha", this.getClass().getSimpleName(), "qualidadeConexaoInternet > DADOS MOVEIS", "EXCELENTE", true, context, false, Log.DEBUG);
                    return true;
                } else {
                    app.myPrintLog("minha", this.getClass().getSimpleName(), "qualidadeConexaoInternet > DADOS MOVEIS", "UNKNOWN", true, context, false, Log.DEBUG);
                    return true;
                }
            } else {
                app.myPrintLog("minha", this.getClass().getSimpleName(), "qualidadeConexaoInternet", "UNKNOWN", true, context, false, Log.DEBUG);
                return true;
            }
        } catch (Exception ex) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "qualidadeConexaoInternet", ex.getMessage(), true, context, false, Log.ERROR);
        }

        return false;
    }

    /**
     * When the reflected call succeeds, its integer is returned as-is. Any reflection failure is
     * logged together with the type code, and the local switch decides instead.
     */
    private int getNetworkClass(Context context, int networkType) {
        try {
            return getNetworkClassReflect(networkType);
        } catch (Exception ex) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "getNetworkClass", ex.getMessage(), true, context, false, Log.ERROR);
            app.myPrintLog("minha", this.getClass().getSimpleName(), "getNetworkClass", String.valueOf(networkType), true, context, false, Log.DEBUG);
        }

        // Fallback classification when the hidden API is unavailable
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM: {
                return 1;
            }
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case NETWORK_TYPE_EHRPD:
            case NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: {
                return 2;
            }
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN: {
                return 3;
            }
            // Unknown codes, including the 0 that getNetworkType returns without permission, give
            // class 0, which the caller accepts.
            default: {
                return 0;
            }
        }
    }

    /**
     * Without READ_PHONE_STATE this returns 0 and never touches TelephonyManager.
     */
    private int getNetworkType(Context context) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkType();
    }

    @SuppressLint("PrivateApi")
    private int getNetworkClassReflect(int networkType) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Looks up a non-public TelephonyManager method that takes one int. If the platform lacks
        // it, NoSuchMethodException reaches the catch in getNetworkClass and the fallback table is
        // used.
        Method getNetworkClass = TelephonyManager.class.getDeclaredMethod("getNetworkClass", Integer.TYPE);
        if (!getNetworkClass.isAccessible()) {
            getNetworkClass.setAccessible(true);
        }
        // The null receiver means the method is called as static. The boxed result is unboxed, so
        // a null return would throw NullPointerException, which getNetworkClass also catches.
        return (Integer) getNetworkClass.invoke(null, networkType);
    }
}
