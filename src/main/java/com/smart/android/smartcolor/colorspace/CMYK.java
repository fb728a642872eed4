/*
 * Converts between RGB and CMYK and rescales CMYK between the 0..1 and 0..100 ranges; every
 * operation returns a new immutable instance.
 */
package com.smart.android.smartcolor.colorspace;

/** Cyan, magenta, yellow and key on 0..1, or on 0..100 after to0To100CMYK. */
public class CMYK
{
    private final double c, m, y, k;

    private CMYK(double c, double m, double y, double k)
    {
	this.c = c;
	this.m = m;
	this.y = y;
	this.k = k;
    }

    /** From RGB channels on 0..255. */
    public static CMYK fromRGB(RGB rgb)
    {
	// k is one minus the brightest channel. For example, RGB(255,128,0) gives max 1 and k 0, then
	// c 0, m about 0.498 and y 1.
	double max = Math.max(rgb.getR(), Math.max(rgb.getG(), rgb.getB())) / 255, k = 1 - max;
	// Pure black would divide by zero below, so it maps straight to full key.
	if (max == 0)
	    return new CMYK(0, 0, 0, 1);
	return new CMYK(1 - rgb.getR() / 255 / max, 1 - rgb.getG() / 255 / max, 1 - rgb.getB() / 255 / max, k);
    }

    public CMYK to0To100CMYK()
    {
	return new CMYK(c * 100, m * 100, y * 100, k * 100);
    }

    public CMYK from0To100CMYK()
    {
	return new CMYK(c / 100, m / 100, y / 100, k / 100);
    }

    /** RGB channels on 0..1. */
    public RGB toRGB(RGBColorSpace colorSpace)
    {
	return new RGB(colorSpace, (1 - c) * (1 - k), (1 - m) * (1 - k), (1 - y) * (1 - k));
    }

    public double getC()
    {
	return c;
    }

    public double getM()
    {
	return m;
    }

    public double getY()
    {
	return y;
    }

    public double getK()
    {
	return k;
    }
}
