/*
 * Static parsers that turn the meters' replies into integer distances. Text replies are scanned
 * with regular expressions for the first decimal or digit run, which is then scaled. The SNDWAY
 * reply is read as a big-endian binary field.
 */
package com.jalreza.bluetooth;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeasureStringUtils {

    /**
     * Returns the first match of 1 to 3 digits, a dot and 1 to 3 digits, so "D:12.345m" gives
     * "12.345". With no match it returns "0", which callers can still parse.
     */
    public static String splitNumberString(String str) {
        String regEx = "[0-9]{1,3}\\.[0-9]{1,3}";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        if (m.find()) {
            if (!"".equals(m.group())) {
                System.out.println(m.group());
            }
            return m.group();
        }
        return "0";
    }

    public static String splitIntNumberString(String str) {
        String regEx = "[0-9]{1,3}";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        if (m.find()) {
            if (!"".equals(m.group())) {
                System.out.println(m.group());
            }
            return m.group();
        }
        return "0";
    }

    public static int getNumber(String str) {
        // Scales to thousandths, rounded to the nearest, so "1.5" gives 1500, "1.001" gives 1001
        // and no match gives 0.
        return (int) Math.round(Double.parseDouble(splitNumberString(str)) * 1000.0);

    }

    /**
     * Rounds the thousandths value to tens unless its last digit is 0 or 5. "1.234" gives 1234 and
     * then 1230, "1.236" gives 1240, and "1.235" stays 1235.
     */
    public static int getIntNumber(String str) {
        int number = 0;
        try {
            number = (int) Math.round(Double.parseDouble(splitNumberString(str)) * 1000.0);
            int left = number % 10;
            if (left > 0 && left < 5) {
                return (number / 10) * 10;
            } else if (left > 5) {
                return ((number / 10) * 10) + 10;
            } else {
                return number;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return number;
        }
    }

    public static String splitMonolithNumberString(String str) {
        String regEx = "[0-9]{1,5}";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        if (m.find()) {
            if (!"".equals(m.group())) {
                System.out.println(m.group());
            }
            return m.group();
        }
        return "0";
    }

    /**
     * Parses the first run of up to five digits, so "CV 01234" gives 1234. A reply with no digits
     * gives 0.
     */
    public static int getMonolithData(String str) {
        Log.d("bluetooth", "device num:" + str);
        int num = 0;
        String sNum = splitMonolithNumberString(str);
        Log.d("bluetooth", "num:" + sNum);
        try {
            num = Integer.parseInt(sNum);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return num;
    }

    /**
     * Reads val[3] through val[6], so val must hold at least seven bytes.
     */
    public static int getSDWayData(byte[] val) {
        long num = 0;

        // bytes 3..6 hold the value big-endian, in tenths
        for (int i = 3; i < 7; i++) {
            int v = val[i] & 0xFF;
            num = v + num * 256;
        }

        // For example, a raw 1234 becomes 123.4 and then 123. Math.rint sends exact halves to the
        // even neighbour, so a raw 125 (12.5) gives 12.
        float fnum = (float) (num / 10.0);
        return (int) Math.rint(fnum);
    }

    /**
     * Decodes the bytes in the platform charset and takes the first decimal. getNumber then scales
     * it to thousandths, so "0.5" gives 500; its second regex pass returns the same match.
     */
    public static int getThinRadData(byte[] data) {
        String res = new String(data);
        String sval = splitNumberString(res);
        return getNumber(sval);
    }

}
