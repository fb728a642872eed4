/*
 * Computes the CMC l:c difference. The weights come only from the reference's chroma, hue and
 * lightness, so swapping the arguments can change the result.
 */
package com.smart.android.smartcolor.colorspace;

/** CMC l:c colour difference of a sample from a reference. */
public class DeltaECMC
{
    public static double calculate(LAB reference, LAB sample, double l, double c)
    {
	double c1 = Math.hypot(reference.getA(), reference.getB()), dC = c1 - Math.hypot(sample.getA(), sample.getB());
	double dL = reference.getL() - sample.getL(), da = reference.getA() - sample.getA(), db = reference.getB() - sample.getB();
	double dH2 = Math.max(0, da * da + db * db - dC * dC);
	double h1 = (Math.toDegrees(Math.atan2(reference.getB(), reference.getA())) + 360) % 360;
	// The hue factor T uses one formula for reference hues from 164 to 345 degrees and another
	// everywhere else.
	double t = h1 >= 164 && h1 <= 345 ? 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(h1 + 168))) : 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(h1 + 35)));
	double c4 = Math.pow(c1, 4), f = Math.sqrt(c4 / (c4 + 1900));
	// Below L 16, a fixed lightness weight replaces the formula.
	double sl = reference.getL() < 16 ? 0.511 : 0.040975 * reference.getL() / (1 + 0.01765 * reference.getL());
	double sc = 0.0638 * c1 / (1 + 0.0131 * c1) + 0.638, sh = sc * (f * t + 1 - f);
	return Math.sqrt(Math.pow(dL / (l * sl), 2) + Math.pow(dC / (c * sc), 2) + dH2 / (sh * sh));
    }
}
