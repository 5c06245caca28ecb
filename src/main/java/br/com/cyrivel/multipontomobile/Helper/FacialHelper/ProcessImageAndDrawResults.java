/*
 * SKELETON (to be replaced).
 */
package br.com.cyrivel.multipontomobile.Helper.FacialHelper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import br.com.cyrivel.multipontomobile.Model.ObjRotationConfig;

public class ProcessImageAndDrawResults extends View {
    public ObjRotationConfig objRotationConfig;
    public int STOPPING;
    public float matchingThreShold;
    public byte[] mYUVData, mRGBData;
    public int rotationScreenInt, rotationScreenDegrees, mImageWidth, mImageHeight;
    public Button mButtonCadFace, mButtonExcFace;
    public ImageView mImgFace;

    public ProcessImageAndDrawResults(Activity activity, Context context, float density, boolean recognition, String codPedestre) {
        super(context);
    }
}
