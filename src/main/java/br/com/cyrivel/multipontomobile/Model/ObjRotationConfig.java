/*
 * Holds the screen rotation both as an int and in degrees, plus whether a captured image is
 * mirrored and its rotation, all set and read through plain accessors.
 */
package br.com.cyrivel.multipontomobile.Model;

public class ObjRotationConfig {

    /**
     * The int fields start at 99 rather than Java's default 0, so a read before any setter returns
     * 99. The mirror flag starts false.
     */
    int screen_rotation_int  = 99;
    int screen_rotation_degrees = 99;

    boolean image_captured_mirror = false;
    int image_captured_rotation = 99;

    public int getScreen_rotation_int() {
        return screen_rotation_int;
    }

    public void setScreen_rotation_int(int screen_rotation_int) {
        this.screen_rotation_int = screen_rotation_int;
    }

    public int getScreen_rotation_degrees() {
        return screen_rotation_degrees;
    }

    public void setScreen_rotation_degrees(int screen_rotation_degrees) {
        this.screen_rotation_degrees = screen_rotation_degrees;
    }

    public boolean isImage_captured_mirror() {
        return image_captured_mirror;
    }

    public void setImage_captured_mirror(boolean image_captured_mirror) {
        this.image_captured_mirror = image_captured_mirror;
    }

    public int getImage_captured_rotation() {
        return image_captured_rotation;
    }

    public void setImage_captured_rotation(int image_captured_rotation) {
        this.image_captured_rotation = image_captured_rotation;
    }

}
