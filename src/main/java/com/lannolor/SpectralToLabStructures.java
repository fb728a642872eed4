package com.lannolor;

public class SpectralToLabStructures {
	
	/**
	 * Arrays in flt_structREFDATA have this fixed size, and GetLab methods copy exactly this many
	 * values.
	 */
	static final short CARAN_REFL_POINTS	=31; /* Points at 10nm steps - from 400 to 700 nm */
	/**
	 * 43 points at 10 nm steps span 360 to 780 nm; all illuminant arrays are allocated at this
	 * size.
	 */
	static final short MAX_REFL_POINTS	=43;

	static final short ILL_A			= 1; /* Illuminant A - Tungsten */
	static final short ILL_D50			= 2; /* Illuminant D50 */
	static final short ILL_D55			= 3; /* Illuminant D55 */
	static final short ILL_D65			= 4; /* Illuminant D65 */
	static final short ILL_D75			= 5; /* Illuminant D75 - North sky light */
	static final short ILL_F2			= 6; /* Illuminant F2  - Cool White Fluorecent */
	static final short ILL_F7			= 7; /* Illuminant F7 */
	static final short ILL_F11			= 8; /* Illuminant F11 - Fluorecent RGB Tri-phosphors */
	static final short ILL_C			= 9; /* Illuminant C */
	static final short ILL_HORIZON		=10; /* Illuminant Horizon */
	static final short ILL_U3000		=11; /* Illuminant U3000 */

	static final short OBS_10DEG		=10;
	static final short OBS_2DEG			=11;

	/**
	 * getBytes writes L, a, b as three 4-byte floats in that order, which is why sizeof returns
	 * 12.
	 */
	static class LAB {
		float			L;
		float			a;
		float			b;

		public byte[] getBytes() {
			NSMutableData ptr = NSMutableData.data();
			
			ptr.appendFloat(L);

			ptr.appendFloat(a);
			
			ptr.appendFloat(b);
			return(ptr.bytes());
		}

		public static int sizeof() {
			return (4+4+4) ;
		}   	
	};

	static class XYZ {
		float			X;
		float			Y;
		float			Z;
		public byte[] getBytes() {
			NSMutableData ptr = NSMutableData.data();
			
			ptr.appendFloat(X);

			ptr.appendFloat(Y);
			
			ptr.appendFloat(Z);
			return(ptr.bytes());
		}

		public static int sizeof() {
			return (4+4+4) ;
		}   
	};
	
	/**
	 * Holds tristimulus X, Y, Z and the chromaticity x, y derived from them; x and y are 0 when
	 * X+Y+Z is 0.
	 */
	static class  flt_structXYZxy
	{
		float			X;
		float      		Y;
		float			Z;
		float      		x;
		float     		y;
		

		public byte[] getBytes() {
			NSMutableData ptr = NSMutableData.data();
			
			ptr.appendFloat(X);

			ptr.appendFloat(Y);
			
			ptr.appendFloat(Z);
			
			ptr.appendFloat(x);

			ptr.appendFloat(y);
			return(ptr.bytes());
		}

		public static int sizeof() {
			return (4+4+4+4+4) ;
		}   

	};
	
	
	/**
	 * Layout in getBytes is short, byte, short, then 31 floats, giving 2+1+2+124 = 129 bytes with
	 * no padding.
	 */
	static class flt_structREFDATA      // Reflectance specific data
	{
		short	nStartingWaveLength;	/* Starting Wave length         */
		/**
		 * A byte step limits the spacing to 127 nm; 10 is the value used here.
		 */
		byte	btStepOfWaveLength;		/* Step Value in number of Nanometers     */
		short	nNumberOfPoints;		/* Number of Reflection Data Points     */

		/**
		 * Always allocated with 31 entries, so nNumberOfPoints must not exceed CARAN_REFL_POINTS.
		 */
		float	arrRefData[];		/* Reflectance Data              */		
		
		flt_structREFDATA() {
			arrRefData = new float[CARAN_REFL_POINTS];
		}
		
		public byte[] getBytes() {
			NSMutableData ptr = NSMutableData.data();
			
			ptr.appendShort(nStartingWaveLength);

			ptr.appendByte(btStepOfWaveLength);
			
			ptr.appendShort(nNumberOfPoints);
			
			
			for (int i=0;i<CARAN_REFL_POINTS;i++)
				ptr.appendFloat(arrRefData[i]);

			return(ptr.bytes());
		}

		public static int sizeof() {
			return (2+1+2 + 4 *CARAN_REFL_POINTS);
			
		}
	}
	
	/**
	 * Serialized size is 2+1+2+1+1 + 3*43*4 + 5*4 = 543 bytes, in the order getBytes writes the
	 * fields.
	 */
	static class flt_structIlluminant    // Illuminant Information
	{
		short	nStartingWaveLength;	/* Start of Wavelength in Nanometers         */
		byte    btStepOfWaveLength;	/* Step Value in number of Nanometers        */
		short   nNumberOfPoints;	/* Number of Reflection Data Points (max 43) */
		byte    btIlluminantType;	/* Illuminant Type                           */
		byte    btObserverCondition;	/* Observer Condition (2 or 10 deg) */
		float   arrXValues[];		/* X Tri stimulus Values                     */
		float   arrYValues[];		/* Y Tri stimulus Values                     */
		float   arrZValues[];		/* Z Tri stimulus Values                     */
		
		float fX0;				/* CIE XYZ Core values for thos Illuminant */
		float fY0;				/* CIE XYZ Core values for thos Illuminant */
		float fZ0;				/* CIE XYZ Core values for thos Illuminant */
		
		float fx0;				/* Colordifference Core values for thos Illuminant */
		float fy0;				/* Colordifference Core values for thos Illuminant */

		
		flt_structIlluminant () {	
						
			// Java already zero-fills new float arrays, so the loops only restate that default.
			arrXValues = new float[MAX_REFL_POINTS];
			for (int i=0;i<MAX_REFL_POINTS;i++)
				arrXValues[i] = 0.0f;
			arrYValues = new float[MAX_REFL_POINTS];
			for (int i=0;i<MAX_REFL_POINTS;i++)
				arrYValues[i] = 0.0f;
			
			arrZValues = new float[MAX_REFL_POINTS];
			for (int i=0;i<MAX_REFL_POINTS;i++)
				arrZValues[i] = 0.0f;
			
		}
		
		public byte[] getBytes() {
			NSMutableData ptr = NSMutableData.data();
			
			ptr.appendShort(nStartingWaveLength);

			ptr.appendByte(btStepOfWaveLength);
			
			ptr.appendShort(nNumberOfPoints);
			
			ptr.appendByte(btIlluminantType);
			
			ptr.appendByte(btObserverCondition);
			
			
			for (int i=0;i<MAX_REFL_POINTS;i++)
				ptr.appendFloat(arrXValues[i]);

			for (int i=0;i<MAX_REFL_POINTS;i++)
				ptr.appendFloat(arrYValues[i]);

			for (int i=0;i<MAX_REFL_POINTS;i++)
				ptr.appendFloat(arrZValues[i]);
			
			
			ptr.appendFloat(fX0);

			ptr.appendFloat(fY0);
			
			ptr.appendFloat(fZ0);
			
			ptr.appendFloat(fx0);
			
			ptr.appendFloat(fy0);			

			return(ptr.bytes());
		}

		public static int sizeof() {
			return (2+1+2+  1+1+ 4*3*MAX_REFL_POINTS + 4*5 );
		}

	};




}
