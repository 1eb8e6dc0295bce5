/*
 * Formats milliseconds as mm:ss by formatting them as a UTC time, so 75000 gives "01:15" and hours
 * drop out: 3661000 gives "01:01".
 */
package com.almefen.editor.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeConvertorHelper {

    public static String convert(int milis) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        simpleDateFormat.setTimeZone(timeZone);
        return simpleDateFormat.format(new Date(milis));
    }
}
