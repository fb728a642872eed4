/*
 * Holds a named color with its L, a and b values, all public and mutable.
 */
package com.lannolor;

public class CRNFandeckColor {
    public CRNFandeckColor(String name, float L, float a, float b) {
        this.name=name;
        this.L = L;
        this.a = a;
        this.b = b;
    }

    public float L;
    public float a;
    public float b;
    public String name;
}
