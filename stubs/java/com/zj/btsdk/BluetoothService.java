/*
 * SKELETON (to be replaced): stand-in for the Bluetooth printer SDK, which no registry serves.
 */
package com.zj.btsdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.Set;

public class BluetoothService {
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_CONNECTION_LOST = 5;
    public static final int MESSAGE_UNABLE_CONNECT = 6;
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public BluetoothService(Context context, Handler handler) {
    }

    public boolean isAvailable() { return false; }
    public boolean isBTopen() { return false; }
    public int getState() { return STATE_NONE; }
    public BluetoothDevice getDevByMac(String mac) { return null; }
    public void connect(BluetoothDevice device) { }
    public void stop() { }
    public Set<BluetoothDevice> getPairedDev() { return null; }
    public boolean isDiscovering() { return false; }
    public boolean cancelDiscovery() { return false; }
    public boolean startDiscovery() { return false; }
    public void write(byte[] data) { }
}
