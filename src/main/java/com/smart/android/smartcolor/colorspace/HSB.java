/*
 * Converts RGB on 0..255 to hue, saturation and brightness and back, carrying the colour space
 * through the round trip.
 */
package com.smart.android.smartcolor.colorspace;

/** Hue (degrees), saturation and brightness (0..1) of an RGB colour. */
public class HSB
{
    private final RGBColorSpace colorSpace;
    private final double h, s, b;

    public HSB(RGBColorSpace colorSpace, double h, double s, double b)
    {
	this.colorSpace = colorSpace;
	this.h = h;
	this.s = s;
	this.b = b;
    }

    public static HSB fromRGB(RGB rgb)
    {
	double r = rgb.getR() / 255, g = rgb.getG() / 255, bl = rgb.getB() / 255;
	double max = Math.max(r, Math.max(g, bl)), d = max - Math.min(r, Math.min(g, bl));
	// The hue sector comes from the largest channel, with red checked first on ties. RGB(0,0,255)
	// gives 4 + 0, so 240 degrees, and greys (d 0) get hue 0.
	double h = d == 0 ? 0 : max == r ? (g - bl) / d : max == g ? 2 + (bl - r) / d : 4 + (r - g) / d;
	return new HSB(rgb.getColorSpace(), (h * 60 + 360) % 360, max == 0 ? 0 : d / max, max);
    }

    /** RGB on 0..255; the hue is taken modulo 360. */
    public RGB toRGB()
    {
	return new RGB(colorSpace, channel(5), channel(3), channel(1));
    }

    private double channel(int n)
    {
	// k is wrapped into 0..6 even for negative hues. At hue 240 with full s and b, red (n 5) gets
	// k 3 and a value of 0, while blue (n 1) gets k 5 and a value of 255.
	double k = ((n + h / 60) % 6 + 6) % 6;
	return 255 * b * (1 - s * Math.max(0, Math.min(1, Math.min(k, 4 - k))));
    }

    public double getH()
    {
	return h;
    }

    public double getS()
    {
	return s;
    }

    public double getB()
    {
	return b;
    }
}
