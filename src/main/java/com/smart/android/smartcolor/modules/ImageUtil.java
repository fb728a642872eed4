/*
 * Share-ready pictures are built by copying the source and drawing text, a mark or a QR strip onto
 * the copy, so callers keep their original; sizes given in dp go through dp2px. Saving goes either
 * to a cache file, whose path is returned, or into the system gallery with a toast.
 * convertViewToBitmap captures a laid-out view, and viewBigImage shows a file path directly or
 * loads a web address through AsyncImageLoader.
 */
package com.smart.android.smartcolor.modules;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;

import java.io.File;
import java.io.FileOutputStream;

// Picture helpers for sharing: text and picture marks, a QR code strip, saving, showing full screen.
public class ImageUtil {

    /**
     * Multiplies by screen density and adds 0.5 before truncating, which rounds to the nearest
     * pixel. For example, 10 dp at density 2.75 is 27.5 + 0.5, giving 28.
     */
    private static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Saves the picture as a JPEG named name + ".jpg" in the app's cache folder; null when it fails.
     */
    public static String saveImageToLocal(Bitmap bitmap, String name) {
        if (bitmap == null) return null;
        Context context = MyApp.getInstance();
        // Prefers the external cache folder and falls back to the internal one when external
        // storage is unavailable; a file with the same name is overwritten.
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File file = new File(dir, name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG setting; a failed compress returns null instead of
            // the path.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) return null;
            return file.getAbsolutePath();
        } catch (Exception e) {
            Utility.mylog("saveImageToLocal: " + e.getMessage());
            return null;
        }
    }

    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        String uri = null;
        if (bitmap != null) {
            try {
                // insertImage returns the new image's URI as text, or null when the insert fails;
                // the current time in the title keeps titles distinct.
                uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                        "smartcolor_" + System.currentTimeMillis(), null);
            } catch (Exception e) {
                Utility.mylog("saveImageToGallery: " + e.getMessage());
            }
        }
        // The toast reports success only when a URI came back, so a null bitmap or any failure
        // shows the failure message.
        ToastUtility.showShort(uri != null ? "图片已保存到相册" : "保存图片到相册失败");
    }

    /**
     * Shows a local file or a web picture full screen; a tap closes it.
     */
    public static void viewBigImage(Context context, String url) {
        if (Utility.isObjectNull(url)) return;
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(imageView);
        // A path that exists on disk is decoded directly. Anything else is treated as a web
        // address and loaded in the background while the dialog is already showing.
        if (new File(url).exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(url));
        } else {
            new AsyncImageLoader(context).downloadImage(url, 0, true, (bitmap, position) -> {
                if (bitmap != null) imageView.setImageBitmap(bitmap);
            });
        }
        dialog.show();
    }

    /**
     * Writes one line of text (size and paddings in dp) at the picture's bottom right, on a copy.
     */
    public static Bitmap drawTextToRightBottom(Context context, Bitmap bitmap, String text, int size, int color, int paddingRight, int paddingBottom) {
        if (bitmap == null) return null;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(dp2px(context, size));
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // x places the text's right edge paddingRight dp from the right side, and the baseline is
        // raised by the descent so letters below the line stay above paddingBottom. For example,
        // with a 1000 px wide picture, 200 px of text and 10 dp at density 2, x = 1000 - 200 - 20
        // = 780.
        new Canvas(result).drawText(text, result.getWidth() - getTextWidth(paint, text) - dp2px(context, paddingRight),
                result.getHeight() - dp2px(context, paddingBottom) - paint.descent(), paint);
        return result;
    }

    public static Bitmap createWaterMaskRightTop(Context context, Bitmap src, Bitmap watermark, int paddingRight, int paddingTop) {
        // With either picture missing, src itself comes back, not a copy.
        if (src == null || watermark == null) return src;
        // The mark is drawn unscaled; a mark wider than src minus the padding gets a negative left
        // and is cut off at the left edge.
        return createWaterMask(src, watermark, src.getWidth() - watermark.getWidth() - dp2px(context, paddingRight), dp2px(context, paddingTop));
    }

    public static Bitmap createWaterMaskLeftTop(Context context, Bitmap src, Bitmap watermark, int paddingLeft, int paddingTop) {
        if (src == null || watermark == null) return src;
        return createWaterMask(src, watermark, dp2px(context, paddingLeft), dp2px(context, paddingTop));
    }

    private static Bitmap createWaterMask(Bitmap src, Bitmap watermark, int left, int top) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawBitmap(watermark, left, top, null);
        return result;
    }

    /**
     * Adds a white strip under the picture holding a QR code of the url and a hint to scan it.
     */
    public static Bitmap getQcCodePic(Context context, String url, Bitmap bitmap) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        // For width 1080 the code is 270 px square with 27 px padding, so the result stays 1080
        // wide and grows 324 px taller. Pictures under 40 px wide get no padding.
        int qrSize = Math.max(width / 4, 1);
        int padding = width / 40;
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bitmap qrCode = ClassFun.getInstance().createQRCodeWithLogo(url, qrSize, logo);
        // Without a QR code the original picture comes back unchanged.
        if (qrCode == null) return bitmap;
        Bitmap result = Bitmap.createBitmap(width, bitmap.getHeight() + qrSize + 2 * padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // White fills the strip and also shows through transparent parts of the picture drawn over
        // it.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        int left = width - qrSize - padding, top = bitmap.getHeight() + padding;
        canvas.drawBitmap(qrCode, null, new Rect(left, top, left + qrSize, top + qrSize), null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setTextSize(Math.max(qrSize / 8f, 1));
        // The hint starts at the left padding with its baseline halfway down the QR code, in a
        // size one eighth of the code's side.
        canvas.drawText("长按识别二维码", padding, bitmap.getHeight() + padding + qrSize / 2f, paint);
        return result;
    }

    public static int getTextWidth(Paint paint, String text) {
        if (text == null) return 0;
        // Rounded up so the space reserved for the text is never narrower than what is drawn.
        return (int) Math.ceil(paint.measureText(text));
    }

    public static Bitmap convertViewToBitmap(View view) {
        // A view that is not yet laid out has zero size and gives null; otherwise the view draws
        // itself as it currently looks, background included.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
