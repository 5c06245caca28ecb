/*
 * Robolectric tests that run the app's synchronisation from end to end against a local test
 * server, which Cenario starts before each test and parar stops after it. Each test logs terminal
 * 7 in through entrar and changes state on the server or on the device. It then starts a sync, by
 * a direct call, the menu, the clock screen's timer or the alarm's broadcast. Next it polls the
 * application singleton's SYNCING flags through Cenario.esperar until the work ends. Finally it
 * checks the outcome by reading the app's SQLite file directly through texto and contar, together
 * with the shared preferences and what the server recorded.
 */
package br.com.cyrivel.multipontomobile;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.Activities.LoginActivity;
import br.com.cyrivel.multipontomobile.Activities.VersaoActivity;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.DAO.PrincipalDAO;
import br.com.cyrivel.multipontomobile.Helper.ConnectivityHelper;
import br.com.cyrivel.multipontomobile.Synchronize.Synchronize;
import servidor.ServidorTeste;

import org.json.JSONObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The clock screen's layout one is a landscape screen: these tests run the device in landscape. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SincronizacaoTest {
    /**
     * Handle on the server that Cenario.iniciar returns: the tests use it to change what the
     * server sends and to read what it received.
     */
    private ServidorTeste servidor;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Application singleton whose SYNCING flags are set while a sync runs; every asynchronous test
     * waits on them.
     */
    private final MyApplication app = MyApplication.getInstance();

    @Before
    public void iniciar() throws Exception {
        servidor = Cenario.iniciar();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    @Test
    public void sincronizacaoGravaOQueOServidorEnviouEEnviaOQueMudou() throws Exception {
        // a resume point left by an earlier failed run: the login, which empties PEDESTRE, still loads everyone
        Cenario.sp().edit().putString("ult_cod_ped", "16").commit();
        HomeActivity home = entrar();
        // Four employees must be present even though the resume point at 16 is stored before the
        // login runs.
        assertEquals(4, contar("SELECT COUNT(*) FROM PEDESTRE"));
        // after the login's synchronisation: employees with the photos and templates of the server's faces
        File fotos = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        for (String f : new String[]{"f1_15", "f2_15", "f1_17"}) assertTrue(f, new File(fotos, f + ".jpg").exists());
        // Each comparison gives 0 or 1, so the sum counts non-null templates over all rows: 3
        // here, one for each photo checked above.
        assertEquals(3, contar("SELECT SUM((TEMPLATE1 IS NOT NULL) + (TEMPLATE2 IS NOT NULL)) FROM PEDESTRE"));
        assertEquals("F", texto("SELECT TIPO_SEGURANCA FROM CONFIG"));
        // a mark not sent yet, a face taken on the terminal, and changes on the server
        executar("INSERT INTO APONTAMENTO (ID_APONTAMENTO, COD_PEDESTRE, CPF, DATA_PONTO, HORA_PONTO, UTC, CODHASH, CODTERMINAL) "
                + "VALUES ('ap-1', '15', '111.444.777-35', date('now'), '08:00:00', '-03:00', 'h1', 7)");
        // Copying employee 15's photo as f1_16.jpg gives employee 16 a face file on disk that the
        // sync must upload; the upload is checked through the server's folder below.
        Files.copy(new File(fotos, "f1_15.jpg").toPath(), new File(fotos, "f1_16.jpg").toPath());
        try (PedestreDAO dao = new PedestreDAO(ctx)) {
            // Records a face for employee 16 with the "N" argument; after the sync, FACE1_UPLOAD
            // for that row must read "S".
            dao.managerDataFace("1", "16", new byte[]{1, 2, 3}, "N", dao.getWritableDatabase(), "teste");
        }
        servidor.getTerminal(Cenario.CHAVE, 7).put("descricao", "Portaria Norte");
        servidor.alterarPedestre(Cenario.CHAVE, 17, "NOME", "Ana Costa Lima");
        // The server's QTD_ONLINE must arrive on the device as CONFIG.LIMITE_MARCACOES_DIARIAS,
        // which is checked to be 4 after the sync.
        servidor.getConfig(Cenario.CHAVE).put("QTD_ONLINE", 4);

        // sincronizaGeral returns before the work ends, so the next line polls until app.SYNCING
        // is false again.
        new Synchronize(home, home, Cenario.CHAVE, "7", false).sincronizaGeral("teste");
        Cenario.esperar(() -> !app.SYNCING);

        assertEquals("Portaria Norte", texto("SELECT DESCRICAO FROM TERMINAL"));
        assertEquals("Ana Costa Lima", texto("SELECT NOME FROM PEDESTRE WHERE CODIGO = 17"));
        assertEquals(4, contar("SELECT LIMITE_MARCACOES_DIARIAS FROM CONFIG"));
        assertTrue(new File(servidor.getPastaFaces(Cenario.CHAVE), "f1_16.jpg").exists());
        assertEquals("S", texto("SELECT FACE1_UPLOAD FROM PEDESTRE WHERE CODIGO = 16"));
        List<JSONObject> marcacoes = servidor.getMarcacoes(Cenario.CHAVE);
        assertEquals(1, marcacoes.size());
        assertEquals("ap-1", marcacoes.get(0).getString("ID_APONTAMENTO"));
        // Two checks in one: simpleQueryForLong throws when no row has DATA_SINC set, and the sent
        // mark's NSR must be 1.
        assertEquals(1, contar("SELECT NSR FROM APONTAMENTO WHERE ID_APONTAMENTO = 'ap-1' AND DATA_SINC IS NOT NULL"));
        assertTrue(recente(Cenario.sp().getString("datahora_ult_sinc", "")));
        // no page's callback thread is left behind
        Cenario.semLacosPresos("br.com.cyrivel.multipontomobile.Synchronize.PedestresTask");
    }

    @Test
    public void versaoNovaNoServidorAbreATelaDeAtualizacao() throws Exception {
        entrar();
        // The version is raised after the login, so only the clock screen built below meets the
        // newer version.
        servidor.setVersaoApp(72);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Cenario.esperar(home::isFinishing);

        Intent aberta = shadowOf(home).getNextStartedActivity();
        assertEquals(VersaoActivity.class.getName(), aberta.getComponent().getClassName());
        VersaoActivity versao = Robolectric.buildActivity(VersaoActivity.class, aberta).setup().get();
        versao.findViewById(R.id.versao_btn_atualizar).performClick();
        // The update button must open the store page for this package and then close the version
        // screen.
        assertEquals("market://details?id=" + versao.getPackageName(), shadowOf(versao).getNextStartedActivity().getDataString());
        assertTrue(versao.isFinishing());
    }

    @Test
    public void sincronizacaoManualPedeASenhaDoGestor() throws Exception {
        HomeActivity home = entrar();
        servidor.getTerminal(Cenario.CHAVE, 7).put("descricao", "Portaria Norte");

        shadowOf(home).clickMenuItem(R.id.home_menu_sync);
        EditText senha = home.passwordDialog.findViewById(R.id.dlgLogin_edt_password);
        Button confirmar = home.passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // An empty password must set the required-field error on the field and must not start a
        // sync.
        confirmar.performClick();
        assertEquals(home.getString(R.string.error_field_required), String.valueOf(senha.getError()));
        senha.setText("1234");
        confirmar.performClick();
        assertEquals(home.getString(R.string.error_password), String.valueOf(senha.getError()));
        // A wrong password keeps the dialog open, and app.SYNCING stays false.
        assertTrue(home.passwordDialog.isShowing());
        assertFalse(app.SYNCING);

        senha.setText("4321");
        confirmar.performClick();
        assertFalse(home.passwordDialog.isShowing());
        // SYNCING_MANUALLY is already true when the click returns, before the background work
        // finishes.
        assertTrue(app.SYNCING_MANUALLY);
        Cenario.esperar(() -> !app.SYNCING);

        assertEquals("Sincronização realizada com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals("Portaria Norte", texto("SELECT DESCRICAO FROM TERMINAL"));
    }

    @Test
    public void sincronizacaoPeriodicaDaTelaDeMarcacao() throws Exception {
        HomeActivity home = entrar();
        servidor.getTerminal(Cenario.CHAVE, 7).put("descricao", "Portaria Norte");
        // Sets the last sync to 31 minutes ago and clears the automatic-sync key, so the key seen
        // at the end can only come from this timer-driven run.
        Cenario.sp().edit().putString("datahora_ult_sinc", agora(-31)).remove("SINCRONIZACAO_AUTOMATICA").commit();

        // Advances the main looper's clock by 65 seconds, so any task the clock screen posted
        // within that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        Cenario.esperar(() -> !app.SYNCING && recente(Cenario.sp().getString("datahora_ult_sinc", "")));

        assertNotNull(Cenario.sp().getString("SINCRONIZACAO_AUTOMATICA", null));
        assertEquals("Portaria Norte", texto("SELECT DESCRICAO FROM TERMINAL"));
        // Unlike the version check, a periodic sync must leave the clock screen open.
        assertFalse(home.isFinishing());
    }

    @Test
    public void alarmeDe30MinutosSincronizaPeloMyReceiver() throws Exception {
        entrar();
        servidor.alterarPedestre(Cenario.CHAVE, 17, "NOME", "Ana Costa Lima");
        // The login must leave a repeating alarm every half hour whose PendingIntent carries
        // MyReceiver.ACTION_SYNC.
        ShadowAlarmManager.ScheduledAlarm alarme = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarme.getIntervalMs());
        Intent envio = shadowOf(alarme.operation).getSavedIntent();
        assertEquals(MyReceiver.ACTION_SYNC, envio.getAction());

        disparar(envio);
        // The receiver sets SYNCING before onReceive returns; the rest of the work runs in the
        // background.
        assertTrue(app.SYNCING);
        Cenario.esperar(() -> !app.SYNCING);

        assertEquals("Ana Costa Lima", texto("SELECT NOME FROM PEDESTRE WHERE CODIGO = 17"));
        assertNotNull(Cenario.sp().getString("SINCRONIZACAO_AUTOMATICA", null));
    }

    @Test
    public void alarmeComServidorForaDoArEncerraASincronizacaoSemTela() throws Exception {
        entrar();
        // Points the app at port 1 on localhost, so every request fails to connect.
        Cenario.sp().edit().putString("ip_address", "127.0.0.1:1/php_ipt/").commit();

        disparar(shadowOf(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent());
        assertTrue(app.SYNCING);
        Cenario.esperar(() -> !app.SYNCING);

        assertEquals("Internet instável no momento!", ShadowToast.getTextOfLatestToast());
        // A failed connection does not log the terminal out: primeiroAcesso stays false and the
        // four employees remain.
        assertFalse(Cenario.sp().getBoolean("primeiroAcesso", true));
        assertEquals(4, contar("SELECT COUNT(*) FROM PEDESTRE"));
    }

    @Test
    public void tokenRecusadoDesligaOTerminal() throws Exception {
        HomeActivity home = entrar();
        // Revoking terminal 7's token on the server makes the next request answer that the token
        // is invalid.
        servidor.revogarToken(Cenario.CHAVE, 7);

        new Synchronize(home, home, Cenario.CHAVE, "7", false).sincronizaGeral("teste");
        Cenario.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Token inválido ou expirado", ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that confirming the dialog posted to the main looper before the logout is
        // checked.
        ShadowLooper.idleMainLooper();

        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Cenario.sp().getBoolean("primeiroAcesso", false));
        // After the logout every sync flag must be cleared, so a later sync is not blocked.
        assertFalse(app.SYNCING || app.SYNCING_TERMINAL || app.SYNCING_PEDESTRE || app.SYNCING_CONFIGURACOES || app.SYNCING_APONTAMENTOS);
    }

    /** Logs terminal 7 in through the login screen and opens the clock screen the login opened. */
    private static HomeActivity entrar() {
        // Picks the first collector, index 0, from the list the server returns for the key, and
        // returns the Intent the login starts for the clock screen.
        Intent home = Cenario.logar(Cenario.buscarColetores(Cenario.CHAVE), 0, Cenario.EMAIL, Cenario.SENHA);
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    /** Delivers the alarm's broadcast as the system does: a new instance of the receiver the manifest names for it. */
    private void disparar(Intent envio) throws Exception {
        // Takes the first manifest receiver that matches the Intent and builds it by reflection,
        // as the system would, instead of reusing an existing instance.
        String receptor = ctx.getPackageManager().queryBroadcastReceivers(envio, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receptor).getDeclaredConstructor().newInstance()).onReceive(ctx, envio);
    }

    /** "dd/MM/yyyy HH:mm" of now plus the given minutes, as the app stores datahora_ult_sinc. */
    private static String agora(int minutos) {
        // Multiplying by the long 60000L keeps the offset from overflowing int; agora(-31) is the
        // minute 31 minutes before now, with no seconds.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(System.currentTimeMillis() + minutos * 60000L));
    }

    /** True for a datahora_ult_sinc of the last two minutes. */
    private static boolean recente(String dataHora) {
        // Also accepting the previous minute covers the boundary: a value written at 10:15:59 and
        // checked at 10:16:00 matches agora(-1).
        return dataHora.equals(agora(0)) || dataHora.equals(agora(-1));
    }

    /**
     * Opens the app's own database file with flags 0, which is read-write. Each helper below opens
     * and closes its own connection, so it sees what the app has committed.
     */
    private SQLiteDatabase banco() {
        return SQLiteDatabase.openDatabase(ctx.getDatabasePath("db_multipontomobile").getPath(), null, 0);
    }

    private void executar(String sql) {
        try (SQLiteDatabase db = banco()) {
            db.execSQL(sql);
        }
    }

    private String texto(String sql) {
        try (SQLiteDatabase db = banco()) {
            // simpleQueryForString reads the first column of the first row and throws when the
            // query returns no row, so it also checks that a row exists.
            return db.compileStatement(sql).simpleQueryForString();
        }
    }

    private long contar(String sql) {
        try (SQLiteDatabase db = banco()) {
            return db.compileStatement(sql).simpleQueryForLong();
        }
    }

    @Test
    public void envioDeMarcacoesQueNaoChegaAoServidorNaoDataASincronizacao() throws Exception {
        HomeActivity home = entrar();
        executar("INSERT INTO APONTAMENTO (ID_APONTAMENTO, COD_PEDESTRE, CPF, DATA_PONTO, HORA_PONTO, UTC, CODHASH, CODTERMINAL) "
                + "VALUES ('ap-1', '15', '111.444.777-35', date('now'), '08:00:00', '-03:00', 'h1', 7)");
        // Stores a known older sync date so the test can show that a failed upload leaves it
        // unchanged.
        executar("UPDATE CONFIG SET DATA_ULT_SINC = '2025-01-01 08:00:00'");
        Cenario.sp().edit().putString("ip_address", "127.0.0.1:1/php_ipt/").commit();

        new Synchronize(home, home, Cenario.CHAVE, "7", false).sincronizaApontamentos_Upload(null, 100, "ASC");
        Cenario.esperar(() -> !app.SYNCING_APONTAMENTOS);

        assertEquals("2025-01-01 08:00:00", texto("SELECT DATA_ULT_SINC FROM CONFIG"));
        // No mark may be stamped as sent when the upload never reached the server.
        assertEquals(0, contar("SELECT COUNT(*) FROM APONTAMENTO WHERE DATA_SINC IS NOT NULL"));
    }

    @Test
    public void atualizacaoDoBancoQueFalhaAoRecriarPedestreGuardaOsColaboradores() {
        // an old install whose PEDESTRE, still with ID_FACE1, lacks columns the rebuild copies back
        File arquivo = ctx.getDatabasePath("db_multipontomobile");
        // The databases folder may not exist before the app first opens its database, and
        // openOrCreateDatabase does not create it.
        arquivo.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(arquivo, null)) {
            db.execSQL("CREATE TABLE CONFIG (ID INTEGER)");
            db.execSQL("CREATE TABLE APONTAMENTO (ID INTEGER)");
            db.execSQL("CREATE TABLE PEDESTRE (CODIGO INTEGER PRIMARY KEY, NOME VARCHAR (50) NOT NULL, ID_FACE1 INTEGER)");
            db.execSQL("INSERT INTO PEDESTRE VALUES (15, 'Maria Silva', 1)");
            // Version 50 together with the bare schema above means that opening the file through
            // PrincipalDAO takes the upgrade path; the employee row must survive it.
            db.setVersion(50);
        }
        try (PrincipalDAO dao = new PrincipalDAO(ctx)) {
            dao.getWritableDatabase();
        }
        assertEquals("Maria Silva", texto("SELECT NOME FROM PEDESTRE WHERE CODIGO = 15"));
    }

    @Test
    public void wifiComSinalBomEhAceitoNaSincronizacao() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as the active one, so the quality check uses the Wi-Fi
        // signal.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowWifiManager.setSignalLevelInPercent(0.5f); // level 2 of 0..4
        assertFalse(new ConnectivityHelper().confereQualidadeConexaoInternet(ctx));
        ShadowWifiManager.setSignalLevelInPercent(0.75f);
        // The same check rejects 0.5 of full signal and accepts 0.75.
        assertTrue(new ConnectivityHelper().confereQualidadeConexaoInternet(ctx));
        // The signal level is set through a static shadow method, so it is restored here to keep
        // it from carrying over to other tests.
        ShadowWifiManager.setSignalLevelInPercent(1f); // back to the default
    }
}
