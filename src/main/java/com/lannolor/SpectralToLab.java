/*
 * Converts a 31-point reflectance spectrum (400 to 700 nm in 10 nm steps) into CIE L*a*b*. It
 * weights the spectrum with an illuminant-observer table of tristimulus weights, then applies the
 * CIELAB formulas against that illuminant's white point. Two static tables are kept: a built-in
 * D65/10° table filled by SpectralToLabInit, and a selectable one filled by SetDefaultIlluminant;
 * each must be set up before the matching GetLab method reads it. Both GetLab methods copy the
 * input into a reflectance record, call ReflectToXYZ, and pass the sums and the white point to
 * XYZtoLAB, which writes into the caller's LAB.
 */
package com.lannolor;

import static com.lannolor.SpectralToLabStructures.*;

public class SpectralToLab {

	/**
	 * Weights for D65 with the 10° observer; the arrays its constructor allocates stay zero until
	 * SpectralToLabInit replaces them.
	 */
	private static flt_structIlluminant iD65_10 = new flt_structIlluminant();
	/**
	 * Table read by GetLab_UsingDefaultIlluminant; it stays zeroed until SetDefaultIlluminant
	 * fills it, and each later call overwrites it for every caller.
	 */
	private static flt_structIlluminant gIlluminant = new flt_structIlluminant();
	static void SpectralToLabInit(){
		
		
	    // Set up defaults for D65 10 Deg
		iD65_10.nStartingWaveLength	= 360;
		iD65_10.btStepOfWaveLength	= 10;
		// 43 points at 10 nm steps cover 360 to 780 nm, matching the length of each array below.
		iD65_10.nNumberOfPoints		= MAX_REFL_POINTS;
		iD65_10.btIlluminantType	= ILL_D65;
		iD65_10.btObserverCondition	= OBS_10DEG;
		
		
		// Index i holds the weight for 360 + 10*i nm; ReflectToXYZ multiplies these directly by
		// reflectance, so they already include the illuminant.
		iD65_10.arrXValues =  new float[]{0.0000F,  0.0000F,  0.0010F,  0.0050F,  0.0970F,  0.6160F,	/* Start at 360 nm */
			  								 1.6600F,  2.3770F,  3.5120F,  3.7890F,  3.1030F,  1.9370F,
			  								 0.7470F,  0.1100F,  0.0070F,  0.3140F,  1.0270F,  2.1740F,
			  								 3.3800F,  4.7350F,  6.0810F,  7.3100F,  8.3930F,  8.6030F,
			  								 8.7710F,  7.9960F,  6.4760F,  4.6350F,  3.0740F,  1.8140F,
			  								 1.0310F,  0.5570F,  0.2610F,  0.1140F,  0.0570F,  0.0280F,
			  								 0.0110F,  0.0060F,  0.0030F,  0.0010F,  0.0000F,  0.0000F,
			  								 0.0000F};
		
		
		iD65_10.arrYValues =  new float[]{0.0000F,  0.0000F,  0.0000F,  0.0000F,  0.0100F,  0.0640F,   /* Start at 360 nm */
			  								 0.1710F,  0.2830F,  0.5490F,  0.8880F,  1.2770F,  1.8170F,
			  								 2.5450F,  3.1640F,  4.3090F,  5.6310F,  6.8960F,  8.1360F,
			  								 8.6840F,  8.9030F,  8.6140F,  7.9500F,  7.1640F,  5.9450F,
			  								 5.1100F,  4.0670F,  2.9900F,  2.0200F,  1.2750F,  0.7240F,
			  								 0.4070F,  0.2180F,  0.1020F,  0.0440F,  0.0220F,  0.0110F,
			  								 0.0040F,  0.0020F,  0.0010F,  0.0000F,  0.0000F,  0.0000F,
			  								 0.0000F};
															
		
		iD65_10.arrZValues =  new float[]{0.0000F, -0.0010F,  0.0040F,  0.0200F,  0.4360F,  2.8080F,		/* Start at 360 nm */
			  								 7.8680F, 11.7030F, 17.9580F, 20.3580F, 17.8610F, 13.0850F,
			  								 7.5100F,  3.7430F,  2.0030F,  1.0040F,  0.5290F,  0.2710F,
			  								 0.1160F,  0.0300F, -0.0030F,  0.0010F,  0.0000F,  0.0000F,
			  								 0.0000F,  0.0000F,  0.0000F,  0.0000F,  0.0000F,  0.0000F,
			  								 0.0000F,  0.0000F,  0.0000F,  0.0000F,  0.0000F,  0.0000F,
			  								 0.0000F,  0.0000F,  0.0000F,  0.0000F,  0.0000F,  0.0000F,
			  								 0.0000F};

			
		// White point used as the reference in XYZtoLAB; a sample equal to it comes out as L* 100.
		iD65_10.fX0					= 94.811F;
		iD65_10.fY0					=100.000F;
		iD65_10.fZ0					=107.304F;	

		iD65_10.fx0					=0.3138242F;
		iD65_10.fy0					=0.3309998F;
		
	}


	//=============================================================================
	//	function:	GetLab_D6510
	//  purpose:	Get LAB for D65 / 10 deg
	//	parmeters:  reflectance values		:IN:
	//				lab						:OUT:
	//=============================================================================
	public static void GetLab_D6510(float []arrReflectance, LAB ptrLab)
	{


		flt_structREFDATA		rfldata = new flt_structREFDATA();
		flt_structXYZxy			Xyz = new flt_structXYZxy();
		XYZ						tmpXYZsample = new XYZ();
		XYZ						tmpXYZref = new XYZ();
		
		/* Set up the reflection parameters */
		rfldata.nStartingWaveLength	= 400;
		rfldata.btStepOfWaveLength	= 10;
		rfldata.nNumberOfPoints		= CARAN_REFL_POINTS;
		// The input must hold at least 31 values; only the first 31 are copied and any later
		// entries are ignored.
		System.arraycopy(arrReflectance, 0, rfldata.arrRefData, 0, CARAN_REFL_POINTS);

		// For this 400–700 nm input against the 360–780 nm table, table entries 0–4 are folded
		// into the first reflectance and entries 34–42 into the last.
		ReflectToXYZ (rfldata,  iD65_10, Xyz);
		
		tmpXYZsample.X = Xyz.X;
		tmpXYZsample.Y = Xyz.Y;
		tmpXYZsample.Z = Xyz.Z;
	
		tmpXYZref.X = iD65_10.fX0;
		tmpXYZref.Y = iD65_10.fY0;
		tmpXYZref.Z = iD65_10.fZ0;
		
		XYZtoLAB(tmpXYZsample, tmpXYZref, ptrLab);
	
	}

	//=============================================================================
	//	function:	GetLab_UsingDefaultIlluminant
	//  purpose:	Get LAB for defaultilluminant
	//	parmeters:  reflectance values		:IN:
	//				lab						:OUT:
	//=============================================================================
	public static void GetLab_UsingDefaultIlluminant(float []arrReflectance, LAB ptrLab)
	{
		flt_structREFDATA		rfldata = new flt_structREFDATA();
		flt_structXYZxy			Xyz = new flt_structXYZxy();
		XYZ	tmpXYZsample 	= 	new XYZ();
		XYZ	tmpXYZref 		= 	new XYZ();
		
		/* Set up the reflection parameters */
		rfldata.nStartingWaveLength	= 400;
		rfldata.btStepOfWaveLength	= 10;
		rfldata.nNumberOfPoints		= CARAN_REFL_POINTS;
		System.arraycopy(arrReflectance, 0, rfldata.arrRefData, 0, CARAN_REFL_POINTS);
		
		// Reads the shared gIlluminant, so SetDefaultIlluminant must have run first; the white
		// point below comes from the same table.
		ReflectToXYZ (rfldata,  gIlluminant, Xyz);
		
		tmpXYZsample.X = Xyz.X;
		tmpXYZsample.Y = Xyz.Y;
		tmpXYZsample.Z = Xyz.Z;
	
		tmpXYZref.X	= gIlluminant.fX0;
		tmpXYZref.Y	= gIlluminant.fY0;
		tmpXYZref.Z	= gIlluminant.fZ0;
		
		XYZtoLAB(tmpXYZsample, tmpXYZref, ptrLab);
	}
	
	
	//=============================================================================
	//	function:	SetDefaultIlluminant
	//  purpose:	create defaultilluminant for Calorimetric calculations
	//	parmeters:  illuminant type	:IN:
	//=============================================================================
	public static void SetDefaultIlluminant(int illType)
	{

		//--- Get the internal distribution in nm for the defined lightsource
		DefaultIlluminants.GetTable6IllObs (illType, gIlluminant);
		
		
	}


	
	//=============================================================================
	//	function:	ReflectToXYZ
	//  purpose:	converts reflectance to XYZ
	//	parmeters:  reflectance data	:IN:
	//				illuminant			:IN:
	//				XYZ	value			:OUT:
	//=============================================================================
	static short ReflectToXYZ(flt_structREFDATA refldata,	/* Input refl. */
			  flt_structIlluminant illum,  	/* Input illuminant */
			  flt_structXYZxy Xyz)  	/* Output data */
	{     
		
		//--- Return null XYZ value 
		Xyz.X = Xyz.Y = Xyz.Z = 0.0f;
		// An empty spectrum returns with X, Y and Z set to zero, while x and y keep whatever they
		// held before.
		if(refldata.nNumberOfPoints == 0) return (int) 0;
	
		int				nIll;
		int				nRef=0;
		int				nLength = refldata.nNumberOfPoints;
		// When the reflectance starts later than the table, the table entries up to the first
		// reflected wavelength are summed and weighted by the first reflectance value; start 400
		// against 360 with step 10 gives xStart 4, so entries 0 through 4 use arrRefData[0].
		if (refldata.nStartingWaveLength > illum.nStartingWaveLength) 
		{
			//--- Illuminant data up to the reflectance start is weighted with the first reflectance value
			int	xStart = (refldata.nStartingWaveLength - illum.nStartingWaveLength)
								/ illum.btStepOfWaveLength;
			float x = illum.arrXValues[xStart], y = illum.arrYValues[xStart], z = illum.arrZValues[xStart];
	    
			for (int i=0; i< xStart; i++)
			{
	    		x += illum.arrXValues[i];
	    		y += illum.arrYValues[i];
	    		z += illum.arrZValues[i];
			}
	    
			Xyz.X +=  x * refldata.arrRefData[0] ;
			Xyz.Y +=  y * refldata.arrRefData[0];
			Xyz.Z +=  z * refldata.arrRefData[0];
			
			// Entry xStart and reflectance 0 are already used, so the paired loop resumes one past
			// each, and nLength drops by that one point.
			nIll  = xStart +1;
			nRef = 1;
			nLength = refldata.nNumberOfPoints-1;
		}
		else if (refldata.nStartingWaveLength < illum.nStartingWaveLength) 
		{
			// Reflectance points below the table start are skipped; the offset is divided by the
			// illuminant step, so it matches reflectance indices only when both steps are equal.
			nRef = (illum.nStartingWaveLength - refldata.nStartingWaveLength)
					/ illum.btStepOfWaveLength;
			nIll = 0;
			nLength = refldata.nNumberOfPoints-nRef;
		}
		else nIll = nRef = 0;
		

		//--- Illuminant data beyond the reflectance ending point is weighted with the last reflectance value
		int base = illum.nStartingWaveLength  + 
				illum.btStepOfWaveLength * (illum.nNumberOfPoints-1);
		
		// Last wavelengths covered: 360 + 10*42 = 780 for the D65/10° table, and 400 + 10*30 = 700
		// for the 31-point input.
		int base1 = refldata.nStartingWaveLength + 
				refldata.btStepOfWaveLength * (refldata.nNumberOfPoints-1); 

		if (base > base1)
		{
			float x =0, y = 0,z = 0;
	    
			// Starts at the table entry paired with the last reflectance; with the numbers above,
			// nIll 5 + nLength 30 - 1 gives 34 (700 nm), so entries 34–42 take arrRefData[30] and
			// nLength falls to 29.
			for (int i = nIll + nLength-1; i < illum.nNumberOfPoints; i++) 
			{
				x += illum.arrXValues[i];
				y += illum.arrYValues[i];
				z += illum.arrZValues[i];
			}
	    
			Xyz.X += x * refldata.arrRefData[refldata.nNumberOfPoints-1];
			Xyz.Y += y * refldata.arrRefData[refldata.nNumberOfPoints-1];
			Xyz.Z += z * refldata.arrRefData[refldata.nNumberOfPoints-1];
			nLength--;
		}
	
		// Pairs the remaining points one to one; in the D65 case table entries 5–33 meet
		// reflectance 1–29, so each of the 43 entries is used exactly once.
		for (int i = 0; i < nLength; i++, nIll++, nRef++) 
		{
			Xyz.X += illum.arrXValues[nIll] * refldata.arrRefData[nRef];
			Xyz.Y += illum.arrYValues[nIll] * refldata.arrRefData[nRef];
			Xyz.Z += illum.arrZValues[nIll] * refldata.arrRefData[nRef];
		}
	
		// Divides the weighted sums by 100, so a flat reflectance of 100 yields sums equal to the
		// column totals of the table.
		Xyz.X  /= 100;
		Xyz.Y  /= 100;
		Xyz.Z  /= 100;

  
		float nCount = Xyz.X + Xyz.Y + Xyz.Z;
		// A black sample gives a zero sum, so chromaticity is set to 0 instead of dividing by
		// zero.
		if (nCount ==0.0F)
		{
			Xyz.y = 0.0f;
			Xyz.x = 0.0F;
		}
		else 
		{
			Xyz.x = Xyz.X/(nCount);
			Xyz.y = Xyz.Y/(nCount);
		}

		return (int) 0;
	}
	
	//=============================================================================
	//	function:	XYZToLAB
	//  purpose:	converts XYZ to LAB values
	//	parmeters:  XYZ	value			:IN:
	//				XYZ Reference value	:IN:
	//				LAB vlaue			:OUT:
	//                                           
	//=============================================================================
	static void XYZtoLAB(
			  XYZ					xyzData,					 /* In - XYZSample Data */
			  XYZ					xyzRef,						 /* In - XYZ ref. values */
			  LAB					lab)						 /* Out- LAB equiv. data */
	{


	// Ratios of the sample to the white point; a sample equal to the white point gives all three
	// ratios 1, so L* is 116 - 16 = 100 and a* and b* are 0.
	double t1 = xyzData.X / xyzRef.X;
	double t2 = xyzData.Y / xyzRef.Y;
	double t3 = xyzData.Z / xyzRef.Z;

	// Above 0.008856 the cube-root branch is used; below it the linear slope 903.2572 applies, so
	// t2 of 0.005 gives L* of about 4.52.
	if (t2 > 0.008856)
	  lab.L = (float) (116.0 * (Math.pow(t2, 1.0/3.0)) - 16.0);
	else		  lab.L = (float) (903.2572f * t2);

	// Each ratio is mapped separately to its cube root or to 7.7867*t + 16/116 and then
	// differenced; the four branches cover each combination, and in the both-linear case the
	// 16/116 terms cancel.
	if (t1 > 0.008856)
	{
	  if (t2 > 0.008856)
	lab.a = (float) (500.0 *(Math.pow(t1, (1.0/3.0)) - Math.pow(t2, (1.0/3.0))));
	  
	  else				
		  lab.a = (float) (500.0 *(Math.pow(t1, (1.0/3.0)) - (7.7867 * t2) - 16.0 / 116.0));
	}
	else
	{
	  if(t2 > 0.008856)
		lab.a = (float) (500.0 *((7.7867*t1 + 16.0 / 116.0) - Math.pow(t2, 1.0/3.0)));  
	  else				
		lab.a = (float) (500.0 *(7.7867*t1 - 7.7867 * t2));
	}

	// b* is formed the same way from the Y and Z ratios, with factor 200.
	if (t2 > 0.008856) 
	{
	  if (t3 > 0.008856)
	lab.b = (float) (200.0 *(Math.pow(t2, 1.0/3.0) - Math.pow(t3, 1.0/3.0)));  
	  else				
		  lab.b = (float) (200.0 *(Math.pow(t2, 1.0/3.0) - (7.7867*t3) - 16.0 / 116.0)); 
	}
	else
	{
	  if(t3 > 0.008856)
		lab.b = (float) (200.0 *((7.7867 *t2 + 16.0 / 116.0 ) - Math.pow(t3, 1.0/3.0)));
	  else				
		lab.b = (float) (200.0 *(7.7867 * t2 - 7.7867 * t3));  
	}
}

}
