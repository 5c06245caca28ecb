/*
 * Lets the user pick a Bluetooth device and returns its name and address to the caller as the
 * activity result. Already paired devices are listed on creation. The scan button starts
 * discovery, and one receiver listens for both found and finished broadcasts to fill the second
 * list. Tapping a row cancels discovery, takes the address and name apart from the row text, and
 * finishes with RESULT_OK. Discovery is cancelled and the receiver unregistered in onDestroy.
 */
package br.com.cyrivel.multipontomobile.Helper.ImpressoraHelper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import br.com.cyrivel.multipontomobile.Activities.BaseActivity;
import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;

import java.util.Set;

public class DeviceListActivity extends BaseActivity {

    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String EXTRA_DEVICE_NAME = "device_name";

    // Member fields
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    /**
     * One instance is registered for two filters in onCreate and unregistered once in onDestroy.
     */
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, otherwise the framework
        // throws; it enables the title-bar spinner toggled during discovery.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.imp_device_list);

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Initialize the button to perform device discovery
        Button scanButton = findViewById(R.id.button_scan);
        // The button hides itself after the first tap, so discovery is started from it only once
        // per screen.
        scanButton.setOnClickListener(v -> {
            doDiscovery();
            v.setVisibility(View.GONE);
        });

        mReceiver = new cReceiver();

        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        ArrayAdapter<String> pairedDevicesArrayAdapter =
                new ArrayAdapter<>(this, R.layout.imp_device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.imp_device_name);

        // Find and set up the ListView for paired devices
        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = MyApplication.bluetooth_service.getPairedDev();

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);

            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            // With nothing paired, the list shows one placeholder row instead, and this row is
            // also clickable.
            String noDevices = getResources().getText(R.string.none_paired).toString();
            pairedDevicesArrayAdapter.add(noDevices);
        }
    }

    // The BroadcastReceiver that listens for discovered devices and
    // changes the title when discovery is finished
    class cReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d("impressora", "[DeviceListActivity] " + action);

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                Log.d("impressora", "[DeviceListActivity] 1");

                // Get the BluetoothDevice object from the Intent
                try {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Devices that are already bonded are skipped because they are already in the
                    // paired list; a null extra is ignored.
                    if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        Log.d("impressora", "[DeviceListActivity] " + device.getName() + "\n" + device.getAddress());
                        // Add the name and address to an array adapter to show in a ListView
                        mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                    }

                } catch (Exception ex) {
                    Log.d("impressora", "[DeviceListActivity] > BluetoothDevice.ACTION_FOUND > T/C :: " + ex.getMessage());
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d("impressora", "[DeviceListActivity] " + context.getResources().getText(R.string.none_found));

                try {
                    // When discovery ends, the spinner and title are reset, and a placeholder row
                    // is added only if no new device was found.
                    setProgressBarIndeterminateVisibility(false);
                    setTitle(R.string.select_device);
                    if (mNewDevicesArrayAdapter.getCount() == 0) {
                        String noDevices = context.getResources().getText(R.string.none_found).toString();
                        mNewDevicesArrayAdapter.add(noDevices);
                    }
                } catch (Exception ex) {
                    Log.d("impressora", "[DeviceListActivity] > BluetoothAdapter.ACTION_DISCOVERY_FINISHED > T/C :: " + ex.getMessage());
                }
            }
        }
    }

    // Result of the request to enable Bluetooth
    private final ActivityResultLauncher<Intent> enableBluetoothResultLaucher =
    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
    // On success only a toast is shown; on failure a hint toast is shown and the activity finishes
    // without changing the result, so the caller receives RESULT_CANCELED.
    if (result.getResultCode() == Activity.RESULT_OK){

    Toast.makeText(this, "Bluetooth ativado com sucesso!"
    ,Toast.LENGTH_LONG).show();
    }
    else{
    Toast.makeText(this, "Falha ao ativar o Bluetooth!"
    +"\n\nDica: Desative e ative o Bluetooth e tente novamente.",
    Toast.LENGTH_LONG).show();
    finish();
    }
    });

    // Requester para concessão de permissão do Bluetooth
    private final ActivityResultLauncher<String> requestBTPermissionLauncher =
    registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {

    Log.d("impressora", "[DeviceListActivity] > requestBTPermissionLauncher :: >>> FAZER!!! <<<");
    });


    @Override
    protected void onPause () {
        super.onPause();
        Log.d ("impressora", "[DeviceListActivity] > onPause");
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        Log.d ("impressora", "[DeviceListActivity] > onDestroy");

        // Make sure we're not doing discovery anymore
        if (MyApplication.bluetooth_service != null && MyApplication.bluetooth_service.isDiscovering()) {
            MyApplication.bluetooth_service.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        Log.d("impressora", "[DeviceListActivity] > doDiscovery");

        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        // Turn on sub-title for new devices
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (MyApplication.bluetooth_service.isDiscovering()) {
            MyApplication.bluetooth_service.cancelDiscovery();
        }


        // Request discover from BluetoothAdapter
        MyApplication.bluetooth_service.startDiscovery();
    }



    // The on-click listener for all devices in the ListViews
    private final AdapterView.OnItemClickListener mDeviceClickListener
            = (av, v, position, id) -> {

        // Discovery is stopped first, so the scan is no longer running when the caller goes on to
        // use the selected device.
        MyApplication.bluetooth_service.cancelDiscovery();

        // Get the device MAC address, which is the last 17 chars in the View
        String info = ((TextView) v).getText().toString();

        // A placeholder row (the none_paired marker text or the none_found text) finishes with
        // RESULT_OK but with an Intent carrying no address or name extras.
        if(info.contains("Impressora não pareada") || info.equals(getResources().getText(R.string.none_found).toString()))
        {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
            return;
        }

        // Assumes the "name\naddress" row layout with a 17-character address. For "Printer\n"
        // followed by a 17-character address, the length is 25, so the address is substring(8) and
        // the name is substring(0, 7); the 18 skips the address plus the newline.
        String address = info.substring(info.length() - 17);
        String name = info.substring(0, info.length() - 18);

        // Create the result Intent and include the MAC address
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        intent.putExtra(EXTRA_DEVICE_NAME, name);

        Log.d("impressora", "[DeviceListActivity] > address=" + address + " name=" + name);

        // Set result and finish this Activity
        setResult(Activity.RESULT_OK, intent);
        finish();
    };

}
