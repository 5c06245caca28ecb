/*
 * Runs the screen where up to two face photos and their templates are captured, saved or removed
 * for the person whose code arrives in the "codigo" extra. Each slot has a capture button and a
 * delete button, tagged 1 or 2, and the button's current text decides what a click does: "iniciar"
 * opens the camera preview, and any other text on the capture button saves the capture held in
 * objCadastroFace. Preview and ProcessImageAndDrawResults show the camera, and the slot's buttons
 * and image are handed to the drawing view before capture starts. The shared mDraw.STOPPING flag
 * is set to 1 while capturing or saving and reset to 0 after a deletion or a failed save.
 * objCadastroFace and objExclusaoFace are set to null after each save or delete click.
 */
package br.com.cyrivel.multipontomobile.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import br.com.cyrivel.multipontomobile.DAO.ConfigDAO;
import br.com.cyrivel.multipontomobile.DAO.PedestreDAO;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.Preview;
import br.com.cyrivel.multipontomobile.Helper.FacialHelper.ProcessImageAndDrawResults;
import br.com.cyrivel.multipontomobile.Helper.RotationConfigsHelper;
import br.com.cyrivel.multipontomobile.Model.Config;
import br.com.cyrivel.multipontomobile.Model.ObjCadastroFace;
import br.com.cyrivel.multipontomobile.Model.ObjExclusaoFace;
import br.com.cyrivel.multipontomobile.R;

import com.luxand.FSDK;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Slot tags are stored as Integer 1 or 2, so the code tests them either with equals(1) or by
 * comparing toString() with "1"; both forms mean slot 1.
 */
public class CadastrarFaceActivity extends BaseActivity {

    /**
     * List position from the "position" extra, -1 when absent; after a save or delete it is sent
     * back as both the result code and the "position" extra.
     */
    private int position = -1;
    /**
     * Person code from the "codigo" extra; photo files are named f1_<code>.jpg and f2_<code>.jpg
     * in the app's external Pictures folder.
     */
    private String codPedestre = null;

    public ConstraintLayout layoutFacial;
    public Preview mPreview;
    public ProcessImageAndDrawResults mDraw;
    /**
     * Read by the save branch of eaGravarFace; when it is still null at save time, the click does
     * nothing but clear objExclusaoFace.
     */
    public ObjCadastroFace objCadastroFace;
    /**
     * Built on each delete click from the button's tag and set back to null at the end of that
     * click.
     */
    public ObjExclusaoFace objExclusaoFace;

    /**
     * Holds the clicked capture button while the camera permission dialog is open, so the launcher
     * callback knows which slot to start.
     */
    private Button mButtonTmp;
    private CircleImageView mImgFace1, mImgFace2;
    private Button mBtnCadFace1, mBtnCadFace2, mBtnExcFace1, mBtnExcFace2;
    public AppCompatImageView mImgPassoPasso;

    private PedestreDAO pedestreDAO;
    private ConfigDAO configDAO;

    public SharedPreferences sp;
    /**
     * Path removed from disk in onPause when a capture was left unsaved; only read here.
     */
    public String fileAtual;
    /**
     * Static, so every onCreate overwrites it with the display's scaledDensity before it is handed
     * to ProcessImageAndDrawResults.
     */
    public static float DENSITY = 1.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastrar_face);

        sp = getSharedPreferences("sp_multipontomobile", MODE_PRIVATE);
        DENSITY = getResources().getDisplayMetrics().scaledDensity;
        // Returning here leaves the buttons, mDraw and mPreview null; onPause checks for that case
        // and pararCaptura tolerates it.
        if (!app.ativouBiblioteca_FSDK) {
            showToast("Falha ao ATIVAR biblioteca facial com a chave informada!");
            return;
        }

        final ConstraintLayout layout = findViewById(R.id.cadFace_csl_faces);
        // Insets are applied only on API 35 and newer; left, top and right margins take the system
        // bar sizes, the bottom is left as is, and CONSUMED stops the insets from reaching child
        // views.
        if (layout != null & Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(layout, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                params.leftMargin = systemBars.left;
                params.topMargin = systemBars.top;
                params.rightMargin = systemBars.right;
                v.setLayoutParams(params);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        pedestreDAO = new PedestreDAO(this);
        configDAO = new ConfigDAO(this);

        position = getIntent().getIntExtra("position", -1);
        codPedestre = getIntent().getStringExtra("codigo");

        setTitle("Cadastro de Faces :: " + getIntent().getStringExtra("nome"));
        app.myPrintLog("minha", getClass().getSimpleName(), "onCreate", "    COLABORADOR=" + codPedestre, true, this, false, Log.DEBUG);

        //----- ----- ----- ----- DETECÇÂO, CRIAÇÃO DA VISUALIZAÇÂO DO FRAME E PROCESSAMENTO DA FACE
        layoutFacial = findViewById(R.id.cadFace_csl_camera);
        RotationConfigsHelper cameraConfigs = new RotationConfigsHelper(this, this);
        // The drawing view gets the person code so it can work on this person's face files.
        mDraw = new ProcessImageAndDrawResults(this, this, DENSITY, false, codPedestre);
        // The rotation settings are copied into mDraw before Preview is built around it.
        mDraw.objRotationConfig = cameraConfigs.objRotationConfig;
        mPreview = new Preview(this, this, mDraw);
        // The preview stays hidden until a capture button with text "iniciar" is pressed.
        mPreview.setVisibility(View.GONE);

        // Runs after mDraw exists, because it may set mDraw.STOPPING at its end.
        instanciaBotoesECarregaFaces(codPedestre);

        // View that shows camera preview
        layoutFacial.addView(mPreview);
        // View that draws detected face rectangles
        layoutFacial.addView(mDraw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume resets the result to RESULT_OK, so a position result set by an earlier save
        // or delete is replaced if the activity resumes again.
        setResult(RESULT_OK);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera first, whether or not the buttons exist.
        pararCaptura();

        // Buttons are not created when the facial library failed to activate
        if (mBtnCadFace1 == null || mBtnCadFace2 == null || mBtnExcFace1 == null || mBtnExcFace2 == null) {
            return;
        }

        //A face foi reconhecida, mas não foi salva...
        if (mBtnCadFace1.getText().equals(getResources().getString(R.string.gravar)) ||
                mBtnCadFace2.getText().equals(getResources().getString(R.string.gravar)) ||
                mBtnExcFace1.getText().equals(getResources().getString(R.string.cancelar)) ||
                mBtnExcFace2.getText().equals(getResources().getString(R.string.cancelar))) {
            // A "gravar" capture button or a "cancelar" delete button means a face was captured
            // but not saved, so the pending file is removed.
            if (fileAtual != null) {
                File file = new File(fileAtual);
                if (file.exists() && file.delete()) {
                    Log.d("minha", "[CadastrarFaceActivity] > onPause > ARQUIVO EXCLUIDO: " + file.getName());
                }
            }
            // Only one slot is reset, slot 1 being checked first; the matching slot gets "iniciar"
            // enabled, "excluir" disabled and the avatar placeholder.
            if (mBtnCadFace1.getText().equals(getResources().getString(R.string.gravar)) || mBtnExcFace1.getText().equals(getResources().getString(R.string.cancelar))) {
                ajustaBotoes(mBtnCadFace1, R.string.iniciar, true);
                ajustaBotoes(mBtnExcFace1, R.string.excluir, false);
                mImgFace1.setImageResource(R.drawable.ic_avatar);
            } else if (mBtnCadFace2.getText().equals(getResources().getString(R.string.gravar)) || mBtnExcFace2.getText().equals(getResources().getString(R.string.cancelar))) {
                ajustaBotoes(mBtnCadFace2, R.string.iniciar, true);
                ajustaBotoes(mBtnExcFace2, R.string.excluir, false);
                mImgFace2.setImageResource(R.drawable.ic_avatar);
            }
        }
    }

    /**
     * Wires both slots' buttons and chooses their initial states from the files on disk and the
     * stored templates; a slot counts as registered only when its photo file exists and the DAO
     * reports its template.
     */
    private void instanciaBotoesECarregaFaces(String codPedestre) {

        String mDirPath = String.valueOf(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        Config config = configDAO.getLocalConfigurations();

        // With the keyboard-camera setting on, the two main panels are swapped before the views
        // are looked up.
        if (config != null && config.isCnf_tec_camera()) {
            alteraLayouts_FaceComTeclado();
        }

        // Slot 2's capture button is enabled only when slot 1 is registered, so faces are always
        // added in order.
        boolean primeiraComBiometria = false;
        try {
            mImgFace1 = findViewById(R.id.cadFace_img_face1);
            mBtnCadFace1 = findViewById(R.id.cadFace_btn_gravar1);
            mBtnCadFace1.setTag(1);
            mBtnCadFace1.setOnClickListener(eaGravarFace());
            mBtnExcFace1 = findViewById(R.id.cadFace_btn_excluir1);
            mBtnExcFace1.setTag(1);
            mBtnExcFace1.setOnClickListener(eaExcluirFace());

            String nomeFoto1 = "f1_" + codPedestre + ".jpg";
            File fotoEmpregado1 = new File(mDirPath, nomeFoto1);

            // For code "123", slot 1 is registered only if f1_123.jpg exists and
            // verifyTemplate("123", "TEMPLATE1") is true; if either is missing, the avatar is
            // shown and capture is enabled.
            if (fotoEmpregado1.exists() && pedestreDAO.verifyTemplate(codPedestre, "TEMPLATE1")) {
                primeiraComBiometria = true;
                loadPhoto(mImgFace1, sp, mDirPath, nomeFoto1);
                ajustaBotoes(mBtnCadFace1, R.string.iniciar, false);
                primeiraComBiometria = true;
            } else {
                mImgFace1.setImageResource(R.drawable.ic_avatar);
                ajustaBotoes(mBtnCadFace1, R.string.iniciar, true);
                primeiraComBiometria = false;
            }
            // The delete button is enabled exactly when the capture button is disabled, that is,
            // only for a registered slot.
            ajustaBotoes(mBtnExcFace1, R.string.excluir, !mBtnCadFace1.isEnabled());
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "mImgFace1", e.getMessage(), true, this, false, Log.ERROR);
        }

        try {
            mImgFace2 = findViewById(R.id.cadFace_img_face2);
            mBtnCadFace2 = findViewById(R.id.cadFace_btn_gravar2);
            mBtnCadFace2.setTag(2);
            mBtnCadFace2.setOnClickListener(eaGravarFace());
            mBtnExcFace2 = findViewById(R.id.cadFace_btn_excluir2);
            mBtnExcFace2.setTag(2);
            mBtnExcFace2.setOnClickListener(eaExcluirFace());

            String nomeFoto2 = "f2_" + codPedestre + ".jpg";
            File fotoEmpregado2 = new File(mDirPath, nomeFoto2);

            // A registered slot 2 gets capture disabled and delete enabled; otherwise capture
            // follows slot 1's state and delete stays off.
            if (fotoEmpregado2.exists() && pedestreDAO.verifyTemplate(codPedestre, "TEMPLATE2")) {
                loadPhoto(mImgFace2, sp, mDirPath, nomeFoto2);
                ajustaBotoes(mBtnCadFace2, R.string.iniciar, false);
                ajustaBotoes(mBtnExcFace2, R.string.excluir, true);
            } else {
                mImgFace2.setImageResource(R.drawable.ic_avatar);
                ajustaBotoes(mBtnCadFace2, R.string.iniciar, primeiraComBiometria);
                ajustaBotoes(mBtnExcFace2, R.string.excluir, false);
            }
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "mImgFace2", e.getMessage(), true, this, false, Log.ERROR);
        }

        mImgPassoPasso = findViewById(R.id.cadFace_img_passo_passo);

        //APENAS O BOTÂO EXIBIDO, SEM AS CÂMERA DE DETECÇÂO DE FACE
        if (mImgFace1.getDrawable() != null && mImgFace2.getDrawable() != null) {
            mDraw.STOPPING = 1;
        }
    }

    /**
     * Returns the delete-button listener, which either cancels a pending capture (button reads
     * "cancelar") or deletes a registered face and tells the server.
     */
    public View.OnClickListener eaExcluirFace() {
        return view -> {
            app.myPrintLog("minha", getClass().getSimpleName(), "----- ----- ----- ----- ----- ----- ----- ----- eaExcluirFace", null, true, CadastrarFaceActivity.this, true, Log.DEBUG);

            // Builds the deletion data from the clicked button's tag: file path, the slot's image
            // view and the person code.
            if (objExclusaoFace == null) {
                app.myPrintLog("minha", getClass().getSimpleName(), "eaExcluirFace", "#1 objExclusaoFace == null", true, CadastrarFaceActivity.this, false, Log.DEBUG);

                final String mDirPath = String.valueOf(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                String nomeFoto = view.getTag().toString().equals("1") ? "f1_" : "f2_";
                nomeFoto += codPedestre + ".jpg";

                objExclusaoFace = new ObjExclusaoFace();
                objExclusaoFace.setPathFull(mDirPath + "/" + nomeFoto);
                objExclusaoFace.setImgFace(view.getTag().toString().equals("1") ? mImgFace1 : mImgFace2);
                objExclusaoFace.setCodPedestre(codPedestre);

                if (objExclusaoFace == null) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "eaExcluirFace", "#2 objExclusaoFace == null", true, CadastrarFaceActivity.this, false, Log.DEBUG);
                    showToast("Ocorreu uma falha ao atualizar a exclusão na biblioteca facial!\n\nPor favor, tente novamente.");
                    return;
                }
            }

            // Compares with the literal "CANCELAR", ignoring case, while the other checks compare
            // against string resources.
            if (((Button) view).getText().toString().equalsIgnoreCase("CANCELAR")) {
                if (objExclusaoFace.getPathFull() != null) {
                    // In cancel mode the slot's path points at the photo just captured, which is
                    // removed so no unsaved file remains.
                    File del = new File(objExclusaoFace.getPathFull());
                    if (del.exists() && del.delete()) {
                        app.myPrintLog("minha", getClass().getSimpleName(), "eaExcluirFace", "FACE EXCLUÍDA DO DISCO! " + del.getName(), true, this, false, Log.WARN);
                    }
                }

                // Cancelling returns the slot to the unregistered look: capture "iniciar" enabled,
                // delete disabled, avatar shown.
                if (view.getTag().equals(1)) {
                    ajustaBotoes(mBtnCadFace1, R.string.iniciar, true);
                    ajustaBotoes(mBtnExcFace1, R.string.excluir, false);
                    mImgFace1.setImageResource(R.drawable.ic_avatar);
                } else {
                    ajustaBotoes(mBtnCadFace2, R.string.iniciar, true);
                    ajustaBotoes(mBtnExcFace2, R.string.excluir, false);
                    mImgFace2.setImageResource(R.drawable.ic_avatar);
                }

                // Frees the FSDK image when one is attached to the deletion data.
                if (objExclusaoFace.getImage() != null) {
                    FSDK.FreeImage(objExclusaoFace.getImage());
                }

                pararCaptura();
                app.myPrintLog("minha", getClass().getSimpleName(), "eaExcluirFace", "AÇÃO CANCELADA!", true, this, false, Log.ERROR);
            } else {
                // Delete mode: the local photo is removed, then the buttons are updated and the
                // server is asked to delete the face.
                try {
                    final String mDirPath = String.valueOf(getBaseContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                    //SE EXISTE, ENTÂO APAGAR PRIMEIRO
                    String nomeFoto = view.getTag().toString().equals("1") ? "f1_" : "f2_";
                    nomeFoto += objExclusaoFace.getCodPedestre() + ".jpg";

                    File arq = new File(mDirPath, nomeFoto);
                    // If the photo file is missing nothing changes, and the buttons and STOPPING
                    // keep their state.
                    if (arq.exists()) {
                        if (arq.delete()) {
                            app.myPrintLog("minha", getClass().getSimpleName(), "eaExcluirFace", nomeFoto + " deletada no dispositivo", true, this, false, Log.ERROR);
                            objExclusaoFace.getImgFace().setImageResource(R.drawable.ic_avatar);

                            // Reports the list position as the result so the caller can refresh
                            // that row.
                            Intent resultIntent = new Intent().putExtra("position", position);
                            setResult(position, resultIntent);

                            //BOTÃO EXCLUIR DESABILITADO APÓS EXCLUIR.
                            ajustaBotoes((Button) view, 0, false);
                            //SE A FACE EXCLUIDA ERA A FACE 1, ENTÃO QUEM SOBREVIVE É A FACE 2
                            if (view.getTag().equals(1)) {
                                // Example: deleting slot 1 enables capture 1, so capture 2 becomes
                                // disabled; deleting slot 2 while slot 1 is still registered
                                // leaves capture 1 disabled, so capture 2 becomes enabled.
                                ajustaBotoes(mBtnCadFace1, R.string.iniciar, true);
                            }
                            //SE A EXCLUIDA FOI A 2, A PRIMEIRA TAMBÉM DEVE ESTAR EXCLUIDA (IMPOSSIVEL CADASTRAR 2 SEGUIDAS)
                            ajustaBotoes(mBtnCadFace2, R.string.iniciar, !mBtnCadFace1.isEnabled());
                            // The server call receives the same "f1_" or "f2_" prefix used for the
                            // local file name.
                            callDeleteColaboradorFaceOnServidor(this, sp, objExclusaoFace.getCodPedestre(), view.getTag().toString().equals("1") ? "f1_" : "f2_");
                        }

                        // Re-enables frame processing after a face is removed from disk.
                        if (mDraw.STOPPING != 0) {
                            mDraw.STOPPING = 0;
                        }
                    }
                } catch (Exception e) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "eaExcluirFace", e.getMessage(), true, this, false, Log.ERROR);
                }
            }

            // Cleared after every click, so the next delete click rebuilds it from that button's
            // tag.
            objExclusaoFace = null;
        };
    }

    /**
     * Returns the capture-button listener: text "iniciar" starts a capture after the camera
     * permission check, and any other text saves the capture held in objCadastroFace.
     */
    public View.OnClickListener eaGravarFace() {
        return view -> {
            Button mButtonCadFace = (Button) view;

            if (mButtonCadFace.getText().equals(getResources().getString(R.string.iniciar))) {
                // Without permission the click always returns here; with a rationale the system
                // request is launched and the button is kept for the callback, otherwise
                // showMessageAuthCamera is called.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        mButtonTmp = mButtonCadFace;
                        requestPermissionLauncher.launch(Manifest.permission.CAMERA);
                    } else {
                        showMessageAuthCamera(this);
                    }
                    return;
                }
                iniciaCapturaDaFaceParaCadastro(mButtonCadFace);
            } else {
                app.myPrintLog("minha", getClass().getSimpleName(), "----- ----- ----- ----- ----- ----- ----- ----- eaGravarFace", null, true, CadastrarFaceActivity.this, true, Log.DEBUG);

                // Nothing has been captured for saving, so the click ends with no button changes.
                if (objCadastroFace == null) {
                    app.myPrintLog("minha", getClass().getSimpleName(), "eaGravarFace", "objCadastroFace == null", true, CadastrarFaceActivity.this, false, Log.DEBUG);
                    objExclusaoFace = null;
                    return;
                }
                // True means a step failed; it stays false only when every step up to storing the
                // template worked.
                boolean falhou = false;

                try {
                    app.myPrintLog("minha", getClass().getSimpleName(), "eaGravarFace > 1", null, true, CadastrarFaceActivity.this, false, Log.DEBUG);

                    int newWidth = 0;
                    int newHeight = 0;
                    // Frame processing is held while the photo is resized and stored.
                    mDraw.STOPPING = 1;

                    //--- --- --- --- --- --- --- --- --- COMPACTA A FOTO DE ACORDO COM O TAMANHO EXATO
                    FileOutputStream out = null;
                    InputStream is = null;
                    try {
                        File arquivoFoto = new File(objCadastroFace.getPathFace(), objCadastroFace.getNameFace());
                        is = new FileInputStream(arquivoFoto);

                        Bitmap bits = BitmapFactory.decodeStream(is);
                        is.close();

                        // Width is capped at 256 with the aspect ratio kept; for example, 1024x768
                        // gives scale 0.25 and 256x192, while a 200-pixel-wide image keeps its
                        // size.
                        newWidth = 256;
                        newHeight = bits.getHeight();

                        if (bits.getWidth() > newWidth) {
                            double scaleWidth = ((double) newWidth) / bits.getWidth();
                            newHeight = (int) (bits.getHeight() * scaleWidth);
                        } else {
                            newWidth = bits.getWidth();
                        }

                        bits = Bitmap.createScaledBitmap(bits, newWidth, newHeight, true);
                        // The resized bitmap overwrites the same file as JPEG at quality 100.
                        out = new FileOutputStream(arquivoFoto);

                        bits.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        // Any resize or write error marks the save as failed after the streams are
                        // closed.
                        showToast("Ocorreu uma falha ao salvar a face no disco! Por favor, tente novamente.");
                        app.myPrintLog("minha", getClass().getSimpleName(), "eaGravarFace > TENTANDO REDUZIR IMAGEM", e.getMessage(), true, this, false, Log.ERROR);

                        if (is != null) {
                            is.close();
                            is = null;
                        }
                        if (out != null) {
                            out.flush();
                            out.close();
                            out = null;
                        }
                        falhou = true;
                    }

                    app.myPrintLog("minha", getClass().getSimpleName(), "eaGravarFace > 2", null, true, CadastrarFaceActivity.this, false, Log.DEBUG);
                    // The template is stored only if the photo was written without error.
                    if (!falhou) {///FAZ TODOS OS PROCESSOS SE NÃO APRESENTAR NENHUM PROBLEMA ATÉ AQUI
                        app.myPrintLog("minha", getClass().getSimpleName(), "eaGravarFace > 3", null, true, CadastrarFaceActivity.this, false, Log.DEBUG);

                        // A null result from removeTrailingZeros is treated as a failure, so
                        // nothing is stored.
                        byte[] template = app.removeTrailingZeros(CadastrarFaceActivity.this, objCadastroFace.getTemplate().template);
                        if (template == null) {
                            showToast("Ocorreu uma falha ao tentar otimizar o template!\n\nPor favor, tente novamente.");
                            falhou = true;
                        } else {
                            // The writable database is opened on the UI thread and passed to the
                            // worker thread.
                            SQLiteDatabase writableDatabase = pedestreDAO.getWritableDatabase();

                            // The last argument to managerDataFace records whether the server got
                            // the photo: "S" after a successful upload, "N" when the upload throws
                            // or when there is no network.
                            if (app.isNetworkAvailable(CadastrarFaceActivity.this)) {
                                // Local copies are captured by the thread because objCadastroFace
                                // is set to null at the end of this click, possibly before the
                                // thread runs.
                                ObjCadastroFace objCadastroFace1 = objCadastroFace;
                                byte[] finalTemplate = template;
                                new Thread(() -> {
                                    try {
                                        // The upload URL is the base address from app.getIP(sp)
                                        // plus a fixed server path.
                                        String url = app.getIP(sp) + "server/recebe_imagens_1006.php";

                                        upColaboradorFaceToServidor(CadastrarFaceActivity.this, sp, objCadastroFace1.getPathFace(),
                                                objCadastroFace1.getNameFace(), url, objCadastroFace1.getmCodPedestre());

                                        pedestreDAO.managerDataFace(view.getTag().toString(), objCadastroFace1.getmCodPedestre(), finalTemplate, "S", writableDatabase, "YES > eaGravarFace");

                                    } catch (Exception e) {
                                        app.myPrintLog("minha", getClass().getSimpleName(), "eaGravarFace > sobeFaceFuncionario", e.getMessage(), true, CadastrarFaceActivity.this, false, Log.ERROR);
                                        pedestreDAO.managerDataFace(view.getTag().toString(), objCadastroFace1.getmCodPedestre(), finalTemplate, "N", writableDatabase, "T/C > eaGravarFace");
                                    }
                                }).start();

                            } else {
                                app.myPrintLog("minha", getClass().getSimpleName(), "eaGravarFace", "SEM INTERNET", true, this, false, Log.DEBUG);
                                pedestreDAO.managerDataFace(view.getTag().toString(), objCadastroFace.getmCodPedestre(), template, "N", writableDatabase, "SEM INTERNET > eaGravarFace");
                            }

                            //Devolve para a lista de características
                            Intent resultIntent = new Intent().putExtra("position", position);
                            // Set even in the network case, before the background upload has
                            // finished.
                            setResult(position, resultIntent);
                        }
                    }
                } catch (Exception e) {
                    // Any unexpected error resumes frame processing and marks the save as failed.
                    mDraw.STOPPING = 0;
                    app.myPrintLog("minha", getClass().getSimpleName(), "eaGravarFace", e.getMessage(), true, CadastrarFaceActivity.this, false, Log.ERROR);
                    falhou = true;
                }

                app.myPrintLog("minha", getClass().getSimpleName(), "eaGravarFace > 4", null, true, CadastrarFaceActivity.this, false, Log.DEBUG);
                // The preview is hidden and frame processing paused whether the save worked or
                // not.
                pararCaptura();

                // On success the capture button is disabled and delete enabled; on failure capture
                // is re-enabled and delete disabled.
                ajustaBotoes(mButtonCadFace, R.string.iniciar, falhou);
                ajustaBotoes(objCadastroFace.getBtnExcFace(), R.string.excluir, !falhou);

                // After a successful save, the other slot's capture button is enabled only if its
                // photo file does not exist yet; passing 0 keeps its text and icon.
                if (view.getTag().equals(1)) {
                    if (!falhou) {//Esse serve para não ativar o botao de cadastro da face 2, quando o botao da face 1 falha.
                        File f2 = new File(objCadastroFace.getPathFace(), "f2_" + objCadastroFace.getmCodPedestre() + ".jpg");
                        ajustaBotoes(mBtnCadFace2, 0, !f2.exists());
                    }
                } else {
                    if (!falhou) {//Esse serve para não ativar o botao de cadastro da face 1, quando o botao da face 2 falha.
                        File f1 = new File(objCadastroFace.getPathFace(), "f1_" + objCadastroFace.getmCodPedestre() + ".jpg");
                        ajustaBotoes(mBtnCadFace1, 0, !f1.exists());
                    }
                }

                // Clearing both objects means a second click on the same button finds nothing to
                // save.
                objCadastroFace = null;
                objExclusaoFace = null;
            }
        };

    }

    /**
     * Hands the clicked slot's capture button, delete button and image view to mDraw, turns the
     * delete button into "cancelar", shows the preview, and after one second calls
     * liberateToCaptureFaces.
     */
    private void iniciaCapturaDaFaceParaCadastro(Button mButtonCadFace) {
        try {
            mDraw.mButtonCadFace = mButtonCadFace;

            if (mButtonCadFace.getTag().equals(1)) {
                mDraw.mButtonExcFace = mBtnExcFace1;
                mDraw.mImgFace = mImgFace1;

                ajustaBotoes(mBtnExcFace1, R.string.cancelar, true);
            } else {
                mDraw.mButtonExcFace = mBtnExcFace2;
                mDraw.mImgFace = mImgFace2;

                ajustaBotoes(mBtnExcFace2, R.string.cancelar, true);
            }

            if (mImgPassoPasso != null) {
                mImgPassoPasso.setVisibility(View.GONE);
            }
            mPreview.setVisibility(View.VISIBLE);
            mDraw.STOPPING = 1;

            // The no-argument Handler uses the main thread's looper here, since this runs from a
            // click or a permission callback.
            new Handler().postDelayed(() -> {
                liberateToCaptureFaces(CadastrarFaceActivity.this, mPreview, mDraw, "[CadastrarFaceActivty iniciaCapturaDaFaceParaCadastro]", false);
            }, 1000);
        } catch (Exception e) {
            showToast("Falha ao iniciar processo de cadastro de face!\nPor favor, compartilhe o arquivo de log para análise.");
            app.myPrintLog("minha", getClass().getSimpleName(), "iniciaCapturaDaFaceParaCadastro", e.getMessage(), true, this, true, Log.ERROR);
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    if (mButtonTmp != null) {
                        iniciaCapturaDaFaceParaCadastro(mButtonTmp);
                    }
                }
                // Cleared whether or not permission was granted, so a later result cannot start a
                // stale slot.
                mButtonTmp = null;
            });

    /**
     * Shows the step-by-step image again, hides the preview and pauses frame processing; each part
     * checks for null so it is safe to call from onPause after an aborted onCreate.
     */
    private void pararCaptura() {
        try {
            if (mImgPassoPasso != null) {
                mImgPassoPasso.setVisibility(View.VISIBLE);
            }
            if (mPreview != null) {
                mPreview.setVisibility(View.GONE);
            }
            paraDraw();
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "pararCaptura", e.getMessage(), true, this, false, Log.ERROR);
        }
    }

    private void paraDraw() {
        if (mDraw != null) {
            // Frame processing is paused through app, then the drawing view is invalidated so it
            // redraws.
            app.pauseProcessFrames(this, mDraw, "CadastrarFaceActivity paraDraw");
            mDraw.invalidate();
        }
    }

    /**
     * Swaps the first two children of the main linear layout so the keyboard panel comes before
     * the face panel.
     */
    private void alteraLayouts_FaceComTeclado() {
        try {
            LinearLayoutCompat linearPrincipal = findViewById(R.id.cadFace_lnl_principal);
            if (linearPrincipal != null) {
                ConstraintLayout layoutFacial = (ConstraintLayout) linearPrincipal.getChildAt(0);
                ConstraintLayout layoutTeclado = (ConstraintLayout) linearPrincipal.getChildAt(1);
                if (layoutFacial != null && layoutTeclado != null) {
                    // The children are removed before being re-added, because a view already
                    // attached to a parent cannot be added again.
                    linearPrincipal.removeAllViews();
                    linearPrincipal.addView(layoutTeclado, 0);
                    linearPrincipal.addView(layoutFacial, 1);
                }
            }
        } catch (Exception e) {
            app.myPrintLog("minha", getClass().getSimpleName(), "alteraLayouts_FaceComTeclado", e.getMessage(), true, this, false, Log.ERROR);
        }
    }

    /**
     * Sets a button's text, tint and icon from the given string resource, then its enabled state;
     * disabled buttons are drawn at 15% opacity. A null button is ignored, and 0 as string changes
     * only the enabled state and alpha.
     */
    public void ajustaBotoes(Button selectedButton, int string, Boolean botaoAtivo) {
        if (selectedButton != null) {

            if (string != 0) {
                selectedButton.setText(getResources().getString(string));
                int nomeIcone = 0;

                if (string == R.string.iniciar) {
                    selectedButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorPrimary));
                    nomeIcone = R.drawable.baseline_photo_camera_16;
                } else if (string == R.string.cancelar) {
                    selectedButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.botao_falha));
                    nomeIcone = R.drawable.baseline_cancel_16;
                } else if (string == R.string.gravar) {
                    selectedButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.botao_gravar));
                    nomeIcone = R.drawable.baseline_save_16;
                } else if (string == R.string.excluir) {
                    selectedButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.botao_falha));
                    nomeIcone = R.drawable.baseline_delete_16;
                }

                // A resource other than the four handled ones sets the text but leaves the tint
                // and icon unchanged.
                if (nomeIcone > 0) {
                    selectedButton.setCompoundDrawablesWithIntrinsicBounds(nomeIcone, 0, 0, 0);
                }
            }

            selectedButton.setEnabled(botaoAtivo);
            selectedButton.setAlpha(botaoAtivo ? 1.0f : 0.15f);
        }
    }

}
