/*
 * Static text helpers: rounding a ratio to two decimals, printing a millisecond time as a fixed
 * date-time string, joining non-empty lines, and scaling a byte count to B, KB, MB, GB or TB, with
 * formatSize relying on percent for its rounding.
 */
package com.selmevan.foldersnapshotfree.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class Format {
    private static final GregorianCalendar calendar = new GregorianCalendar();
    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Rounds value/unit half up to two decimals by working in thousandths: for 1536 and 1024,
     * 1536000/1024 is 1500, plus 5 is 1505, over 10 is 150, over 100 gives 1.5. A zero unit yields
     * 0.
     */
    public static float percent(long value, long unit) {
        return (unit != 0 ? ((((value * 1000) / unit) + 5) / 10) : 0) / 100.0f;
    }

    /**
     * Builds yyyy-MM-dd HH:mm:ss in the default time zone of the one shared calendar, or an empty
     * string for negative input or any field out of range. hexDigits serves as a digit table since
     * every index used is 0 to 9; year 987 fills in as 0987, and years past 9999 keep only their
     * last four digits.
     */
    public static CharSequence formatDateTime(long millis) {
        if (millis < 0) {
            return "";
        }
        char[] dateChars = {'0', '0', '0', '0', '-', '0', '0', '-', '0', '0', ' ', '0', '0', ':', '0', '0', ':', '0', '0'};
        calendar.setTimeInMillis(millis);
        int year = calendar.get(Calendar.YEAR);
        if (year < 0) {
            return "";
        }
        dateChars[0] = hexDigits[(year % 10000) / 1000];
        dateChars[1] = hexDigits[(year % 1000) / 100];
        dateChars[2] = hexDigits[(year % 100) / 10];
        dateChars[3] = hexDigits[year % 10];
        // Calendar.MONTH is zero-based, so 1 is added.
        int month = calendar.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12) {
            return "";
        }
        dateChars[5] = hexDigits[(month % 100) / 10];
        dateChars[6] = hexDigits[month % 10];
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day < 1 || day > 31) {
            return "";
        }
        dateChars[8] = hexDigits[(day % 100) / 10];
        dateChars[9] = hexDigits[day % 10];
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 0 || hour > 24) {
            return "";
        }
        dateChars[11] = hexDigits[(hour % 100) / 10];
        dateChars[12] = hexDigits[hour % 10];
        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 0 || minute > 60) {
            return "";
        }
        dateChars[14] = hexDigits[(minute % 100) / 10];
        dateChars[15] = hexDigits[minute % 10];
        int second = calendar.get(Calendar.SECOND);
        if (second < 0 || second > 60) {
            return "";
        }
        dateChars[17] = hexDigits[(second % 100) / 10];
        dateChars[18] = hexDigits[second % 10];
        return new String(dateChars, 0, dateChars.length);
    }

    /**
     * Appends each entry StringUtils.isEmpty does not reject, with a newline after every kept
     * entry except one at the last index, so a, b and an empty last entry give a, newline, b,
     * newline. Null input yields an empty string, and the builder itself is returned.
     */
    public static CharSequence join(CharSequence... charSequences) {
        if (charSequences == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int length = charSequences.length;
        int lastIndex = length - 1;
        for (int i = 0; i < length; i++) {
            if (!StringUtils.isEmpty(charSequences[i])) {
                sb.append(charSequences[i]);
                sb.append(i < lastIndex ? "\n" : "");
            }
        }
        return sb;
    }

    /**
     * Picks the largest binary unit not above size and prints the ratio with two decimals in the
     * default locale: 1536 becomes 1.50 KB, and anything under 1024 prints as whole bytes.
     */
    public static CharSequence formatSize(long size) {
        if (size < 1024) {
            return new StringBuilder().append(size).append(" B");
        }
        if (size < 1048576) {
            return String.format("%.2f KB", percent(size, 1024L));
        } else if (size < 1073741824) {
            return String.format("%.2f MB", percent(size, 1048576L));
        } else if (size < 1099511627776L) {
            return String.format("%.2f GB", percent(size, 1073741824L));
        } else {
            return String.format("%.2f TB", percent(size, 1099511627776L));
        }
    }

}
