/*
 * Static bitmap steps that the simulations chain together: multiply a colour layer onto shading,
 * brighten, clip to a path, stack layers, and resize or crop. Each step draws into a fresh
 * ARGB_8888 bitmap rather than changing its inputs. ResizeImage hands back the same instance when
 * no scaling is needed, and null inputs give null.
 */
package com.smart.android.smartcolor.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.List;

// Bitmap steps for the colour simulations: multiply, lighten, overlay, clip to a path, resize, crop.
public class ImageHander {
    /**
     * Width cap in pixels for ResizeImage; pictures at or below it pass through unchanged.
     */
    private static final int MAX_WIDTH = 1080;

    // Multiplies the shading picture by the colour layer; the result keeps both pictures' transparency.
    public static Bitmap SetMultiply(Context context, Bitmap light, Bitmap color) {
        if (light == null || color == null) return null;
        int w = light.getWidth(), h = light.getHeight();
        // Pixels are paired by index, so the colour layer is first scaled to the shading picture's
        // size, which decides the output size.
        if (color.getWidth() != w || color.getHeight() != h) {
            color = Bitmap.createScaledBitmap(color, w, h, true);
        }
        int[] a = new int[w * h];
        int[] b = new int[w * h];
        light.getPixels(a, 0, w, 0, 0, w, h);
        color.getPixels(b, 0, w, 0, 0, w, h);
        for (int i = 0; i < a.length; i++) {
            int p = a[i], q = b[i];
            // Each channel, alpha included, is the product of both values over 255 with integer
            // division. For example, red 200 and 128 give 25600/255 = 100. A value of 255 leaves
            // the other value unchanged, and 0 gives 0.
            int al = (p >>> 24) * (q >>> 24) / 255;
            int r = ((p >> 16) & 0xff) * ((q >> 16) & 0xff) / 255;
            int g = ((p >> 8) & 0xff) * ((q >> 8) & 0xff) / 255;
            int bl = (p & 0xff) * (q & 0xff) / 255;
            a[i] = (al << 24) | (r << 16) | (g << 8) | bl;
        }
        return Bitmap.createBitmap(a, w, h, Bitmap.Config.ARGB_8888);
    }

    // Draws the top picture, stretched to the base's size, over a copy of the base.
    public static Bitmap SetImageOverlay(Context context, Bitmap base, Bitmap top) {
        if (base == null || top == null) return null;
        // A mutable copy is needed because a Canvas can only draw into a mutable bitmap.
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        // A null source rect takes all of top, and the destination rect stretches it to the base
        // size; the filter flag smooths that scaling.
        new Canvas(result).drawBitmap(top, null, new Rect(0, 0, result.getWidth(), result.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    // Lifts the brightness by a fifth to make up for the darkening of the multiply step.
    public static Bitmap SetImageLight(Context context, Bitmap bitmap) {
        if (bitmap == null) return null;
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Red, green and blue are multiplied by 1.2 and clamped, so 200 becomes 240 while 220
        // would give 264 and stops at 255; alpha keeps a factor of 1.
        matrix.setScale(1.2f, 1.2f, 1.2f, 1f);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    // Keeps only the part of the picture inside the path; the rest is transparent.
    public static Bitmap CreateMultiAnglePic(Bitmap bitmap, Path path) {
        if (bitmap == null || path == null) return null;
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The path is in the bitmap's own pixel coordinates, since the picture is drawn at 0,0
        // with no transform.
        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    // Stacks the pictures, first at the bottom, on a transparent picture of the given size.
    public static Bitmap DrawImage(List<Bitmap> bitmaps, int width, int height) {
        if (bitmaps == null || bitmaps.isEmpty()) return null;
        // Width and height must be positive for createBitmap; layers larger than that are cut off
        // at the right and bottom.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (Bitmap bitmap : bitmaps) {
            // Layers are drawn unscaled at the top-left corner in list order, so later ones cover
            // earlier ones.
            if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, null);
        }
        return result;
    }

    // Scales a picture wider than 1080 px down to 1080 px, keeping its proportions.
    public static Bitmap ResizeImage(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= MAX_WIDTH) return bitmap;
        // Integer math keeps the ratio: 2160 x 1440 gives 1440 * 1080 / 2160 = 720. Math.max keeps
        // a very flat picture at least 1 px high.
        int height = Math.max(1, bitmap.getHeight() * MAX_WIDTH / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, height, true);
    }

    /**
     * Copies the given rectangle of the picture. A rectangle outside the picture's bounds, or one
     * with no size, makes createBitmap throw, and that becomes null.
     */
    public static Bitmap ImageCropWithRect(Bitmap bitmap, int x, int y, int width, int height) {
        if (bitmap == null) return null;
        try {
            return Bitmap.createBitmap(bitmap, x, y, width, height);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
