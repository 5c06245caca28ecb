/*
 * Groups what is needed to show and manage one registered face: its file path and display name,
 * the Button tied to it, the owning mCodPedestre and a Luxand FSDK face template.
 */
package br.com.cyrivel.multipontomobile.Model;

import android.widget.Button;

import com.luxand.FSDK;

public class ObjCadastroFace {
    private String pathFace;
    private String nameFace; //Nome para o arquivo para visualização
    /**
     * Holds a reference to a live view, so keeping this object longer than its screen also keeps
     * that Button reachable.
     */
    private Button btnExcFace;
    private String mCodPedestre;
    private FSDK.FSDK_FaceTemplate template;


    public String getPathFace() {
        return pathFace;
    }

    public void setPathFace(String pathFace) {
        this.pathFace = pathFace;
    }

    public String getNameFace() {
        return nameFace;
    }

    public void setNameFace(String nameFace) {
        this.nameFace = nameFace;
    }

    public Button getBtnExcFace() {
        return btnExcFace;
    }

    public void setBtnExcFace(Button btnExcFace) {
        this.btnExcFace = btnExcFace;
    }

    public String getmCodPedestre() {
        return mCodPedestre;
    }

    public void setmCodPedestre(String mCodPedestre) {
        this.mCodPedestre = mCodPedestre;
    }

    public FSDK.FSDK_FaceTemplate getTemplate() {
        return template;
    }

    public void setTemplate(FSDK.FSDK_FaceTemplate template) {
        this.template = template;
    }
}
