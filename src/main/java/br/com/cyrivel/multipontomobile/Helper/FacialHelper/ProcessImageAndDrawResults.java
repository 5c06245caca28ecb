/*
 * Drawing companion of Preview: each frame Preview copies into mYUVData is processed in this
 * view's draw pass. The NV21 frame becomes RGB24 in mRGBData, goes into the face library, is turned
 * and mirrored as objRotationConfig says, and every face found is outlined. On HomeActivity
 * (recognition) a single face, when the face library's liveness check is on a live one, is
 * matched against the templates in memory: one person found goes to eaFaceOrQrCodeValidated,
 * anything else becomes a status on screen. On CadastrarFaceActivity
 * (registration) a single face is saved as the slot's photo with its template, ready for the
 * "gravar" button. A verdict must repeat in QUADROS_IGUAIS frames in a row; after it frames are held
 * (STOPPING = 1) until liberateToCaptureFaces releases them.
 */
package br.com.cyrivel.multipontomobile.Helper.FacialHelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import br.com.cyrivel.multipontomobile.Activities.CadastrarFaceActivity;
import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.Enums.KIND_MARCK;
import br.com.cyrivel.multipontomobile.Enums.STATUS_MARCK;
import br.com.cyrivel.multipontomobile.Model.FaceNaoSimilar;
import br.com.cyrivel.multipontomobile.Model.FaceSimilar;
import br.com.cyrivel.multipontomobile.Model.ObjCadastroFace;
import br.com.cyrivel.multipontomobile.Model.ObjRotationConfig;
import br.com.cyrivel.multipontomobile.Model.TemplateFaces;
import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;

import com.luxand.FSDK;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProcessImageAndDrawResults extends View {
    private static final int QUADROS_IGUAIS = 3;

    public ObjRotationConfig objRotationConfig;
    /**
     * 0 processes frames, anything else holds them.
     */
    public int STOPPING;
    /**
     * Minimum similarity for a match; HomeActivity sets it from the security level.
     */
    public float matchingThreShold = 0.99f;
    public byte[] mYUVData, mRGBData;
    public int rotationScreenInt, rotationScreenDegrees, mImageWidth, mImageHeight;
    public Button mButtonCadFace, mButtonExcFace;
    public ImageView mImgFace;

    private final Activity mActivity;
    private final boolean mReconhecimento;
    private final String mCodPedestre;
    private final MyApplication app = MyApplication.getInstance();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint();
    private String mVeredito;
    private int mVezes;

    public ProcessImageAndDrawResults(Activity activity, Context context, float density, boolean recognition, String codPedestre) {
        super(context);
        mActivity = activity;
        mReconhecimento = recognition;
        mCodPedestre = codPedestre;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        HomeActivity home = mActivity instanceof HomeActivity ? (HomeActivity) mActivity : null;
        if (STOPPING != 0 || mYUVData == null || mRGBData == null || (home != null && (home.REALIZING_MARCK || home.SCREEN_PAUSED))) {
            mVezes = 0;
            return;
        }
        nv21ParaRgb();
        FSDK.HImage imagem = new FSDK.HImage();
        FSDK.FSDK_IMAGEMODE modo = new FSDK.FSDK_IMAGEMODE();
        modo.mode = FSDK.FSDK_IMAGEMODE.FSDK_IMAGE_COLOR_24BIT;
        if (FSDK.LoadImageFromBuffer(imagem, mRGBData, mImageWidth, mImageHeight, mImageWidth * 3, modo) != FSDK.FSDKE_OK) {
            return;
        }
        // Rotation codes -1, 1 and 2 turn the image by that many quarter turns; 99 or 0 leave it.
        int rotacao = objRotationConfig == null ? 99 : objRotationConfig.getImage_captured_rotation();
        if (rotacao == -1 || rotacao == 1 || rotacao == 2) {
            FSDK.HImage girada = new FSDK.HImage();
            FSDK.CreateEmptyImage(girada);
            FSDK.RotateImage90(imagem, rotacao, girada);
            FSDK.FreeImage(imagem);
            imagem = girada;
        }
        if (objRotationConfig != null && objRotationConfig.isImage_captured_mirror()) {
            FSDK.MirrorImage(imagem, false);
        }
        FSDK.TFaces faces = new FSDK.TFaces();
        FSDK.DetectMultipleFaces(imagem, faces);

        boolean deitada = rotacao == -1 || rotacao == 1;
        float sx = getWidth() / (float) (deitada ? mImageHeight : mImageWidth), sy = getHeight() / (float) (deitada ? mImageWidth : mImageHeight);
        mPaint.setColor(faces.faces.length == 1 ? Color.GREEN : Color.RED);
        for (FSDK.TFacePosition p : faces.faces) {
            FaceRectangle r = new FaceRectangle();
            r.x1 = p.xc - p.w / 2;
            r.y1 = p.yc - p.w / 2;
            r.x2 = r.x1 + p.w;
            r.y2 = r.y1 + p.w;
            canvas.drawRect(r.x1 * sx, r.y1 * sy, r.x2 * sx, r.y2 * sy, mPaint);
        }

        if (faces.faces.length == 0 || (!mReconhecimento && faces.faces.length > 1)) {
            mVezes = 0;
        } else if (home != null && mReconhecimento) {
            reconhece(home, imagem, faces.faces);
        } else if (mActivity instanceof CadastrarFaceActivity && mButtonCadFace != null) {
            cadastra((CadastrarFaceActivity) mActivity, imagem);
        }
        FSDK.FreeImage(imagem);
    }

    // Counts how many frames in a row gave this verdict; the last one holds processing.
    private boolean decide(String veredito) {
        mVezes = veredito.equals(mVeredito) ? mVezes + 1 : 1;
        mVeredito = veredito;
        if (mVezes < QUADROS_IGUAIS) {
            return false;
        }
        mVezes = 0;
        STOPPING = 1;
        return true;
    }

    // The status is shown with allClean, so HomeActivity returns to idle and releases capture.
    private void status(HomeActivity home, STATUS_MARCK status) {
        if (decide(status.name())) {
            mHandler.post(() -> home.alterStatus(status, true, "S", false, "ProcessImageAndDrawResults"));
        }
    }

    private void reconhece(HomeActivity home, FSDK.HImage imagem, FSDK.TFacePosition[] faces) {
        if (faces.length > 1) {
            status(home, STATUS_MARCK.MORE_THAN_ONE_FACE);
            return;
        }
        // With liveness on, a picture or an undetermined face stops here; only a live one is matched.
        int[] vivacidade = new int[1];
        if (FSDK.GetFaceLiveness(imagem, faces[0], vivacidade) == FSDK.FSDKE_OK && vivacidade[0] != FSDK.FSDK_LIVENESS_REAL) {
            status(home, vivacidade[0] == FSDK.FSDK_LIVENESS_FAKE ? STATUS_MARCK.FACE_OF_AN_IMAGE : STATUS_MARCK.REAL_OR_FAKE_UNDEFINED);
            return;
        }
        FSDK.FSDK_FaceTemplate vivo = new FSDK.FSDK_FaceTemplate(), salvo = new FSDK.FSDK_FaceTemplate();
        if (FSDK.GetFaceTemplate(imagem, vivo) != FSDK.FSDKE_OK) {
            return;
        }
        List<FaceSimilar> similares = new ArrayList<>();
        FaceNaoSimilar melhorNaoSimilar = new FaceNaoSimilar();
        List<TemplateFaces> memoria = app.getMemoryTemplateFaces();
        float[] similaridade = new float[1];
        for (TemplateFaces t : memoria == null ? new ArrayList<TemplateFaces>() : memoria) {
            if (t.getTemplate() == null) {
                continue;
            }
            // Templates are kept without their trailing zeros, so they are padded back here.
            Arrays.fill(salvo.template, (byte) 0);
            System.arraycopy(t.getTemplate(), 0, salvo.template, 0, Math.min(t.getTemplate().length, salvo.template.length));
            if (FSDK.MatchFaces(vivo, salvo, similaridade) != FSDK.FSDKE_OK) {
                continue;
            }
            if (similaridade[0] >= matchingThreShold) {
                FaceSimilar f = new FaceSimilar();
                f.setCodPedestre(t.getCodPedestre());
                f.setCampo(t.getCampo());
                f.setSimilaridade(similaridade[0]);
                similares.add(f);
            } else if (similaridade[0] > melhorNaoSimilar.getSimilaridade()) {
                melhorNaoSimilar.setCodPedestre(t.getCodPedestre());
                melhorNaoSimilar.setCampo(t.getCampo());
                melhorNaoSimilar.setSimilaridade(similaridade[0]);
            }
        }
        List<String> pessoas = new ArrayList<>();
        for (FaceSimilar f : similares) {
            if (!pessoas.contains(f.getCodPedestre())) {
                pessoas.add(f.getCodPedestre());
            }
        }
        if (pessoas.isEmpty()) {
            if (decide(STATUS_MARCK.UNRECOGNIZED_FACE.name())) {
                app.myPrintLog("minha", getClass().getSimpleName(), "reconhece", "MAIOR SIMILARIDADE=" + melhorNaoSimilar.getSimilaridade() + " COLABORADOR=" + melhorNaoSimilar.getCodPedestre() + " " + melhorNaoSimilar.getCampo(), true, home, false, Log.DEBUG);
                mHandler.post(() -> home.alterStatus(STATUS_MARCK.UNRECOGNIZED_FACE, true, "S", false, "ProcessImageAndDrawResults"));
            }
        } else if (pessoas.size() > 1) {
            status(home, STATUS_MARCK.MORE_THAN_ONE_NAME_SAME_ID);
        } else if (decide("P" + pessoas.get(0))) {
            String cod = pessoas.get(0);
            app.myPrintLog("minha", getClass().getSimpleName(), "reconhece", "COLABORADOR=" + cod + " SIMILARIDADE=" + similares.get(0).getSimilaridade(), true, home, false, Log.DEBUG);
            home.REALIZING_MARCK = true;
            mHandler.post(() -> home.eaFaceOrQrCodeValidated(cod, KIND_MARCK.FACIAL));
        }
    }

    // Saves the frame as f<slot>_<code>.jpg with its template for the save button of the slot.
    private void cadastra(CadastrarFaceActivity cadastro, FSDK.HImage imagem) {
        if (!decide("FACE")) {
            return;
        }
        String pasta = String.valueOf(cadastro.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        String nome = "f" + mButtonCadFace.getTag() + "_" + mCodPedestre + ".jpg";
        File foto = new File(pasta, nome);
        FSDK.FSDK_FaceTemplate template = new FSDK.FSDK_FaceTemplate();
        if (FSDK.GetFaceTemplate(imagem, template) != FSDK.FSDKE_OK || FSDK.SaveImageToFile(imagem, foto.getAbsolutePath()) != FSDK.FSDKE_OK) {
            app.myPrintLog("minha", getClass().getSimpleName(), "cadastra", "FALHA AO CAPTURAR " + nome, true, cadastro, false, Log.ERROR);
            STOPPING = 0;
            return;
        }
        ObjCadastroFace cadastroFace = new ObjCadastroFace();
        cadastroFace.setPathFace(pasta);
        cadastroFace.setNameFace(nome);
        cadastroFace.setBtnExcFace(mButtonExcFace);
        cadastroFace.setmCodPedestre(mCodPedestre);
        cadastroFace.setTemplate(template);
        cadastro.objCadastroFace = cadastroFace;
        cadastro.fileAtual = foto.getAbsolutePath();
        app.myPrintLog("minha", getClass().getSimpleName(), "cadastra", "FACE CAPTURADA " + nome, true, cadastro, false, Log.DEBUG);
        Button botao = mButtonCadFace;
        ImageView img = mImgFace;
        mHandler.post(() -> {
            try (FileInputStream in = new FileInputStream(foto)) {
                if (img != null) {
                    img.setImageBitmap(BitmapFactory.decodeStream(in));
                }
            } catch (Exception e) {
                app.myPrintLog("minha", getClass().getSimpleName(), "cadastra", e.getMessage(), true, cadastro, false, Log.ERROR);
            }
            cadastro.ajustaBotoes(botao, R.string.gravar, true);
        });
    }

    // NV21: the Y plane, then V and U interleaved for each 2x2 block (BT.601, video range).
    private void nv21ParaRgb() {
        int w = mImageWidth, h = mImageHeight;
        for (int j = 0, p = 0; j < h; j++) {
            int uv = w * h + (j >> 1) * w, u = 0, v = 0;
            for (int i = 0; i < w; i++, p++) {
                if ((i & 1) == 0) {
                    v = (mYUVData[uv++] & 0xFF) - 128;
                    u = (mYUVData[uv++] & 0xFF) - 128;
                }
                int y = 1192 * Math.max(0, (mYUVData[p] & 0xFF) - 16);
                mRGBData[3 * p] = (byte) Math.max(0, Math.min(255, (y + 1634 * v) >> 10));
                mRGBData[3 * p + 1] = (byte) Math.max(0, Math.min(255, (y - 833 * v - 400 * u) >> 10));
                mRGBData[3 * p + 2] = (byte) Math.max(0, Math.min(255, (y + 2066 * u) >> 10));
            }
        }
    }
}
