/*
 * Robolectric tests of the first-run path. The launcher sends a new install from the clock screen
 * to the login screen, and a long press on the logo edits the server address. The access key,
 * typed or read from a QR code, lists the terminals, and a login binds terminal 7 and runs the
 * first sync. iniciar starts a fresh test server for each test and parar stops it. The helpers at
 * the bottom drive the login screen's buttons and dialogs and wait for their asynchronous answers.
 */
package br.com.cyrivel.multipontomobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.Activities.LoginActivity;
import servidor.ServidorTeste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ServidorTeste servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = Cenario.iniciar();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    @Test
    public void lancadorLevaInstalacaoNovaAoLogin() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The launch intent must resolve to HomeActivity; create() alone is enough for it to
        // finish and start LoginActivity.
        Intent lancador = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(HomeActivity.class.getName(), lancador.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(HomeActivity.class, lancador).create().get();

        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pressaoLongaNoLogoTrocaOEnderecoDoServidor() {
        // A different address is stored first so the dialog's prefill can be checked and the later
        // search shows the new address is used.
        Cenario.sp().edit().putString("ip_address", "127.0.0.1:1/php_ipt/").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        login.findViewById(R.id.login_img_logo).performLongClick();
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText ip = dialogo.findViewById(R.id.dlgIP_edt_ip);
        assertEquals("127.0.0.1:1/php_ipt/", ip.getText().toString());
        ip.setText(servidor.getBaseUrl().replace("http://", ""));
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertFalse(dialogo.isShowing());
        assertEquals(servidor.getBaseUrl().replace("http://", ""), Cenario.sp().getString("ip_address", ""));
        assertEquals(2, buscar(login, Cenario.CHAVE).getCount());
    }

    @Test
    public void chaveLidaNoQrCodeListaOsColetores_chaveVaziaMostraErro() {
        // Empty key: the field shows the required error and the terminal spinner stays hidden.
        LoginActivity login = Cenario.buscarColetores("");
        TextView chave = login.findViewById(R.id.login_edt_chaveAcesso);
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(chave.getError()));
        assertEquals(View.GONE, login.findViewById(R.id.login_spinner_terminais).getVisibility());

        // A cancelled scan leaves the field empty; an OK result carrying Intents.Scan.RESULT fills
        // it with the scanned key.
        assertEquals("", lerQrCode(login, Activity.RESULT_CANCELED, null));
        assertEquals(Cenario.CHAVE, lerQrCode(login, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, Cenario.CHAVE)));

        // null keeps the key the scan put in the field.
        Spinner terminais = buscar(login, null);
        assertEquals(View.VISIBLE, terminais.getVisibility());
        assertEquals("Portaria", terminais.getItemAtPosition(0));
        assertEquals("Refeitório", terminais.getItemAtPosition(1));
    }

    @Test
    public void loginVinculaOTerminalESincroniza() throws Exception {
        LoginActivity login = Cenario.buscarColetores(Cenario.CHAVE);
        Intent aberta = Cenario.logar(login, 0, Cenario.EMAIL, Cenario.SENHA);

        assertEquals(HomeActivity.class.getName(), aberta.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The serial saved locally must be the one the server recorded; the "?" default makes a
        // missing preference fail the comparison.
        assertFalse(Cenario.sp().getBoolean("primeiroAcesso", true));
        assertEquals(Cenario.CHAVE, Cenario.sp().getString("ChaveAcesso", ""));
        assertEquals("7", Cenario.sp().getString("CodTerminal", ""));
        assertEquals(servidor.getTerminal(Cenario.CHAVE, 7).getString("request_token"), Cenario.sp().getString("RequestToken", ""));
        assertEquals(Cenario.sp().getString("serial", "?"), servidor.getTerminal(Cenario.CHAVE, 7).getString("serial"));
        // the first synchronisation ran before the clock screen opened
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(login.getDatabasePath("db_multipontomobile").getPath(), null, 0)) {
            assertEquals(4, db.compileStatement("SELECT COUNT(*) FROM PEDESTRE").simpleQueryForLong());
            assertEquals("Portaria", db.compileStatement("SELECT DESCRICAO FROM TERMINAL").simpleQueryForString());
        }
        assertTrue(new File(login.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "f1_15.jpg").exists());
        Cenario.semLacosPresos(LoginActivity.class.getName());
    }

    @Test
    public void loginComSenhaErradaERecusado() throws Exception {
        LoginActivity login = Cenario.buscarColetores(Cenario.CHAVE);
        ((TextView) login.findViewById(R.id.login_act_email)).setText(Cenario.EMAIL);
        ((TextView) login.findViewById(R.id.login_edt_password)).setText("9999");
        // Wrong password: a toast, the screen stays open, nothing is started, the first-access
        // flag is still true and the server's serial is still empty.
        login.findViewById(R.id.login_btn_login).performClick();

        Cenario.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Dados incorretos"));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(Cenario.sp().getBoolean("primeiroAcesso", true));
        assertEquals("", servidor.getTerminal(Cenario.CHAVE, 7).getString("serial"));
        Cenario.semLacosPresos(LoginActivity.class.getName());
    }

    @Test
    public void recuperaSenhaPorEmail() {
        LoginActivity login = Cenario.buscarColetores(Cenario.CHAVE);
        // An unknown e-mail fails first; the registered one then succeeds, and only that single
        // mail, to that address and containing the password, is recorded.
        assertTrue(recuperar(login, "outro@empresa.com.br").startsWith("Não foi possível enviar o e-mail!"));
        assertTrue(recuperar(login, Cenario.EMAIL).startsWith("Senha recuperada com sucesso!"));

        assertEquals(1, servidor.getEmailsEnviados().size());
        assertEquals(Cenario.EMAIL, servidor.getEmailsEnviados().get(0).para());
        assertTrue(servidor.getEmailsEnviados().get(0).texto().contains(Cenario.SENHA));
        Cenario.semLacosPresos(LoginActivity.class.getName());
    }

    /** Taps the QR code button and answers the scanner as it would; returns the key field's text. */
    private static String lerQrCode(LoginActivity login, int resultado, Intent dados) {
        // The scanner is started for a result, and the answer is fed back as the scanner would
        // deliver it.
        login.findViewById(R.id.login_btn_qrCode).performClick();
        Intent leitor = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), leitor.getComponent().getClassName());
        shadowOf(login).receiveResult(leitor, resultado, dados);
        return ((TextView) login.findViewById(R.id.login_edt_chaveAcesso)).getText().toString();
    }

    /** Asks for the password of the typed e-mail, confirms, and returns the toast the answer shows. */
    private static String recuperar(LoginActivity login, String email) {
        // Reset so the toast read below belongs to this request and not to an earlier one.
        ShadowToast.reset();
        ((TextView) login.findViewById(R.id.login_act_email)).setText(email);
        login.findViewById(R.id.login_btn_recSenha).performClick();
        AlertDialog confirma = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Realmente deseja tentar recuperar sua senha?", shadowOf(confirma).getMessage().toString());
        confirma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cenario.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types the key (when given) and asks for its terminals on this login screen. */
    private static Spinner buscar(LoginActivity login, String chave) {
        // A null key leaves the field as it is.
        if (chave != null) ((TextView) login.findViewById(R.id.login_edt_chaveAcesso)).setText(chave);
        login.findViewById(R.id.login_btn_login).performClick();
        Spinner terminais = login.findViewById(R.id.login_spinner_terminais);
        // The adapter is awaited because the spinner is read only after the terminal list has
        // arrived.
        Cenario.esperar(() -> terminais.getAdapter() != null);
        return terminais;
    }
}
