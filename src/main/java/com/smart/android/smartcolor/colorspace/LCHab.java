/*
 * Converts L*a*b* to lightness, chroma and hue and back, keeping the illuminant with the value.
 */
package com.smart.android.smartcolor.colorspace;

/** CIE LCh(ab): lightness, chroma and hue angle in degrees [0, 360). */
public class LCHab
{
    private final Illuminant illuminant;
    private final double l, c, h;

    public LCHab(Illuminant illuminant, double l, double c, double h)
    {
	this.illuminant = illuminant;
	this.l = l;
	this.c = c;
	this.h = h;
    }

    public static LCHab fromLAB(LAB lab)
    {
	// atan2 returns -180..180, so negative angles are shifted up: a 0 and b -10 yield -90, which
	// is stored as 270 with chroma 10.
	double h = Math.toDegrees(Math.atan2(lab.getB(), lab.getA()));
	return new LCHab(lab.getIlluminant(), lab.getL(), Math.hypot(lab.getA(), lab.getB()), h < 0 ? h + 360 : h);
    }

    public LAB toLAB()
    {
	// Hue values outside 0..360 still give the right a and b, because cos and sin are periodic.
	double r = Math.toRadians(h);
	return new LAB(illuminant, l, c * Math.cos(r), c * Math.sin(r));
    }

    public Illuminant getIlluminant()
    {
	return illuminant;
    }

    public double getL()
    {
	return l;
    }

    public double getC()
    {
	return c;
    }

    public double getH()
    {
	return h;
    }
}
