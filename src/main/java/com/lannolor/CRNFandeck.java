/*
 * Holds a named colour library, built either from a name, a GUID and a colour list, or by parsing
 * CSV text.
 */
package com.lannolor;

import java.util.ArrayList;

/**
 * A fandeck: a named library of colours identified by a GUID.
 */
public class CRNFandeck
{
    public String GUID;

    public String libName;

    public short version;

    /**
     * Both factories set this from fandeckColors.size(); the short cast wraps for lists longer
     * than 32767.
     */
    public short numColors;

    public ArrayList<CRNFandeckColor> fandeckColors;


    /**
     * The list must be non-null because its size is read. The version field is left at zero.
     */
    public static CRNFandeck initWithNameandLandGUIDandFandeckColors(String name, String guid, ArrayList<CRNFandeckColor> fandeckColors)
    {
        CRNFandeck fandeck = new CRNFandeck();

        fandeck.libName = name;
        fandeck.GUID    = guid;
        fandeck.fandeckColors = fandeckColors;

        fandeck.numColors = (short)fandeckColors.size();

        return fandeck;
    }

    /**
     * Returns null instead of throwing when the text is null, when it has too few rows or columns,
     * or when a value is rejected by Float.parseFloat; the stack trace is printed.
     */
    public static CRNFandeck fandeckWithCSV(String sCSV)
    {
        CRNFandeck fandeck = null;
        try {
            // Splitting on runs of CR and LF drops blank lines, so row indices count only
            // non-empty lines; row 0 and row 1 carry the name and the GUID in column 2.
            String[] rowsCSV = sCSV.split( "[\\r\\n]+" );
            fandeck = new CRNFandeck();

            String[] rowCSV;
            rowCSV = rowsCSV[0].split( "," );
            fandeck.libName = rowCSV[2];

            rowCSV = rowsCSV[1].split( "," );
            fandeck.GUID = rowCSV[2];

            ArrayList<CRNFandeckColor> fandeckColors = new ArrayList<CRNFandeckColor>();
            // Rows 2 and 3 are skipped. From row 4 on, column 1 is the name and columns 2 to 4 are
            // L, a and b; for example, "x,Red,50,10.5,-3.2" gives Red with L=50, a=10.5, b=-3.2.
            for (int i = 4; i < rowsCSV.length; i++) {
                rowCSV = rowsCSV[i].split( "," );
                CRNFandeckColor fandeckColor = new CRNFandeckColor( rowCSV[1],
                        Float.parseFloat(rowCSV[2]),
                        Float.parseFloat(rowCSV[3]),
                        Float.parseFloat(rowCSV[4]));
                fandeckColors.add( fandeckColor );
            }
            fandeck.numColors = (short) fandeckColors.size();
            fandeck.fandeckColors = fandeckColors;

        } catch (Exception e ) {
            e.printStackTrace();
            return null;
        }

        return fandeck;
    }

}
