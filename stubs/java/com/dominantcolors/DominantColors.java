// Stand-in for DominantColors (com.dominantcolors): scaling, and a small k-means over the pixels giving the dominant colours.
package com.dominantcolors;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DominantColors {

    private static final int MAX_SAMPLES = 20000;

    /** Scales the bitmap so that its longer side is size pixels. */
    public static Bitmap resizeToFitInSquare(Bitmap bitmap, int size) {
        if (bitmap == null || size <= 0) return bitmap;
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Clusters the pixels into at most k colours; each comes with its share in percent, largest first. */
    static DominantColor[] compute(Bitmap bitmap, int k) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] all = new int[w * h];
        bitmap.getPixels(all, 0, w, 0, 0, w, h);
        int step = Math.max(1, all.length / MAX_SAMPLES);
        int n = (all.length + step - 1) / step;
        int[] px = new int[n];
        for (int i = 0; i < n; i++) px[i] = all[i * step];
        // Farthest-point start: each next centre is the sample farthest from the centres so far; no new centre once all are covered.
        float[][] c = new float[Math.max(1, Math.min(k, n))][];
        float[] near = new float[n];
        Arrays.fill(near, Float.MAX_VALUE);
        int p = px[0];
        k = 0;
        while (k < c.length) {
            c[k++] = new float[]{Color.red(p), Color.green(p), Color.blue(p)};
            float farD = 0;
            for (int i = 0; i < n; i++) {
                float dr = Color.red(px[i]) - c[k - 1][0], dg = Color.green(px[i]) - c[k - 1][1], db = Color.blue(px[i]) - c[k - 1][2];
                near[i] = Math.min(near[i], dr * dr + dg * dg + db * db);
                if (near[i] > farD) { farD = near[i]; p = px[i]; }
            }
            if (farD == 0) break;
        }
        int[] label = new int[n];
        int[] count = new int[k];
        for (int iter = 0; iter < 12; iter++) {
            boolean moved = false;
            for (int i = 0; i < n; i++) {
                int r = Color.red(px[i]), g = Color.green(px[i]), b = Color.blue(px[i]), best = 0;
                float bestD = Float.MAX_VALUE;
                for (int j = 0; j < k; j++) {
                    float dr = r - c[j][0], dg = g - c[j][1], db = b - c[j][2], d = dr * dr + dg * dg + db * db;
                    if (d < bestD) { bestD = d; best = j; }
                }
                if (label[i] != best || iter == 0) moved = true;
                label[i] = best;
            }
            float[][] sum = new float[k][3];
            Arrays.fill(count, 0);
            for (int i = 0; i < n; i++) {
                int j = label[i];
                sum[j][0] += Color.red(px[i]);
                sum[j][1] += Color.green(px[i]);
                sum[j][2] += Color.blue(px[i]);
                count[j]++;
            }
            for (int j = 0; j < k; j++) {
                if (count[j] > 0) for (int x = 0; x < 3; x++) c[j][x] = sum[j][x] / count[j];
            }
            if (!moved) break;
        }
        List<DominantColor> out = new ArrayList<>();
        for (int j = 0; j < k; j++) {
            if (count[j] == 0) continue;
            out.add(new DominantColor(Color.rgb(Math.round(c[j][0]), Math.round(c[j][1]), Math.round(c[j][2])), count[j] * 100f / n));
        }
        out.sort((a, b) -> Float.compare(b.percentage, a.percentage));
        return out.toArray(new DominantColor[0]);
    }
}
