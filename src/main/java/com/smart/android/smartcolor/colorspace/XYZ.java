/*
 * Immutable tristimulus value tagged with its illuminant, able to re-express itself under another
 * white through Bradford adaptation.
 */
package com.smart.android.smartcolor.colorspace;

/** CIE XYZ tristimulus values under an illuminant. */
public class XYZ
{
    private static final double[][] BRADFORD = { { 0.8951, 0.2664, -0.1614 }, { -0.7502, 1.7135, 0.0367 }, { 0.0389, -0.0685, 1.0296 } };
    private static final double[][] BRADFORD_INV = { { 0.9869929, -0.1470543, 0.1599627 }, { 0.4323053, 0.5183603, 0.0492912 }, { -0.0085287, 0.0400428, 0.9684867 } };

    private final Illuminant illuminant;
    private final double x, y, z;

    public XYZ(Illuminant illuminant, double x, double y, double z)
    {
	this.illuminant = illuminant;
	this.x = x;
	this.y = y;
	this.z = z;
    }

    public Illuminant getIlluminant()
    {
	return illuminant;
    }

    public double getX()
    {
	return x;
    }

    public double getY()
    {
	return y;
    }

    public double getZ()
    {
	return z;
    }

    /** The corresponding colour under another illuminant (Bradford chromatic adaptation). */
    public XYZ changeIlluminant(Illuminant target)
    {
	// Both whites and the colour are taken into the same cone space, so the scaling below compares
	// like with like.
	double[] src = mul(BRADFORD, illuminant.x, illuminant.y, illuminant.z);
	double[] dst = mul(BRADFORD, target.x, target.y, target.z);
	double[] cone = mul(BRADFORD, x, y, z);
	// Each cone response is scaled by the target white over the source white, then mapped back.
	// With the same illuminant the ratios are 1, and the result matches the input up to the
	// rounding of the inverse matrix.
	double[] out = mul(BRADFORD_INV, cone[0] * dst[0] / src[0], cone[1] * dst[1] / src[1], cone[2] * dst[2] / src[2]);
	return new XYZ(target, out[0], out[1], out[2]);
    }

    /**
     * Multiplies a 3x3 matrix by the column (a, b, c), row by row.
     */
    private static double[] mul(double[][] m, double a, double b, double c)
    {
	double[] r = new double[3];
	for (int i = 0; i < 3; i++)
	    r[i] = m[i][0] * a + m[i][1] * b + m[i][2] * c;
	return r;
    }
}
