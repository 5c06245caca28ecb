/*
 * Robolectric tests for the receipt printer, run against a test server started for each test and a
 * shadow Bluetooth adapter that holds one bonded device. Each test builds the activities it needs,
 * taps their views and checks three things: the screen and its toasts, the shared preferences and
 * SQLite tables, and the text in the file that impresso() reads, which the tests treat as the
 * printer's output. iniciar fixes the default zone, grants the Bluetooth permissions and clears
 * the static Bluetooth service and handler. Every test therefore starts with no connection object.
 * The clock-screen tests reach a connected printer through abrirRelogio, which logs in first.
 */
package br.com.cyrivel.multipontomobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import br.com.cyrivel.multipontomobile.Activities.AuxiliarActivity;
import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.Fragment.MrcRealizadasFragment;
import br.com.cyrivel.multipontomobile.Helper.ImpressoraHelper.DeviceListActivity;
import br.com.cyrivel.multipontomobile.Helper.ImpressoraHelper.PrinterActivity;
import servidor.ServidorTeste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receipt printer jobs: settings switch, printer setup, receipt after a mark, reprint from the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ImpressoraTest {
    /**
     * Address of the one bonded device set up in iniciar; the tests compare it with the saved
     * "impressora" preference and with the rows of the device list.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Field initialisers run before iniciar changes the default zone, so this holds the zone parar
     * puts back.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final TimeZone fuso = TimeZone.getDefault();
    private ServidorTeste servidor;
    private BluetoothAdapter adaptador;
    /**
     * Set only by abrirRelogio; the rotation test drives configuration changes through it and
     * fetches the recreated activity from it.
     */
    private ActivityController<HomeActivity> relogio;

    @Before
    public void iniciar() throws Exception {
        // The server stamps marks in the terminal's state (SP); the device shares its zone so "today" agrees.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        servidor = Cenario.iniciar();
        // Both runtime permissions are granted for every test; the permission tests revoke them
        // again before building their screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        adaptador = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Adapter on and one bonded device, so the paired list has exactly one row unless a test
        // empties the bonded set.
        shadowOf(adaptador).setEnabled(true);
        shadowOf(adaptador).setBondedDevices(new HashSet<>(Collections.singletonList(dispositivo(MAC, "MPT-II", true))));
        // Both statics are cleared so every test starts with no Bluetooth service and no current
        // handler; the tests later expect bluetooth_service to be set once a printer screen or the
        // clock screen connects.
        MyApplication.bluetooth_service = null;
        MyApplication.CURRENT_HANDLER = null;
    }

    @After
    public void parar() {
        servidor.parar();
        TimeZone.setDefault(fuso);
    }

    @Test
    public void habilitaImpressoraNasConfiguracoesEAbreSuaConfiguracao() throws Exception {
        // Paired with the timed idle below: the page change and the fragment it shows settle by
        // advancing the main looper clock 100 ms.
        ShadowChoreographer.setPaused(true);
        ActivityController<AuxiliarActivity> c = Robolectric.buildActivity(AuxiliarActivity.class).setup();
        AuxiliarActivity aux = c.get();
        // Page index 4 holds the views with the frgConf_ ids used below; false switches pages
        // without a smooth scroll.
        aux.viewPager.setCurrentItem(4, false);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View chave = aux.findViewById(R.id.frgConf_swt_habImpressora), botao = aux.findViewById(R.id.frgConf_bt_confImpressora);
        // Before the switch is touched, the setup button is expected to be disabled.
        assertFalse(botao.isEnabled());

        // One click turns printing on in the CONFIG table and enables the button; the print limit
        // field then shows 2, the limit the reprint test relies on.
        chave.performClick();
        assertTrue(configHabImpressora());
        assertTrue(botao.isEnabled());
        assertEquals("2", Cenario.texto(aux, R.id.frgConf_edt_limImpressao));
        botao.performClick();
        // The button must start PrinterActivity for a result rather than with a plain start.
        assertEquals(PrinterActivity.class.getName(), shadowOf(aux).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Back from the setup with a printer chosen: the label names it and the button opens it again.
        Cenario.sp().edit().putString("impressora", MAC).putString("impressora_nome", "MPT-II").commit();
        // The pause/resume cycle makes the page read the saved printer again, which the label
        // assertion then checks.
        c.pause().resume();
        assertEquals("Impressora: MPT-II", Cenario.texto(aux, R.id.frgConf_ttv_impConfigurada));
        botao.performClick();
        assertEquals(PrinterActivity.class.getName(), shadowOf(aux).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Switched off: the printer is forgotten.
        chave.performClick();
        assertFalse(configHabImpressora());
        assertFalse(botao.isEnabled());
        assertEquals("", Cenario.sp().getString("impressora", ""));
        assertEquals("Impressora: ---", Cenario.texto(aux, R.id.frgConf_ttv_impConfigurada));
    }

    @Test
    public void escolheConectaTestaEEsqueceImpressora() throws Exception {
        // setup() runs create, start and resume with permissions granted and the adapter on, so no
        // enable request is made here.
        PrinterActivity tela = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        View teste = tela.findViewById(R.id.btnSend), esquecer = tela.findViewById(R.id.btnDesconfigurar);
        // Nothing is connected yet, so the test-print button is still disabled.
        assertEquals("Não conectado", Cenario.texto(tela, R.id.imp_ttv_conectado));
        assertFalse(teste.isEnabled());

        // The search lists the paired printer and, once discovery finds it, a new device.
        DeviceListActivity lista = abrirLista(tela);
        assertEquals(Collections.singletonList("MPT-II\n" + MAC), linhas(lista, R.id.paired_devices));
        lista.findViewById(R.id.button_scan).performClick();
        // The scan button must start discovery on the shadow adapter.
        assertTrue(adaptador.isDiscovering());
        // Two discovery results arrive: an unbonded device and the already bonded one; only the
        // unbonded one is expected in the new-devices list below.
        encontrar(lista, dispositivo("66:77:88:99:AA:BB", "Outra", false));
        encontrar(lista, dispositivo(MAC, "MPT-II", true));
        // The discovery-finished broadcast and the idle let the list's receiver run before its
        // rows are read.
        lista.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("Outra\n66:77:88:99:AA:BB"), linhas(lista, R.id.new_devices));

        // The new device is not paired: the connection fails and the screen says so.
        escolher(tela, lista, R.id.new_devices);
        assertEquals("66:77:88:99:AA:BB", Cenario.sp().getString("impressora", ""));
        // The failure toast is awaited rather than asserted at once; after it the label and test
        // button stay in the not-connected state.
        Cenario.esperar(() -> "Impressora desligada ou conectada a outro dispositivo.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Não conectado", Cenario.texto(tela, R.id.imp_ttv_conectado));
        assertFalse(teste.isEnabled());

        // Picking the bonded device from a fresh list connects; state 3 is awaited before the
        // toast and labels are checked.
        escolher(tela, abrirLista(tela), R.id.paired_devices);
        Cenario.esperar(() -> MyApplication.bluetooth_service.getState() == 3);
        assertEquals("Conexão realizada com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals("Conectado", Cenario.texto(tela, R.id.imp_ttv_conectado));
        assertEquals("Impressora: MPT-II", Cenario.texto(tela, R.id.imp_ttv_nomeImpressora));
        assertEquals(MAC, Cenario.sp().getString("impressora", ""));

        // The test print must contain a header line and a line naming the connected printer.
        teste.performClick();
        assertTrue(impresso().contains("TESTE DE IMPRESSÃO\n"));
        assertTrue(impresso().contains("Impressora: MPT-II\n"));

        // Forgetting the printer drops the service state to 0, clears the saved address and
        // disables both buttons.
        esquecer.performClick();
        assertEquals(0, MyApplication.bluetooth_service.getState());
        assertEquals("", Cenario.sp().getString("impressora", ""));
        assertEquals("Impressora: ---", Cenario.texto(tela, R.id.imp_ttv_nomeImpressora));
        assertEquals("Não conectado", Cenario.texto(tela, R.id.imp_ttv_conectado));
        assertFalse(teste.isEnabled() || esquecer.isEnabled());
    }

    @Test
    public void semImpressoraPareadaNadaEscolhido() throws Exception {
        // No bonded devices: the paired list then holds a single placeholder row instead of being
        // empty.
        shadowOf(adaptador).setBondedDevices(new HashSet<>());
        PrinterActivity tela = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        DeviceListActivity lista = abrirLista(tela);
        assertEquals(Collections.singletonList("Impressora não pareada"), linhas(lista, R.id.paired_devices));
        // Discovery ends with no ACTION_FOUND broadcast, so the new-devices list also shows a
        // placeholder row.
        lista.findViewById(R.id.button_scan).performClick();
        lista.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("Nenhum dispositivo encontrado"), linhas(lista, R.id.new_devices));

        // Tapping a placeholder row still finishes the list (escolher asserts it), but its result
        // carries no extras, so no printer is saved and the test button stays disabled.
        escolher(tela, lista, R.id.new_devices);
        assertNull(shadowOf(lista).getResultIntent().getExtras());
        escolher(tela, lista = abrirLista(tela), R.id.paired_devices);
        assertNull(shadowOf(lista).getResultIntent().getExtras());
        assertEquals("", Cenario.sp().getString("impressora", ""));
        assertEquals("Impressora: ---", Cenario.texto(tela, R.id.imp_ttv_nomeImpressora));
        assertFalse(tela.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void semPermissaoOuBluetoothRecusado() {
        // Without BLUETOOTH_CONNECT the screen shows the permission toast and keeps search
        // disabled.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.BLUETOOTH_CONNECT");
        PrinterActivity tela = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        assertEquals("Permissão '#1 Dispositivos por perto' não concedida'!", ShadowToast.getTextOfLatestToast());
        assertFalse(tela.findViewById(R.id.btnSearch).isEnabled());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        // Permission granted but adapter off: the screen asks for ACTION_REQUEST_ENABLE; a
        // cancelled answer shows a toast and finishes the activity.
        shadowOf(adaptador).setEnabled(false);
        tela = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, pedido.intent.getAction());
        assertFalse(tela.findViewById(R.id.btnSearch).isEnabled());
        shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Ativação do Bluetooth negada!", ShadowToast.getTextOfLatestToast());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void marcacaoImprimeComprovante() throws Exception {
        // abrirRelogio leaves the printer connected, so the keypad mark prints a receipt; the wait
        // ends once the employee's name reaches the output.
        teclarMaria(abrirRelogio());
        Cenario.esperar(() -> impresso().contains("Maria Silva"));
        // The receipt's NSR must be the number the server stored for the mark.
        String nsr = servidor.getMarcacoes(Cenario.CHAVE).get(0).getString("NSR");
        String recibo = impresso();
        // Date, hour, id and hash come from the stored mark through SQL, so the expected lines do
        // not depend on when the test runs; for example, a HORA_PONTO of 08:15:30 gives "08:15".
        // Each failing line is named in the assertion message.
        for (String s : new String[]{"Empresa Teste LTDA\n", "CNPJ: 12345678000199\n", "Coletor: Portaria\n", "NSR: " + nsr + "\n",
                "Nome: Maria Silva\n", "CPF: 111.444.777-35\n", "Data: " + campo("strftime('%d/%m/%Y', DATA_PONTO)") + "  Hora: " + campo("substr(HORA_PONTO, 1, 5)") + "\n",
                "ID: " + campo("ID_APONTAMENTO") + "\n", "Hash: " + campo("CODHASH") + "\n"})
            assertTrue(s, recibo.contains(s));
        // A first print has no copy marker and counts as one printing.
        assertFalse(recibo.contains("VIA"));
        assertEquals("1", campo("QTD_IMPRESSOES"));
    }

    @Test
    public void marcacaoValeSemComprovanteQuandoAImpressoraCai() throws Exception {
        HomeActivity home = abrirRelogio();
        shadowOf(adaptador).setEnabled(false); // the link drops: seen at the next write
        teclarMaria(home);
        // Waiting for state 0 means the failed write has been handled before the counts are read:
        // the mark still reached the server, the print counter stays 0 and no output file exists.
        Cenario.esperar(() -> MyApplication.bluetooth_service.getState() == 0);
        assertEquals(1, servidor.getMarcacoes(Cenario.CHAVE).size());
        assertEquals("0", campo("QTD_IMPRESSOES"));
        assertEquals("", impresso());
    }

    @Test
    public void luzDaImpressoraSegueAConexaoTambemDepoisDeGirarATela() throws Exception {
        HomeActivity antes = abrirRelogio();
        // Once connected, the printer light must show the success colour.
        Cenario.esperar(() -> luz(antes) == app.getColor(R.color.stt_sucesso));
        // Portrait and back recreates the activity twice; the new instance is fetched from the
        // controller, since the first reference belongs to a destroyed activity.
        RuntimeEnvironment.setQualifiers("+port");
        relogio.configurationChange();
        ShadowLooper.idleMainLooper();
        RuntimeEnvironment.setQualifiers("+land");
        relogio.configurationChange();
        ShadowLooper.idleMainLooper();
        HomeActivity home = relogio.get();
        Cenario.esperar(() -> luz(home) == app.getColor(R.color.stt_sucesso));
        // With the adapter off, the print after the next mark fails and the recreated screen's
        // light must turn to the failure colour, so connection updates must reach the new
        // instance.
        shadowOf(adaptador).setEnabled(false);
        teclarMaria(home);
        Cenario.esperar(() -> luz(home) == app.getColor(R.color.stt_falha));
    }

    @Test
    public void reimprimeComprovanteDaListaAteOLimite() throws Exception {
        teclarMaria(abrirRelogio());
        Cenario.esperar(() -> impresso().contains("Maria Silva"));
        AuxiliarActivity aux = Robolectric.buildActivity(AuxiliarActivity.class).setup().get();
        // Page 1 holds the list of marks whose fragment is looked up below.
        aux.viewPager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The fragment is found by type among the pager's fragments.
        MrcRealizadasFragment frag = null;
        for (Fragment f : aux.getSupportFragmentManager().getFragments())
            if (f instanceof MrcRealizadasFragment) frag = (MrcRealizadasFragment) f;
        // State 3 is awaited again before the reprint is tapped.
        Cenario.esperar(() -> MyApplication.bluetooth_service.getState() == 3);
        frag.mSearchView.requestFocus();
        // The query narrows the list to the one stored mark; idling lets the filter run.
        frag.mSearchView.setQuery("maria", false);
        ShadowLooper.idleMainLooper();
        ListView lv = aux.findViewById(R.id.frgMRlz_listView);
        // populateItems lays out the ListView so getChildAt(0) returns a real row.
        shadowOf(lv).populateItems();
        assertEquals(1, lv.getAdapter().getCount());
        // A reprint is marked as the second copy, keeps the same hash and raises the print count
        // to 2.
        lv.getChildAt(0).findViewById(R.id.infRealizadas_bt_imprimir).performClick();
        String recibo = impresso();
        assertTrue(recibo, recibo.contains("2ª VIA\n"));
        assertTrue(recibo.contains("Hash: " + campo("CODHASH") + "\n"));
        assertEquals("2", campo("QTD_IMPRESSOES"));

        // The limit (2 by default) is reached: no more copies.
        ShadowLooper.idleMainLooper();
        shadowOf(lv).populateItems();
        // The second reprint hits the limit: a toast, an output file equal to the earlier reprint,
        // and the count still 2.
        lv.getChildAt(0).findViewById(R.id.infRealizadas_bt_imprimir).performClick();
        assertEquals("Excedido o limite permitido de impressões por comprovante!", ShadowToast.getTextOfLatestToast());
        assertEquals(recibo, impresso());
        assertEquals("2", campo("QTD_IMPRESSOES"));
    }

    /** Logs in, saves the paired printer with printing on and opens the clock screen, which connects it. */
    private HomeActivity abrirRelogio() throws Exception {
        // Sets pedestrian 15's badge field; teclarMaria types the keys 1 and 5 for the badge.
        servidor.alterarPedestre(Cenario.CHAVE, 15, "CRACHA", "0000000000000015");
        Intent aberta = Cenario.logar(Cenario.buscarColetores(Cenario.CHAVE), 0, Cenario.EMAIL, Cenario.SENHA);
        try (ConfigDAO dao = new ConfigDAO(app)) {
            // Printing is turned on in the local CONFIG table after login and before the clock
            // screen is built.
            dao.getWritableDatabase().execSQL("UPDATE CONFIG SET CNF_HAB_IMPRESSORA = 'S'");
        }
        Cenario.sp().edit().putString("impressora", MAC).putString("impressora_nome", "MPT-II").commit();
        relogio = Robolectric.buildActivity(HomeActivity.class, aberta).setup();
        // The clock screen opens the connection; state 3 is awaited so every caller starts
        // connected.
        Cenario.esperar(() -> MyApplication.bluetooth_service.getState() == 3);
        return relogio.get();
    }

    /** The printer light's colour, 0 while it is hidden. */
    private int luz(HomeActivity home) {
        View v = home.findViewById(R.id.home_view_status_printer);
        // Returns 0 while the light is hidden, so callers waiting for a colour keep waiting until
        // the light shows.
        return v.getVisibility() == View.VISIBLE ? ((ColorDrawable) v.getBackground()).getColor() : 0;
    }

    /** Maria's badge and password on the keypad. */
    private void teclarMaria(HomeActivity home) {
        // Keys 1, 5, OK enter the badge, then 1, 5, 1, 5, OK the password.
        for (int id : new int[]{R.id.home_tec_um, R.id.home_tec_cinco, R.id.home_tec_ok, R.id.home_tec_um, R.id.home_tec_cinco, R.id.home_tec_um, R.id.home_tec_cinco, R.id.home_tec_ok})
            home.findViewById(id).performClick();
    }

    /**
     * Shadow device with a name and bond state; bonded devices appear in the paired list, unbonded
     * ones only among the new devices.
     */
    private BluetoothDevice dispositivo(String mac, String nome, boolean pareado) {
        BluetoothDevice d = adaptador.getRemoteDevice(mac);
        shadowOf(d).setName(nome);
        shadowOf(d).setBondState(pareado ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return d;
    }

    private void encontrar(Activity lista, BluetoothDevice d) {
        // Sends the discovery broadcast the system would and idles so the list's receiver handles
        // it.
        lista.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        ShadowLooper.idleMainLooper();
    }

    private DeviceListActivity abrirLista(PrinterActivity tela) {
        tela.findViewById(R.id.btnSearch).performClick();
        // The list is built from the very intent the search button started, so its result can be
        // handed back to the same request.
        Intent abrir = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), abrir.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceListActivity.class, abrir).setup().get();
    }

    private List<String> linhas(Activity lista, int id) {
        ListView lv = lista.findViewById(id);
        List<String> l = new ArrayList<>();
        // Rows are read from the adapter, so no layout pass is needed.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(String.valueOf(lv.getAdapter().getItem(i)));
        return l;
    }

    /** Taps the first row of the list and hands the list's result back to the printer screen. */
    private void escolher(PrinterActivity tela, DeviceListActivity lista, int id) {
        ListView lv = lista.findViewById(id);
        // Rows are laid out first so row 0 can be clicked; after the click the list must be
        // finishing and discovery stopped. Its result code and intent then go back to the printer
        // screen as an activity result.
        shadowOf(lv).populateItems();
        shadowOf(lv).performItemClick(0);
        assertTrue(lista.isFinishing());
        assertFalse(adaptador.isDiscovering());
        shadowOf(tela).receiveResult(lista.getIntent(), shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private boolean configHabImpressora() {
        try (ConfigDAO dao = new ConfigDAO(app)) {
            // Reads the printing flag back through the same DAO the app uses.
            return dao.getLocalConfigurations().isCnf_habImpressora();
        }
    }

    /** A column (or SQL expression) of the only mark stored. */
    private String campo(String expr) {
        // expr goes into the SQL text verbatim, so callers can pass expressions such as strftime;
        // the count check requires exactly one mark in APONTAMENTO.
        try (ConfigDAO dao = new ConfigDAO(app); Cursor c = dao.getReadableDatabase().rawQuery("SELECT " + expr + " FROM APONTAMENTO", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private String impresso() {
        try {
            File f = new File(app.getExternalFilesDir(null), "impressora.txt");
            // A missing file reads as "", meaning nothing was printed; the bytes are decoded as
            // windows-1252 so accented expected lines compare equal.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), Charset.forName("windows-1252")) : "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void primeiroAcessoPedeAsPermissoesEHabilitaABusca() {
        // With both permissions denied, the screen requests CONNECT and then SCAN; each is granted
        // and answered through onRequestPermissionsResult, after which it asks to enable Bluetooth
        // and an OK answer enables search.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        PrinterActivity tela = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        for (String permissao : new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"}) {
            ShadowActivity.PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
            assertEquals(permissao, pedido.requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissao);
            tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        ShadowActivity.IntentForResult ativar = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ativar.intent.getAction());
        shadowOf(tela).receiveResult(ativar.intent, Activity.RESULT_OK, null);
        assertTrue(tela.findViewById(R.id.btnSearch).isEnabled());
    }
}
