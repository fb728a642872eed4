package com.smart.android.smartcolor.canran;

/**
 * A named fandeck colour with its L, a, b values.
 */

public class CRNFandeckColor
{
    public String name;

    public float L;
    public float a;
    public float b;


    /**
     * L, a, b are stored as given, with no range check.
     */
    public CRNFandeckColor(String name, float L, float a, float b)
    {
        this.name = name;

        this.L = L;
        this.a = a;
        this.b = b;
    }
}
