/*
 * Binds each RGB space to the illuminant of its white; sRGB is the only one defined, and it uses
 * D65.
 */
package com.smart.android.smartcolor.colorspace;

/** RGB colour spaces with the illuminant of their white. */
public enum RGBColorSpace
{
    sRGB(Illuminant.D65_2);

    private final Illuminant illuminant;

    RGBColorSpace(Illuminant illuminant)
    {
	this.illuminant = illuminant;
    }

    public Illuminant getIlluminant()
    {
	return illuminant;
    }
}
