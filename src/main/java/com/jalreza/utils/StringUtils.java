/*
 * Turns char sequences, text views, numbers and string resources into strings, falling back to a
 * given or empty string when EmptyUtils calls the input empty. It also formats dates through one
 * shared, lock-guarded SimpleDateFormat and reads a string's fractional part as a double.
 */
package com.jalreza.utils;

import android.content.Context;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    public static final String DATE_FORMAT_YMDKMS = "yyyy-MM-dd kk:mm:ss";
    public static final String DATE_FORMAT_YMDKM = "yyyy-MM-dd kk:mm";
    public static final String DATE_FORMAT_YMD = "yyyy-MM-dd";
    public static final String DATE_FORMAT_MD = "MM.dd";
    public static final String DATE_FORMAT_DEFAULT = DATE_FORMAT_YMDKMS;

    /**
     * 安全获取字符串
     *
     * @param text
     * @param safeText
     * @return
     */
    public static String getString(CharSequence text, String safeText) {
        // The safe text is returned whenever EmptyUtils.isEmpty reports the sequence empty, so
        // toString runs only on non-empty input.
        if (EmptyUtils.isEmpty(text)) {
            return safeText;
        }
        return text.toString();
    }

    public static String getString(CharSequence cs) {
        return getString(cs, "");
    }

    public static String getString(TextView cs) {
        // A null view gives the empty string; otherwise its text gets the same empty check.
        if (cs == null) {
            return "";
        }
        return getString(cs.getText());
    }

    public static String getTrimString(TextView textView) {
        return getTrimString(getString(textView));
    }

    public static String getTrimString(String text) {
        return getString(text).trim();
    }

    public static String getString(double data) {
        return String.valueOf(data);
    }

    public static String getString(int data) {
        return String.valueOf(data);
    }

    public static String getString(Context context, int str) {
        return context.getString(str);
    }

    /**
     * One formatter is shared by every call. getFormatDate switches its pattern for one call and
     * then restores the default, one thread at a time.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_DEFAULT);

    /**
     * 格式化日期
     *
     * @param date
     * @param desFormat
     * @return
     */
    public static synchronized String getFormatDate(Date date, String desFormat) {
        // The pattern switch and restore stay under the method's lock. kk gives hours 1 to 24, so
        // midnight prints as 24:00.
        dateFormat.applyPattern(desFormat);
        String ret = null;
        try {
            ret = dateFormat.format(date);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        dateFormat.applyPattern(DATE_FORMAT_DEFAULT);
        return getString(ret);
    }

    public static double splitString2Double(String srcString) {
        //定义规则
        String regEx = "\\.[0-9]*";
        //编译正则表达式
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(srcString);
        //查找第一个能被正则表达式匹配上的部分
        if (m.find()) {
            //判断字符串不为空
            if (!"".equals(m.group())) {
                System.out.println(m.group());
            }
            return Double.valueOf(m.group());
        }
        return 0.0;
    }
}
