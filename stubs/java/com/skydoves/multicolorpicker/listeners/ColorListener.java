// Stand-in for ColorListener (com.skydoves.multicolorpicker.listeners): told the colour under a moved selector.
package com.skydoves.multicolorpicker.listeners;

import com.skydoves.multicolorpicker.ColorEnvelope;

public interface ColorListener {
    void onColorSelected(ColorEnvelope colorEnvelope);
}
