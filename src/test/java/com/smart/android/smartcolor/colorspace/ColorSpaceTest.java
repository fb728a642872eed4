/*
 * Checks the colorspace classes against fixed expected numbers with explicit tolerances: Lab to
 * XYZ and LCh with a round trip, Bradford adaptation from D65 to D50, HSB and CMYK from RGB and
 * back, and the CIEDE2000, CIE94 and CMC differences. All Lab inputs come from lab(), so every
 * pair compared shares the D65 2° illuminant.
 */
package com.smart.android.smartcolor.colorspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Conversions and colour differences against published reference values. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ColorSpaceTest {
    private static LAB lab(double l, double a, double b) {
        return new LAB(Illuminant.D65_2, l, a, b);
    }

    @Test
    public void labToXyzAndLch() {
        // XYZ is expected on a 0 to 1 scale: Y of 0.2126 gives L = 116·0.2126^(1/3) − 16 ≈ 53.24.
        XYZ red = lab(53.2408, 80.0925, 67.2032).toXYZ(); // sRGB red
        assertEquals(0.4124, red.getX(), 2e-4);
        assertEquals(0.2126, red.getY(), 2e-4);
        assertEquals(0.0193, red.getZ(), 2e-4);
        // a 0, b −20 gives C = √(0² + 20²) = 20 and hue atan2(−20, 0) = −90°, which must come back
        // as 270, so hue is kept in 0 to 360.
        LCHab lch = LCHab.fromLAB(lab(50, 0, -20));
        assertEquals(20, lch.getC(), 1e-9);
        assertEquals(270, lch.getH(), 1e-9);
        LAB back = lch.toLAB();
        assertEquals(-20, back.getB(), 1e-9);
        // Equal components must give equal objects and equal hash codes.
        assertTrue(lab(50, 1, 2).equals(lab(50, 1, 2)) && lab(50, 1, 2).hashCode() == lab(50, 1, 2).hashCode());
    }

    @Test
    public void bradfordD65ToD50() {
        XYZ red = new XYZ(Illuminant.D65_2, 0.4124564, 0.2126729, 0.0193339).changeIlluminant(Illuminant.D50_2);
        assertEquals(0.4360747, red.getX(), 1e-4);
        assertEquals(0.2225045, red.getY(), 1e-4);
        assertEquals(0.0139322, red.getZ(), 1e-4);
    }

    @Test
    public void hsbAndCmyk() {
        // Max 255 and min 0 give S = 1; hue = 60·(128 − 0)/(255 − 0) ≈ 30.12°.
        HSB hsb = HSB.fromRGB(new RGB(RGBColorSpace.sRGB, 255, 128, 0));
        assertEquals(30.12, hsb.getH(), 0.01);
        assertEquals(1, hsb.getS(), 1e-9);
        // 390.12° must wrap to 30.12° and round back to 255, 128, 0, in the toString form shown.
        RGB rgb = new HSB(RGBColorSpace.sRGB, 390.12, 1, 1).toRGB();
        assertEquals("RGB [255, 128, 0]", rgb.toString());
        // The channels 0.2, 0.4, 0.8 give K = 1 − 0.8 = 0.2, C = (1 − 0.2 − 0.2)/0.8 = 0.75, M =
        // 0.5 and Y = 0, which are then scaled to 0 to 100.
        CMYK cmyk = CMYK.fromRGB(new RGB(RGBColorSpace.sRGB, 51, 102, 204)).to0To100CMYK();
        assertEquals(75, cmyk.getC(), 1e-9);
        assertEquals(50, cmyk.getM(), 1e-9);
        assertEquals(0, cmyk.getY(), 1e-9);
        assertEquals(20, cmyk.getK(), 1e-9);
        // Back on the 0 to 1 scale, green is 102/255 = 0.4.
        assertEquals(0.4, cmyk.from0To100CMYK().toRGB(RGBColorSpace.sRGB).getG(), 1e-9);
    }

    @Test
    public void ciede2000SharmaPairs() {
        // Each row holds L, a, b of both colours and then the expected ΔE00. The third and fourth
        // rows differ only by 0.0002 in the second b, yet they expect 7.1792 and 7.2195, so they
        // check which way the mean hue is taken near opposite hues.
        double[][] pairs = {
            { 50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425 },
            { 50, 0, 0, 50, -1, 2, 2.3669 },
            { 50, 2.49, -0.001, 50, -2.49, 0.0009, 7.1792 },
            { 50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195 },
            { 50, 2.5, 0, 73, 25, -18, 27.1492 },
            { 60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644 },
        };
        for (double[] p : pairs)
            assertEquals(p[6], DeltaE.CIE2000Δ.calculate(lab(p[0], p[1], p[2]), lab(p[3], p[4], p[5])), 1e-4);
    }

    @Test
    public void cie94AndCmc() {
        // The a and b values lie far outside real colours; CMC21Δ is read as lightness weight 2
        // and chroma weight 1.
        LAB ref = lab(100, 21.57210357, 272.22819350), sample = lab(100, 426.67945353, 72.39590835);
        assertEquals(83.7792255, DeltaE.CIE1994Δ_GRAPHIC_ART.calculate(ref, sample), 1e-6);
        assertEquals(172.7047713, DeltaE.CMC21Δ.calculate(ref, sample), 1e-6);
        // Tolerance 0: the CMC11Δ constant must give exactly what DeltaECMC.calculate gives with
        // both weights 1.
        assertEquals(DeltaECMC.calculate(ref, sample, 1, 1), DeltaE.CMC11Δ.calculate(ref, sample), 0);
    }
}
