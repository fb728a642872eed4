/*
 * Each constant implements calculate with one colour-difference formula, so callers choose a
 * formula by choosing a constant. The two CMC constants share DeltaECMC, with lightness weight 1
 * or 2 and chroma weight 1.
 */
package com.smart.android.smartcolor.colorspace;

/** Colour-difference formulas; the first argument is the reference (standard). */
public enum DeltaE
{
    CIE2000Δ
    {
	@Override
	public double calculate(LAB reference, LAB sample)
	{
	    double l1 = reference.getL(), a1 = reference.getA(), b1 = reference.getB();
	    double l2 = sample.getL(), a2 = sample.getA(), b2 = sample.getB();
	    double cm7 = Math.pow((Math.hypot(a1, b1) + Math.hypot(a2, b2)) / 2, 7);
	    // G boosts a* for low-chroma pairs: it tends to 0.5 when the mean chroma is far below 25
	    // and to 0 when it is far above.
	    double g = 0.5 * (1 - Math.sqrt(cm7 / (cm7 + POW25_7)));
	    double c1 = Math.hypot(a1 * (1 + g), b1), c2 = Math.hypot(a2 * (1 + g), b2);
	    double h1 = hue(b1, a1 * (1 + g)), h2 = hue(b2, a2 * (1 + g));
	    double dh = 0, hm = h1 + h2;
	    if (c1 * c2 != 0)
	    {
		dh = h2 - h1;
		// The hue difference is wrapped into -180..180: h1 350 and h2 10 give -340, which becomes
		// 20.
		dh += dh > 180 ? -360 : dh < -180 ? 360 : 0;
		// The mean hue goes the short way round. For 350 and 10, the sum 360 drops by 360 and
		// halves to 0, not 180. If either chroma is zero, dh stays 0 and hm keeps the plain sum.
		hm = (Math.abs(h1 - h2) <= 180 ? hm : hm < 360 ? hm + 360 : hm - 360) / 2;
	    }
	    double dL = l2 - l1, dC = c2 - c1, dH = 2 * Math.sqrt(c1 * c2) * Math.sin(Math.toRadians(dh / 2));
	    double lm = Math.pow((l1 + l2) / 2 - 50, 2), cm = (c1 + c2) / 2;
	    double t = 1 - 0.17 * cos(hm - 30) + 0.24 * cos(2 * hm) + 0.32 * cos(3 * hm + 6) - 0.20 * cos(4 * hm - 63);
	    double sl = 1 + 0.015 * lm / Math.sqrt(20 + lm), sc = 1 + 0.045 * cm, sh = 1 + 0.015 * cm * t;
	    double cm7p = Math.pow(cm, 7);
	    // The rotation term couples the chroma and hue differences and is largest near a mean hue
	    // of 275 degrees.
	    double rt = -2 * Math.sqrt(cm7p / (cm7p + POW25_7)) * Math.sin(Math.toRadians(60 * Math.exp(-Math.pow((hm - 275) / 25, 2))));
	    return Math.sqrt(Math.pow(dL / sl, 2) + Math.pow(dC / sc, 2) + Math.pow(dH / sh, 2) + rt * (dC / sc) * (dH / sh));
	}
    },
    CIE1994Δ_GRAPHIC_ART
    {
	@Override
	public double calculate(LAB reference, LAB sample)
	{
	    double c1 = Math.hypot(reference.getA(), reference.getB()), dC = c1 - Math.hypot(sample.getA(), sample.getB());
	    double dL = reference.getL() - sample.getL(), da = reference.getA() - sample.getA(), db = reference.getB() - sample.getB();
	    // Rounding can make the squared hue difference slightly negative, so it is clamped at 0
	    // before use.
	    double dH2 = Math.max(0, da * da + db * db - dC * dC), sc = 1 + 0.045 * c1, sh = 1 + 0.015 * c1;
	    return Math.sqrt(dL * dL + Math.pow(dC / sc, 2) + dH2 / (sh * sh));
	}
    },
    CMC11Δ
    {
	@Override
	public double calculate(LAB reference, LAB sample)
	{
	    return DeltaECMC.calculate(reference, sample, 1, 1);
	}
    },
    CMC21Δ
    {
	@Override
	public double calculate(LAB reference, LAB sample)
	{
	    return DeltaECMC.calculate(reference, sample, 2, 1);
	}
    };

    private static final double POW25_7 = Math.pow(25, 7);

    public abstract double calculate(LAB reference, LAB sample);

    private static double hue(double b, double a)
    {
	return a == 0 && b == 0 ? 0 : (Math.toDegrees(Math.atan2(b, a)) + 360) % 360;
    }

    private static double cos(double degrees)
    {
	return Math.cos(Math.toRadians(degrees));
    }
}
