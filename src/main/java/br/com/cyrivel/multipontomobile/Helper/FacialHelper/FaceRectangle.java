/*
 * Holds a face's bounding box as two corner points, in pixels measured from the top-left corner of
 * the camera image.
 */
package br.com.cyrivel.multipontomobile.Helper.FacialHelper;

public class FaceRectangle {
    /**
     * All four coordinates specify the rectangle boundary in pixels relative to the topLeft position
     * of the original camera image.
     */
    public int x1;//topLeftX
    public int y1;//topLeftY
    public int x2;//bottomRightX
    public int y2;//bottomRightY
}
