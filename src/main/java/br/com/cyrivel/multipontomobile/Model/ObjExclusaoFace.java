/*
 * Groups one face entry for deletion: its id, the ImageView showing it, the owning codPedestre, an
 * FSDK HImage and the full file path.
 */
package br.com.cyrivel.multipontomobile.Model;

import android.widget.ImageView;

import com.luxand.FSDK;

public class ObjExclusaoFace {

    /**
     * These fields have no access modifier, so classes in the same package can read and write them
     * without the accessors.
     */
    String idFace;
    ImageView imgFace;
    String codPedestre;
    FSDK.HImage Image;
    String pathFull;

    public String getPathFull() {
        return pathFull;
    }

    public void setPathFull(String pathFull) {
        this.pathFull = pathFull;
    }


    public FSDK.HImage getImage() {
        return Image;
    }

    public void setImage(FSDK.HImage image) {
        Image = image;
    }

    public String getCodPedestre() {
        return codPedestre;
    }

    public void setCodPedestre(String codPedestre) {
        this.codPedestre = codPedestre;
    }

    public ImageView getImgFace() {
        return imgFace;
    }

    public void setImgFace(ImageView imgFace) {
        this.imgFace = imgFace;
    }

    public String getIdFace() {
        return idFace;
    }

    public void setIdFace(String idFace) {
        this.idFace = idFace;
    }
}
