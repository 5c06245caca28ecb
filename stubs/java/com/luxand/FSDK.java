/*
 * Stand-in for the face SDK's Java wrapper, which no package registry serves. It
 * has only the calls this app makes, written from those calls. ActivateLibrary is the licence check
 * and always refuses: there is no key. Every other call works on the pixels it is given, activated
 * or not. Images are RGB24 buffers. A face is a connected region that stands out from the
 * background, which is estimated from the border of the image; more than one region means more
 * than one face. A template describes the largest face in a box of two standard deviations around
 * the centre of its pixels: the box's height/width ratio and, on an 8x8 grid, how much of each
 * cell is face and the mean colour of those face pixels; it is padded with zeros to TEMPLATE_SIZE.
 * Similarity is 1 / (1 + (d / 0.3)^2) for the RMS distance d of two descriptors (1 when equal).
 * Liveness, when it is on, compares the face's square with the same square of the frame judged
 * before: a mean change under one colour level is a picture, more is a live face, and a face that
 * can't be compared (no frame before, another size of frame, or the face moved or resized by more
 * than a quarter of its width) is undetermined.
 */
package com.luxand;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FSDK {
    public static final int FSDKE_OK = 0, FSDKE_NOT_ACTIVATED = -2, FSDKE_INVALID_ARGUMENT = -4,
            FSDKE_IO_ERROR = -5, FSDKE_FACE_NOT_FOUND = -7, FSDKE_NOT_ENABLED = -8;
    static final int TEMPLATE_SIZE = 1040, GRID = 8, CELLS = 160;
    public static final int FSDK_LIVENESS_FAKE = 0, FSDK_LIVENESS_REAL = 1, FSDK_LIVENESS_UNDEFINED = 2;
    // Minimum face area in 1/200 of the image (1 to 5), see SetFaceDetectionThreshold.
    private static int detectionThreshold = 1;
    private static boolean livenessDetection = true;
    // The frame and face that GetFaceLiveness judged last.
    private static HImage lastImage;
    private static TFacePosition lastFace;

    public static class HImage {
        int w, h;
        byte[] rgb;
    }

    public static class FSDK_FaceTemplate {
        public byte[] template = new byte[TEMPLATE_SIZE];
    }

    public static class FSDK_IMAGEMODE {
        public static final int FSDK_IMAGE_COLOR_24BIT = 1;
        public int mode;
    }

    public static class TFacePosition {
        public int xc, yc, w;
        public double angle;
    }

    public static class TFaces {
        public TFacePosition[] faces = new TFacePosition[0];
    }

    public static int ActivateLibrary(String licenseKey) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int Initialize() {
        return FSDKE_OK;
    }

    public static int CreateEmptyImage(HImage image) {
        image.w = image.h = 0;
        image.rgb = new byte[0];
        return FSDKE_OK;
    }

    public static int FreeImage(HImage image) {
        image.w = image.h = 0;
        image.rgb = null;
        return FSDKE_OK;
    }

    public static int LoadImageFromBuffer(HImage image, byte[] buffer, int width, int height, int scanLine, FSDK_IMAGEMODE imageMode) {
        if (imageMode == null || imageMode.mode != FSDK_IMAGEMODE.FSDK_IMAGE_COLOR_24BIT || buffer == null || width <= 0 || height <= 0
                || scanLine < width * 3 || buffer.length < scanLine * (height - 1) + width * 3) {
            return FSDKE_INVALID_ARGUMENT;
        }
        image.w = width;
        image.h = height;
        image.rgb = new byte[width * height * 3];
        for (int y = 0; y < height; y++) {
            System.arraycopy(buffer, y * scanLine, image.rgb, y * width * 3, width * 3);
        }
        return FSDKE_OK;
    }

    public static int LoadImageFromFile(HImage image, String fileName) {
        Bitmap bitmap;
        try (FileInputStream in = new FileInputStream(fileName)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return FSDKE_IO_ERROR;
        }
        if (bitmap == null) {
            return FSDKE_IO_ERROR;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        image.w = w;
        image.h = h;
        image.rgb = new byte[w * h * 3];
        for (int i = 0; i < px.length; i++) {
            image.rgb[3 * i] = (byte) (px[i] >> 16);
            image.rgb[3 * i + 1] = (byte) (px[i] >> 8);
            image.rgb[3 * i + 2] = (byte) px[i];
        }
        return FSDKE_OK;
    }

    // Always written as JPEG (quality 100), the only kind of file the app saves.
    public static int SaveImageToFile(HImage image, String fileName) {
        if (image.rgb == null || image.w == 0) {
            return FSDKE_INVALID_ARGUMENT;
        }
        int[] px = new int[image.w * image.h];
        for (int i = 0; i < px.length; i++) {
            px[i] = 0xFF000000 | (unsigned(image.rgb, 3 * i) << 16) | (unsigned(image.rgb, 3 * i + 1) << 8) | unsigned(image.rgb, 3 * i + 2);
        }
        Bitmap bitmap = Bitmap.createBitmap(px, image.w, image.h, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out) ? FSDKE_OK : FSDKE_IO_ERROR;
        } catch (Exception e) {
            return FSDKE_IO_ERROR;
        }
    }

    // multiplier x 90 degrees: 1 clockwise, -1 counter-clockwise, 2 half a turn.
    public static int RotateImage90(HImage source, int multiplier, HImage destination) {
        if (source.rgb == null) {
            return FSDKE_INVALID_ARGUMENT;
        }
        int q = ((multiplier % 4) + 4) % 4, w = source.w, h = source.h, nw = q % 2 == 0 ? w : h;
        byte[] out = new byte[source.rgb.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int nx = q == 0 ? x : q == 1 ? h - 1 - y : q == 2 ? w - 1 - x : y;
                int ny = q == 0 ? y : q == 1 ? x : q == 2 ? h - 1 - y : w - 1 - x;
                System.arraycopy(source.rgb, (y * w + x) * 3, out, (ny * nw + nx) * 3, 3);
            }
        }
        destination.w = nw;
        destination.h = q % 2 == 0 ? h : w;
        destination.rgb = out;
        return FSDKE_OK;
    }

    public static int MirrorImage(HImage image, boolean useVerticalMirroringInsteadOfHorizontal) {
        if (image.rgb == null) {
            return FSDKE_INVALID_ARGUMENT;
        }
        byte[] out = new byte[image.rgb.length];
        for (int y = 0; y < image.h; y++) {
            for (int x = 0; x < image.w; x++) {
                int sx = useVerticalMirroringInsteadOfHorizontal ? x : image.w - 1 - x;
                int sy = useVerticalMirroringInsteadOfHorizontal ? image.h - 1 - y : y;
                System.arraycopy(image.rgb, (sy * image.w + sx) * 3, out, (y * image.w + x) * 3, 3);
            }
        }
        image.rgb = out;
        return FSDKE_OK;
    }

    // 1 finds faces from 0.5% of the image area up, each step up asks for 0.5% more.
    public static int SetFaceDetectionThreshold(int threshold) {
        if (threshold < 1 || threshold > 5) {
            return FSDKE_INVALID_ARGUMENT;
        }
        detectionThreshold = threshold;
        return FSDKE_OK;
    }

    public static int SetLivenessDetection(boolean enabled) {
        livenessDetection = enabled;
        return FSDKE_OK;
    }

    // FSDKE_NOT_ENABLED while liveness is off; otherwise liveness[0] gets one of FSDK_LIVENESS_*.
    public static int GetFaceLiveness(HImage image, TFacePosition face, int[] liveness) {
        if (!livenessDetection) {
            return FSDKE_NOT_ENABLED;
        }
        if (image == null || image.rgb == null || face == null || liveness == null || liveness.length < 1) {
            return FSDKE_INVALID_ARGUMENT;
        }
        HImage before = lastImage;
        TFacePosition was = lastFace;
        lastImage = new HImage();
        lastImage.w = image.w;
        lastImage.h = image.h;
        lastImage.rgb = image.rgb.clone();
        lastFace = face;
        if (before == null || before.w != image.w || before.h != image.h
                || Math.hypot(face.xc - was.xc, face.yc - was.yc) > face.w / 4.0 || Math.abs(face.w - was.w) > face.w / 4.0) {
            liveness[0] = FSDK_LIVENESS_UNDEFINED;
            return FSDKE_OK;
        }
        long change = 0, n = 0;
        for (int y = Math.max(0, face.yc - face.w / 2); y < Math.min(image.h, face.yc + face.w / 2); y++) {
            for (int x = Math.max(0, face.xc - face.w / 2); x < Math.min(image.w, face.xc + face.w / 2); x++) {
                for (int c = 0, p = (y * image.w + x) * 3; c < 3; c++, n++) {
                    change += Math.abs(unsigned(image.rgb, p + c) - unsigned(before.rgb, p + c));
                }
            }
        }
        liveness[0] = n == 0 ? FSDK_LIVENESS_UNDEFINED : change < n ? FSDK_LIVENESS_FAKE : FSDK_LIVENESS_REAL;
        return FSDKE_OK;
    }

    public static int DetectMultipleFaces(HImage image, TFaces faces) {
        Detection d = detect(image);
        if (d == null) {
            return FSDKE_INVALID_ARGUMENT;
        }
        faces.faces = new TFacePosition[d.boxes.size()];
        for (int i = 0; i < faces.faces.length; i++) {
            double[] b = d.boxes.get(i);
            TFacePosition p = faces.faces[i] = new TFacePosition();
            p.xc = (int) Math.round((b[0] + b[2]) / 2);
            p.yc = (int) Math.round((b[1] + b[3]) / 2);
            p.w = (int) Math.round(b[2] - b[0]);
        }
        return faces.faces.length > 0 ? FSDKE_OK : FSDKE_FACE_NOT_FOUND;
    }

    public static int GetFaceTemplate(HImage image, FSDK_FaceTemplate faceTemplate) {
        Detection d = detect(image);
        if (d == null || faceTemplate == null) {
            return FSDKE_INVALID_ARGUMENT;
        }
        if (d.boxes.isEmpty()) {
            return FSDKE_FACE_NOT_FOUND;
        }
        double[] b = d.boxes.get(0);
        double bw = b[2] - b[0], bh = b[3] - b[1];
        // Each pixel is shared between the four nearest cell centres (bilinear weights), so the
        // descriptor changes smoothly when the face moves by a pixel or is seen at another size.
        double[] sum = new double[GRID * GRID * 4], n = new double[GRID * GRID];
        for (int y = Math.max(0, (int) b[1]); y < Math.min(image.h, b[3]); y++) {
            double fy = (y + 0.5 - b[1]) * GRID / bh - 0.5;
            int cy = (int) Math.floor(fy);
            for (int x = Math.max(0, (int) b[0]); x < Math.min(image.w, b[2]); x++) {
                double fx = (x + 0.5 - b[0]) * GRID / bw - 0.5;
                int cx = (int) Math.floor(fx), p = (y * image.w + x) * 3;
                if (fx < -0.5 || fy < -0.5 || fx > GRID - 0.5 || fy > GRID - 0.5) {
                    continue;
                }
                boolean face = d.isFace(image.rgb, p);
                for (int k = 0; k < 4; k++) {
                    int gx = Math.max(0, Math.min(GRID - 1, cx + k % 2)), gy = Math.max(0, Math.min(GRID - 1, cy + k / 2));
                    double wgt = (k % 2 == 0 ? cx + 1 - fx : fx - cx) * (k / 2 == 0 ? cy + 1 - fy : fy - cy);
                    int g = gy * GRID + gx;
                    n[g] += wgt;
                    if (face) {
                        sum[4 * g] += wgt;
                        for (int c = 0; c < 3; c++) {
                            sum[4 * g + 1 + c] += wgt * unsigned(image.rgb, p + c);
                        }
                    }
                }
            }
        }
        byte[] t = new byte[TEMPLATE_SIZE];
        t[0] = 'F';
        t[1] = 'T';
        t[2] = GRID;
        t[3] = (byte) Math.min(255, Math.round(bh * 64.0 / bw));
        for (int k = 0; k < GRID * GRID; k++) {
            t[4 + 4 * k] = (byte) Math.round(255 * sum[4 * k] / Math.max(1e-9, n[k]));
            for (int c = 1; c < 4; c++) {
                t[4 + 4 * k + c] = (byte) Math.round(sum[4 * k + c] / Math.max(1e-9, sum[4 * k]));
            }
        }
        faceTemplate.template = t;
        return FSDKE_OK;
    }

    // Colour differences count in proportion to how much of the cell is face in both templates.
    public static int MatchFaces(FSDK_FaceTemplate faceTemplate1, FSDK_FaceTemplate faceTemplate2, float[] similarity) {
        byte[] a = faceTemplate1 == null ? null : faceTemplate1.template, b = faceTemplate2 == null ? null : faceTemplate2.template;
        if (a == null || b == null || a.length < TEMPLATE_SIZE || b.length < TEMPLATE_SIZE || a[0] != 'F' || b[0] != 'F' || a[1] != 'T' || b[1] != 'T'
                || a[2] != GRID || b[2] != GRID || similarity == null || similarity.length < 1) {
            return FSDKE_INVALID_ARGUMENT;
        }
        double d = Math.pow((unsigned(a, 3) - unsigned(b, 3)) / 64.0, 2);
        for (int k = 0; k < GRID * GRID; k++) {
            int i = 4 + 4 * k;
            double fa = unsigned(a, i) / 255.0, fb = unsigned(b, i) / 255.0, colour = 0;
            for (int c = 1; c < 4; c++) {
                colour += Math.pow((unsigned(a, i + c) - unsigned(b, i + c)) / 255.0, 2);
            }
            d += Math.pow(fa - fb, 2) + Math.min(fa, fb) * colour / 3;
        }
        d = Math.sqrt(d / (GRID * GRID + 1));
        similarity[0] = (float) (1 / (1 + Math.pow(d / 0.3, 2)));
        return FSDKE_OK;
    }

    private static int unsigned(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    private static final class Detection {
        final int[] bg = new int[3];
        int limit;
        final List<double[]> boxes = new ArrayList<>();

        boolean isFace(byte[] rgb, int p) {
            return Math.abs(unsigned(rgb, p) - bg[0]) + Math.abs(unsigned(rgb, p + 1) - bg[1]) + Math.abs(unsigned(rgb, p + 2) - bg[2]) > limit;
        }
    }

    /*
     * The image is read as cells of s x s pixels (about CELLS across). The background is the
     * per-channel median of the border cells, and a cell or pixel is face when its colour is
     * farther from it than 48 plus three times the mean distance of the border cells. Connected
     * face cells form a region; regions under the detection threshold are dropped, and each box
     * is then fitted to the face pixels around the region. Boxes come largest first.
     */
    private static Detection detect(HImage img) {
        if (img == null || img.rgb == null || img.w < 8 || img.h < 8) {
            return null;
        }
        int s = Math.max(1, Math.max(img.w, img.h) / CELLS), gw = img.w / s, gh = img.h / s;
        byte[] cell = new byte[gw * gh * 3];
        for (int cy = 0; cy < gh; cy++) {
            for (int cx = 0; cx < gw; cx++) {
                for (int c = 0; c < 3; c++) {
                    int sum = 0;
                    for (int y = cy * s; y < cy * s + s; y++) {
                        for (int x = cx * s; x < cx * s + s; x++) {
                            sum += unsigned(img.rgb, (y * img.w + x) * 3 + c);
                        }
                    }
                    cell[(cy * gw + cx) * 3 + c] = (byte) (sum / (s * s));
                }
            }
        }
        List<Integer> border = new ArrayList<>();
        for (int i = 0; i < gw * gh; i++) {
            if (i % gw == 0 || i % gw == gw - 1 || i < gw || i >= gw * (gh - 1)) {
                border.add(i);
            }
        }
        Detection d = new Detection();
        for (int c = 0; c < 3; c++) {
            int[] v = new int[border.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = unsigned(cell, border.get(i) * 3 + c);
            }
            Arrays.sort(v);
            d.bg[c] = v[v.length / 2];
        }
        double spread = 0;
        for (int i : border) {
            spread += Math.abs(unsigned(cell, i * 3) - d.bg[0]) + Math.abs(unsigned(cell, i * 3 + 1) - d.bg[1]) + Math.abs(unsigned(cell, i * 3 + 2) - d.bg[2]);
        }
        d.limit = (int) (48 + 3 * spread / border.size());
        int[] label = new int[gw * gh];
        int[] stack = new int[gw * gh];
        int minCells = Math.max(4, gw * gh * detectionThreshold / 200);
        List<int[]> regions = new ArrayList<>();
        for (int start = 0; start < gw * gh; start++) {
            if (label[start] != 0 || !d.isFace(cell, start * 3)) {
                continue;
            }
            int top = 0, count = 0, x1 = gw, y1 = gh, x2 = -1, y2 = -1;
            stack[top++] = start;
            label[start] = 1;
            while (top > 0) {
                int i = stack[--top], x = i % gw, y = i / gw;
                count++;
                x1 = Math.min(x1, x);
                x2 = Math.max(x2, x);
                y1 = Math.min(y1, y);
                y2 = Math.max(y2, y);
                int[] next = {x > 0 ? i - 1 : -1, x < gw - 1 ? i + 1 : -1, y > 0 ? i - gw : -1, y < gh - 1 ? i + gw : -1};
                for (int j : next) {
                    if (j >= 0 && label[j] == 0 && d.isFace(cell, j * 3)) {
                        label[j] = 1;
                        stack[top++] = j;
                    }
                }
            }
            if (count >= minCells) {
                regions.add(new int[]{count, x1, y1, x2, y2});
            }
        }
        regions.sort((r1, r2) -> r2[0] - r1[0]);
        for (int[] r : regions) {
            double n = 0, sx = 0, sy = 0, sxx = 0, syy = 0;
            for (int y = Math.max(0, (r[2] - 1) * s); y < Math.min(img.h, (r[4] + 2) * s); y++) {
                for (int x = Math.max(0, (r[1] - 1) * s); x < Math.min(img.w, (r[3] + 2) * s); x++) {
                    if (d.isFace(img.rgb, (y * img.w + x) * 3)) {
                        n++;
                        sx += x + 0.5;
                        sy += y + 0.5;
                        sxx += (x + 0.5) * (x + 0.5);
                        syy += (y + 0.5) * (y + 0.5);
                    }
                }
            }
            double mx = sx / n, my = sy / n, dx = 2 * Math.sqrt(Math.max(1, sxx / n - mx * mx)), dy = 2 * Math.sqrt(Math.max(1, syy / n - my * my));
            d.boxes.add(new double[]{mx - dx, my - dy, mx + dx, my + dy});
        }
        return d;
    }
}
