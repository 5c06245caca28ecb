/*
 * Clocking in on the clock screen (HomeActivity + MarcacaoHelper) of a terminal logged in through
 * the login screen: badge and password on the keypad, QR code, confirmation, the mark itself with
 * its rules and dialogs, the capture's start/idle/operating hours, today's marks, the rotation
 * panel and the layouts. The device's zone is the terminal's state's (SP), as the server answers.
 */
package br.com.cyrivel.multipontomobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.Activities.HomeMrcRealizadasActivity;
import br.com.cyrivel.multipontomobile.DAO.ApontamentoDAO;
import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.Enums.KIND_MARCK;
import br.com.cyrivel.multipontomobile.Helper.MarcacaoHelper;
import br.com.cyrivel.multipontomobile.Model.Apontamento;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import servidor.ServidorTeste;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Qualifiers give a large landscape screen; the layout tests override them with their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MarcacaoTest {
    /**
     * Digit keys indexed by their value, so TECLAS[c - '0'] maps a character to its key.
     */
    private static final int[] TECLAS = {R.id.home_tec_zero, R.id.home_tec_um, R.id.home_tec_dois, R.id.home_tec_tres,
            R.id.home_tec_quatro, R.id.home_tec_cinco, R.id.home_tec_seis, R.id.home_tec_sete, R.id.home_tec_oito, R.id.home_tec_nove};
    private static final String SUCESSO = "Maria, MARCAÇÃO REALIZADA COM SUCESSO!";
    private ServidorTeste servidor;
    private ActivityController<HomeActivity> tela;
    private HomeActivity home;
    /**
     * Every MediaPlayer the app creates, collected by the create listener set in iniciar, so tocou
     * can check which sound started.
     */
    private final List<ShadowMediaPlayer> sons = new ArrayList<>();
    private final TimeZone fuso = TimeZone.getDefault();
    /**
     * Joda keeps its own default zone apart from the JVM's, so both are set in iniciar and
     * restored in parar.
     */
    private final DateTimeZone fusoJoda = DateTimeZone.getDefault();

    @Before
    public void iniciar() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/Sao_Paulo"));
        servidor = Cenario.iniciar();
        // The camera feature is reported present, as the QR tests expect the scanner view.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Every source reports a 600000 ms duration and no preparation delay, so players can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, sombra) -> sons.add(sombra));
    }

    @After
    public void parar() {
        servidor.parar();
        TimeZone.setDefault(fuso);
        DateTimeZone.setDefault(fusoJoda);
    }

    @Test
    public void crachaESenhaRegistramAMarcacaoComHoraENsrDoServidor() throws Exception {
        abrir();
        tecla(R.id.home_tec_um);
        tecla(R.id.home_tec_cinco);
        // The typed digits go into the status field's text; the messages are read from its hint by
        // status().
        assertEquals("15", Cenario.texto(home, R.id.home_ttv_status));
        tecla(R.id.home_tec_ok);
        assertEquals("Maria, DIGITE SUA SENHA", status());
        digitar("1515");
        Cenario.esperar(() -> status().equals(SUCESSO));

        // The success sound must have been started.
        assertTrue(tocou(R.raw.som_su));
        JSONObject noServidor = servidor.getMarcacoes(Cenario.CHAVE).get(0);
        assertEquals("15", noServidor.getString("COD_PEDESTRE"));
        // The local copy takes id, NSR and hour from the server's answer, and records the SP
        // offset and online sync.
        Apontamento local = marcacoes().get(0);
        assertEquals(noServidor.getString("ID_APONTAMENTO"), local.getIdApontamento());
        assertEquals(noServidor.getString("NSR"), local.getNsr());
        assertEquals(noServidor.getString("HORA_PONTO"), local.getHoraPonto());
        assertEquals("GMT-03:00", local.getUtc());
        assertEquals("M", local.getColetadoVia());
        assertTrue(local.isOnline() && local.getDataSinc() != null);
        // 3.5 s later the status returns to the badge prompt.
        avancar(3500);
        assertEquals("DIGITE SEU CRACHÁ", status());
        Cenario.semLacosPresos(HomeActivity.class.getName());
        Cenario.semLacosPresos(MarcacaoHelper.class.getName());
        // a resume builds the sounds again: the players it replaces are released
        tela.pause().resume();
        for (ShadowMediaPlayer s : sons.subList(0, sons.size() - 2)) assertEquals(ShadowMediaPlayer.State.END, s.getState());
    }

    @Test
    public void tecladoRecusaCampoVazioCrachaDesconhecidoESenhaErrada() throws Exception {
        abrir();
        // OK with nothing typed keeps the prompt; 99 is unknown and 17 has no keypad access.
        tecla(R.id.home_tec_ok);
        assertEquals("DIGITE SEU CRACHÁ", status());
        digitar("99");
        assertEquals("COLABORADOR NÃO IDENTIFICADO!", status());
        assertTrue(tocou(R.raw.som_er));
        avancar(3500);
        digitar("17");
        assertEquals("TECLADO NÃO HABILITADO PARA ESTE COLABORADOR!", status());
        avancar(3500);
        // 1, 5, 9 then one correction leaves 15; OK alone then asks for the password, 1234 is
        // wrong, and the clear key cancels.
        tecla(R.id.home_tec_um);
        tecla(R.id.home_tec_cinco);
        tecla(R.id.home_tec_nove);
        tecla(R.id.home_tec_corrige);
        digitar("");
        digitar("1234");
        assertEquals("SENHA INCORRETA! TENTE NOVAMENTE!", status());
        avancar(3500);
        assertEquals("Maria, DIGITE SUA SENHA", status());
        tecla(R.id.home_tec_limpa);
        assertEquals("MARCAÇÃO CANCELADA!", status());

        assertTrue(marcacoes().isEmpty() && servidor.getMarcacoes(Cenario.CHAVE).isEmpty());
        assertFalse(tocou(R.raw.som_su));
    }

    @Test
    public void qrCodeIdentificaPelaLeituraERecusaCodigoDesconhecido() throws Exception {
        // With TIPO_SEGURANCA set to "Q" on the server, the screen opens with the QR scanner
        // visible.
        servidor.getConfig(Cenario.CHAVE).put("TIPO_SEGURANCA", "Q");
        abrir();
        assertEquals(View.VISIBLE, scanner().getVisibility());
        // The QR text is code;CPF. An unknown code, the right code with another CPF, and the code
        // alone are all refused.
        ler("99;12345678901");
        assertEquals("CPF NÃO ENCONTRADO!", status());
        ler("15;22233344405");
        assertEquals("COLABORADOR NÃO IDENTIFICADO!", status());
        ler("15");
        assertEquals("COLABORADOR NÃO IDENTIFICADO!", status());
        avancar(3500);

        // A matching pair asks for the password and shows the keypad.
        ler("15;11144477735");
        assertEquals("Maria, DIGITE SUA SENHA E CONFIRME", status());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_csl_teclado).getVisibility());
        digitar("1515");
        Cenario.esperar(() -> status().equals(SUCESSO));
        assertEquals("15", servidor.getMarcacoes(Cenario.CHAVE).get(0).getString("COD_PEDESTRE"));
        assertEquals(1, marcacoes().size());
    }

    @Test
    public void confirmacaoPorBotoesCancelaExpiraEConfirma() throws Exception {
        MyApplication.getInstance().ativouBiblioteca_FSDK = true;
        abrir();
        // A FACIAL identification opens the confirm/cancel buttons instead of marking straight
        // away.
        home.eaFaceOrQrCodeValidated("15", KIND_MARCK.FACIAL);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_csl_acoes_marcacao).getVisibility());
        assertEquals("Maria, CONFIRME A MARCAÇÃO!", Cenario.texto(home, R.id.home_ttv_nome_confirmeMarcacao));
        tecla(R.id.home_btn_cancela_marcacao);
        assertEquals("MARCAÇÃO CANCELADA!", status());
        avancar(3500);
        home.eaFaceOrQrCodeValidated("15", KIND_MARCK.FACIAL);
        // Unanswered, the prompt still shows after 7000 ms and is cancelled by 7600 ms.
        avancar(7000);
        assertEquals("Maria, CONFIRME A MARCAÇÃO!", status());
        avancar(600);
        assertEquals("MARCAÇÃO CANCELADA!", status());
        avancar(3500);
        assertTrue(marcacoes().isEmpty());

        home.eaFaceOrQrCodeValidated("15", KIND_MARCK.FACIAL);
        tecla(R.id.home_btn_confirma_marcacao);
        Cenario.esperar(() -> status().equals(SUCESSO));
        assertEquals(1, servidor.getMarcacoes(Cenario.CHAVE).size());
    }

    @Test
    public void semServidorMarcaComHoraDoAparelhoEEnviaNaSincronizacaoSeguinte() throws Exception {
        abrir();
        // The token is kept before the server stops, so the restarted server can be given the same
        // one.
        String token = Cenario.sp().getString("RequestToken", "");
        servidor.parar();
        // With automatic time off and no server, the mark is refused with a dialog; turning it
        // back on lets an offline mark through.
        Settings.Global.putInt(home.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        marcar("15", "1515");
        assertEquals("Configuração não Permitida!", dialogo());
        home.alertOrBlockDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("MARCAÇÃO CANCELADA!", status());
        avancar(3500);
        assertTrue(marcacoes().isEmpty());
        Settings.Global.putInt(home.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        marcar("15", "1515");
        // Idling inside the wait moves the clock on, so the connection timeout can elapse.
        Cenario.esperar(() -> {
            ShadowLooper.idleMainLooper(250, MILLISECONDS);
            return status().equals(SUCESSO);
        });
        Apontamento local = marcacoes().get(0);
        // Offline mark: the device's zone offset in ZZZZ form, the timeout reason, and no NSR,
        // sync date or online flag.
        assertEquals(new SimpleDateFormat("ZZZZ").format(new Date()), local.getUtc());
        assertEquals("CONEXÃO TIMEOUT!", local.getMotivo());
        assertTrue(local.getNsr() == null && local.getDataSinc() == null && !local.isOnline());

        // A new server with the old token and its address; the background sync must send the mark
        // within the idled 2 s steps.
        servidor = ServidorTeste.iniciar();
        servidor.getTerminal(Cenario.CHAVE, 7).put("request_token", token);
        Cenario.sp().edit().putString("ip_address", servidor.getBaseUrl()).commit();
        Cenario.esperar(() -> {
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            return marcacoes().get(0).getNsr() != null;
        });
        // The mark sent later keeps its local id.
        assertEquals(local.getIdApontamento(), servidor.getMarcacoes(Cenario.CHAVE).get(0).getString("ID_APONTAMENTO"));
        assertNotNull(marcacoes().get(0).getDataSinc());
    }

    @Test
    public void regrasDaConfiguracaoEDoServidorBloqueiamAMarcacao() throws Exception {
        // With these server settings the second mark for 15 is blocked by the minimum interval and
        // 18 is reported dismissed.
        servidor.getConfig(Cenario.CHAVE).put("QTD_ONLINE", 1).put("TIPO_BLOQ_MARCACOES", 1);
        abrir();
        marcar("15", "1515");
        Cenario.esperar(() -> status().equals(SUCESSO));
        avancar(3500);
        marcar("15", "1515");
        Cenario.esperar(() -> status().equals("MARCAÇÃO NÃO PERMITIDA! BLOQUEIO POR INTERVALO MÍNIMO"));
        avancar(3500);
        marcar("18", "1818");
        Cenario.esperar(() -> status().equals("COLABORADOR DEMITIDO!"));
        avancar(3500);
        // Changing this local setting turns the next mark into a limit dialog, whose positive
        // button cancels.
        banco().execSQL("UPDATE CONFIG SET CNF_IEMARCACOES = 0");
        marcar("15", "1515");
        assertEquals("Limite de Marcações de Ponto", dialogo());
        home.alertOrBlockDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cenario.esperar(() -> status().equals("MARCAÇÃO CANCELADA!"));
        avancar(3500);
        // A termination date on the server makes 16 dismissed as well.
        servidor.alterarPedestre(Cenario.CHAVE, 16, "DTRESCISAO", "2020-01-01");
        marcar("16", "1616");
        Cenario.esperar(() -> status().equals("COLABORADOR DEMITIDO!"));

        // Only the first mark is stored, locally and on the server.
        assertEquals(1, marcacoes().size());
        assertEquals(1, servidor.getMarcacoes(Cenario.CHAVE).size());
        assertTrue(tocou(R.raw.som_er));
    }

    @Test
    public void alertaDeAfastamentoCancelaOuContinuaAMarcacao() throws Exception {
        // 17 gets keypad access; with this leave setting the dialog offers both cancel and
        // continue.
        servidor.alterarPedestre(Cenario.CHAVE, 17, "HAB_TECLADO", "S");
        servidor.getConfig(Cenario.CHAVE).put("TIPO_BLOQ_AFASTAMENTO", 0);
        abrir();
        marcar("17", "1717");
        assertEquals("Período de Afastamento", dialogo());
        // The negative button cancels with nothing stored; the positive one goes on, and the
        // server records the mark as manually confirmed.
        home.alertOrBlockDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Cenario.esperar(() -> status().equals("MARCAÇÃO CANCELADA!"));
        assertTrue(marcacoes().isEmpty());
        avancar(3500);

        marcar("17", "1717");
        dialogo();
        home.alertOrBlockDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cenario.esperar(() -> status().equals("Ana, MARCAÇÃO REALIZADA COM SUCESSO!"));
        JSONObject noServidor = servidor.getMarcacoes(Cenario.CHAVE).get(0);
        assertEquals("17", noServidor.getString("COD_PEDESTRE"));
        assertEquals("S", noServidor.getString("CONFIRMOU_MANUALMENTE"));
    }

    @Test
    public void capturaIniciaPeloBotaoEDesligaSemUsoComEconomiaDeEnergia() throws Exception {
        servidor.getConfig(Cenario.CHAVE).put("TIPO_SEGURANCA", "Q");
        abrir();
        View botao = home.findViewById(R.id.home_btn_iniciar_Face_QrCode);
        // The start button is hidden while scanning; 60.5 s of idling removes the scanner and
        // shows the button, and tapping it brings the scanner back.
        assertEquals(View.GONE, botao.getVisibility());
        avancar(60500);
        assertEquals(View.GONE, scanner().getVisibility());
        assertEquals(View.VISIBLE, botao.getVisibility());
        assertEquals("TOQUE PARA INICIAR A CAPTURA DE QRCODE", Cenario.texto(home, R.id.home_ttv_iniciar_face_qrcode));
        botao.performClick();
        assertEquals(View.VISIBLE, scanner().getVisibility());
        assertEquals(View.GONE, botao.getVisibility());

        // With CNF_ENERGIA set to "N" and a resume to reload settings, the scanner stays up
        // through 125 s of idling.
        banco().execSQL("UPDATE CONFIG SET CNF_ENERGIA = 'N'");
        tela.pause().resume();
        avancar(4000);
        avancar(121000);
        assertEquals(View.VISIBLE, scanner().getVisibility());
        assertEquals(View.GONE, botao.getVisibility());
    }

    @Test
    public void dentroDoHorarioConfiguradoCameraBloqueadaETecladoFunciona() throws Exception {
        servidor.getConfig(Cenario.CHAVE).put("TIPO_SEGURANCA", "Q");
        LocalTime agora = LocalTime.now();
        // %tR formats HH:MM, so the window runs from one hour before now to one hour after; at
        // 14:30 it is 13:30 to 15:30.
        abrir(String.format("CNF_HORCAMATIVA = 'S', CNF_CAMERAINI = '%tR', CNF_CAMERAFIM = '%tR'", agora.minusHours(1), agora.plusHours(1)));
        // Inside the window the failure text shows and the start button does not bring up the
        // scanner; the keypad still marks.
        assertEquals("CÂMERA FORA DO HORÁRIO DE FUNCIONAMENTO", Cenario.texto(home, R.id.home_ttv_falhas));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_ttv_falhas).getVisibility());
        tecla(R.id.home_btn_iniciar_Face_QrCode);
        assertEquals(View.GONE, scanner().getVisibility());
        marcar("15", "1515");
        Cenario.esperar(() -> status().equals(SUCESSO));
        assertEquals(1, servidor.getMarcacoes(Cenario.CHAVE).size());
        avancar(60500);
        assertEquals(View.GONE, scanner().getVisibility());

        // The window being switched off is picked up within the next 60 s of idling.
        banco().execSQL("UPDATE CONFIG SET CNF_HORCAMATIVA = 'N'");
        avancar(60000);
        assertEquals(View.GONE, home.findViewById(R.id.home_ttv_falhas).getVisibility());
        assertEquals(View.VISIBLE, scanner().getVisibility());
    }

    @Test
    public void marcacoesDoDiaPeloMenuComBuscaPorCpf() throws Exception {
        abrir();
        marcar("15", "1515");
        Cenario.esperar(() -> status().equals(SUCESSO));
        shadowOf(home).clickMenuItem(R.id.home_menu_marc);
        // The menu item starts the day's marks list, which is built from that intent.
        Intent aberta = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeMrcRealizadasActivity.class.getName(), aberta.getComponent().getClassName());
        HomeMrcRealizadasActivity lista = Robolectric.buildActivity(HomeMrcRealizadasActivity.class, aberta).setup().get();
        ListView linhas = lista.findViewById(R.id.actMRlz_listView);
        assertEquals("MultiPonto Mobile :: Portaria", lista.getTitle().toString());
        // The list stays empty until something is searched.
        assertEquals(0, linhas.getCount());
        lista.mSearchView.requestFocus();
        // A CPF prefix finds the one mark; a non-matching prefix empties the list and shows the
        // empty text.
        buscar(lista, "1114");
        assertEquals(1, linhas.getCount());
        View linha = linhas.getAdapter().getView(0, null, linhas);
        assertTrue(textos(linha).contains("Maria Silva"));
        buscar(lista, "9999");
        assertEquals(0, linhas.getCount());
        assertEquals(View.VISIBLE, lista.findViewById(R.id.actMRlz_ttv_nao).getVisibility());
        // 15 s of idling closes the list.
        avancar(15000);
        assertTrue(lista.isFinishing());
    }

    @Test
    public void painelDeRotacaoSalvaERestauraOPadrao() throws Exception {
        Intent intent = Cenario.logar(Cenario.buscarColetores(Cenario.CHAVE), 0, Cenario.EMAIL, Cenario.SENHA);
        // The flag is set after login and before the screen opens, so the rotation panel shows.
        Cenario.sp().edit().putBoolean("exibe_configuracoes_camera", true).commit();
        abrirTela(intent);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_csl_configuracoes).getVisibility());
        // After two camera-rotation taps and one tap each on screen rotation, mirror and image
        // rotation, the four labels read 1|0º|S|-90º.
        for (int id : new int[]{R.id.home_img_camera_rotation, R.id.home_img_camera_rotation, R.id.home_img_screen_rotation, R.id.home_img_image_mirror, R.id.home_img_image_rotation}) {
            tecla(id);
        }
        assertEquals("1|0º|S|-90º", rotacao());
        // Saving shows a toast and hides the panel.
        tecla(R.id.home_bt_salvar);
        assertEquals("Configuração salva!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.findViewById(R.id.home_csl_configuracoes).getVisibility());
        // Entries in the file are keyed by the display's getRotation(); the saved screen value is
        // 1.
        File ini = new File(home.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "home_configs.ini");
        String giro = String.valueOf(home.getDisplay().getRotation());
        assertEquals(1, new JSONObject(Files.readString(ini.toPath())).getJSONArray("configs").getJSONObject(0).getJSONObject(giro).getInt("screen_rotation_int"));
        // Destroying the screen clears the panel flag.
        tela.pause().stop().destroy();
        assertFalse(Cenario.sp().getBoolean("exibe_configuracoes_camera", true));

        Cenario.sp().edit().putBoolean("exibe_configuracoes_camera", true).commit();
        abrirTela(intent);
        assertEquals("1|0º|S|-90º", rotacao());
        // Restoring the default empties the labels, sets mirror to N and writes 99 for the screen
        // value.
        tecla(R.id.home_bt_default);
        assertEquals("Configuração removida!", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        // Fetched again from the controller after idling, since the reset may recreate the
        // activity.
        home = tela.get();
        assertEquals("||N|", rotacao());
        assertEquals(99, new JSONObject(Files.readString(ini.toPath())).getJSONArray("configs").getJSONObject(0).getJSONObject(giro).getInt("screen_rotation_int"));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-port")
    public void layoutEscolhidoNaConfiguracaoEOrientacao() throws Exception {
        servidor.getConfig(Cenario.CHAVE).put("TIPO_SEGURANCA", "Q");
        // Layout 1 in portrait shows the exibe group with the keypad hidden; its button shows the
        // keypad for less than 10 s.
        abrir("CNF_LAYOUT = 1");
        View teclado = home.findViewById(R.id.home_csl_teclado_acoesMarcacao);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_csl_exibe).getVisibility());
        assertEquals(View.GONE, teclado.getVisibility());
        tecla(R.id.home_bt_exibe_teclado);
        assertEquals(View.VISIBLE, teclado.getVisibility());
        avancar(10000);
        assertEquals(View.GONE, teclado.getVisibility());
        tecla(R.id.home_bt_exibe_teclado);
        marcar("15", "1515");
        Cenario.esperar(() -> status().equals(SUCESSO));

        // In landscape the same layout swaps to the nao_exibe group.
        RuntimeEnvironment.setQualifiers("+land");
        tela.configurationChange();
        ShadowLooper.idleMainLooper();
        home = tela.get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_csl_nao_exibe).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.home_csl_exibe).getVisibility());

        // Layout 0 with CNF_TEC_CAMERA set to "S": no nao_exibe group, the capture group at child
        // index 2 and the keypad visible.
        banco().execSQL("UPDATE CONFIG SET CNF_LAYOUT = 0, CNF_TEC_CAMERA = 'S'");
        tela.pause().resume();
        ShadowLooper.idleMainLooper();
        home = tela.get();
        ViewGroup principal = home.findViewById(R.id.home_lnl_principal);
        assertNull(home.findViewById(R.id.home_csl_nao_exibe));
        assertEquals(2, principal.indexOfChild(home.findViewById(R.id.home_csl_face_qrcode_geral)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_csl_teclado).getVisibility());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    public void layoutUmEmRetratoPedeParaGirarOAparelho() throws Exception {
        // Layout 0 in portrait shows only the rotate message, on a phone-sized screen and on a
        // tablet-sized one alike.
        String gire = "GIRE O DISPOSITIVO PARA A POSIÇÃO PAISAGEM|";
        abrir("CNF_LAYOUT = 0");
        assertEquals(gire, textos(home.findViewById(android.R.id.content)));
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
        abrirTela(home.getIntent());
        assertTrue(MyApplication.getInstance().isTablet(home));
        assertEquals(gire, textos(home.findViewById(android.R.id.content)));

        // Once turned to landscape, the same screen marks normally.
        RuntimeEnvironment.setQualifiers("+land");
        tela.configurationChange();
        ShadowLooper.idleMainLooper();
        home = tela.get();
        marcar("15", "1515");
        Cenario.esperar(() -> status().equals(SUCESSO));
    }

    /** Logs terminal 7 in, applies the local settings given (as the Configurações tab saves them) and opens the clock screen. */
    private void abrir(String... config) {
        Intent intent = Cenario.logar(Cenario.buscarColetores(Cenario.CHAVE), 0, Cenario.EMAIL, Cenario.SENHA);
        // Each argument is a SET clause added to the SQL text, applied after login and before the
        // screen opens.
        for (String c : config) banco().execSQL("UPDATE CONFIG SET " + c);
        abrirTela(intent);
    }

    private void abrirTela(Intent intent) {
        tela = Robolectric.buildActivity(HomeActivity.class, intent).setup().windowFocusChanged(true);
        home = tela.get();
    }

    private SQLiteDatabase banco() {
        return new ConfigDAO(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private List<Apontamento> marcacoes() {
        // The date range is wide enough to return every stored mark.
        return new ApontamentoDAO(RuntimeEnvironment.getApplication()).getDatabaseData("01/01/2000", "31/12/2099");
    }

    private void tecla(int id) {
        home.findViewById(id).performClick();
    }

    private void digitar(String numero) {
        // Each digit key and then OK; an empty string presses OK alone.
        for (char c : numero.toCharArray()) tecla(TECLAS[c - '0']);
        tecla(R.id.home_tec_ok);
    }

    private void marcar(String cracha, String senha) {
        digitar(cracha);
        digitar(senha);
    }

    private void ler(String codigo) {
        // The scan result goes straight to the handler; idling runs whatever it posts.
        home.handleResult(new Result(codigo, null, null, BarcodeFormat.QR_CODE));
        ShadowLooper.idleMainLooper();
    }

    private void avancar(long ms) {
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    private String status() {
        // The status is read from the hint, since the text holds the typed digits.
        return String.valueOf(((TextView) home.findViewById(R.id.home_ttv_status)).getHint());
    }

    /** Waits for the rule's alert or block dialog and gives its title. */
    private String dialogo() {
        // The dialog is awaited, and its custom title is returned.
        Cenario.esperar(() -> home.alertOrBlockDialog != null && home.alertOrBlockDialog.isShowing());
        return ((TextView) home.alertOrBlockDialog.findViewById(R.id.dialog_custom_ttv_title)).getText().toString();
    }

    private boolean tocou(int som) {
        // True only if a player with that sound's resource id is in the STARTED state.
        return sons.stream().anyMatch(s -> s.getSourceResId() == som && s.getState() == ShadowMediaPlayer.State.STARTED);
    }

    private View scanner() {
        ViewGroup captura = home.findViewById(R.id.home_csl_face_qrcode);
        // The scanner is found by type among the capture group's children; null when none is
        // there.
        for (int i = 0; i < captura.getChildCount(); i++) if (captura.getChildAt(i) instanceof ZXingScannerView) return captura.getChildAt(i);
        return null;
    }

    private String rotacao() {
        // The four rotation labels joined by "|".
        return Cenario.texto(home, R.id.home_ttv_camera_rotation) + "|" + Cenario.texto(home, R.id.home_ttv_screen_rotation) + "|"
                + Cenario.texto(home, R.id.home_ttv_image_mirror) + "|" + Cenario.texto(home, R.id.home_ttv_image_rotation);
    }

    /** Types the text in the search box one character at a time, as a user does. */
    private void buscar(HomeMrcRealizadasActivity lista, String texto) {
        // i runs up to the length so the full text is set last; "1114" sets "", "1", "11", "111",
        // "1114".
        for (int i = 0; i <= texto.length(); i++) lista.mSearchView.setQuery(texto.substring(0, i), false);
        ShadowLooper.idleMainLooper();
    }

    private String textos(View v) {
        // Depth-first concatenation of every TextView's text, each followed by "|"; other leaf
        // views add nothing, so one TextView gives "TEXT|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(textos(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void horarioAnteriorAUltimaMarcacaoSemBloqueioSegueParaAMarcacao() throws Exception {
        servidor.getConfig(Cenario.CHAVE).put("TIPO_BLOQ_HORARIO_INVALIDO", 2);
        abrir();
        // A mark for 16 dated far in the future is stored; with the server's invalid-hour setting
        // at 2, the new mark for 15 is still accepted.
        banco().execSQL("INSERT INTO APONTAMENTO (ID_APONTAMENTO, COD_PEDESTRE, DATA_PONTO, HORA_PONTO, DATA_SINC) VALUES ('futura', '16', '2099-01-01', '08:00:00', '2099-01-01 08:00:00')");
        marcar("15", "1515");
        Cenario.esperar(() -> status().equals(SUCESSO));
        assertEquals(1, servidor.getMarcacoes(Cenario.CHAVE).size());
    }
}
