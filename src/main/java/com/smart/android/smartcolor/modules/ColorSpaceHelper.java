/*
 * Converts colors between packed Android color ints, hex strings and the RGB, HSB, HSL, Lab, XYZ
 * and CMYK types, and computes color differences. Many conversions pass through a packed int or
 * androidx ColorUtils and so share its whole 0–255 channels; the HSB and CMYK ones delegate to the
 * colorspace classes. The public static colorSpace and illuminant are read on each call to tag
 * results, so reassigning them affects every later conversion and ColorCard's Lab and LCh objects.
 * The instance holds no state of its own and comes from a lazily created singleton.
 */
package com.smart.android.smartcolor.modules;

import android.graphics.Color;

import com.blankj.utilcode.util.ColorUtils;
import com.smart.android.smartcolor.colorspace.CMYK;
import com.smart.android.smartcolor.colorspace.DeltaE;
import com.smart.android.smartcolor.colorspace.DeltaECMC;
import com.smart.android.smartcolor.colorspace.HSB;
import com.smart.android.smartcolor.colorspace.HSL;
import com.smart.android.smartcolor.colorspace.Illuminant;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.RGB;
import com.smart.android.smartcolor.colorspace.RGBColorSpace;
import com.smart.android.smartcolor.colorspace.XYZ;

public class ColorSpaceHelper
{
    public static RGBColorSpace colorSpace = RGBColorSpace.sRGB;
    public static Illuminant illuminant = Illuminant.D65_2;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile ColorSpaceHelper colorSpaceHelper;

    private ColorSpaceHelper()
    {

    }

    public static ColorSpaceHelper getInstance()
    {
	if (colorSpaceHelper == null)
	{
	    synchronized (ColorSpaceHelper.class)
	    {
		if (colorSpaceHelper == null)
		{
		    colorSpaceHelper = new ColorSpaceHelper();
		}
	    }
	}
	return colorSpaceHelper;
    }

    public String Color2String(int color)
    {
	return ColorUtils.int2RgbString(color);
    }

    public String Rgb2String(RGB rgb)
    {
	int colorInt = Rgb2Color(rgb);
	return Color2String(colorInt);
    }

    public String Hsb2String(HSB hsb)
    {
	int colorInt = Hsb2Color(hsb);
	return Color2String(colorInt);
    }

    public String Lab2String(LAB lab)
    {
	int colorInt = Lab2Color(lab);
	return Color2String(colorInt);
    }

    public RGB String2Rgb(String hexAline)
    {
	int vcInt = String2Color(hexAline);
	return Color2Rgb(vcInt);
    }

    public RGB Color2Rgb(int vcInt)
    {
	// Each channel is masked out of the int and alpha is dropped, e.g. 0xFF336699 gives red 51,
	// green 102, blue 153.
	int red = (vcInt & 0xFF0000) >> 16;
	int green = (vcInt & 0x00FF00) >> 8;
	int blue = (vcInt & 0x0000FF) >> 0;
	return new RGB(colorSpace, red, green, blue);
    }

    public RGB Lab2Rgb(LAB lab)
    {
	return this.Lab2Rgb(lab.getL(), lab.getA(), lab.getB());
    }

    public RGB Lab2Rgb(double l, double a, double b)
    {
	// Goes through a packed int, so the result has whole 0–255 channels and androidx limits any
	// Lab outside that gamut to the range.
	int colorInt = Lab2Color(l, a, b);
	return Color2Rgb(colorInt);
    }

    public RGB Hsb2Rgb(HSB hsb)
    {
	return this.Hsb2Rgb(hsb.getH(), hsb.getS(), hsb.getB());
    }

    public RGB Hsb2Rgb(double h, double s, double b)
    {
	return new HSB(colorSpace, h, s, b).toRGB();
    }

    public RGB Cmyk2Rgb(CMYK cmyk)
    {
	// from0To100CMYK is applied first. The components from toRGB are then multiplied by 255 and
	// truncated by the cast, e.g. 0.999 becomes 254, before from0TO255 builds the result.
	cmyk = cmyk.from0To100CMYK();
	RGB rgb = cmyk.toRGB(colorSpace);
	rgb = RGB.from0TO255(colorSpace, (int) (rgb.getR() * 255), (int) (rgb.getG() * 255), (int) (rgb.getB() * 255));
	return rgb;
    }

    public HSB String2HSB(String hexAline)
    {
	int vcInt = String2Color(hexAline);
	return Color2Hsb(vcInt);
    }

    public HSB Color2Hsb(int vcInt)
    {
	return HSB.fromRGB(Color2Rgb(vcInt));
    }

    public HSB Rgb2Hsb(RGB rgb)
    {
	return this.Rgb2Hsb(rgb.getR(), rgb.getG(), rgb.getB());
    }

    public HSB Rgb2Hsb(double r, double g, double b)
    {
	return HSB.fromRGB(new RGB(colorSpace, r, g, b));
    }

    public HSB Lab2Hsb(LAB lab)
    {
	return this.Lab2Hsb(lab.getL(), lab.getA(), lab.getB());
    }

    public HSB Lab2Hsb(double l, double a, double b)
    {
	int colorInt = Lab2Color(l, a, b);
	return Color2Hsb(colorInt);
    }

    public LAB String2Lab(String hexAline)
    {
	int vcInt = String2Color(hexAline);
	return Color2Lab(vcInt);
    }

    public LAB Color2Lab(int vcInt)
    {
	double[] lab = new double[3];
	// androidx computes the numbers; the illuminant passed to LAB only tags them and takes no part
	// in the conversion.
	androidx.core.graphics.ColorUtils.colorToLAB(vcInt, lab);
	return new LAB(illuminant, lab[0], lab[1], lab[2]);
    }

    public LAB Rgb2Lab(RGB rgb)
    {
	return this.Rgb2Lab(rgb.getR(), rgb.getG(), rgb.getB());
    }

    public LAB Rgb2Lab(double dr, double dg, double db)
    {
	double[] lab = new double[3];
	// Channels are rounded to ints before conversion, so 12.5 becomes 13.
	int r = (int) Math.round(dr);
	int g = (int) Math.round(dg);
	int b = (int) Math.round(db);
	androidx.core.graphics.ColorUtils.RGBToLAB(r, g, b, lab);
	return new LAB(illuminant, lab[0], lab[1], lab[2]);
    }

    public LAB Hsb2Lab(HSB hsb)
    {
	return this.Hsb2Lab(hsb.getH(), hsb.getS(), hsb.getB());
    }

    public LAB Hsb2Lab(double h, double s, double b)
    {
	RGB rgb = new HSB(colorSpace, h, s, b).toRGB();
	return Rgb2Lab(rgb);
    }

    public LAB Xyx2Lab(XYZ xyz)
    {
	return this.Xyx2Lab(xyz.getX(), xyz.getY(), xyz.getZ());
    }

    public LAB Xyx2Lab(double x, double y, double z)
    {
	double[] lab = new double[3];
	// androidx ColorUtils expects X, Y and Z on a 0–100 scale, the same scale Lab2Xyz returns.
	androidx.core.graphics.ColorUtils.XYZToLAB(x, y, z, lab);
	return new LAB(illuminant, lab[0], lab[1], lab[2]);
    }

    public CMYK String2Cmyk(String hexAline)
    {
	RGB rgb = String2Rgb(hexAline);
	return Rgb2Cmyk(rgb);
    }

    public CMYK Color2Cmyk(int vcInt)
    {
	RGB rgb = Color2Rgb(vcInt);
	return Rgb2Cmyk(rgb);
    }

    public CMYK Rgb2Cmyk(RGB rgb)
    {
	// These casts truncate rather than round, e.g. 127.9 becomes 127, before from0TO255 and
	// CMYK.fromRGB; to0To100CMYK is then applied to the result.
	rgb = RGB.from0TO255(colorSpace, (int) rgb.getR(), (int) rgb.getG(), (int) rgb.getB());
	CMYK cmyk = CMYK.fromRGB(rgb);
	cmyk = cmyk.to0To100CMYK();
	return cmyk;
    }

    public CMYK Hsb2Cmyk(HSB hsb)
    {
	RGB rgb = Hsb2Rgb(hsb);
	return Rgb2Cmyk(rgb);
    }

    public int String2Color(String hexAline)
    {
	String realColor = hexAline;
	// hexAline must be non-null, because startsWith runs outside the try. A missing # is added,
	// e.g. "336699" becomes "#336699", and any text that string2Int rejects with an exception
	// gives Color.WHITE instead.
	if (!realColor.startsWith("#"))
	{
	    realColor = "#" + realColor;
	}
	try
	{
	    return ColorUtils.string2Int(realColor);
	}
	catch (Exception e)
	{
	    return Color.WHITE;
	}
    }

    public int Rgb2Color(RGB rgb)
    {
	double r = rgb.getR();
	double g = rgb.getG();
	double b = rgb.getB();
	// These int casts truncate before the double overload rounds, so 200.7 becomes 200 here but
	// 201 when passed to Rgb2Color(double, double, double) directly.
	return this.Rgb2Color((int) r, (int) g, (int) b);
    }

    public int Rgb2Color(double dr, double dg, double db)
    {
	int r = (int) Math.round(dr);
	int g = (int) Math.round(dg);
	int b = (int) Math.round(db);
	// Color.rgb sets alpha to 0xFF.
	return Color.rgb(r, g, b);
    }

    public int Hsb2Color(HSB hsb)
    {
	return this.Hsb2Color(hsb.getH(), hsb.getS(), hsb.getB());
    }

    public int Hsb2Color(double h, double s, double b)
    {
	RGB rgb = new HSB(colorSpace, h, s, b).toRGB();
	return Rgb2Color(rgb);
    }

    public int Lab2Color(LAB lab)
    {
	return this.Lab2Color(lab.getL(), lab.getA(), lab.getB());
    }

    public int Lab2Color(double l, double a, double b)
    {
	return androidx.core.graphics.ColorUtils.LABToColor(l, a, b);
    }

    public XYZ Lab2Xyz(LAB lab)
    {
	double[] xyz = new double[3];
	androidx.core.graphics.ColorUtils.LABToXYZ(lab.getL(), lab.getA(), lab.getB(), xyz);
	return new XYZ(illuminant, xyz[0], xyz[1], xyz[2]);
    }

    public XYZ Rgb2Xyz(RGB rgb)
    {
	double[] xyz = new double[3];
	int r = (int) Math.round(rgb.getR());
	int g = (int) Math.round(rgb.getG());
	int b = (int) Math.round(rgb.getB());
	androidx.core.graphics.ColorUtils.RGBToXYZ(r, g, b, xyz);
	return new XYZ(illuminant, xyz[0], xyz[1], xyz[2]);
    }

    public int Cmyk2Color(CMYK cmyk)
    {
	RGB rgb = Cmyk2Rgb(cmyk);
	int r = (int) Math.round(rgb.getR());
	int g = (int) Math.round(rgb.getG());
	int b = (int) Math.round(rgb.getB());
	return Color.rgb(r, g, b);
    }

    public HSL Rgb2Hsl(RGB rgb)
    {
	float[] hsl = new float[3];
	int r = (int) Math.round(rgb.getR());
	int g = (int) Math.round(rgb.getG());
	int b = (int) Math.round(rgb.getB());
	// androidx fills hue in degrees from 0 to 360 and saturation and lightness as fractions from 0
	// to 1.
	androidx.core.graphics.ColorUtils.RGBToHSL(r, g, b, hsl);
	return new HSL(colorSpace, hsl[0], hsl[1], hsl[2]);
    }

    public double DeltaE2000(LAB byLab, LAB sampleLab)
    {
	return DeltaE.CIE2000Δ.calculate(byLab, sampleLab);
    }

    public double DeltaE1994(LAB byLab, LAB sampleLab)
    {
	return DeltaE.CIE1994Δ_GRAPHIC_ART.calculate(byLab, sampleLab);
    }

    public double DeltaCMC11(LAB byLab, LAB sampleLab)
    {
	return DeltaE.CMC11Δ.calculate(byLab, sampleLab);
    }

    public double DeltaCMC21(LAB byLab, LAB sampleLab)
    {
	return DeltaE.CMC21Δ.calculate(byLab, sampleLab);
    }

    public double DeltaCMC14(LAB firstColor, LAB secondColor)
    {
	// The other delta methods use DeltaE constants; this one passes 1.4 and 1.0 directly to
	// DeltaECMC.
	return DeltaECMC.calculate(firstColor, secondColor, 1.4, 1.0);
    }
}
