/*
 * Immutable L*a*b* value that converts back to XYZ against its illuminant's white. equals and
 * hashCode both cover all four fields, so instances work as map keys.
 */
package com.smart.android.smartcolor.colorspace;

import java.io.Serializable;
import java.util.Objects;

/** CIE L*a*b* colour under an illuminant; equal when illuminant, L, a and b are equal. */
public class LAB implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final Illuminant illuminant;
    private final double l, a, b;

    public LAB(Illuminant illuminant, double l, double a, double b)
    {
	this.illuminant = illuminant;
	this.l = l;
	this.a = a;
	this.b = b;
    }

    public Illuminant getIlluminant()
    {
	return illuminant;
    }

    public double getL()
    {
	return l;
    }

    public double getA()
    {
	return a;
    }

    public double getB()
    {
	return b;
    }

    /** XYZ relative to the illuminant's white, Y on 0..1. */
    public XYZ toXYZ()
    {
	// fy is the shared lightness term. L 100, a 0 and b 0 give an argument of 1 in all three
	// calls, so the result is exactly the illuminant's white.
	double fy = (l + 16) / 116;
	return new XYZ(illuminant, illuminant.x * finv(fy + a / 500), illuminant.y * finv(fy), illuminant.z * finv(fy - b / 200));
    }

    private static double finv(double t)
    {
	double d = 6.0 / 29;
	// Above 6/29 the inverse is a cube; below it, a linear segment takes over near black.
	return t > d ? t * t * t : 3 * d * d * (t - 4.0 / 29);
    }

    @Override
    public boolean equals(Object obj)
    {
	if (!(obj instanceof LAB))
	    return false;
	LAB o = (LAB) obj;
	return illuminant == o.illuminant && Double.compare(l, o.l) == 0 && Double.compare(a, o.a) == 0 && Double.compare(b, o.b) == 0;
    }

    @Override
    public int hashCode()
    {
	return Objects.hash(illuminant, l, a, b);
    }
}
