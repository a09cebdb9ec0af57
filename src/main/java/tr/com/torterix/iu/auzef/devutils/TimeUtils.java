/*
 * Static helpers format the current time with SimpleDateFormat patterns, convert between date
 * string layouts and compute differences as minutes or days. Dates travel as compact digit strings
 * such as yyyyMMddHHmm, which getDate_yyyyMMddHHmm produces and which getFormattedDate and
 * getMinuteDifferenceBetweenExpiredDates parse back. Each method builds its own formatter with the
 * default locale and time zone, so calls share no state. Parse failures are printed and turned
 * into an empty string, null or 0 rather than thrown.
 */
package tr.com.torterix.iu.auzef.devutils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import tr.com.torterix.iu.auzef.R;

public class TimeUtils {

    /**
     * Takes the absolute difference, so argument order does not matter, and truncates to whole
     * minutes, e.g. 179999 ms gives 2.
     */
    public static int getTimeDifInMinutes(long firstDate, long lastDate) {
        long different = firstDate - lastDate < 0 ? lastDate - firstDate : firstDate - lastDate;
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        return (int) (different / minutesInMilli);
    }

    public static String getCurrentTime_ddMMyyyyHHmm() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy HH:mm");
        return simpleDateFormat.format(date);
    }

    public static String getDateddMMMMyyyy(String DateValue) {
        // Input must spell out the month and weekday names in the default locale; if parsing
        // fails, the result is an empty string.
        SimpleDateFormat read = new SimpleDateFormat("dd MMMM yyyy EEEE");
        SimpleDateFormat write = new SimpleDateFormat("ddMMyyyy");
        String currentDate = "";
        try {
            currentDate = write.format(read.parse(DateValue));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDate;
    }

    public static String getFormattedDate(Context context, String dateVal) {
        try {
            // Now is formatted and reparsed with the same pattern, so both dates are cut to the
            // minute before subtracting.
            SimpleDateFormat String2DateObject = new SimpleDateFormat("yyyyMMddHHmm");
            String now = String2DateObject.format(new Date());
            Date FirstDate = String2DateObject.parse(dateVal);
            Date NowDate = String2DateObject.parse(now);
            long different = NowDate.getTime() - FirstDate.getTime();
            // The minutes are split greedily by fixed lengths of 365, 30, 7 and 1 days and 60
            // minutes. Only the largest non-zero unit is returned, e.g. 3000 minutes is 2 days and
            // 2 hours, so gun is chosen with 2. A future date makes every unit zero or negative,
            // so it falls through to dakika with a count of zero or below.
            int minutesInt = (int) TimeUnit.MINUTES.convert(different, TimeUnit.MILLISECONDS);
            int YEARS = minutesInt / mYEAR;
            int LeftoverYEARS = minutesInt % mYEAR;
            int MONTHS = LeftoverYEARS / mMONTH;
            int LeftoverMONTH = LeftoverYEARS % mMONTH;
            int WEEKS = LeftoverMONTH / mWEEK;
            int LeftoverWEEKS = LeftoverMONTH % mWEEK;
            int DAYS = LeftoverWEEKS / mDAY;
            int LeftoverDAYS = LeftoverWEEKS % mDAY;
            int HOURS = LeftoverDAYS / mMINUTE;
            int LeftoverMinutes = LeftoverDAYS % mMINUTE;
            int MINUTES = LeftoverMinutes;
            if (YEARS > 0)
                return context.getResources().getString(R.string.yil, YEARS + "");
            if (MONTHS > 0)
                return context.getResources().getString(R.string.ay, MONTHS + "");
            if (WEEKS > 0)
                return context.getResources().getString(R.string.hafta, WEEKS + "");
            if (DAYS > 0)
                return context.getResources().getString(R.string.gun, DAYS + "");
            if (HOURS > 0)
                return context.getResources().getString(R.string.saat, HOURS + "");
            return context.getResources().getString(R.string.dakika, MINUTES + "");
        } catch (ParseException ep) {
            ep.printStackTrace();
            return "";
        }
    }

    /**
     * Converts ddMMyyyy to day, short month name and year separated by tildes. A parse failure
     * yields an empty string; null is returned only when some other exception is thrown.
     */
    public static String getFormattedDayMonthYear(String dateVal) {
        try {
            SimpleDateFormat String2DateObject = new SimpleDateFormat("ddMMyyyy");
            SimpleDateFormat formatter = new SimpleDateFormat("dd~MMM~yyyy");
            String date_string = "";
            try {
                date_string = formatter.format(String2DateObject.parse(dateVal));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date_string;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getDate_yyyyMMdd() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        return simpleDateFormat.format(date);
    }

    public static int getDayDifferenceBetweenDatesStart(String dateValue1, String dateValue2) {
        SimpleDateFormat String2DateObject = new SimpleDateFormat("yyyyMMdd");
        try {
            Date FirstDate = String2DateObject.parse(dateValue1);
            Date SecondDate = String2DateObject.parse(dateValue2);
            // Second minus first, so an earlier second date gives a negative count. TimeUnit
            // truncates toward zero to whole days.
            long different = SecondDate.getTime() - FirstDate.getTime();
            long DaysInt = TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS);
            return (int) (DaysInt);
        } catch (ParseException ep) {
            ep.printStackTrace();
            return 0;
        }
    }

    /**
     * Minutes per hour, day, week, 30-day month and 365-day year, used by getFormattedDate.
     */
    private static final int mMINUTE = 60;
    private static final int mDAY = 1440;
    private static final int mWEEK = 10080;
    private static final int mMONTH = 43200;
    private static final int mYEAR = 525600;

    /**
     * Produces the yyyyMMddHHmm form that the minute-difference methods parse; any failure gives
     * an empty string.
     */
    public static String getDate_yyyyMMddHHmm() {
        try {
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
            return simpleDateFormat.format(date);
        } catch (StackOverflowError | Exception e) {
            return "";
        }
    }

    /**
     * Returns 0 for an empty input, a first value of "empty", or text that will not parse.
     * Otherwise it returns second minus first in whole minutes, negative when the second is
     * earlier. Null arguments throw NullPointerException at the equals calls.
     */
    public static int getMinuteDifferenceBetweenExpiredDates(String dateValue1, String dateValue2) {
        SimpleDateFormat String2DateObject = new SimpleDateFormat("yyyyMMddHHmm");
        if (!dateValue1.equals("") && !dateValue2.equals("") && !dateValue1.equals("empty")) {
            try {
                Date FirstDate = String2DateObject.parse(dateValue1);
                Date SecondDate = Objects.requireNonNull(String2DateObject.parse(dateValue2));
                long different = SecondDate.getTime() - Objects.requireNonNull(FirstDate).getTime();
                long MinutesInt = TimeUnit.MINUTES.convert(different, TimeUnit.MILLISECONDS);
                return (int) (MinutesInt);
            } catch (ParseException ep) {
                ep.printStackTrace();
                return 0;
            }
        } else {
            return 0;
        }
    }
}
