/*
 * Never enlarges: the smaller of the two ratios scales both sides. For example, 4000 x 3000 into
 * 1000 x 1000 gives 0.25, so 1000 x 750; at a scale of 1 or more the same bitmap returns.
 */
package com.smart.android.smartcolor.modules;

import android.graphics.Bitmap;

// Scales a picture down to fit a width and height, keeping its proportions.
public class PictureCompressUtil {
    public Bitmap ratio(Bitmap image, int width, int height) {
        if (image == null) return null;
        float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
        if (scale >= 1) return image;
        return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
    }
}
