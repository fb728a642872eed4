/*
 * Static helpers for logging, lenient conversion of objects to numbers, booleans and strings,
 * numeric-text checks, millisecond-to-date formatting and deep copying through Java serialization.
 * Each converter parses the object's toString text and returns zero, false or an empty string on
 * null or a parse failure instead of throwing.
 */
package com.smart.android.smartcolor.modules;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class Utility {
    public static void mylog(String content) {
        // Every message is logged at error level under the fixed tag hhhh.
        LogUtils.eTag("hhhh", content);
    }

    public static int myConvertInt(Object obj) {
        if (obj == null) {
            return 0;
        }
        try {
            // Parsing goes through toString, so an Integer 5 or the text "5" gives 5, while "5.0"
            // or out-of-range text gives 0.
            return Integer.parseInt(obj.toString());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float myConvertFloat(Object obj) {
        if (obj == null) {
            return 0;
        }
        try {
            return Float.parseFloat(obj.toString());
        } catch (Exception e) {
            return 0;
        }
    }

    public static double myConvertDouble(Object obj) {
        double myDouble = 0;
        if (obj == null) {
            return myDouble;
        }
        try {
            myDouble = Double.parseDouble(obj.toString());
        } catch (Exception e) {
            myDouble = 0;
        }
        return myDouble;
    }

    public static boolean myConvertBool(Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            // parseBoolean does not throw. It returns true only for text equal to "true" ignoring
            // case, so "1" or "yes" give false.
            return Boolean.parseBoolean(obj.toString());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean myIsNumberic(String str) {
        if (str == null || "".equals(str))
            return false;
        // Allows an optional minus, digits, at most one dot, then digits: "-12.5" and "3" match,
        // while "1.2.3" and "1e5" do not.
        String reg = "-?[0-9]*(\\.?)[0-9]*";
        return Pattern.matches(reg, str);
    }

    public static String myConvertToString(Object obj) {
        if (obj == null) {
            return "";
        }
        return String.valueOf(obj.toString());
    }

    public static long myConvertToLong(Object obj) {
        long mylong = 0;
        if (obj == null) {
            return mylong;
        }
        try {
            mylong = Long.parseLong(obj.toString());
        } catch (Exception e) {
            mylong = 0;
        }
        return mylong;
    }

    //对象为null或字符串形式为空
    public static boolean isObjectNull(Object obj) {
        if (obj == null || obj.toString().length() == 0) {
            return true;
        }
        return false;
    }

    //把时间毫秒数字格式化成具体日期
    public static String myConvertLongToDate(long lTime) {
        String str = myConvertLongToDate(lTime, "yyyy-MM-dd");
        return str;
    }

    //把时间毫秒数字格式化成具体日期,format确定格式化方式
    public static String myConvertLongToDate(long lTime, String format) {
        // A new SimpleDateFormat is built on each call, and an invalid pattern makes its
        // constructor throw to the caller.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return TimeUtils.millis2String(lTime, formatter);
    }

    //深度复制一个类
    public static <T extends Serializable> T Clone(T obj) {
        // Writes obj to an in-memory byte stream and reads it back as an independent object graph,
        // so every reachable object must be Serializable. Any exception prints its stack trace and
        // leaves the result null.
        T clonedObj = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            oos.close();

            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            clonedObj = (T) ois.readObject();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return clonedObj;
    }
}
