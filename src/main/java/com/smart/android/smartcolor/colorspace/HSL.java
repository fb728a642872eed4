/*
 * Plain immutable value for hue, saturation and lightness; it stores the three numbers and
 * converts nothing.
 */
package com.smart.android.smartcolor.colorspace;

/** Hue (degrees), saturation and lightness (0..1) of an RGB colour in the given space. */
public class HSL
{
    private final double h, s, l;

    public HSL(RGBColorSpace colorSpace, double h, double s, double l)
    {
	this.h = h;
	this.s = s;
	this.l = l;
    }

    public double getH()
    {
	return h;
    }

    public double getS()
    {
	return s;
    }

    public double getL()
    {
	return l;
    }
}
