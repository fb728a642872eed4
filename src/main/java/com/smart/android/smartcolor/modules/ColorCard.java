/*
 * Holds one color card record as a serializable bean with plain accessors for its catalogue, audit
 * and color fields. Lab and LCh values are kept in separate fields that share L. getLab and getLCH
 * build fresh colorspace objects from those fields, tagged with ColorSpaceHelper's current
 * illuminant. Equality and hashing depend only on number and name.
 */
package com.smart.android.smartcolor.modules;

import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;

import java.io.Serializable;
import java.util.Objects;

public class ColorCard implements Serializable
{
    /**
     * Kept fixed so that serialized cards stay readable after compatible field changes; altering
     * it makes previously serialized cards fail to deserialize.
     */
    private static final long serialVersionUID = 6854338476926989836L;
    private int mID;
    private String mNumber;
    private String mName;
    private String mKeyWord;
    private String mRemark;
    private String mCardTypeNum;
    private String mCardTypeName;
    private int mStopFlag;
    private double mHue;
    private double mH;
    private double mC;
    /**
     * L is shared by the Lab and LCh views: setLab and setLCH both overwrite it.
     */
    private double mL = 0;
    private double mA = 0;
    private double mB = 0;
    private int mLrv;
    private String mHexString;
    private int mOrderby;
    private double mFloorPrice;
    private int mHueIndex;
    private double mDeltaE;
    private double mDeltaCMC;
    private long mCreateTime;
    private String mCreateMan;
    private long mUpdateTime;
    private String mUpdateMan;
    private String mLastUpdateHex;

    private String mBrandName;
    private String mSource;
    private int mCanTrial;

    public int getID()
    {
	return mID;
    }

    public void setID(int id)
    {
	mID = id;
    }

    public String getNumber()
    {
	return mNumber;
    }

    public void setNumber(String number)
    {
	mNumber = number;
    }

    public String getName()
    {
	return mName;
    }

    public void setName(String name)
    {
	mName = name;
    }

    public String getKeyWord()
    {
	// Every occurrence of the text "null" in the converted string is removed, e.g. "null" becomes
	// "" and "nullA" becomes "A".
	return Utility.myConvertToString(mKeyWord).replace("null", "");
    }

    public void setKeyWord(String keyword)
    {
	mKeyWord = keyword;
    }

    public String getRemark()
    {
	return mRemark;
    }

    public void setRemark(String remark)
    {
	mRemark = remark;
    }

    public String getCardTypeNum()
    {
	return mCardTypeNum;
    }

    public void setCardTypeNum(String cardTypeNum)
    {
	mCardTypeNum = cardTypeNum;
    }

    public String getCardTypeName()
    {
	return mCardTypeName;
    }

    public void setCardTypeName(String cardTypeName)
    {
	mCardTypeName = cardTypeName;
    }

    public int getStopFlag()
    {
	return mStopFlag;
    }

    public void setStopFlag(int stopFlag)
    {
	mStopFlag = stopFlag;
    }

    public double getHue()
    {
	return mHue;
    }

    public void setHue(double hue)
    {
	mHue = hue;
    }

    public double getH()
    {
	return mH;
    }

    public void setH(double h)
    {
	mH = h;
    }

    public double getC()
    {
	return mC;
    }

    public void setC(double c)
    {
	mC = c;
    }

    public double getL()
    {
	return mL;
    }

    public void setL(double l)
    {
	mL = l;
    }

    public double getA()
    {
	return mA;
    }

    public void setA(double a)
    {
	mA = a;
    }

    public double getB()
    {
	return mB;
    }

    public void setB(double b)
    {
	mB = b;
    }

    public int getLrv()
    {
	return mLrv;
    }

    public void setLrv(int reflect)
    {
	mLrv = reflect;
    }

    public String getHexString()
    {
	return mHexString;
    }

    public void setHexString(String hexString)
    {
	// A value Utility.isObjectNull flags is stored as "". Otherwise a missing leading # is added,
	// e.g. "1A2B3C" becomes "#1A2B3C" while "#1A2B3C" is kept, so a stored value is either empty
	// or starts with #.
	if (Utility.isObjectNull(hexString))
	{
	    hexString = "";
	}
	else if (!hexString.startsWith("#"))
	{
	    hexString = "#" + hexString;
	}
	mHexString = hexString;
    }

    public int getOrderby()
    {
	return mOrderby;
    }

    public void setOrderby(int orderby)
    {
	mOrderby = orderby;
    }

    public double getFloorPrice()
    {
	return mFloorPrice;
    }

    public void setFloorPrice(double floorPrice)
    {
	mFloorPrice = floorPrice;
    }

    public int getHueIndex()
    {
	return mHueIndex;
    }

    public void setHueIndex(int hueIndex)
    {
	mHueIndex = hueIndex;
    }

    public double getDeltaE()
    {
	return mDeltaE;
    }

    public void setDeltaE(double deltaE)
    {
	mDeltaE = deltaE;
    }

    public double getDeltaCMC()
    {
	return mDeltaCMC;
    }

    public void setDeltaCMC(double deltaCMC)
    {
	mDeltaCMC = deltaCMC;
    }

    public long getCreateTime()
    {
	return mCreateTime;
    }

    public void setCreateTime(long createTime)
    {
	mCreateTime = createTime;
    }

    public String getCreateMan()
    {
	return mCreateMan;
    }

    public void setCreateMan(String createMan)
    {
	mCreateMan = createMan;
    }

    public long getUpdateTime()
    {
	return mUpdateTime;
    }

    public void setUpdateTime(long updateTime)
    {
	mUpdateTime = updateTime;
    }

    public String getUpdateMan()
    {
	return mUpdateMan;
    }

    public void setUpdateMan(String updateMan)
    {
	mUpdateMan = updateMan;
    }

    public String getLastUpdateHex()
    {
	return mLastUpdateHex;
    }

    public void setLastUpdateHex(String lastUpdateHex)
    {
	mLastUpdateHex = lastUpdateHex;
    }

    public String getBrandName()
    {
	return mBrandName;
    }

    public void setBrandName(String brandName)
    {
	mBrandName = brandName;
    }

    public String getSource()
    {
	return mSource;
    }

    public void setSource(String source)
    {
	mSource = source;
    }

    public int getCanTrial()
    {
	return mCanTrial;
    }

    public void setCanTrial(int canTrial)
    {
	mCanTrial = canTrial;
    }

    public LAB getLab()
    {
	// Builds a new LAB on each call from the stored fields, using ColorSpaceHelper.illuminant as
	// it is at call time; reassigning that static changes the illuminant of later results.
	return new LAB(ColorSpaceHelper.illuminant, mL, mA, mB);
    }

    public void setLab(LAB lab)
    {
	// Only L, a and b change; mC and mH are not recomputed, so after setLab the LCh fields can
	// describe a different color until setLCH is called.
	mL = lab.getL();
	mA = lab.getA();
	mB = lab.getB();
    }

    public LCHab getLCH()
    {
	return new LCHab(ColorSpaceHelper.illuminant, mL, mC, mH);
    }

    public void setLCH(LCHab lch)
    {
	// Mirrors setLab: mA and mB keep their old values.
	mL = lch.getL();
	mC = lch.getC();
	mH = lch.getH();
    }

    @Override
    public int hashCode()
    {
	// Objects.hash with one argument gives 31 plus that value's hashCode (31 for null), so with
	// both fields null the result is 31 * 62 + 31 = 1953; only number and name count, matching
	// equals.
	final int prime = 31;
	int result = 1;
	result = prime * result + Objects.hash(mNumber);
	result = prime * result + Objects.hash(mName);
	return result;
    }

    @Override
    public boolean equals(Object obj)
    {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	// getClass is used rather than instanceof, so a subclass instance never equals a ColorCard;
	// ID, color values and other fields are ignored, so cards with the same number and name are
	// equal even with different IDs.
	if (getClass() != obj.getClass())
	    return false;
	ColorCard other = (ColorCard) obj;
	return Objects.equals(mNumber, other.getNumber()) && Objects.equals(mName, other.getName());
    }
}
