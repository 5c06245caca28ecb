/*
 * The manager area (jobs 27 to 30, 34 to 42, 45 to 48) on a terminal logged in through the login
 * screen. Marks are stored with the app's ApontamentoDAO; the file picker answers with documents of
 * a small documents provider, as the system does.
 */
package br.com.cyrivel.multipontomobile;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.*;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.*;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import br.com.cyrivel.multipontomobile.Activities.*;
import br.com.cyrivel.multipontomobile.DAO.*;
import br.com.cyrivel.multipontomobile.Fragment.ColaboradoresFragment;
import br.com.cyrivel.multipontomobile.Fragment.ComunicacaoFragment;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.ProcessImageAndDrawResults;
import br.com.cyrivel.multipontomobile.Model.Apontamento;
import br.com.cyrivel.multipontomobile.Model.Config;
import okhttp3.*;
import servidor.ServidorTeste;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs on Robolectric against a fresh ServidorTeste started in iniciar and stopped in
 * parar, so server data and the logged-in terminal do not carry over from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AuxiliarTest {
    /**
     * The application context is shared by the DAOs, the cache-folder files and the preference
     * reads, so they all see the same database and folders.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * One instant per test instance; every expected date below is formatted from it, so stored
     * marks and expected strings agree on the day.
     */
    private final Date agora = new Date();
    /**
     * The yyyy-MM-dd form is the one marcar stores in DATA_PONTO; expected screen and export dates
     * are formatted from agora separately.
     */
    private final String hoje = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(agora);
    /**
     * Set in iniciar before any test body runs; marcarNoServidor needs its base URL and parar
     * stops it.
     */
    private ServidorTeste servidor;

    /** The system's documents: one per file of the cache folder. */
    public static class Documentos extends DocumentsProvider {
        /**
         * Returning true marks the provider as created; without it the provider would not be
         * usable by the content resolver.
         */
        public boolean onCreate() { return true; }
        /**
         * Root and listing queries answer null because documents are reached only through URIs
         * built by responder, whose document id is a file name in the cache folder.
         */
        public Cursor queryRoots(String[] p) { return null; }
        public Cursor queryDocument(String id, String[] p) { return null; }
        public Cursor queryChildDocuments(String id, String[] p, String o) { return null; }
        /**
         * The id names a file under the cache folder and the picker's mode string ("r", "w", "rwt"
         * and so on) becomes open flags; a missing file opened for reading throws
         * FileNotFoundException.
         */
        public ParcelFileDescriptor openDocument(String id, String modo, CancellationSignal s) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), id), ParcelFileDescriptor.parseMode(modo));
        }
        /**
         * Deleting removes the cache file itself, which is how exportar tells an export that wrote
         * nothing (it returns null when the file is gone).
         */
        public void deleteDocument(String id) { new File(getContext().getCacheDir(), id).delete(); }
    }

    /**
     * Runs before every test: server, login, paused choreographer, then the documents provider, so
     * each test opens screens on a logged-in terminal.
     */
    @Before
    public void iniciar() throws Exception {
        // The server must be up before logging in, since logar contacts it.
        servidor = Cenario.iniciar();
        // Logs in with the first collector the server lists for the test key, which fills the
        // preferences (serial, token and the like) later read through sp().
        Cenario.logar(Cenario.buscarColetores(Cenario.CHAVE), 0, Cenario.EMAIL, Cenario.SENHA);
        // With the choreographer paused, frames only run when the looper clock is moved, which is
        // why rodar is called after each action that lays views out.
        ShadowChoreographer.setPaused(true);
        ProviderInfo info = new ProviderInfo();
        // This authority must equal the one responder builds document URIs with, or the app's
        // content resolver would find no provider for them.
        info.authority = "teste.documentos";
        info.exported = info.grantUriPermissions = true;
        // Reading and writing require MANAGE_DOCUMENTS, the permission documents providers are
        // guarded by.
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Documentos.class).create(info);
    }

    @After
    public void parar() {
        // Stopping the server here lets the next test's Cenario.iniciar start a new one.
        servidor.parar();
    }

    /** Moves the clock a little: with the choreographer paused, posts wait behind a pending layout until its frame. */
    private static void rodar() {
        // Advances the main looper's clock 50 ms, running every task that falls due in that time,
        // including the paused choreographer's frame callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Each poll moves the clock before testing the condition, so results that background work
     * posts to the main thread are delivered between polls.
     */
    private static void esperar(BooleanSupplier condicao) {
        Cenario.esperar(() -> {
            rodar();
            return condicao.getAsBoolean();
        });
    }

    /**
     * Only the newest toast counts; an earlier toast with the expected text does not satisfy the
     * wait once another has replaced it.
     */
    private static void esperarToast(String texto) {
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * setup drives the activity through create, start and resume; the extra rodar lets the pager's
     * first pages and posted tasks run before the caller reads views.
     */
    private static AuxiliarActivity abrir() {
        AuxiliarActivity aux = Robolectric.buildActivity(AuxiliarActivity.class).setup().get();
        rodar();
        return aux;
    }

    private static Fragment fragmento(AuxiliarActivity aux, int posicao) {
        // Builds the tag FragmentPagerAdapter gives each page, "android:switcher:" plus the pager
        // id plus the position; returns null while that page has not been created.
        return aux.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + posicao);
    }

    private static View aba(AuxiliarActivity aux, int posicao) {
        // Switches pages without smooth scrolling, then rodar lets the pager create the page, so
        // fragmento finds it; getView would fail on a null fragment otherwise.
        aux.viewPager.setCurrentItem(posicao, false);
        rodar();
        return fragmento(aux, posicao).getView();
    }

    private static String texto(View v, int id) {
        // The view must be a TextView or a subclass, or the cast throws.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Texts of view `id` in each row the list draws, joined by "|". */
    private static String linhas(View v, int lista, int id) {
        return linhas(v, lista, linha -> texto(linha, id));
    }

    /** What `ler` reads off each row the list draws, joined by "|". */
    private static String linhas(View v, int lista, java.util.function.Function<View, String> ler) {
        // Reads rows through the adapter rather than the ListView's children, so rows outside the
        // visible area are included too.
        ListView l = v.findViewById(lista);
        StringBuilder s = new StringBuilder();
        // A missing adapter yields an empty string; with rows reading "A" and "B" the result is
        // "A|B", with no separator before the first.
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
            s.append(i == 0 ? "" : "|").append(ler.apply(l.getAdapter().getView(i, null, l)));
        return s.toString();
    }

    private static String colaboradores(AuxiliarActivity aux) {
        // The collaborators page must already exist, so the pager has to have created page 0
        // before this is called.
        View v = fragmento(aux, 0).getView();
        // The list is loaded in the background; reading before the progress bar is gone could give
        // a partial or empty list.
        esperar(() -> v.findViewById(R.id.frgFunc_progress).getVisibility() == View.GONE);
        return linhas(v, R.id.frgFunc_listView, R.id.infColaboradores_ttv_nome);
    }

    private static SharedPreferences sp() {
        return Cenario.sp();
    }

    private static Config config() {
        // try-with-resources closes the DAO even when the read throws; each call reads the stored
        // configuration anew, so it reflects what the screen just saved.
        try (ConfigDAO dao = new ConfigDAO(RuntimeEnvironment.getApplication())) {
            return dao.getLocalConfigurations();
        }
    }

    /** A mark of employee `cod` as the clock screen stores it: sent (with its NSR) or not yet sent. */
    private Apontamento marcar(String cod, String data, String hora, String nsr) throws Exception {
        // Each mark gets a random UUID id, so repeated calls with the same arguments still insert
        // distinct rows.
        Apontamento a = new Apontamento();
        a.setIdApontamento(UUID.randomUUID().toString());
        a.setCodPedestre(cod);
        try (PedestreDAO p = new PedestreDAO(ctx); ApontamentoDAO dao = new ApontamentoDAO(ctx)) {
            // The CPF is looked up from the stored employee with that code, so cod must be an
            // employee the server sent at login.
            a.setCpf(p.getCPF(cod));
            a.setDataPonto(data);
            a.setHoraPonto(hora);
            a.setUtc("-03:00");
            a.setCodHash("HASH" + cod);
            a.setImei("IMEI-TESTE");
            a.setCodTerminal("7");
            a.setNsr(nsr);
            // A sent mark gets its sync time equal to its own date and time, collection channel
            // "M", online true and no reason; an unsent one has no sync time and carries the
            // no-internet reason.
            a.setDataSinc(nsr != null ? data + " " + hora : null);
            a.setColetadoVia(nsr != null ? "M" : null);
            a.setMotivo(nsr != null ? null : "SEM INTERNET NO MOMENTO DA MARCAÇÃO!");
            a.setOnline(nsr != null);
            // The DAO is closed after the insert; the returned object is kept by callers that need
            // its id.
            dao.toInsert(a);
        }
        return a;
    }

    /** Sends n marks of terminal 7 to the server, as another device of the terminal would. */
    private void marcarNoServidor(int n) throws Exception {
        JSONArray aps = new JSONArray();
        // Every mark is for employee 16 and dated today, so with n = 3 the device count on the
        // control panel reaches "3".
        for (int i = 0; i < n; i++) aps.put(new JSONObject().put("ID_APONTAMENTO", UUID.randomUUID().toString()).put("COD_PEDESTRE", "16").put("DATA_PONTO", hoje));
        // The body carries the test key and terminal code 7, the same terminal the logged-in
        // device reports.
        String corpo = new JSONObject().put("chave_acesso", Cenario.CHAVE).put("dispositivo", new JSONObject().put("codigo_terminal", "7")).put("apontamentos", aps).toString();
        new OkHttpClient().newCall(new Request.Builder().url(servidor.getBaseUrl() + "mp_grava_apontamento_pacotes.php")
                .header("Authorization", "Bearer " + sp().getString("RequestToken", ""))
                .post(RequestBody.create(corpo, MediaType.get("application/json"))).build()).execute().close();
    }

    /** Answers the picker the screen opened with the document of that file; returns the request. */
    private static Intent responder(Activity a, File arquivo) {
        // Takes (and removes) the next activity started for result; a null here means the screen
        // opened no picker and the next line throws.
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        // The document id is the file's name, so Documentos resolves the URI back to the same file
        // in the cache folder; the file must therefore live there.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri("teste.documentos", arquivo.getName())));
        return pedido.intent;
    }

    private File arquivo(String nome, String... linhas) throws Exception {
        File f = new File(ctx.getCacheDir(), nome);
        // Lines are joined with "\n" and no trailing newline, written with the platform's default
        // charset.
        Files.write(f.toPath(), String.join("\n", linhas).getBytes());
        return f;
    }

    /** The clock screen in landscape on a device with a front camera, behind the face library's activation. */
    private HomeActivity relogioComCamera() {
        // Sets the face library flag on the application instance before the activity is built,
        // since the clock screen reads it when it starts.
        MyApplication.getInstance().ativouBiblioteca_FSDK = true;
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo frontal = new Camera.CameraInfo();
        frontal.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers one front-facing camera at index 0, so the screen finds a front camera to
        // open.
        ShadowCamera.addCameraInfo(0, frontal);
        // "+land" adds landscape to the current qualifiers; it must come before the build so the
        // activity inflates its landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        rodar();
        return home;
    }

    @Test
    public void gestorAbreAreaAuxiliarENavegaPelasAbas() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.home_menu_auxiliar);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView senha = d.findViewById(R.id.dlgLogin_edt_password);
        // Confirming with an empty password sets the required-field error on the field.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ctx.getString(R.string.error_field_required), senha.getError());
        senha.setText("8765");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong password sets a different error, keeps the dialog open and starts nothing.
        assertEquals(ctx.getString(R.string.error_password), senha.getError());
        assertTrue(d.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        senha.setText("4321");
        // The right password closes the dialog and starts AuxiliarActivity, whose intent is then
        // used to build that screen.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(AuxiliarActivity.class.getName(), i.getComponent().getClassName());

        AuxiliarActivity aux = Robolectric.buildActivity(AuxiliarActivity.class, i).setup().get();
        TabLayout tabs = aux.findViewById(R.id.tabs);
        String[] titulos = {"Colaboradores", "Marcações", "Comunicação", "Controle", "Configurações", "Sobre"};
        int[] vistas = {R.id.frgFunc_listView, R.id.frgMRlz_listView, R.id.frgCom_btn_impFuncionarios, R.id.frgCont_ttv_total, R.id.frgConf_swt_sons, R.id.sobre_ttv_versao};
        assertEquals(6, tabs.getTabCount());
        // Selecting from the last tab down means each selection changes the page, including the
        // final one back to 0, so each step exercises a real page change.
        for (int p = 5; p >= 0; p--) {
            tabs.getTabAt(p).select();
            rodar();
            assertEquals(titulos[p], tabs.getTabAt(p).getText().toString());
            assertEquals(p, aux.viewPager.getCurrentItem());
            // isShown requires the view and all its ancestors to be visible and attached, so the
            // page's key view proves its layout was inflated into the pager.
            assertTrue(fragmento(aux, p).getView().findViewById(vistas[p]).isShown());
        }
    }

    @Test
    public void controleMostraOPainelDoTerminal() throws Exception {
        marcar("15", hoje, "08:00:00", "1");
        marcar("16", hoje, "08:01:00", null);
        // On the first of the month the first-of-month mark would fall on today, so it is skipped
        // and the month total drops from 3 to 2.
        boolean diaUm = hoje.endsWith("-01");
        // The first eight characters of yyyy-MM-dd are "yyyy-MM-", so appending "01" gives the
        // first day of the current month.
        if (!diaUm) marcar("16", hoje.substring(0, 8) + "01", "09:00:00", "2");
        // A mark in 2001 counts in neither the day nor the month total.
        marcar("15", "2001-01-10", "09:00:00", "3");
        marcarNoServidor(3);

        View v = aba(abrir(), 3);
        // The device total comes from the server asynchronously, so the other fields are read only
        // after it shows the 3 marks sent by marcarNoServidor.
        esperar(() -> texto(v, R.id.frgCont_ttv_totDispositivo).equals("3"));
        // Two employees: one with face templates and one without, as the collaborators list
        // reports "Faces: 2/2" and "Faces: 0/2".
        assertEquals("2 1 1", texto(v, R.id.frgCont_ttv_total) + " " + texto(v, R.id.frgCont_ttv_comFace) + " " + texto(v, R.id.frgCont_ttv_semFace));
        // Today has two marks (one sent, one unsent); the month adds the first-of-month mark
        // unless today is the first.
        assertEquals("2 " + (diaUm ? 2 : 3), texto(v, R.id.frgCont_ttv_totDia) + " " + texto(v, R.id.frgCont_ttv_totMes));
        assertEquals(sp().getString("serial", null), texto(v, R.id.frgCont_ttv_numSerie));
        assertEquals(sp().getString("ATIVO_DESDE", null), texto(v, R.id.frgCont_ttv_AtivoDesde));
        assertEquals("Empresa Teste LTDA", texto(v, R.id.frgCont_ttv_razao));
        assertEquals("Rua A, 100 - São Paulo", texto(v, R.id.frgCont_ttv_endereco));
        // No manual collection has been done in this test, so the panel shows the not-done text.
        assertEquals(ctx.getString(R.string.com_nao_realizada), texto(v, R.id.frgCont_ttv_colManual));
    }

    @Test
    public void blocosDoControleAbremColaboradoresFiltrados() throws Exception {
        AuxiliarActivity aux = abrir();
        assertEquals("João Souza|Maria Silva", colaboradores(aux));
        int[] blocos = {R.id.frgCont_csl_comFace, R.id.frgCont_csl_semFace, R.id.frgCont_csl_total};
        // Each block filters the collaborators page: with face gives Maria, without face gives
        // João, total gives both.
        String[] listas = {"Maria Silva", "João Souza", "João Souza|Maria Silva"};
        for (int i = 0; i < 3; i++) {
            aba(aux, 3).findViewById(blocos[i]).performClick();
            rodar();
            // Clicking a block moves the pager to page 0 before the list is read.
            assertEquals(0, aux.viewPager.getCurrentItem());
            assertEquals(listas[i], colaboradores(aux));
        }

        try (PedestreDAO p = new PedestreDAO(ctx)) {
            // Clearing both template columns for every employee leaves nobody with a face.
            p.getWritableDatabase().execSQL("UPDATE PEDESTRE SET TEMPLATE1 = NULL, TEMPLATE2 = NULL");
        }
        // A new activity is opened so the control panel counts again from the changed table.
        AuxiliarActivity aux2 = abrir();
        View c = aba(aux2, 3);
        assertEquals("0", texto(c, R.id.frgCont_ttv_comFace));
        c.findViewById(R.id.frgCont_csl_comFace).performClick();
        rodar();
        // With no employee matching the filter, a toast is shown and the pager stays on the
        // control page.
        assertEquals("Não há funcionário para ser exibido neste filtro!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, aux2.viewPager.getCurrentItem());
    }

    @Test
    public void colaboradoresListaEBuscaPorNome() {
        AuxiliarActivity aux = abrir();
        assertEquals("João Souza|Maria Silva", colaboradores(aux));
        View v = fragmento(aux, 0).getView();
        assertEquals("222.333.444-05|111.444.777-35", linhas(v, R.id.frgFunc_listView, R.id.infColaboradores_ttv_cpf));
        // The face counter per row shows stored templates out of two, matching the
        // with/without-face counts on the control panel.
        assertEquals("Faces: 0/2|Faces: 2/2", linhas(v, R.id.frgFunc_listView, R.id.infColaboradores_ttv_faces));
        SearchView busca = v.findViewById(R.id.frgFunc_searchView);
        // The search matches regardless of case: "mAR" finds Maria Silva.
        busca.setQuery("mAR", false);
        assertEquals("Maria Silva", linhas(v, R.id.frgFunc_listView, R.id.infColaboradores_ttv_nome));
        // An empty query brings back the whole list.
        busca.setQuery("", false);
        assertEquals("João Souza|Maria Silva", linhas(v, R.id.frgFunc_listView, R.id.infColaboradores_ttv_nome));
        Cenario.semLacosPresos(ColaboradoresFragment.class.getName());
    }

    @Test
    public void marcacoesRealizadasDeHojeEBuscaPorNome() throws Exception {
        // Today's marks: Maria sent with NSR 11, João unsent; the 2001 mark must not appear in
        // today's list.
        marcar("15", hoje, "08:00:00", "11");
        marcar("16", hoje, "08:05:00", null);
        marcar("16", "2001-01-10", "09:00:00", "3");
        // An unsent 07:00 mark whose NSR is then set to 12 through the DAO's sync update, with a
        // timeout reason.
        Apontamento depois = marcar("15", hoje, "07:00:00", null);
        try (ApontamentoDAO dao = new ApontamentoDAO(ctx)) {
            dao.updateDateSyncOfMarck("12", depois.getIdApontamento(), dao.getWritableDatabase(), "CONEXÃO TIMEOUT!");
        }
        View v = aba(abrir(), 1);
        int lista = R.id.frgMRlz_listView;
        String data = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(agora);
        // The list holds only today's three marks, in the order shown; the 2001 mark is left out.
        assertEquals("Maria Silva|João Souza|Maria Silva", linhas(v, lista, R.id.infRealizadas_ttv_nome));
        // An unsent mark without NSR shows "---".
        assertEquals("12|---|11", linhas(v, lista, R.id.infRealizadas_ttv_nsr));
        assertEquals(data + "|" + data + "|" + data, linhas(v, lista, R.id.infRealizadas_ttv_data));
        assertEquals("07:00|08:05|08:00", linhas(v, lista, R.id.infRealizadas_ttv_hora));
        // Only João's unsent mark shows a reason; the two Maria rows show none.
        assertEquals("|SEM INTERNET NO MOMENTO DA MARCAÇÃO!|", linhas(v, lista, R.id.infRealizadas_ttv_motivo));
        // The icon follows the online flag marcar stored, not the NSR: the 07:00 mark got NSR 12
        // but still shows offline.
        assertEquals("off|off|on", icones(v, lista));
        SearchView busca = v.findViewById(R.id.frgFunc_searchView);
        // Without focus on the search view the query does not filter; the list keeps all three
        // rows.
        busca.setQuery("maria", false);
        assertEquals("Maria Silva|João Souza|Maria Silva", linhas(v, lista, R.id.infRealizadas_ttv_nome));
        busca.requestFocus();
        // After focus is requested the query filters, case-insensitively, to Maria's two rows.
        busca.setQuery("MARIA", false);
        assertEquals("Maria Silva|Maria Silva", linhas(v, lista, R.id.infRealizadas_ttv_nome));
        assertEquals("12|11", linhas(v, lista, R.id.infRealizadas_ttv_nsr));
        assertEquals("|", linhas(v, lista, R.id.infRealizadas_ttv_motivo));
        assertEquals("off|on", icones(v, lista));
    }

    /** The sync icon of each row the list draws: "on" or "off", joined by "|". */
    private static String icones(View v, int lista) {
        // The drawable's source resource is compared with the online icon; any other drawable
        // reads as "off".
        return linhas(v, lista, linha -> shadowOf(((ImageView) linha.findViewById(R.id.infRealizadas_img_on_offline)).getDrawable())
                .getCreatedFromResId() == R.drawable.mr_wifi_online ? "on" : "off");
    }

    @Test
    public void comunicacaoImportaColaboradoresDeArquivo() throws Exception {
        // Copies an existing face image to the name for employee 19, so the server has a face to
        // send for the employee the import file adds.
        Files.copy(new File(servidor.getPastaFaces(Cenario.CHAVE), "f1_15.jpg").toPath(), new File(servidor.getPastaFaces(Cenario.CHAVE), "f1_19.jpg").toPath());
        AuxiliarActivity aux = abrir();
        View botao = aba(aux, 2).findViewById(R.id.frgCom_btn_impFuncionarios);
        botao.performClick();
        // The header line names terminal 7 and today's date; one row adds employee 19 and the
        // other renames existing employee 16.
        Intent pedido = responder(aux, arquivo("colab.txt", "7;" + hoje,
                "19;000019;555.666.777-88;Carla Dias;1919;S;S;;;", "16;000016;222.333.444-05;João Souza Neto;1616;S;N;;;"));
        // The picker request must be a GET_CONTENT for plain text.
        assertEquals(Intent.ACTION_GET_CONTENT + " text/plain", pedido.getAction() + " " + pedido.getType());
        esperarToast("Colaboradores importados com sucesso!");
        try (PedestreDAO p = new PedestreDAO(ctx)) {
            assertEquals("Carla Dias|João Souza Neto", p.getName("19") + "|" + p.getName("16"));
            // Employee 19 receives a template along with the face image saved in the external
            // pictures folder.
            assertTrue(p.verifyTemplate("19", "TEMPLATE1"));
        }
        assertTrue(new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "f1_19.jpg").exists());
        assertTrue(sp().contains("ATUALIZACAO_MANUAL"));

        // Header for another terminal, header with an old date, and a valid header followed by a
        // short row each end with their own failure toast.
        String[][] erros = {{"8;" + hoje, "Importação de colaboradores não realizada!\n\nArquivo selecionado é de outro coletor."},
                {"7;2001-01-01", "Importação de colaboradores não realizada!\n\nArquivo considerado com dados desatualizados.\n\nPor favor, faça a importação dos dados novamente."},
                {"7;" + hoje, "Falha durante o processo!\n\nPor favor, execute a importação novamente."}};
        for (String[] e : erros) {
            botao.performClick();
            // The same file name is rewritten each round, so each attempt reads only its own
            // lines.
            responder(aux, arquivo("erro.txt", e[0], "20;000020"));
            esperarToast(e[1]);
            Cenario.semLacosPresos(ComunicacaoFragment.class.getName());
        }
    }

    /** Exports with `botao` into the empty document the picker creates; returns its text, null once deleted. */
    private String exportar(AuxiliarActivity aux, int botao, String toast) throws Exception {
        // The communication page must already exist; callers bring page 2 up before calling this.
        fragmento(aux, 2).getView().findViewById(botao).performClick();
        // Peeks, without removing, the create-document request to learn the suggested file name,
        // so responder can still consume the same request.
        File f = new File(ctx.getCacheDir(), shadowOf(aux).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        // The empty file must exist before answering, since the provider opens it by name and
        // reading a missing file throws.
        Files.write(f.toPath(), new byte[0]);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, responder(aux, f).getAction());
        esperarToast(toast);
        // Waits until the export either deleted the document or wrote into it, so the read below
        // sees the finished content.
        esperar(() -> !f.exists() || f.length() > 0);
        // the export's worker clears the export type when it ends; the next export sets it again
        Cenario.semTrabalhos(ComunicacaoFragment.class.getName());
        // Export files are read as Cp1252; a deleted document means nothing was exported and
        // yields null.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), Charset.forName("Cp1252")) : null;
    }

    @Test
    public void comunicacaoExportaMarcacoesNaoEnviadas() throws Exception {
        AuxiliarActivity aux = abrir();
        aba(aux, 2);
        // With no unsent marks the export writes nothing and the document is removed.
        assertNull(exportar(aux, R.id.frgCom_btn_coletarDados, "Coleta não realizada!\n\nNão existem marcações não sincronizadas no momento."));
        // One sent mark (NSR 5) and two unsent ones; only the unsent two are collected.
        marcar("15", hoje, "08:00:00", "5");
        Apontamento a = marcar("16", hoje, "08:05:00", null);
        marcar("15", hoje, "12:00:00", null);
        // Lines end in CRLF; header, one line per unsent mark, then a closing line, giving 4.
        String[] l = exportar(aux, R.id.frgCom_btn_coletarDados, "Exportação concluída com sucesso!").split("\r\n");
        String data = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(agora);
        assertEquals(4, l.length);
        assertEquals("0000000001112345678000199000000000000Empresa Teste LTDA", l[0].substring(0, 55));
        // The second checked header range ends with today's date twice in ddMMyyyy form.
        assertEquals("00000000000000007" + data + data, l[0].substring(187, 220));
        // An unsent mark is written with an all-zero NSR, its date and HHmm time, the CPF, its id,
        // hash, IMEI and the terminal's serial.
        assertTrue(l[1].startsWith("000000000;3;" + data + ";0805;222.333.444-05;S;" + a.getIdApontamento() + ";HASH16;MULTIPONTO;IMEI-TESTE;" + sp().getString("serial", "") + ";"));
        assertTrue(l[2].startsWith("000000000;3;" + data + ";1200;111.444.777-35;S;"));
        assertTrue(l[3].startsWith("999999999000000000000000002"));
        try (ApontamentoDAO dao = new ApontamentoDAO(ctx)) {
            String d = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(agora);
            StringBuilder via = new StringBuilder();
            for (Apontamento x : dao.getDatabaseData(d, d)) via.append(x.getColetadoVia());
            // After the export the two collected marks read "U" and the already sent mark keeps
            // "M", in the order getDatabaseData returns them.
            assertEquals("UUM", via.toString());
        }
        assertTrue(sp().contains("COLETA_MANUAL"));
        Cenario.semLacosPresos(ComunicacaoFragment.class.getName());
    }

    private static void escolherData(View campo, int dia) {
        campo.performClick();
        // The click opens a DatePickerDialog, read back as the newest dialog.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 0 is January of 2001.
        d.updateDate(2001, 0, dia);
        // Confirming writes the chosen date into the field as dd/MM/yyyy, as the next assertion
        // shows.
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        rodar();
    }

    @Test
    public void comunicacaoExportaMarcacoesPorPeriodoEPorNsr() throws Exception {
        // Marks on 10, 11 and 12 January 2001 with NSRs 5, 6 and 7.
        marcar("15", "2001-01-10", "08:00:00", "5");
        marcar("16", "2001-01-11", "08:05:00", "6");
        marcar("15", "2001-01-12", "12:00:00", "7");
        AuxiliarActivity aux = abrir();
        View v = aba(aux, 2);
        escolherData(v.findViewById(R.id.frgCom_ttv_de), 10);
        escolherData(v.findViewById(R.id.frgCom_ttv_ate), 11);
        assertEquals("10/01/2001 11/01/2001", texto(v, R.id.frgCom_ttv_de) + " " + texto(v, R.id.frgCom_ttv_ate));
        // The period 10 to 11 January takes NSRs 5 and 6 only, so header plus two marks plus
        // closing line make 4 lines.
        String[] l = exportar(aux, R.id.frgCom_btn_recuperarDados, "Exportação concluída com sucesso!").split("\r\n");
        assertEquals(4, l.length);
        assertTrue(l[1].startsWith("000000005;3;10012001;0800;") && l[2].startsWith("000000006;3;11012001;0805;"));

        // Choosing the NSR option shows the NSR panel and hides the period panel.
        v.findViewById(R.id.frgCom_rd_nsr).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.frgCom_csl_nsr).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.frgCom_csl_periodo).getVisibility());
        v.findViewById(R.id.frgCom_btn_recuperarDados).performClick();
        // Recovering with an empty NSR only shows a toast.
        assertEquals("NSR vazio!", ShadowToast.getTextOfLatestToast());
        ((TextView) v.findViewById(R.id.frgCom_ttv_nsr)).setText("6");
        // From NSR 6 the export takes marks 6 and 7, from that NSR onward.
        l = exportar(aux, R.id.frgCom_btn_recuperarDados, "Exportação concluída com sucesso!").split("\r\n");
        assertEquals(4, l.length);
        assertTrue(l[1].startsWith("000000006;3;11012001;") && l[2].startsWith("000000007;3;12012001;1200;"));
        ((TextView) v.findViewById(R.id.frgCom_ttv_nsr)).setText("8");
        // No mark from NSR 8 onward, so the document is deleted and the result is null.
        assertNull(exportar(aux, R.id.frgCom_btn_recuperarDados, "Coleta não realizada!\n\nNão foram encontradas marcações com o filtro selecionado."));
    }

    @Test
    public void configuracoesInterruptoresGravamEValemNoRelogio() {
        View v = aba(abrir(), 4);
        int[] ids = {R.id.frgConf_swt_sons, R.id.frgConf_swt_tecCamera, R.id.frgConf_swt_telaMarcacoes, R.id.frgConf_swt_energia,
                R.id.frgConf_swt_perAtivo, R.id.frgConf_swt_exgSenha, R.id.frgConf_swt_exgToque};
        // Each click toggles its switch once and the screen saves at once, so the stored result
        // shows every switch started on except the camera keyboard one.
        for (int id : ids) v.findViewById(id).performClick();
        Config c = config();
        assertEquals("false true false false false false false", c.isCnf_sons() + " " + c.isCnf_tec_camera() + " " + c.isCnf_telaMarcacoes() + " "
                + c.isCnf_energia() + " " + c.isCnf_perAtivo() + " " + c.isCnf_exgSenha() + " " + c.isCnf_exgToque());
        // A new activity shows the stored states: only the camera keyboard switch is checked.
        View v2 = aba(abrir(), 4);
        for (int id : ids) assertEquals(id == R.id.frgConf_swt_tecCamera, ((Switch) v2.findViewById(id)).isChecked());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        // With the marks-screen option off, the clock screen hides its marks menu item.
        assertFalse(menu.findItem(R.id.home_menu_marc).isVisible());
        // With the energy option off, the clock window does not keep the screen on.
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void configuracoesLayoutEscolhidoValeNoRelogio() {
        View v = aba(abrir(), 4);
        Switch tecCamera = v.findViewById(R.id.frgConf_swt_tecCamera);
        // The camera keyboard switch is turned on before choosing a layout, to see the layout
        // override it.
        tecCamera.performClick();
        ((Spinner) v.findViewById(R.id.frgConf_spn_layout)).setSelection(1);
        rodar();
        // Choosing layout 1 is stored right away, and the camera keyboard switch is both unchecked
        // and disabled.
        assertEquals(1, config().getCnf_layout());
        assertFalse(tecCamera.isChecked() || tecCamera.isEnabled());
        // The clock screen built afterwards shows its keyboard button.
        assertNotNull(Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.home_bt_exibe_teclado));
    }

    private static void periodo(TimePicker ini, TimePicker fim, int h1, int m1, int h2, int m2) {
        // Sets hours and minutes one at a time; the screen recomputes the unavailable time from
        // both pickers after the last setter.
        ini.setHour(h1);
        ini.setMinute(m1);
        fim.setHour(h2);
        fim.setMinute(m2);
    }

    @Test
    public void configuracoesHorarioDeFuncionamentoBloqueiaACamera() {
        View v = aba(abrir(), 4);
        TimePicker ini = v.findViewById(R.id.frgConf_tmp_ini), fim = v.findViewById(R.id.frgConf_tmp_fim);
        // The time pickers stay disabled until working hours are switched on.
        assertFalse(ini.isEnabled());
        v.findViewById(R.id.frgConf_swt_horFuncionamento).performClick();
        assertTrue(ini.isEnabled() && fim.isEnabled());
        // Worked cases: 08:30 to 17:15 gives 08:45; 22:30 to 06:15 passes midnight and gives
        // 07:45; 22:15 to 06:30 gives 08:15.
        int[][] horarios = {{8, 30, 17, 15}, {22, 30, 6, 15}, {22, 15, 6, 30}};
        String[] tempos = {"08:45", "07:45", "08:15"};
        for (int i = 0; i < 3; i++) {
            periodo(ini, fim, horarios[i][0], horarios[i][1], horarios[i][2], horarios[i][3]);
            assertEquals("A câmera ficará indisponível por " + tempos[i] + " horas/minutos.", texto(v, R.id.frgConf_ttv_tempoIndisponivel));
        }
        Calendar c = Calendar.getInstance();
        // A window from one hour before now to one hour after, both wrapped with % 24, lasts 02:00
        // and contains the current time.
        periodo(ini, fim, (c.get(Calendar.HOUR_OF_DAY) + 23) % 24, c.get(Calendar.MINUTE), (c.get(Calendar.HOUR_OF_DAY) + 1) % 24, c.get(Calendar.MINUTE));
        Config conf = config();
        assertTrue(conf.isCnf_horCamAtiva());
        // The saved start and end are HH:mm strings built from the pickers' own values.
        String horas = String.format(Locale.getDefault(), "%02d:%02d %02d:%02d", ini.getHour(), ini.getMinute(), fim.getHour(), fim.getMinute());
        assertEquals(horas, conf.getCnf_cameraIni() + " " + conf.getCnf_cameraFim());
        assertEquals("A câmera ficará indisponível por 02:00 horas/minutos.", texto(v, R.id.frgConf_ttv_tempoIndisponivel));
        // With now inside the window, the clock screen reports it is out of hours.
        assertEquals(ctx.getString(R.string.fora_horario), Cenario.texto(relogioComCamera(), R.id.home_ttv_falhas));

        // Turning working hours off clears both stored times to null.
        v.findViewById(R.id.frgConf_swt_horFuncionamento).performClick();
        conf = config();
        assertFalse(conf.isCnf_horCamAtiva());
        assertNull(conf.getCnf_cameraIni());
        assertNull(conf.getCnf_cameraFim());
        // Turning it on again stores the times still shown by the pickers.
        v.findViewById(R.id.frgConf_swt_horFuncionamento).performClick();
        conf = config();
        assertEquals(horas, conf.getCnf_cameraIni() + " " + conf.getCnf_cameraFim());
    }

    @Test
    public void configuracoesIntervaloELimiteSoGravamAoConfirmar() {
        View v = aba(abrir(), 4);
        EditText intervalo = v.findViewById(R.id.frgConf_edt_contIEMarcacoes), limite = v.findViewById(R.id.frgConf_edt_limImpressao);
        // The interval field starts at 5.
        assertEquals("5", intervalo.getText().toString());
        intervalo.requestFocus();
        // Focusing an editable field reminds the user to confirm the change.
        assertEquals("Não se esqueça de CONFIRMAR a alteração ;)", ShadowToast.getTextOfLatestToast());
        intervalo.setText("12");
        // Typing alone stores nothing; the value is saved only on the send action.
        assertEquals(5, config().getCnf_iemarcacoes());
        intervalo.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(12, config().getCnf_iemarcacoes());
        intervalo.setText("");
        // Confirming an empty interval falls back to 5, not to the 12 saved before, both in the
        // field and in the configuration.
        intervalo.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("5", intervalo.getText().toString());
        assertEquals(5, config().getCnf_iemarcacoes());
        limite.setText("4");
        limite.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(4, config().getCnf_limImpressoes());
        limite.setText("0");
        // A print limit of 0 is stored as 2.
        limite.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(2, config().getCnf_limImpressoes());
    }

    @Test
    public void configuracoesNivelDeSegurancaValeNoReconhecimento() {
        Spinner nivel = aba(abrir(), 4).findViewById(R.id.frgConf_spn_nivelSeguranca);
        // The security level spinner starts at position 2.
        assertEquals(2, nivel.getSelectedItemPosition());
        nivel.setSelection(0);
        rodar();
        assertEquals(0, config().getCnf_nivelSeguranca());
        ProcessImageAndDrawResults draw = ReflectionHelpers.getField(relogioComCamera(), "mDraw");
        // After choosing level 0, the clock screen's face drawing uses a matching threshold of
        // 0.97.
        assertEquals(0.97f, draw.matchingThreShold, 0.0001f);
    }

    @Test
    public void configuracoesPainelDeRotacaoApareceNoRelogio() {
        aba(abrir(), 4).findViewById(R.id.frgConf_swt_rotEspCamera).performClick();
        // The rotation switch is kept in the preferences, not in the Config table.
        assertTrue(sp().getBoolean("exibe_configuracoes_camera", false));
        assertEquals(View.VISIBLE, relogioComCamera().findViewById(R.id.home_csl_configuracoes).getVisibility());
    }

    /** Shares with `botao`: the text of the file offered to the chooser, or null when none was offered. */
    private String compartilhar(AuxiliarActivity aux, int botao) throws Exception {
        // The configuration page must already exist; callers bring page 4 up first.
        fragmento(aux, 4).getView().findViewById(botao).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(aux).getNextStartedActivityForResult();
        // When no chooser was started the button had nothing to share, and null is returned before
        // any toast check.
        if (pedido == null || !Intent.ACTION_CHOOSER.equals(pedido.intent.getAction())) return null;
        // The chooser wraps the real SEND intent in EXTRA_INTENT.
        Intent envio = pedido.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is offered through the app's FileProvider authority.
        assertEquals("br.com.cyrivel.multipontomobile.fileprovider", uri.getAuthority());
        String conteudo;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // Reads the shared file through the content resolver, as the receiving app would.
            conteudo = new String(in.readAllBytes());
        }
        // Returning from the chooser makes the screen show the reminder toast checked below.
        shadowOf(aux).receiveResult(pedido.intent, Activity.RESULT_OK, null);
        rodar();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Verifique no recurso (e-mail, whatsapp etc) o sucesso do compartilhamento."));
        return conteudo;
    }

    @Test
    public void configuracoesCompartilhaLogEFacesQueFalharam() throws Exception {
        AuxiliarActivity aux = abrir();
        aba(aux, 4);
        // The log file already has content from the earlier steps of the test setup.
        assertTrue(compartilhar(aux, R.id.frgConf_bt_log).contains("[Synchronize]"));
        assertNull(compartilhar(aux, R.id.frgConf_bt_logFaces));
        // Lets the posted toast appear before it is read.
        rodar();
        assertEquals("Não foi encontrado um arquivo de log para ser compartilhado!", ShadowToast.getTextOfLatestToast());
        // Writing the failed-faces list into the external documents folder makes the button share
        // it.
        Files.write(new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "faces_falharam.txt").toPath(), "f1_16.jpg".getBytes());
        assertEquals("f1_16.jpg", compartilhar(aux, R.id.frgConf_bt_logFaces));
    }

    @Test
    public void configuracoesAvancadasDesbloqueioGravacaoERestauracao() {
        View v = aba(abrir(), 4);
        TextView senha = v.findViewById(R.id.frgConf_tv_configAvancadas_senha), limiar = v.findViewById(R.id.frgConf_tv_configAvancadas_faceDetectionThreshold);
        View painel = v.findViewById(R.id.frgConf_layout_config_avancadas);
        senha.setText("123456");
        // A wrong code shows a toast and leaves the advanced panel hidden.
        v.findViewById(R.id.frgConf_bt_configAvancadas_senha).performClick();
        assertEquals("Senha inválida!", ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.VISIBLE, painel.getVisibility());
        senha.setText("63NH7P");
        // The right code is also accepted through the keyboard's go action, which opens the panel.
        senha.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(View.VISIBLE, painel.getVisibility());
        Switch liveness = v.findViewById(R.id.frgConf_swt_configAvancadas_detectLiveness);
        assertTrue(liveness.isChecked());

        // This switch is saved at once, without the save button, and shows a warning panel.
        v.findViewById(R.id.frgConf_swt_configAvancadas_exigir_datafuso_automaticos).performClick();
        assertFalse(config().isCnf_exigir_data_fuso_automaticos());
        assertEquals(View.VISIBLE, v.findViewById(R.id.frgConf_csl_configAvancadas_aviso_desativar_configs_automaticas).getVisibility());
        liveness.performClick();
        limiar.setText("7");
        // An invalid threshold blocks the whole save: the liveness change is not stored either.
        v.findViewById(R.id.frgConf_bt_configAvancadas_salvar).performClick();
        assertEquals("FaceDetectionThreshold inválido!", ShadowToast.getTextOfLatestToast());
        assertFalse(sp().contains("DetectLiveness"));
        limiar.setText("3");
        v.findViewById(R.id.frgConf_bt_configAvancadas_salvar).performClick();
        assertEquals("Alterações realizadas com sucesso!", ShadowToast.getTextOfLatestToast());
        // Both values are stored as strings in the preferences, and the panel closes after saving.
        assertEquals("false 3", sp().getString("DetectLiveness", null) + " " + sp().getString("FaceDetectionThreshold", null));
        assertEquals(View.GONE, painel.getVisibility());

        // The code is accepted in lower case too; the reopened panel shows liveness off as saved.
        senha.setText("63nh7p");
        v.findViewById(R.id.frgConf_bt_configAvancadas_senha).performClick();
        assertFalse(liveness.isChecked());
        v.findViewById(R.id.frgConf_bt_configAvancadas_restaurar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        rodar();
        assertEquals("Restauração das configurações avançadas realizada com sucesso!", ShadowToast.getTextOfLatestToast());
        // Restoring turns the date/timezone requirement back on and removes both preference keys.
        assertTrue(config().isCnf_exigir_data_fuso_automaticos());
        assertFalse(sp().contains("DetectLiveness") || sp().contains("FaceDetectionThreshold"));
    }

    @Test
    public void sobreMostraAVersaoEAbreOsLinks() {
        AuxiliarActivity aux = abrir();
        View v = aba(aux, 5);
        // The About page shows version name and code.
        assertEquals("v2.3.01 71", texto(v, R.id.sobre_ttv_versao));
        v.findViewById(R.id.sobre_img_site).performClick();
        // The site button opens the site's address in a view intent.
        assertEquals(Uri.parse("https://www.example.com"), shadowOf(aux).getNextStartedActivity().getData());
        v.findViewById(R.id.sobre_img_facebook).performClick();
        assertEquals(Uri.parse("https://www.facebook.com"), shadowOf(aux).getNextStartedActivity().getData());
        // Without an active network, neither link opens anything; a connection error toast is
        // shown instead.
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        v.findViewById(R.id.sobre_img_site).performClick();
        assertNull(shadowOf(aux).getNextStartedActivity());
        assertEquals(ctx.getString(R.string.error_conexao_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versaoAtualizaPelaLojaOuPelaWebEFecha() {
        VersaoActivity versao = Robolectric.buildActivity(VersaoActivity.class).setup().get();
        versao.findViewById(R.id.versao_btn_atualizar).performClick();
        // Without activity checks, the store's market URI is started and the screen finishes.
        assertEquals("market://details?id=br.com.cyrivel.multipontomobile", shadowOf(versao).getNextStartedActivity().getDataString());
        assertTrue(versao.isFinishing());

        // With activity checks on, starting an intent no installed activity resolves fails, so the
        // market URI cannot be opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=br.com.cyrivel.multipontomobile";
        ResolveInfo navegador = new ResolveInfo();
        navegador.activityInfo = new ActivityInfo();
        navegador.activityInfo.packageName = navegador.activityInfo.name = "navegador";
        // Registers a browser for the store's web address, so only that intent resolves.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), navegador);
        versao = Robolectric.buildActivity(VersaoActivity.class).setup().get();
        versao.findViewById(R.id.versao_btn_atualizar).performClick();
        // The update falls back to the web address and the screen still finishes.
        assertEquals(web, shadowOf(versao).getNextStartedActivity().getDataString());
        assertTrue(versao.isFinishing());

        versao = Robolectric.buildActivity(VersaoActivity.class).setup().get();
        // Closing starts nothing and finishes the screen.
        versao.findViewById(R.id.versao_btn_fechar).performClick();
        assertNull(shadowOf(versao).getNextStartedActivity());
        assertTrue(versao.isFinishing());
    }
}
