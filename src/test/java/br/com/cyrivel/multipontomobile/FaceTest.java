/*
 * Tests the face jobs of the clock screen (HomeActivity) and of face registration
 * (CadastrarFaceActivity) under Robolectric with native graphics. Before each test, iniciar starts
 * the server through Cenario and registers a front camera; most tests then log in through the
 * login screen, which brings down photos and templates. The tests build camera frames from photos
 * under stubs/server/faces/chave-teste, convert them to NV21 and pass them through Preview's
 * preview callback, then draw ProcessImageAndDrawResults onto a spare canvas. Results are read
 * from the status hint, the PEDESTRE table, the app's pictures folder and the server's face folder
 * and marks, and the server is stopped after each test.
 */
package br.com.cyrivel.multipontomobile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import br.com.cyrivel.multipontomobile.Activities.AuxiliarActivity;
import br.com.cyrivel.multipontomobile.Activities.CadastrarFaceActivity;
import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.Preview;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.ProcessImageAndDrawResults;
import servidor.ServidorTeste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Face jobs. The face library's activation is a licence check its stand-in always refuses; the
 * tests begin behind it by turning MyApplication.ativouBiblioteca_FSDK on themselves. Camera frames
 * are built from the server's photos and go in through Preview's camera callback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FaceTest {
    /**
     * Status hints most tests compare against: the prompt shown when the face matches Maria, and
     * the one for a face matching nobody.
     */
    private static final String PERGUNTA_MARIA = "Maria, CONFIRME A MARCAÇÃO!", DESCONHECIDA = "FACE NÃO RECONHECIDA!";
    private ServidorTeste servidor;
    private MyApplication app;
    /**
     * Draw target for the face processor, the same 640x480 size as the frames; its pixels are
     * never read back.
     */
    private final Canvas tela = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
    /**
     * Fixed seed, so the sensor noise that mostrar adds is the same on each run; it is shared
     * across calls, so consecutive frames still differ from each other.
     */
    private final Random sensor = new Random(7);

    @Before
    public void iniciar() throws Exception {
        // Must come first: Cenario.iniciar records the threads already alive and writes the
        // server's address to preferences before any activity reads it.
        servidor = Cenario.iniciar();
        app = MyApplication.getInstance();
        // The test that expects capture to stay off depends on this flag starting false; the other
        // tests set it themselves.
        assertFalse("a ativação da biblioteca facial deve ser recusada", app.ativouBiblioteca_FSDK);
        // Declares a camera and registers camera 0 as front-facing, so Preview has a camera to
        // open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo frontal = new Camera.CameraInfo();
        frontal.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, frontal);
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** Logs terminal 7 in, with the face library on as if its activation had passed. */
    private Intent logar() {
        // Set before the login screen is built, so everything from the login onward sees the
        // library as active.
        app.ativouBiblioteca_FSDK = true;
        // Chooses the first terminal of the list. The returned Intent is kept by the tests to
        // build HomeActivity again after its configuration changes.
        return Cenario.logar(Cenario.buscarColetores(Cenario.CHAVE), 0, Cenario.EMAIL, Cenario.SENHA);
    }

    /**
     * The clock screen with its templates loaded and face capture released. It is resumed once the
     * faces that onCreate loads are in memory, so the resume's first check puts the camera on
     * screen (while the loading dialog shows, that check leaves the start button instead).
     */
    private static HomeActivity abrirHome(Intent intent) {
        // Only onCreate runs here; start and resume wait until the faces dialog has closed.
        ActivityController<HomeActivity> tela = Robolectric.buildActivity(HomeActivity.class, intent).create();
        HomeActivity home = tela.get();
        // The null check covers the rounds before onCreate's loading has created the dialog; the
        // loop ends once the dialog exists and is no longer showing.
        Cenario.esperar(() -> {
            passar(10); // a paused choreographer holds the dialog's posts until the clock reaches its frame
            return home.mProgressFaces != null && !home.mProgressFaces.isShowing();
        });
        // Drives the screen to top resumed, so its resume check now finds the faces loaded and
        // puts the camera on screen.
        tela.start().postCreate(null).resume().visible().topActivityResumed(true);
        // Advances the clock a second so messages that the resume posted with delays run before
        // the test shows a frame.
        passar(1000);
        return home;
    }

    private static void passar(long ms) {
        // Unlike Cenario.esperar, this advances the main looper's fake clock by `ms` and runs what
        // falls due, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String status(HomeActivity home) {
        // The status is shown as a hint, not as text; String.valueOf turns a missing hint into
        // "null", so a comparison fails instead of throwing.
        return String.valueOf(home.ttvStatus.getHint());
    }

    private File servidorFace(String nome) {
        // The server's face folder for the test key; a file there shows that an upload reached the
        // server.
        return new File(servidor.getPastaFaces(Cenario.CHAVE), nome);
    }

    private File localFace(String nome) {
        // Local copies of the face photos, named as the tests use them, e.g. f1_16.jpg for slot 1
        // of employee 16.
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), nome);
    }

    private static Bitmap ler(File arquivo) throws Exception {
        // The stream is closed once the bitmap has been decoded.
        try (FileInputStream in = new FileInputStream(arquivo)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** One of the server's starting photos. */
    private static Bitmap foto(String nome) throws Exception {
        // The path is relative to the directory the tests run in; the copy is mutable because
        // alterar calls setPixel on it.
        return ler(new File("stubs/server/faces/chave-teste", nome)).copy(Bitmap.Config.ARGB_8888, true);
    }

    /** Adds `clarear` to each colour of the face's pixels, or swaps red and blue (another person) when 0. */
    private static Bitmap alterar(Bitmap foto, int clarear) {
        // The top-left pixel is taken as the background; a pixel counts as face when its blue
        // differs from the background's blue by more than 40.
        int fundo = foto.getPixel(0, 0);
        for (int y = 0; y < foto.getHeight(); y++) {
            for (int x = 0; x < foto.getWidth(); x++) {
                int c = foto.getPixel(x, y), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                // When clarear is 0, the whole picture, background included, has red and blue
                // swapped and is made opaque, e.g. 0xFF102030 becomes 0xFF302010.
                if (clarear == 0) foto.setPixel(x, y, 0xFF000000 | b << 16 | g << 8 | r);
                else if (Math.abs(b - (fundo & 255)) > 40) foto.setPixel(x, y, Color.rgb(Math.min(255, r + clarear), Math.min(255, g + clarear), Math.min(255, b + clarear)));
            }
        }
        // The bitmap is changed in place and returned, so callers pass a fresh copy from foto.
        return foto;
    }

    /** A 640x480 NV21 camera frame: the photos side by side on their background. */
    private static byte[] quadro(Bitmap... fotos) {
        int w = 640, h = 480;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The frame is filled with the first photo's corner colour, so the space around the photos
        // matches their backgrounds.
        c.drawColor(fotos[0].getPixel(0, 0));
        for (int i = 0; i < fotos.length; i++) {
            // Width 320/n, height 5/4 of that, centred at x = w(2i+1)/(2n). One photo gives fw
            // 320, fh 400 and cx 320, so the rect is (160,40)-(480,440); two photos get fw 160, fh
            // 200 and centres 160 and 480.
            int fw = 320 / fotos.length, fh = fw * 5 / 4, cx = w * (2 * i + 1) / (2 * fotos.length);
            c.drawBitmap(fotos[i], null, new Rect(cx - fw / 2, h / 2 - fh / 2, cx + fw / 2, h / 2 + fh / 2), null);
        }
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes: 640*480*3/2 =
        // 460800.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int r = px[i] >> 16 & 255, g = px[i] >> 8 & 255, bl = px[i] & 255, x = i % w, y = i / w;
            // Studio-range luma with coefficients scaled by 256. For white, (66+129+25)*255+128 =
            // 56228, shifted right by 8 gives 219, plus 16 gives 235.
            nv21[i] = (byte) (16 + ((66 * r + 129 * g + 25 * bl + 128) >> 8));
            // One chroma pair per 2x2 block, taken from the block's top-left pixel.
            if (x % 2 == 0 && y % 2 == 0) {
                // Row y/2 of the chroma plane is w bytes long; because x is even, the pair sits at
                // x and x+1.
                int o = w * h + y / 2 * w + x;
                // NV21 stores V (Cr) first and U (Cb) second.
                nv21[o] = (byte) (128 + ((112 * r - 94 * g - 18 * bl + 128) >> 8));
                nv21[o + 1] = (byte) (128 + ((-38 * r - 74 * g + 112 * bl + 128) >> 8));
            }
        }
        return nv21;
    }

    private void mostrar(ViewGroup camera, byte[] quadro) {
        // Four levels of noise by default; tests of still images pass 0.
        mostrar(camera, quadro, 4);
    }

    /**
     * Puts the frame before the camera of a capture area, as the system runs it: the surface is
     * created (Preview opens the camera), each frame comes through Preview's camera callback, and
     * the draw pass that its invalidate asks for runs the face processor. As a camera's, each frame
     * differs from the one before by sensor noise of up to `ruido` levels; 0 repeats the same frame.
     */
    private void mostrar(ViewGroup camera, byte[] quadro, int ruido) {
        Preview preview = null;
        ProcessImageAndDrawResults desenho = null;
        // Both views must be children of the area, or the calls below throw NullPointerException.
        for (int i = 0; i < camera.getChildCount(); i++) {
            View v = camera.getChildAt(i);
            if (v instanceof Preview) preview = (Preview) v;
            if (v instanceof ProcessImageAndDrawResults) desenho = (ProcessImageAndDrawResults) v;
        }
        // Only when no camera is held: each callback of the fake holder gets surfaceCreated, and
        // Preview opens the camera from there. When a camera is already held, this step is
        // skipped.
        if (preview.mCamera == null) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        }
        // Four frames per call, each made from a fresh clone of the input, so the noise never
        // builds up.
        for (int i = 0; i < 4; i++) {
            byte[] q = quadro.clone();
            // Noise touches the luma bytes only and is uniform in [-ruido, ruido], clamped to
            // 16..235. With ruido 4, nextInt(9)-4 gives -4..4, and 233+4 is clamped to 235.
            for (int p = 0; ruido > 0 && p < 640 * 480; p++) q[p] = (byte) Math.max(16, Math.min(235, (q[p] & 255) + sensor.nextInt(2 * ruido + 1) - ruido));
            shadowOf(preview.mCamera).invokePreviewCallback(q);
            // Drawing runs the processor on the frame just delivered, as the draw pass that
            // follows invalidate does.
            desenho.draw(tela);
        }
        // The condition holds at once, but esperar still idles the main looper, so status updates
        // posted by the processing land before the asserts.
        Cenario.esperar(() -> true);
    }

    private String pedestre(String coluna, int codigo) {
        // Returns the first row's value, or null when there is no row or the column is NULL; the
        // DAO and the cursor are both closed.
        try (PedestreDAO dao = new PedestreDAO(app); Cursor c = dao.getReadableDatabase().rawQuery("SELECT " + coluna + " FROM PEDESTRE WHERE CODIGO = ?", new String[]{String.valueOf(codigo)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private List<JSONObject> marcacoes() {
        try {
            // Wraps the checked exception, so this can be called inside lambdas given to
            // Cenario.esperar.
            return servidor.getMarcacoes(Cenario.CHAVE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens the face registration of an employee as the Colaboradores row does. */
    private ActivityController<CadastrarFaceActivity> cadastro(int codigo, String nome) {
        // The code goes in as a String, which is the type the Colaboradores list's own Intent
        // carries.
        Intent it = new Intent(app, CadastrarFaceActivity.class).putExtra("position", 0).putExtra("codigo", String.valueOf(codigo)).putExtra("nome", nome);
        return Robolectric.buildActivity(CadastrarFaceActivity.class, it).setup();
    }

    /** Iniciar on the slot, then the face before the camera until the slot offers Gravar. */
    private void capturar(CadastrarFaceActivity cad, Button gravar, Bitmap rosto) {
        gravar.performClick();
        // Lets the slot's delayed steps after Iniciar run before the frame is shown.
        passar(1100);
        mostrar(cad.layoutFacial, quadro(rosto));
        assertEquals("Gravar", gravar.getText().toString());
    }

    @Test
    public void marcacaoPorFaceChegaAoServidor() throws Exception {
        HomeActivity home = abrirHome(logar());

        mostrar(home.mLayoutFaceQrCode, quadro(foto("f1_15.jpg")));
        assertEquals(PERGUNTA_MARIA, status(home));
        // Confirming sends the mark; the wait covers the real round trip to the server.
        home.findViewById(R.id.home_btn_confirma_marcacao).performClick();
        Cenario.esperar(() -> status(home).equals("Maria, MARCAÇÃO REALIZADA COM SUCESSO!"));
        assertEquals(1, marcacoes().size());
        assertEquals("15", marcacoes().get(0).getString("COD_PEDESTRE"));
        assertEquals("111.444.777-35", marcacoes().get(0).getString("CPF"));
        // Advances the clock between attempts so the screen is ready for the next face before the
        // next frame.
        passar(3800);

        // With red and blue swapped, the photo reads as another person.
        mostrar(home.mLayoutFaceQrCode, quadro(alterar(foto("f1_15.jpg"), 0)));
        assertEquals(DESCONHECIDA, status(home));
        passar(3800);
        mostrar(home.mLayoutFaceQrCode, quadro(foto("f1_15.jpg"), foto("f1_17.jpg")));
        assertEquals("MAIS DE UMA FACE DETECTADA!", status(home));
        passar(3800);
        // Neither the unknown face nor the double face added a mark.
        assertEquals(1, marcacoes().size());
    }

    @Test
    public void vivacidadeRecusaFotoParadaAteOGestorDesligarNasConfiguracoesAvancadas() throws Exception {
        Intent inicio = logar();
        HomeActivity home = abrirHome(inicio);
        byte[] parada = quadro(foto("f1_15.jpg"));
        // Noise 0 repeats the identical frame, which liveness rejects as a still picture.
        mostrar(home.mLayoutFaceQrCode, parada, 0);
        assertEquals("FACE DE UMA IMAGEM NÃO PERMITIDA!", status(home));
        passar(3800);
        assertTrue(marcacoes().isEmpty());

        // Sobre's icons swing forever; as in AuxiliarTest, frames from here on wait for the clock.
        ShadowChoreographer.setPaused(true);
        // The menu item asks for the manager password in a dialog; confirming it starts
        // AuxiliarActivity.
        shadowOf(home).clickMenuItem(R.id.home_menu_auxiliar);
        androidx.appcompat.app.AlertDialog senha = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) senha.findViewById(R.id.dlgLogin_edt_password)).setText("4321");
        senha.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityController<AuxiliarActivity> gestor = Robolectric.buildActivity(AuxiliarActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        AuxiliarActivity aux = gestor.get();
        // Page 4 holds the configuration fragment; the clock is advanced so the pager creates it.
        aux.viewPager.setCurrentItem(4, false);
        passar(50);
        // This tag is the one FragmentPagerAdapter gives its pages: "android:switcher:<pager
        // id>:<position>".
        View conf = aux.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":4").getView();
        ((TextView) conf.findViewById(R.id.frgConf_tv_configAvancadas_senha)).setText("63NH7P");
        conf.findViewById(R.id.frgConf_bt_configAvancadas_senha).performClick();
        // Unlocks the advanced settings, turns liveness off and saves.
        conf.findViewById(R.id.frgConf_swt_configAvancadas_detectLiveness).performClick();
        conf.findViewById(R.id.frgConf_bt_configAvancadas_salvar).performClick();
        assertEquals("Alterações realizadas com sucesso!", ShadowToast.getTextOfLatestToast());
        gestor.pause().stop().destroy();

        // A new HomeActivity reads the changed setting; the old one is left as it is.
        home = abrirHome(inicio);
        mostrar(home.mLayoutFaceQrCode, parada, 0);
        passar(50);
        assertEquals(PERGUNTA_MARIA, status(home));
    }

    @Test
    public void fotosDaSincronizacaoViramTemplatesDoReconhecimento() throws Exception {
        Intent inicio = logar();
        // Photos that came down at login are stored at most 256 pixels wide.
        for (String nome : new String[]{"f1_15.jpg", "f2_15.jpg", "f1_17.jpg"}) {
            assertTrue(nome, ler(localFace(nome)).getWidth() <= 256);
        }
        // Templates exist for both of Maria's slots and for slot 1 of employee 17.
        assertNotNull(pedestre("TEMPLATE1", 15));
        assertNotNull(pedestre("TEMPLATE2", 15));
        assertNotNull(pedestre("TEMPLATE1", 17));
        HomeActivity home = abrirHome(inicio);

        mostrar(home.mLayoutFaceQrCode, quadro(foto("f2_15.jpg")));
        assertEquals(PERGUNTA_MARIA, status(home));
        // Cancelling keeps this test's server free of marks.
        home.findViewById(R.id.home_btn_cancela_marcacao).performClick();
        passar(3800);
        // Ana is on leave: her photo came down, but the clock screen does not recognise her.
        mostrar(home.mLayoutFaceQrCode, quadro(foto("f1_17.jpg")));
        assertEquals(DESCONHECIDA, status(home));
    }

    @Test
    public void nivelDeSegurancaDefineQuaoParecidaAFaceDeveSer() throws Exception {
        Intent inicio = logar();
        // Face pixels are brightened by 12, close to Maria but not equal.
        byte[] parecida = quadro(alterar(foto("f1_15.jpg"), 12));
        try (PedestreDAO dao = new PedestreDAO(app)) {
            // Level 0 accepts the near match; level 2 below rejects it. Home is rebuilt each time
            // so it reads the level.
            dao.getWritableDatabase().execSQL("UPDATE CONFIG SET CNF_NIVEL_SEGURANCA = 0");
        }
        HomeActivity home = abrirHome(inicio);
        mostrar(home.mLayoutFaceQrCode, parecida);
        assertEquals(PERGUNTA_MARIA, status(home));

        try (PedestreDAO dao = new PedestreDAO(app)) {
            dao.getWritableDatabase().execSQL("UPDATE CONFIG SET CNF_NIVEL_SEGURANCA = 2");
        }
        home = abrirHome(inicio);
        mostrar(home.mLayoutFaceQrCode, parecida);
        assertEquals(DESCONHECIDA, status(home));
    }

    @Test
    public void cadastroDeFacePelaListaDeColaboradores() throws Exception {
        Intent inicio = logar();
        AuxiliarActivity aux = Robolectric.buildActivity(AuxiliarActivity.class).setup().get();
        ListView lista = aux.findViewById(R.id.frgFunc_listView);
        // Waits for the list to be filled from the database before reading its rows.
        Cenario.esperar(() -> lista.getChildCount() > 0);
        assertEquals("Faces: 0/2", faces(lista, "João Souza"));
        linha(lista, "João Souza").performClick();
        ShadowActivity.IntentForResult aberta = shadowOf(aux).getNextStartedActivityForResult();
        assertEquals("16", aberta.intent.getStringExtra("codigo"));

        CadastrarFaceActivity cad = Robolectric.buildActivity(CadastrarFaceActivity.class, aberta.intent).setup().get();
        Button gravar = cad.findViewById(R.id.cadFace_btn_gravar1);
        // Registers the swapped photo, which matches no stored face, as João's first slot.
        capturar(cad, gravar, alterar(foto("f1_15.jpg"), 0));
        gravar.performClick();
        // FACE1_UPLOAD becomes "S" once the upload is done.
        Cenario.esperar(() -> "S".equals(pedestre("FACE1_UPLOAD", 16)));
        assertTrue(servidorFace("f1_16.jpg").exists());
        assertEquals(256, ler(localFace("f1_16.jpg")).getWidth());
        assertNotNull(pedestre("TEMPLATE1", 16));
        assertFalse(gravar.isEnabled());
        assertTrue(cad.findViewById(R.id.cadFace_btn_excluir1).isEnabled());
        // Hands the registration's result back to the list, which then recounts João's faces.
        shadowOf(aux).receiveResult(aberta.intent, shadowOf(cad).getResultCode(), shadowOf(cad).getResultIntent());
        Cenario.esperar(() -> "Faces: 1/2".equals(faces(lista, "João Souza")));

        HomeActivity home = abrirHome(inicio);
        mostrar(home.mLayoutFaceQrCode, quadro(alterar(foto("f1_15.jpg"), 0)));
        // The clock screen now recognises the swapped face as João.
        assertEquals("João, CONFIRME A MARCAÇÃO!", status(home));
    }

    private static View linha(ListView lista, String nome) {
        // Searches only the rows currently laid out, and fails with the name when none matches.
        for (int i = 0; i < lista.getChildCount(); i++) {
            View v = lista.getChildAt(i);
            if (nome.equals(((TextView) v.findViewById(R.id.infColaboradores_ttv_nome)).getText().toString())) return v;
        }
        throw new AssertionError(nome);
    }

    private static String faces(ListView lista, String nome) {
        return ((TextView) linha(lista, nome).findViewById(R.id.infColaboradores_ttv_faces)).getText().toString();
    }

    @Test
    public void faceCadastradaSemServidorSobeNaSincronizacao() throws Exception {
        Intent inicio = logar();
        ActivityController<CadastrarFaceActivity> tela = cadastro(16, "João Souza");
        Button gravar = tela.get().findViewById(R.id.cadFace_btn_gravar1);
        capturar(tela.get(), gravar, alterar(foto("f1_15.jpg"), 0));
        String ip = Cenario.sp().getString("ip_address", "");
        // An address where the upload cannot connect, so the photo is kept locally and marked "N".
        Cenario.sp().edit().putString("ip_address", "http://127.0.0.1:1/php_ipt/").commit();
        gravar.performClick();
        Cenario.esperar(() -> "N".equals(pedestre("FACE1_UPLOAD", 16)));
        assertNotNull(pedestre("TEMPLATE1", 16));
        assertFalse(servidorFace("f1_16.jpg").exists());
        // The server address is restored before the screen is destroyed and the sync runs.
        Cenario.sp().edit().putString("ip_address", ip).commit();
        tela.pause().stop().destroy();

        HomeActivity home = abrirHome(inicio);
        // Sync also asks for the manager password, then uploads the faces marked "N".
        shadowOf(home).clickMenuItem(R.id.home_menu_sync);
        androidx.appcompat.app.AlertDialog senha = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) senha.findViewById(R.id.dlgLogin_edt_password)).setText("4321");
        senha.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Cenario.esperar(() -> "S".equals(pedestre("FACE1_UPLOAD", 16)));
        assertTrue(servidorFace("f1_16.jpg").exists());
    }

    @Test
    public void exclusaoDeFaceTiraFotoTemplateEReconhecimento() throws Exception {
        Intent inicio = logar();
        CadastrarFaceActivity cad = cadastro(15, "Maria Silva").get();
        Button excluir1 = cad.findViewById(R.id.cadFace_btn_excluir1), excluir2 = cad.findViewById(R.id.cadFace_btn_excluir2);
        assertTrue(excluir1.isEnabled() && excluir2.isEnabled());
        ImageView foto1 = cad.findViewById(R.id.cadFace_img_face1);
        // The stored photo is shown as a 160-pixel-wide image before deletion.
        assertEquals(160, ((BitmapDrawable) foto1.getDrawable()).getBitmap().getWidth());
        // Slot 2 is deleted first; slot 1's delete must still be enabled afterwards.
        excluir2.performClick();
        Cenario.esperar(() -> pedestre("TEMPLATE2", 15) == null);
        assertTrue(excluir1.isEnabled());
        excluir1.performClick();
        Cenario.esperar(() -> pedestre("TEMPLATE1", 15) == null);
        for (String nome : new String[]{"f1_15.jpg", "f2_15.jpg"}) {
            assertFalse(nome, localFace(nome).exists());
            assertFalse(nome, servidorFace(nome).exists());
        }
        // After deletion the upload flag reads "S", as for a synced slot.
        assertEquals("S", pedestre("FACE1_UPLOAD", 15));
        // The photo is replaced by another image once the slot is empty.
        assertNotEquals(160, ((BitmapDrawable) foto1.getDrawable()).getBitmap().getWidth());
        assertTrue(((Button) cad.findViewById(R.id.cadFace_btn_gravar1)).isEnabled());

        HomeActivity home = abrirHome(inicio);
        mostrar(home.mLayoutFaceQrCode, quadro(foto("f1_15.jpg")));
        assertEquals(DESCONHECIDA, status(home));
    }

    @Test
    public void capturaCanceladaOuAbandonadaNaoGuardaFoto() throws Exception {
        // No login: only the flag is set, so nothing reaches the server.
        app.ativouBiblioteca_FSDK = true;
        ActivityController<CadastrarFaceActivity> tela = cadastro(16, "João Souza");
        CadastrarFaceActivity cad = tela.get();
        Button gravar = cad.findViewById(R.id.cadFace_btn_gravar1), excluir = cad.findViewById(R.id.cadFace_btn_excluir1);

        capturar(cad, gravar, foto("f1_17.jpg"));
        // Capture writes the photo locally before Gravar is pressed; Cancelar removes it and
        // resets the slot.
        assertTrue(localFace("f1_16.jpg").exists());
        assertEquals("Cancelar", excluir.getText().toString());
        excluir.performClick();
        assertFalse(localFace("f1_16.jpg").exists());
        assertEquals("Iniciar", gravar.getText().toString());
        assertFalse(excluir.isEnabled());

        capturar(cad, gravar, foto("f1_17.jpg"));
        // Pausing mid-capture also discards the photo and resets the slot.
        tela.pause();
        assertFalse(localFace("f1_16.jpg").exists());
        assertEquals("Iniciar", gravar.getText().toString());
        assertFalse(servidorFace("f1_16.jpg").exists());
    }

    @Test
    public void bibliotecaNaoAtivadaDeixaCapturaDesligada() {
        // Home is built with no login Intent and with primeiroAcesso false.
        Cenario.sp().edit().putBoolean("primeiroAcesso", false).commit();
        ActivityController<HomeActivity> tela = Robolectric.buildActivity(HomeActivity.class).setup();
        // Window focus is given explicitly before the failure text is read.
        tela.windowFocusChanged(true);
        HomeActivity home = tela.get();
        assertEquals("Falha ao ATIVAR biblioteca facial com a chave informada!", Cenario.texto(home, R.id.home_ttv_falhas));
        // No Preview is added to the capture area while the library is off.
        for (int i = 0; i < home.mLayoutFaceQrCode.getChildCount(); i++) {
            assertFalse(home.mLayoutFaceQrCode.getChildAt(i) instanceof Preview);
        }

        CadastrarFaceActivity cad = cadastro(15, "Maria Silva").get();
        assertEquals("Falha ao ATIVAR biblioteca facial com a chave informada!", ShadowToast.getTextOfLatestToast());
        assertNull(cad.mPreview);
    }

    /** The camera as held by another app while `ocupada` is set: opening it fails. */
    @Implements(Camera.class)
    public static class CameraOcupada extends ShadowCamera {
        /**
         * Static, so the flag is read from whatever thread opens the camera; the test sets it and
         * clears it.
         */
        static boolean ocupada;

        @Implementation
        protected static Camera open(int id) {
            // While busy, open fails with a RuntimeException; otherwise it falls through to
            // ShadowCamera.
            if (ocupada) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(id);
        }
    }

    @Test
    @Config(shadows = CameraOcupada.class)
    public void cameraOcupadaNaoDerrubaOAppEAbreQuandoLiberada() throws Exception {
        HomeActivity home = abrirHome(logar());
        Preview preview = null;
        for (int i = 0; i < home.mLayoutFaceQrCode.getChildCount(); i++)
            if (home.mLayoutFaceQrCode.getChildAt(i) instanceof Preview) preview = (Preview) home.mLayoutFaceQrCode.getChildAt(i);
        // Opening fails inside surfaceCreated and no camera is kept; after the flag is cleared,
        // mostrar sees no camera and creates the surface again, which opens it.
        CameraOcupada.ocupada = true;
        preview.surfaceCreated(preview.getHolder());
        assertNull(preview.mCamera);
        CameraOcupada.ocupada = false;
        mostrar(home.mLayoutFaceQrCode, quadro(foto("f1_15.jpg")));
        assertEquals(PERGUNTA_MARIA, status(home));
    }
}
