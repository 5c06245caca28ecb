/*
 * Stand-in for the Bluetooth receipt-printer SDK (com.zj.btsdk, btsdk.jar), which no registry serves.
 * It keeps the members the app calls. Paired devices and discovery go through Android's
 * BluetoothAdapter. connect() takes a short background step and succeeds only for a device bonded
 * to an enabled adapter. There is no serial link: the bytes written while CONNECTED are appended
 * to ARQUIVO_SAIDA in the context's external files dir (getExternalFilesDir(null)), so a printed
 * receipt can be read. State changes and failures reach the Handler (which may be null) as
 * messages on its looper: MESSAGE_STATE_CHANGE with the new state in arg1,
 * MESSAGE_UNABLE_CONNECT when a connect fails, MESSAGE_CONNECTION_LOST when a live link drops
 * (adapter switched off or device unpaired, seen at the next write, or the file write fails).
 */
package com.zj.btsdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Set;

@SuppressLint("MissingPermission")
public class BluetoothService {
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_CONNECTION_LOST = 5;
    public static final int MESSAGE_UNABLE_CONNECT = 6;
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /** File, in getExternalFilesDir(null), that receives the printed bytes. */
    public static final String ARQUIVO_SAIDA = "impressora.txt";
    /** Time the background connect step takes, in milliseconds. */
    private static final long PASSO_CONEXAO_MS = 300;

    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    private volatile int state = STATE_NONE;
    private BluetoothDevice device;
    private Thread connectThread;

    public BluetoothService(Context context, Handler handler) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
    }

    public boolean isAvailable() { return adapter != null; }
    public boolean isBTopen() { return adapter != null && adapter.isEnabled(); }
    public int getState() { return state; }

    /** Throws IllegalArgumentException for an invalid address, as the adapter does. */
    public BluetoothDevice getDevByMac(String mac) { return adapter.getRemoteDevice(mac); }

    public Set<BluetoothDevice> getPairedDev() {
        Set<BluetoothDevice> set = adapter != null ? adapter.getBondedDevices() : null;
        return set != null ? set : Collections.emptySet();
    }

    public boolean isDiscovering() { return adapter != null && adapter.isDiscovering(); }
    public boolean cancelDiscovery() { return adapter != null && adapter.cancelDiscovery(); }
    public boolean startDiscovery() { return adapter != null && adapter.startDiscovery(); }

    /** Drops any current link or attempt and starts a new attempt to reach the device. */
    public synchronized void connect(final BluetoothDevice dev) {
        if (connectThread != null) connectThread.interrupt();
        device = null;
        setState(STATE_CONNECTING);
        connectThread = new Thread(() -> finishConnect(dev), "BluetoothService-connect");
        connectThread.start();
    }

    private void finishConnect(BluetoothDevice dev) {
        try {
            Thread.sleep(PASSO_CONEXAO_MS);
        } catch (InterruptedException e) {
            return;
        }
        synchronized (this) {
            if (connectThread != Thread.currentThread()) return; // stopped or replaced meanwhile
            connectThread = null;
            if (isReachable(dev)) {
                device = dev;
                setState(STATE_CONNECTED);
            } else {
                setState(STATE_NONE);
                send(MESSAGE_UNABLE_CONNECT, -1);
            }
        }
    }

    private boolean isReachable(BluetoothDevice dev) {
        try {
            return dev != null && isBTopen() && getPairedDev().contains(dev);
        } catch (Exception e) { // e.g. SecurityException without BLUETOOTH_CONNECT
            return false;
        }
    }

    public synchronized void stop() {
        if (connectThread != null) connectThread.interrupt();
        connectThread = null;
        device = null;
        setState(STATE_NONE);
    }

    /** Sends the bytes to the printer; ignored unless CONNECTED. */
    public synchronized void write(byte[] data) {
        if (state != STATE_CONNECTED || data == null) return;
        boolean ok = isReachable(device);
        if (ok) {
            try (FileOutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null), ARQUIVO_SAIDA), true)) {
                out.write(data);
            } catch (Exception e) {
                ok = false;
            }
        }
        if (!ok) {
            device = null;
            setState(STATE_NONE);
            send(MESSAGE_CONNECTION_LOST, -1);
        }
    }

    private void setState(int newState) {
        state = newState;
        send(MESSAGE_STATE_CHANGE, newState);
    }

    private void send(int what, int arg1) {
        if (handler != null) handler.obtainMessage(what, arg1, -1).sendToTarget();
    }
}
