/*
 * Lets the user pick, connect to, test and forget a Bluetooth printer, whose MAC address and
 * display name are kept in shared preferences under "impressora" and "impressora_nome". onCreate
 * installs a BluetoothService in the app-wide MyApplication.bluetooth_service field, paired with a
 * Handler whose state messages drive the status labels and button enablement. Every onStart runs
 * the chain myCheckPermissions, then continueAfterPermissions, then continueAfterActiveBluetooth,
 * and the permission and enable-Bluetooth launchers resume that chain from their callbacks. The
 * search button opens DeviceListActivity, whose result stores the choice and starts a connection.
 * The disconnect button clears the stored printer and stops the service.
 */
package br.com.cyrivel.multipontomobile.Helper.ImpressoraHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import br.com.cyrivel.multipontomobile.Activities.BaseActivity;
import br.com.cyrivel.multipontomobile.Enums.WHAT_PRINT;
import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;

import com.zj.btsdk.BluetoothService;

import java.util.Objects;

/**
 * Shares one BluetoothService with the rest of the app through MyApplication, so a connection made
 * here can outlive this screen and be used by MyApplication.toPrint.
 */
public class PrinterActivity extends BaseActivity {
    private Button btnConnect;
    public Button btnTest;
    private Button btDisconnect;
    private TextView ttvConectado;
    private TextView ttvNomeImp;
    /**
     * Private preferences file "sp_multipontomobile"; an empty or missing "impressora" value means
     * no printer is configured.
     */
    private SharedPreferences sp;

    /**
     * Handler paired with the service created in onCreate; the same instance is also stored in
     * MyApplication.CURRENT_HANDLER.
     */
    private Handler handlerPrinter;

    /**
     * Builds the anonymous Handler that turns BluetoothService messages into UI changes. Inside
     * it, the unqualified hashCode() is the Handler's own, so the logs tell handler instances
     * apart. Any exception while handling a message is logged at ERROR level and swallowed.
     */
    private Handler getHandlerPrinter(){
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        // Only CONNECTED and CONNECTING change the UI; LISTEN and NONE are logged
                        // and nothing else happens.
                        case BluetoothService.MESSAGE_STATE_CHANGE:
                            switch (msg.arg1) {

                                case BluetoothService.STATE_CONNECTED:
                                    // On a successful connection the name line, the "connected"
                                    // label and both the test and disconnect buttons are updated
                                    // together, so the screen matches the service state.
                                    app.myPrintLog("impressora", PrinterActivity.this.getClass().getSimpleName(), "getHandlerPrinter","STATE_CONNECTED "+"{"+hashCode()+"}", true, PrinterActivity.this, false, Log.DEBUG);

                                    runOnUiThread(() -> {
                                        if(ttvNomeImp != null) ttvNomeImp.setText(String.format("%s %s",getResources().getString(R.string.imp_status_padrao), sp.getString("impressora_nome", "---")));

                                        if(ttvConectado != null) ttvConectado.setText(R.string.conectado_sim);
                                        if(btnTest != null) btnTest.setEnabled(true);
                                        if(btDisconnect != null) btDisconnect.setEnabled(true);

                                        Toast.makeText(PrinterActivity.this,"Conexão realizada com sucesso!",Toast.LENGTH_SHORT).show();
                                    });
                                    break;

                                case BluetoothService.STATE_CONNECTING:
                                    app.myPrintLog("impressora", PrinterActivity.this.getClass().getSimpleName(), "getHandlerPrinter","STATE_CONNECTING "+"{"+hashCode()+"}", true, PrinterActivity.this, false, Log.DEBUG);

                                    runOnUiThread(() -> {
                                        if(ttvNomeImp != null) ttvNomeImp.setText(R.string.imp_conectando);
                                    });
                                    break;

                                case BluetoothService.STATE_LISTEN:
                                    app.myPrintLog("impressora", PrinterActivity.this.getClass().getSimpleName(), "getHandlerPrinter","STATE_LISTEN "+"{"+hashCode()+"}", true, PrinterActivity.this, false, Log.DEBUG);
                                    break;

                                case BluetoothService.STATE_NONE:
                                    app.myPrintLog("impressora", PrinterActivity.this.getClass().getSimpleName(), "getHandlerPrinter","STATE_NONE "+"{"+hashCode()+"}", true, PrinterActivity.this, false, Log.DEBUG);
                                    break;
                            }
                            break;

                        // The connect attempt failed: the stored printer name is still shown, but
                        // the label and both buttons switch to the not-connected state.
                        case BluetoothService.MESSAGE_UNABLE_CONNECT:
                            app.myPrintLog("impressora", PrinterActivity.this.getClass().getSimpleName(), "getHandlerPrinter","MESSAGE_UNABLE_CONNECT "+"{"+hashCode()+"}", true, PrinterActivity.this, false, Log.DEBUG);

                            runOnUiThread(() -> {
                                if(ttvNomeImp != null) ttvNomeImp.setText(String.format("%s %s",getResources().getString(R.string.imp_status_padrao), sp.getString("impressora_nome", "---")));

                                if(ttvConectado != null) ttvConectado.setText(R.string.conectado_nao);
                                if(btnTest != null) btnTest.setEnabled(false);
                                if(btDisconnect != null) btDisconnect.setEnabled(false);

                                Toast.makeText(PrinterActivity.this, "Impressora desligada ou conectada a outro dispositivo.", Toast.LENGTH_LONG).show();
                            });
                            break;

                        // An established link dropped. Unlike an unable-to-connect result, the
                        // name line is left as it was and no toast is shown.
                        case BluetoothService.MESSAGE_CONNECTION_LOST:
                            app.myPrintLog("impressora", PrinterActivity.this.getClass().getSimpleName(), "getHandlerPrinter","MESSAGE_CONNECTION_LOST "+"{"+hashCode()+"}", true, PrinterActivity.this, false, Log.DEBUG);

                            runOnUiThread(() -> {
                                if(ttvConectado != null) ttvConectado.setText(R.string.conectado_nao);
                                if(btnTest != null) btnTest.setEnabled(false);
                                if(btDisconnect != null) btDisconnect.setEnabled(false);
                            });
                            break;
                    }
                }
                catch (Exception e){
                    app.myPrintLog("impressora", PrinterActivity.this.getClass().getSimpleName(), "getHandlerPrinter", e.getMessage(), true, PrinterActivity.this, false, Log.ERROR);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imp_main);

        Log.d("impressora", "[PrinterActivity] > onCreate()");

        // Must run before the service block below and before any handler message, since both read
        // the printer name from sp.
        sp = getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE);

        // handlerPrinter is null on every new instance, so this branch runs on each onCreate. Any
        // existing service is stopped and replaced by one bound to this activity's handler, which
        // lets state messages reach the current screen's views.
        if(MyApplication.bluetooth_service == null || handlerPrinter == null || handlerPrinter.getClass() != MyApplication.CURRENT_HANDLER.getClass()) {
            app.myPrintLog("impressora", getClass().getSimpleName(), "onCreate", "SET BluetoothService", true, PrinterActivity.this,true, Log.DEBUG);

            if (MyApplication.bluetooth_service != null)
                MyApplication.bluetooth_service.stop();

            // Assigns the new handler both locally and to MyApplication.CURRENT_HANDLER, so later
            // checks compare against this instance's handler class.
            handlerPrinter = MyApplication.CURRENT_HANDLER = getHandlerPrinter();
            MyApplication.bluetooth_service = new BluetoothService(this, handlerPrinter);
        }

        try {
            ttvNomeImp = findViewById(R.id.imp_ttv_nomeImpressora);
            ttvConectado = findViewById(R.id.imp_ttv_conectado);

            btnConnect = findViewById(R.id.btnSearch);
            btnConnect.setOnClickListener(new ClickEvent());

            btnTest = findViewById(R.id.btnSend);
            btnTest.setOnClickListener(new ClickEvent());
            // The test button starts enabled only if the connected label already reads the "yes"
            // string. On a freshly inflated layout this depends on the layout's initial text; the
            // handler or continueAfterActiveBluetooth updates it later.
            btnTest.setEnabled(ttvConectado.getText().toString().equals(getResources().getString(R.string.conectado_sim)));

            btDisconnect = findViewById(R.id.btnDesconfigurar);
            // Disconnect is allowed whenever a printer address is stored, even if no connection
            // exists yet, so a saved printer can always be forgotten.
            btDisconnect.setEnabled(!sp.getString("impressora","").isEmpty());
            btDisconnect.setOnClickListener(new ClickEvent());

        } catch (Exception ex) {
            app.myPrintLog("impressora", getClass().getSimpleName(), "onCreate", Objects.requireNonNull(ex.getMessage()), true, PrinterActivity.this, false, Log.ERROR);
        }
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. The same rule applies to the other launchers.
     */
    private final ActivityResultLauncher<Intent> enableBluetoothResultLaucher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Bluetooth was switched on: the connect button is re-enabled, since
                // continueAfterPermissions disabled it, and the stored printer is reconnected.
                // Refusal closes the screen.
                if (result.getResultCode() == RESULT_OK) {
                    btnConnect.setEnabled(true);

                    continueAfterActiveBluetooth("enableBluetoothResultLaucher RESULT_OK");

                    Toast.makeText(this, "Bluetooth ativado com sucesso!", Toast.LENGTH_LONG).show();

                    return;
                }
                else{
                    Toast.makeText(this, "Ativação do Bluetooth negada!", Toast.LENGTH_LONG).show();
                    finish();
                }
            });

    /**
     * Runs after the BLUETOOTH_CONNECT request. A grant re-runs the full check because
     * BLUETOOTH_SCAN may still be missing; the chain continues only when both are held.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncherBT_CONNECT =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if(isGranted){
                            if(myCheckPermissions("requestPermissionLauncherBT_CONNECT"))
                                continueAfterPermissions("requestPermissionLauncherBT_CONNECT");
                        }
                        else
                            Toast.makeText(this, "Permissão 'Dispositivos por perto' não concedida'!", Toast.LENGTH_LONG).show();
                    });

    // Asks to enable Bluetooth regardless of the scan permission result
    private final ActivityResultLauncher<String> requestPermissionLauncherBT_SCAN =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        // This path reaches continueAfterActiveBluetooth through
                        // enableBluetoothResultLaucher, not through continueAfterPermissions.
                        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        enableBluetoothResultLaucher.launch(enableIntent);
                    });

    /**
     * Checks BLUETOOTH_CONNECT first and BLUETOOTH_SCAN second, stopping at the first one missing.
     * It returns true only when both are held. When it returns false, onStart disables all three
     * buttons.
     */
    private boolean myCheckPermissions(String origem){
        Log.d("impressora", "[PrinterActivity] > myCheckPermissions() ["+origem+"]");

        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
            Log.d("impressora", "[PrinterActivity] > myCheckPermissions > checkSelfPermission :: Fail BLUETOOTH_CONNECT");
            // The system request is always launched, also on the first launch, when
            // shouldShowRequestPermissionRationale reports false; in that case a toast numbered #1
            // is shown as well.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT))
                Toast.makeText(this, "Permissão '#1 Dispositivos por perto' não concedida'!", Toast.LENGTH_LONG).show();

            requestPermissionLauncherBT_CONNECT.launch(Manifest.permission.BLUETOOTH_CONNECT);

            return false;
        }

        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
            Log.d("impressora", "[PrinterActivity] > myCheckPermissions > checkSelfPermission :: Fail BLUETOOTH_SCAN");
            // Same pattern for the scan permission; the toast is numbered #2 to tell the two
            // failures apart.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN))
                Toast.makeText(this, "Permissão '#2 Dispositivos por perto' não concedida'!", Toast.LENGTH_LONG).show();

            requestPermissionLauncherBT_SCAN.launch(Manifest.permission.BLUETOOTH_SCAN);

            return false;
        }

        return true;
    }

    /**
     * Called only after both permissions are confirmed. It expects the service created in onCreate
     * to be present.
     */
    private void continueAfterPermissions(String origem){
        app.myPrintLog("impressora", getClass().getSimpleName(), "continueAfterPermissions ["+origem+"]", null, true, this, false, Log.DEBUG);

        // With the adapter off, all buttons are disabled until the enable request returns. The
        // chain then resumes in enableBluetoothResultLaucher, which re-enables only the connect
        // button.
        if(!MyApplication.bluetooth_service.isBTopen()){
            if(btnConnect != null) this.btnConnect.setEnabled(false);
            if(btnTest != null) this.btnTest.setEnabled(false);
            if(btDisconnect != null) this.btDisconnect.setEnabled(false);

            final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetoothResultLaucher.launch(enableIntent);
        }
        else
            continueAfterActiveBluetooth("continueAfterPermissions");
    }

    /**
     * Reconnects to the stored printer or, if already connected, shows the connected state. It
     * ends by always refreshing the name line.
     */
    private void continueAfterActiveBluetooth(String origem){
        app.myPrintLog("impressora", getClass().getSimpleName(), "continueAfterActiveBluetooth ["+origem+"]", MyApplication.getInstance().getStateText(MyApplication.bluetooth_service.getState()), true, this, false, Log.DEBUG);

        String printer = sp.getString("impressora", "");

        // Starts a connection only when a printer address is stored and the service is neither
        // connecting nor connected, so repeated onStart calls never start a second attempt. For
        // example, in STATE_LISTEN with a saved address, connect runs. In STATE_CONNECTING it does
        // nothing, and the handler will update the UI.
        if (MyApplication.bluetooth_service != null && (MyApplication.bluetooth_service.getState() != BluetoothService.STATE_CONNECTING && MyApplication.bluetooth_service.getState() != BluetoothService.STATE_CONNECTED) && !printer.isEmpty()) {
            app.myPrintLog("impressora", getClass().getSimpleName(), "continueAfterActiveBluetooth ["+origem+"]", "START CONNECTION...", true, this, false, Log.DEBUG);
            MyApplication.bluetooth_service.connect(MyApplication.bluetooth_service.getDevByMac(printer));
        }
        else{
            // Already connected, for example when returning to this screen: no handler message
            // will arrive, so the connected state is set here directly.
            if(MyApplication.bluetooth_service != null && MyApplication.bluetooth_service.getState() == BluetoothService.STATE_CONNECTED){
                if(ttvConectado != null) ttvConectado.setText(R.string.conectado_sim);
                if(btnTest != null) btnTest.setEnabled(true);
                if(btDisconnect != null) btDisconnect.setEnabled(true);
            }
        }

        // Shows "---" when no printer name is stored.
        if(ttvNomeImp != null) ttvNomeImp.setText(String.format("%s %s", getResources().getString(R.string.imp_status_padrao), sp.getString("impressora_nome", "---")));
    }

    @Override
    public void onStart() {
        super.onStart();

        app.myPrintLog("impressora", getClass().getSimpleName(), "onStart", null, true, this, true, Log.DEBUG);

        // Runs on every start, including after returning from DeviceListActivity or the system
        // dialogs, so the connection is re-checked each time the screen becomes visible.
        if(myCheckPermissions("onStart")) {
            continueAfterPermissions("onStart");
        }
        else{
            // These direct calls assume onCreate found all three buttons; a missing view would
            // throw here.
            this.btnConnect.setEnabled(false);
            this.btnTest.setEnabled(false);
            this.btDisconnect.setEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        app.myPrintLog("impressora", getClass().getSimpleName(), "onPause", null, true, this, false, Log.DEBUG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        app.myPrintLog("impressora", getClass().getSimpleName(), "onDestroy", null, true, this, false, Log.DEBUG);
        Log.d("impressora", "[PrinterActivity] > onDestroy >>> "+MyApplication.getInstance().getStateText(MyApplication.bluetooth_service.getState()));

        // Only a connection still in progress is cancelled. An established connection is kept in
        // MyApplication for printing from other screens.
        if(MyApplication.bluetooth_service != null && MyApplication.bluetooth_service.getState() == BluetoothService.STATE_CONNECTING)
            MyApplication.bluetooth_service.stop();
    }

    /**
     * One listener class for all three buttons; the clicked view is identified by reference
     * against the fields.
     */
    class ClickEvent implements View.OnClickListener {
        @SuppressLint("MissingPermission")
        @Override
        public void onClick(View v) {
            if (v == btnConnect) {
                app.myPrintLog("impressora", PrinterActivity.this.getClass().getSimpleName(), "ClickEvent", "btnConnect CLICKED", true, PrinterActivity.this, true, Log.DEBUG);

                // The chosen device comes back in connectDeviceResultLaucher.
                connectDeviceResultLaucher.launch(new Intent(PrinterActivity.this, DeviceListActivity.class));
            }
            else if (v == btnTest) {
                app.myPrintLog("impressora", PrinterActivity.this.getClass().getSimpleName(), "ClickEvent", "btnTest CLICKED", true, PrinterActivity.this, true, Log.DEBUG);

                // Sends the TEST print job through the shared application object, which uses the
                // same bluetooth_service.
                MyApplication.getInstance().toPrint(null, WHAT_PRINT.TEST, null);
            }
            else if (v == btDisconnect){
                app.myPrintLog("impressora", PrinterActivity.this.getClass().getSimpleName(), "ClickEvent", "btDisconnect CLICKED", true, PrinterActivity.this, true, Log.DEBUG);

                // commit() writes synchronously, so the address is already removed if onStart runs
                // again. continueAfterActiveBluetooth then sees an empty printer and does not
                // reconnect.
                final SharedPreferences.Editor editor = sp.edit();
                editor.remove("impressora");
                editor.remove("impressora_nome");
                editor.commit();

                if(MyApplication.bluetooth_service != null)
                    MyApplication.bluetooth_service.stop();

                runOnUiThread(()-> {
                    // Shows "---" directly instead of reading preferences, since the name was just
                    // removed.
                    if(ttvNomeImp != null) ttvNomeImp.setText(String.format("%s %s", getResources().getString(R.string.imp_status_padrao), "---"));

                    if(ttvConectado != null) ttvConectado.setText(R.string.conectado_nao);
                    if(btnTest != null) btnTest.setEnabled(false);
                    if(btDisconnect != null) btDisconnect.setEnabled(false);

                    showToast("Impressora desconectada com sucesso!");
                });
            }
        }
    }

    /**
     * Handles the device picked in DeviceListActivity. The result is ignored unless both the name
     * and the address are non-empty.
     */
    private final ActivityResultLauncher<Intent> connectDeviceResultLaucher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getExtras() != null) {
                    String deviceName = result.getData().getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
                    String deviceAddress = result.getData().getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    if (deviceName != null && !deviceName.isEmpty() && deviceAddress != null && !deviceAddress.isEmpty()) {
                        // A different printer from the stored one: save its address and name, drop
                        // any current connection, then connect. For example, stored "AA" and
                        // picked "BB" while connected gives stop(), then connect to "BB".
                        if(!deviceAddress.equals(sp.getString("impressora","")))
                        {
                            final SharedPreferences.Editor editor = sp.edit();
                            editor.putString("impressora", deviceAddress);
                            editor.putString("impressora_nome", deviceName);
                            editor.commit();

                            app.myPrintLog("impressora", getClass().getSimpleName(), "connectDeviceResultLaucher > START CONNECTION", MyApplication.getInstance().getStateText(MyApplication.bluetooth_service.getState()), true, PrinterActivity.this, false, Log.DEBUG);

                            // Only a live connection is stopped first; in other states connect is
                            // called directly.
                            if(MyApplication.bluetooth_service.getState() == BluetoothService.STATE_CONNECTED)
                                MyApplication.bluetooth_service.stop();

                            MyApplication.bluetooth_service.connect(MyApplication.bluetooth_service.getDevByMac(deviceAddress));
                        }
                        else{
                            // The same printer was picked again: a reconnect is tried only if the
                            // label shows not connected. When the label shows connected, the pick
                            // is just logged.
                            if(ttvConectado.getText().equals(getResources().getString(R.string.conectado_nao))){
                                app.myPrintLog("impressora", getClass().getSimpleName(), "connectDeviceResultLaucher", MyApplication.getInstance().getStateText(MyApplication.bluetooth_service.getState()), true, this, false, Log.DEBUG);

                                // Skips connect only while an attempt is already under way, so a
                                // duplicate attempt is not started; LISTEN is not an attempt.
                                if (MyApplication.bluetooth_service.getState() != BluetoothService.STATE_CONNECTING)
                                    MyApplication.bluetooth_service.connect(MyApplication.bluetooth_service.getDevByMac(deviceAddress));
                            }
                            else{
                                app.myPrintLog("impressora", getClass().getSimpleName(), "connectDeviceResultLaucher", "EH A MESMA IMPRESSORA E JA ESTAVA CONECTADA!", true, PrinterActivity.this, false, Log.DEBUG);
                            }
                        }
                    }
                }
            });
}
