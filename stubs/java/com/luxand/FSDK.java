/*
 * SKELETON (to be replaced): stand-in for the face SDK's Java wrapper, which no registry serves.
 */
package com.luxand;

public class FSDK {
    public static final int FSDKE_OK = 0;

    public static class HImage {
    }

    public static class FSDK_FaceTemplate {
        public byte[] template;
    }

    public static int CreateEmptyImage(HImage image) {
        return FSDKE_OK;
    }

    public static int LoadImageFromFile(HImage image, String path) {
        return -1;
    }

    public static int GetFaceTemplate(HImage image, FSDK_FaceTemplate template) {
        return -1;
    }

    public static int FreeImage(HImage image) {
        return FSDKE_OK;
    }
}
