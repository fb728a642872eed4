// Stand-in for DominantColorsTask (com.dominantcolors): computes a bitmap's dominant colours off the main thread and reports them.
package com.dominantcolors;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class DominantColorsTask extends AsyncTask<Bitmap, Void, DominantColor[]> {

    public interface ColorsListener {
        void onPreExecute();

        void onPostExecute(DominantColor[] colors);
    }

    private final ColorsListener listener;
    private final int numColors;

    public DominantColorsTask(ColorsListener listener, int numColors) {
        this.listener = listener;
        this.numColors = numColors;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected DominantColor[] doInBackground(Bitmap... bitmaps) {
        return DominantColors.compute(bitmaps[0], numColors);
    }

    @Override
    protected void onPostExecute(DominantColor[] colors) {
        listener.onPostExecute(colors);
    }
}
