/*
 * Static helpers that turn raw values into display or request strings: hex colour codes, dates in
 * a set of numbered styles, relative "time ago" labels, clock-style durations, FFmpeg time stamps
 * as milliseconds, URL and file-path tweaks, and device, locale and app-version text. The
 * timestamp parsers all expect the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' read as GMT, and most
 * formatters print in GMT with US month names. getDate is the hub for the style codes, used by
 * getDateTextFormat and getTodayDate. The class holds no mutable state, and every call builds its
 * own SimpleDateFormat, so no formatter instance is shared between calls.
 */
package com.callerix.magg.function;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.googlecode.mp4parser.authoring.Track;
import com.callerix.magg.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.joda.time.DateTimeComparator;

public class StringConverter {

    static private final long SECOND_MILLIS = 1000;

    static private final long MINUTE_MILLIS = 60 * SECOND_MILLIS;

    static private final long HOUR_MILLIS = 60 * MINUTE_MILLIS;

    static private final long DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Month and year lengths are fixed at 30 and 365 days, so the relative-time labels are
     * approximate, for example 364 days counts as 12 months.
     */
    static private final long MONTH_MILLIS = 30 * DAY_MILLIS;

    static private final long YEAR_MILLIS = 365 * DAY_MILLIS;

    /**
     * Accepts 1 to 30 characters of letters, digits, underscore and dot, where a dot may not come
     * first or last and may not follow another dot. For example "a.b_1" matches, while ".ab",
     * "ab." and "a..b" do not, and the empty string fails because the first character is required.
     */
    static private final String USERNAME_PATTERN = "^([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:\\.(?!\\.))){0,28}(?:[A-Za-z0-9_]))?)$";

    public static boolean checkIfEmail(String email){
        // matches() needs the whole string to fit the Android email pattern, not just a substring
        // of it.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String RGBString(int red, int green, int blue) {
        // Each channel is written in lower-case hex and padded to two digits, so (255, 8, 0) gives
        // "#ff0800". The result is only six digits when every value is in 0..255.
        return "#" + colorFormat(Integer.toHexString(red)) + colorFormat(Integer.toHexString(green)) + colorFormat(Integer.toHexString(blue));
    }

    public static String RGBHintTextString(int red, int green, int blue) {
        // The same as RGBString but with a fixed "55" alpha byte in front, so (255, 8, 0) gives
        // "#55ff0800".
        return "#55" + colorFormat(Integer.toHexString(red)) + colorFormat(Integer.toHexString(green)) + colorFormat(Integer.toHexString(blue));
    }

    /**
     * Pads only a one-character string with a single leading zero, so "8" becomes "08" and "ff" is
     * returned unchanged. Longer strings pass through as they are.
     */
    public static String colorFormat(String color) {
        String formattedString = color;
        if (color.length() < 2) {
            formattedString = "0" + color;
        }
        return formattedString;
    }

    /**
     * Parses the server timestamp as GMT and reprints it as yyyy.MM.dd, again in the default zone
     * because the second formatter has no zone set.
     */
    public static String getDateTextFormat(String _dateText) {
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        myFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = myFormat.parse(_dateText);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
            return simpleDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse failure the first ten characters are reused with dashes turned into dots,
            // so a text such as "yyyy-MM-dd..." still gives "yyyy.MM.dd". Input shorter than ten
            // characters throws StringIndexOutOfBoundsException here.
            return _dateText.substring(0, 10).replace("-", ".");
        }
    }

    public static String getDateTextFormat(String _dateFormat, String _dateText) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = simpleDateFormat.parse(_dateText);
            // Once parsing succeeds, getDate prints the result in the requested style code. The
            // fallback below ignores that style.
            return getDate(date, _dateFormat);
        } catch (ParseException e) {
            e.printStackTrace();
            return _dateText.substring(0, 10).replace("-", ".");
        }
    }

    public static String getTodayDate() {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. dd. yyyy", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(date);
    }

    public static String getTodayMonth() {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. yyyy", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(date);
    }

    public static String getTodayMonthOnly() {
        Calendar calendar = Calendar.getInstance();
        // Steps back one month from now, so the label names the previous month, not the current
        // one.
        calendar.add(Calendar.MONTH,-1);
        Date date = calendar.getTime();
        // With a Korean device language the month is printed as two digits, for example "03". Any
        // other language gets the three-letter English abbreviation.
        if(getDeviceLanguage().equals("ko")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return simpleDateFormat.format(date);
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return simpleDateFormat.format(date);
        }
    }

    public static String getTodayDate(String _dateFormat) {
        Date date = Calendar.getInstance().getTime();
        return getDate(date, _dateFormat);
    }

    /**
     * Maps a style code to a US-locale pattern and prints the date in GMT. An unknown code falls
     * back to "MMM. dd. yyyy", the same pattern that "2-2" and "2-8" use.
     */
    public static String getDate(Date _date, String _dateFormat) {
        SimpleDateFormat simpleDateFormat;
        switch (_dateFormat) {
            case "1-1":
                simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
                break;
            case "1-2":
                simpleDateFormat = new SimpleDateFormat("yyyyMMdd.", Locale.US);
                break;
            case "1-6":
                simpleDateFormat = new SimpleDateFormat("yyMMdd", Locale.US);
                break;
            case "1-3":
                simpleDateFormat = new SimpleDateFormat("yyyy MM dd", Locale.US);
                break;
            case "1-4":
                simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd.", Locale.US);
                break;
            case "1-5":
                simpleDateFormat = new SimpleDateFormat("yyyy. MM. dd", Locale.US);
                break;
            case "2-1":
                simpleDateFormat = new SimpleDateFormat("MM dd - yyyy", Locale.US);
                break;
            case "2-2":
                simpleDateFormat = new SimpleDateFormat("MMM. dd. yyyy", Locale.US);
                break;
            case "2-3":
                simpleDateFormat = new SimpleDateFormat("MMM dd. yyyy", Locale.US);
                break;
            case "2-4":
                simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                break;
            case "2-5":
                simpleDateFormat = new SimpleDateFormat("MMM, dd. yyyy", Locale.US);
                break;
            case "2-8":
                simpleDateFormat = new SimpleDateFormat("MMM. dd. yyyy", Locale.US);
                break;
            // The cases that return early set GMT themselves because they skip the shared
            // setTimeZone call at the end of the method.
            case "2-6":
                simpleDateFormat = new SimpleDateFormat("MMM dd. yyyy", Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                return capitalize(simpleDateFormat.format(_date));
            case "2-7":
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd. yyyy", Locale.US);
                simpleDateFormat1.setTimeZone(TimeZone.getTimeZone("GMT"));
                // getMonthFourChars gives at most four letters, so September prints as "Sept."
                // followed by the day and year in dd. yyyy form.
                return capitalize(getMonthFourChars(_date)) + ". " + simpleDateFormat1.format(_date);
            case "2-9":
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd. yyyy", Locale.US);
                simpleDateFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
                // This is the same as "2-7" but with a space in place of the dot after the month
                // and with no capitalisation.
                return getMonthFourChars(_date) + " " + simpleDateFormat2.format(_date);
            case "3-1":
                simpleDateFormat = new SimpleDateFormat("yyyy. MM.", Locale.US);
                break;
            case "3-2":
                simpleDateFormat = new SimpleDateFormat("yyyy. MM", Locale.US);
                break;
            case "3-3":
                simpleDateFormat = new SimpleDateFormat("MMM. yyyy", Locale.US);
                break;
            case "3-4":
                simpleDateFormat = new SimpleDateFormat("MMM. yyyy", Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                return capitalize(simpleDateFormat.format(_date));
            case "2-10":
                simpleDateFormat = new SimpleDateFormat("MMMM dd. yyyy", Locale.US);
                break;
            case "2-11":
                simpleDateFormat = new SimpleDateFormat("MMMM. dd. yyyy", Locale.US);
                break;
            case "2-12":
                simpleDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
                break;
            case "2-13":
                simpleDateFormat = new SimpleDateFormat("MMMM, dd, yyyy", Locale.US);
                break;
            default:
                simpleDateFormat = new SimpleDateFormat("MMM. dd. yyyy", Locale.US);
                break;
        }
        // This single setTimeZone call covers every case that ended with break.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(_date);
    }

    public static String getMonthFourChars(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String monthString = simpleDateFormat.format(date);
        // Full English month names are cut to four letters: "September" becomes "Sept", "June"
        // stays "June", and "May" is kept whole because it is shorter than four letters.
        return (monthString.length() < 4) ? monthString : monthString.substring(0, 4);
    }

    public static String getTimeAgo(Context context, String _dateText) {
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        myFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = myFormat.parse(_dateText);
            long time = date.getTime();
            // A parsed time below 10^12 is treated as seconds and scaled to milliseconds before
            // the difference is taken.
            if (time < 1000000000000L) {
                time *= 1000;
            }
            long now = System.currentTimeMillis();
            // A timestamp in the future makes diff negative, which falls into the first branch and
            // reads as "just now".
            final long diff = now - time;

            // The branches are checked in ascending order, so each label covers the range from the
            // previous limit up to its own limit. For example, a diff of 90 minutes gives the "an
            // hour ago" text, 5 hours gives "5" plus the hours text, and 40 days (under 2 × 30
            // days) gives "a month ago".
            if (diff < MINUTE_MILLIS) {
                return context.getString(R.string.time_just_now);
            } else if (diff < 2 * MINUTE_MILLIS) {
                return context.getString(R.string.time_a_minute_ago);
            } else if (diff < 60 * MINUTE_MILLIS) {
                // The count is truncated integer division placed directly before the resource
                // text, so 59.9 minutes shows as 59.
                return diff / MINUTE_MILLIS +  context.getString(R.string.time_minutes_ago);
            } else if (diff < 2 * HOUR_MILLIS) {
                return context.getString(R.string.time_an_hour_ago);
            } else if (diff < 24 * HOUR_MILLIS) {
                return diff / HOUR_MILLIS + context.getString(R.string.time_hours_ago);
            } else if (diff < 48 * HOUR_MILLIS) {
                return context.getString(R.string.time_yesterday);
            } else if (diff < 30 * DAY_MILLIS) {
                return diff / DAY_MILLIS + context.getString(R.string.time_days_ago);
            } else if (diff < 2 * MONTH_MILLIS) {
                return context.getString(R.string.time_a_month_ago);
            } else if (diff < YEAR_MILLIS) {
                return diff / MONTH_MILLIS + context.getString(R.string.time_months_ago);
            } else if (diff < 2 * YEAR_MILLIS) {
                return context.getString(R.string.time_a_year_ago);
            } else {
                return diff / YEAR_MILLIS + context.getString(R.string.time_years_ago);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // This is reached only when parsing fails, because every successful parse returns inside
        // the try block.
        return context.getString(R.string.time_long_time_ago);
    }

    /**
     * Uses the same thresholds as getTimeAgo but with compact unit strings. The single-unit ranges
     * print a literal "1", so a diff of 90 minutes gives "1" plus the hour unit.
     */
    public static String getTimeAgoShort(Context context, String _dateText) {
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        myFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = myFormat.parse(_dateText);
            long time = date.getTime();
            if (time < 1000000000000L) {
                time *= 1000;
            }
            long now = System.currentTimeMillis();
            final long diff = now - time;
            if (diff < MINUTE_MILLIS) {
                return context.getString(R.string.time_just_now);
            } else if (diff < 2 * MINUTE_MILLIS) {
                return "1" + context.getString(R.string.time_minute);
            } else if (diff < 60 * MINUTE_MILLIS) {
                return diff / MINUTE_MILLIS +  context.getString(R.string.time_minute);
            } else if (diff < 2 * HOUR_MILLIS) {
                return "1" + context.getString(R.string.time_hour);
            } else if (diff < 24 * HOUR_MILLIS) {
                return diff / HOUR_MILLIS + context.getString(R.string.time_hour);
            } else if (diff < 48 * HOUR_MILLIS) {
                return "1" + context.getString(R.string.time_day);
            } else if (diff < 30 * DAY_MILLIS) {
                return diff / DAY_MILLIS + context.getString(R.string.time_day);
            } else if (diff < 2 * MONTH_MILLIS) {
                return "1" + context.getString(R.string.time_month);
            } else if (diff < YEAR_MILLIS) {
                return diff / MONTH_MILLIS + context.getString(R.string.time_month);
            } else if (diff < 2 * YEAR_MILLIS) {
                return "1" + context.getString(R.string.time_year);
            } else {
                return diff / YEAR_MILLIS + context.getString(R.string.time_year);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return context.getString(R.string.time_long_time_ago);
    }

    /**
     * Returns whole days elapsed, truncated, so 47 hours gives 1. It returns 0 both for an
     * unparsable text and for a time less than a day old or in the future.
     */
    public static int getDaysAgo(String _dateText) {
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        myFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        int daysAgo = 0;
        try {
            Date date = myFormat.parse(_dateText);
            long time = date.getTime();
            if (time < 1000000000000L) {
                time *= 1000;
            }
            long now = System.currentTimeMillis();
            final long diff = now - time;
            daysAgo = (int) (diff / DAY_MILLIS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return daysAgo;
    }

    /**
     * Snaps a cut time in seconds to a sync-sample start. The first loop records the start time of
     * each sync sample, and the second loop picks one of them next to cutHere.
     */
    public static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        // Index k holds the start time of the k-th entry in the sync-sample table.
        // Arrays.binarySearch below needs that table sorted in ascending order.
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];

            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                // samplenumber (1 based) is in the syncsamples table
                timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
            }
            // Sample durations are in timescale units, so they are divided by the timescale to
            // keep currentTime in seconds. For example, a duration of 1000 at timescale 1000 adds
            // 1.0.
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;

        }
        // Example: with 1-second samples and sync samples 1, 4 and 7, the start times are 0, 3 and
        // 6. A cutHere of 4.5 returns 6 when next is true and 3 otherwise. A cutHere of exactly 3
        // is not greater than 3, so it also returns 6 or 3.
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    // When the first sync time already lies past cutHere, previous is still 0, so
                    // 0 is returned.
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        // This is reached when cutHere lies at or after every sync time. The track needs at least
        // one sync sample, otherwise this index is -1 and throws.
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }

    public static String getOriginalVideoUrl(String url) {
        // The check only looks at the suffix, but replace changes every occurrence, so
        // "a_trans.mp4" becomes "a.mp4".
        if (url.endsWith("_trans.mp4")) {
            return url.replace("_trans.mp4", ".mp4");
        } else {
            return url;
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it, ignoring case. For
        // example, maker "maker" with model "maker X1" gives "Maker X1", and with model "X1" it
        // also gives "Maker X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character. It returns "" for null or empty input and returns the
     * string unchanged when it already starts with a capital.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getAppVersion(Context context) {
        PackageInfo pInfo;
        // This default is kept only when the package lookup throws NameNotFoundException.
        String version = "1.0.0";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String getLanguage(Context context) {
        String defaultLang = Locale.getDefault().toString();
        if (context == null) {
            return defaultLang;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Drops the last two characters of the locale text and appends the network country
            // code in upper case, so "en_US" on a network reporting "kr" becomes "en_KR".
            return defaultLang.substring(0, defaultLang.length() - 2) + tm.getNetworkCountryIso().toUpperCase();
        } else {
            return defaultLang;
        }
    }

    public static String getDeviceLanguage() {
        String defaultLang = Locale.getDefault().toString();
        // Keeps the language part of the locale text, so "ko_KR" gives "ko". A locale text shorter
        // than two characters would throw here.
        defaultLang = defaultLang.substring(0,2);
        return defaultLang;
    }
    /**
     * Reads "HH:MM:SS.cc", where the fraction is taken as hundredths, so "00:01:05.50" gives 60000
     * + 5000 + 500 = 65500 ms. Fields after the third are ignored, and any non-numeric field makes
     * the method return 1 instead of a time.
     */
    public static int getTimeMilliSecondFFMpegProgress(String param) {
        List<String> paramList = Arrays.asList(param.split(":"));
        int hour = 0;
        int minute = 0;
        int second = 0;
        int mil_second = 0;
        try {
            for (int i = 0; i < paramList.size(); i++) {
                if (i == 0) {
                    hour = Integer.valueOf(paramList.get(i));

                } else if (i == 1) {
                    minute = Integer.valueOf(paramList.get(i));
                } else if (i == 2) {
                    List<String> paramListSecond = Arrays.asList(paramList.get(i).split("\\."));
                    for (int j = 0; j < paramListSecond.size(); j++) {
                        if (j == 0) {
                            second = Integer.valueOf(paramListSecond.get(j));
                        } else if (j == 1) {
                            mil_second = Integer.valueOf(paramListSecond.get(j));
                        }
                    }
                }
            }
            Log.d("magg_logging_tag", "time: " + hour + ", " + minute + ", " + second + ", " + mil_second);
        } catch (NumberFormatException e) {
            return 1;
        }
        // Missing fields stay 0, so "01:02" alone gives 3,720,000 ms.
        return hour * 60 * 60 * 1000 + minute * 60 * 1000 + second * 1000 + mil_second * 10;
    }
    public static boolean checkUsernamePattern(String _checkingString) {
        Pattern pattern = Pattern.compile(USERNAME_PATTERN);
        return pattern.matcher(_checkingString).matches();
    }

    public static String getAbsolutePathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String getCachedVideoUrl(Context context, String videoUrl) {
        return MaGg.getProxy(context).getProxyUrl(videoUrl);
    }

    /**
     * Examples: 3725 gives "1:02:05" with the hours unpadded, 125 gives "02:05", and 5 gives
     * "00:05".
     */
    public static String durationToTimeFormat(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;

        if (hours > 0) {
            // The hour count is concatenated into the format string itself, and only the minutes
            // and seconds go through the two placeholders.
            return String.format(hours + ":%s:%s", twoDigit(minutes), twoDigit(secs));
        } else if (minutes > 0) {
            return String.format("%s:%s", twoDigit(minutes), twoDigit(secs));
        } else {
            return String.format("00:%s", twoDigit(secs));
        }
    }

    /**
     * Adds a leading zero below 10, so 7 gives "07" and 12 gives "12".
     */
    public static String twoDigit(int i) {
        if (i >= 10) {
            return String.valueOf(i);
        } else {
            return "0" + i;
        }
    }

    public static long millisecFromFFmpegMessage(String message) {
        // The length test requires at least one character after the 11-character time that follows
        // "time=", otherwise 0 is returned.
        if (message == null || !message.contains("time=") || message.length() <= message.indexOf("time=") + 16) {
            Log.e("magg_logging_tag", "Something wrong in message pattern");
            return 0;
        }
        // Takes exactly the 11 characters after "time=", such as "00:01:05.50" from
        // "time=00:01:05.50 bitrate=...".
        String sub = message.substring(message.indexOf("time=") + 5, message.indexOf("time=") + 16);
        return millisecFromFFmpeg(sub);
    }

    /**
     * Reads fixed positions in an 11-character "HH:MM:SS.cc" string. The separator characters are
     * never checked, and the fraction counts as hundredths, so "01:00:00.25" gives 3,600,250. It
     * returns 0 on a wrong length or a non-numeric field.
     */
    public static long millisecFromFFmpeg(String time) {
        int hour = 0;
        int minute = 0;
        int second = 0;
        int centiSec = 0;
        if (time.length() != 11) {
            Log.e("magg_logging_tag", "Length is not 11");
            return 0;
        }
        try {
            hour = Integer.parseInt(time.substring(0, 2));
            minute = Integer.parseInt(time.substring(3, 5));
            second = Integer.parseInt(time.substring(6, 8));
            centiSec = Integer.parseInt(time.substring(9, 11));
        } catch (NumberFormatException e) {
            Log.e("magg_logging_tag", "Error in parsing number");
            return 0;
        }
        // The sum is computed in int before the cast. Two-digit fields keep it at most about 3.6 ×
        // 10^8, well within int range.
        return (long) (hour * 3600 * 1000 + minute * 60 * 1000 + second * 1000 + centiSec * 10);
    }

    public static String wrapFilePath(String filePath) {
        if (filePath == null) {
            return null;
        }
        // Wraps the path in single quotes as it stands, so /a b.mp4 becomes '/a b.mp4'.
        return "'" + filePath + "'";
    }

    public static String dayPageText(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. dd. yyyy", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(date);
    }

    /**
     * Compares by calendar day only, using Joda's date-only comparator in the default zone, so any
     * time of day on today or yesterday matches. Other dates fall back to dayPageText.
     */
    public static String getDayPageText(Context context, Date date) {
        final Calendar calendar = Calendar.getInstance();
        final Date today = calendar.getTime();
        calendar.setTime(today);
        // Stepping back one day of the year from now gives a moment on yesterday's date for the
        // comparison.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        final Date yesterday = calendar.getTime();

        DateTimeComparator dateTimeComparator = DateTimeComparator.getDateOnlyInstance();
        if (dateTimeComparator.compare(today, date) == 0) {
            return context.getString(R.string.today);
        } else if (dateTimeComparator.compare(yesterday, date) == 0) {
            return context.getString(R.string.yesterday);
        } else {
            return dayPageText(date);
        }
    }

    /**
     * For example, this gives "?lang=en_KR" when getLanguage returns "en_KR".
     */
    public static String getLanguageURL(Context context) {
        return "?lang=" + getLanguage(context);
    }

    public static String removeHttp(String originalUrl) {
        if (originalUrl == null) {
            return originalUrl;
        }
        String modifiedUrl;
        if (originalUrl.contains("http://")) {
            modifiedUrl = originalUrl.replace("http://", "");
        } else if (originalUrl.contains("https://")) {
            modifiedUrl = originalUrl.replace("https://", "");
        } else {
            modifiedUrl = originalUrl;
        }
        return modifiedUrl;
    }

    public static String addHttps(String originalUrl) {
        if (originalUrl != null && !originalUrl.equals("")) {
            if (!originalUrl.contains("http://") && !originalUrl.contains("https://")) {
                originalUrl = "https://" + originalUrl;
            }
        }
        return originalUrl;
    }

    public static String getFolderPath(String filePath) {
        if (filePath == null) {
            return null;
        }
        // This returns null when the path has no parent part, such as a bare "a.mp4".
        return new File(filePath).getParent();
    }

    public static String getFileName(String filePath) {
        if (filePath == null) {
            return null;
        }
        // Returns the last path segment, so "/x/y/a.mp4" gives "a.mp4".
        return new File(filePath).getName();
    }
}
