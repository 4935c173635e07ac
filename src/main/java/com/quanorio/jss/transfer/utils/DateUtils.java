/*
 * Static helpers that format, parse and check timestamps in several fixed patterns. The Joda
 * formatters are immutable and shared as constants. The RFC 1123 one both validates an incoming
 * date string and converts it to the compact UTC form. The GMT helper instead builds a new
 * SimpleDateFormat on each call.
 */
package com.quanorio.jss.transfer.utils;

import com.quanorio.jss.JssRuntimeException;
import com.quanorio.jss.transfer.utils.enums.ErrorEnum;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public final class DateUtils {
    private static final Logger logger = LoggerFactory.getLogger(DateUtils.class);

    /**
     * Locale and zone are fixed, so day and month names are English and times are GMT whatever the
     * JVM defaults are.
     */
    public static final DateTimeFormatter RFC1123_DATE_FORMAT = DateTimeFormat
            .forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withLocale(Locale.US).withZone(DateTimeZone.UTC);
    private static TimeZone GMT = TimeZone.getTimeZone("GMT");

    public static final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss'Z'").withZoneUTC();

    public static final DateTimeFormatter utcTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZoneUTC();

    /** This class is not meant to be externally instantiated */
    private DateUtils() {
    }

    public static String formatRfc1123Date(long timeStamp) {
        return RFC1123_DATE_FORMAT.print(timeStamp);
    }

    /**
     * Unlike the other formatters, this one prints in the JVM default zone, so its output shifts
     * with the host's zone setting.
     */
    private static final DateTimeFormatter MILLISECS_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").
            withZone(DateTimeZone.getDefault());

    public static String formatDateMilliSecs(long timeStamp) {
        return MILLISECS_FORMAT.print(timeStamp);
    }

    /**
     * Null or empty input and any string the RFC 1123 pattern cannot parse end in the same
     * InvalidArgument exception; the parsed value itself is discarded.
     */
    public static void validateDate(String dateStr) {
        if (StringUtils.isEmpty(dateStr)) {
            logger.info(" the date[{}] str is blank ", dateStr);
            throw new JssRuntimeException(ErrorEnum.InvalidArgument, String.format(" the date[%s] format is not correct", dateStr));
        }

        try {
            DateTime.parse(dateStr, RFC1123_DATE_FORMAT);
        } catch (IllegalArgumentException e) {
            logger.error("error date str format {}", dateStr);
            throw new JssRuntimeException(ErrorEnum.InvalidArgument, String.format(" the date[%s] format is not correct", dateStr));
        }
    }

    /**
     * 格式化GMT时间.
     *
     * @param date    日期
     * @param pattern 日期模式
     * @return string
     */
    public static String formatGMTDate(long date, String pattern) {
        // Built per call because a SimpleDateFormat instance is not thread-safe and the pattern
        // comes from the caller.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        dateFormat.setTimeZone(GMT);
        return dateFormat.format(new Date(date));
    }

    public static String getUTCDateString(DateTime date) {
        return date.toString(utcTimeFormatter);
    }


    /**
     * Rewrites an RFC 1123 string into the compact pattern, e.g. a value shaped 'EEE, dd MMM yyyy
     * HH:mm:ss GMT' comes out shaped 'yyyyMMddTHHmmssZ'. Unparseable input throws Joda's
     * IllegalArgumentException unwrapped.
     */
    public static String parseGMTDate(String gmtDate) {
        DateTime dateTime = RFC1123_DATE_FORMAT.parseDateTime(gmtDate);
        return timeFormatter.print(dateTime.getMillis());
    }

    /**
     * A null end instant means now, so this is the distance from the given time to now. The
     * absolute value treats past and future alike, and minutes are truncated, e.g. 150 seconds
     * gives 2.
     */
    public static long eclipseInMinutes(DateTime dateTime){
        Duration duration = new Duration(dateTime,null);
        return Math.abs(duration.getStandardMinutes());
    }
}
