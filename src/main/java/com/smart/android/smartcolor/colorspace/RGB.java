/*
 * Immutable RGB triple tagged with its colour space, with threshold checks for near-black and
 * near-white and a rounded text form.
 */
package com.smart.android.smartcolor.colorspace;

/** An RGB colour in a colour space, channels on 0..255 (CMYK.toRGB gives 0..1). */
public class RGB
{
    private final RGBColorSpace colorSpace;
    private final double r, g, b;

    public RGB(RGBColorSpace colorSpace, double r, double g, double b)
    {
	this.colorSpace = colorSpace;
	this.r = r;
	this.g = g;
	this.b = b;
    }

    /**
     * Integer channels are stored unchanged as doubles, and no range check is made.
     */
    public static RGB from0TO255(RGBColorSpace colorSpace, int r, int g, int b)
    {
	return new RGB(colorSpace, r, g, b);
    }

    public double getR()
    {
	return r;
    }

    public double getG()
    {
	return g;
    }

    public double getB()
    {
	return b;
    }

    RGBColorSpace getColorSpace()
    {
	return colorSpace;
    }

    /** Every channel rounds to 0 or 1. */
    public boolean isBlack()
    {
	return Math.max(r, Math.max(g, b)) < 1.5;
    }

    /** Every channel rounds to 254 or 255. */
    public boolean isWhite()
    {
	return Math.min(r, Math.min(g, b)) >= 253.5;
    }

    @Override
    public String toString()
    {
	// Channels are rounded only for display and the stored values keep their fractions; for
	// example, 127.6 prints as 128.
	return String.format("RGB [%s, %s, %s]", Math.round(r), Math.round(g), Math.round(b));
    }
}
