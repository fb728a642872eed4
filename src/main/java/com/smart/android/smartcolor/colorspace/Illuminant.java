/*
 * Supplies the reference white that the LAB and XYZ conversions scale and adapt with, read through
 * the package-visible x, y and z fields.
 */
package com.smart.android.smartcolor.colorspace;

/** CIE standard illuminants with their 2° observer white points, stored on the 0..1 scale (Y = 1). */
public enum Illuminant
{
    A_2(109.850, 35.585), B_2(99.093, 85.313), C_2(98.074, 118.232), D50_2(96.422, 82.521), D65_2(95.047, 108.883),
    D75_2(94.972, 122.638), E_2(100.0, 100.0), F2_2(99.187, 67.395), F7_2(95.044, 108.755);

    final double x, y, z;

    Illuminant(double x, double z)
    {
	this.x = x / 100;
	this.y = 1;
	this.z = z / 100;
    }
}
