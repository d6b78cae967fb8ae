/*
 * Returns the date from the first of FORMATS that parses the trimmed text, or else null.
 */
package pope.francis.news.dubapps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds: RFC 822 as RSS writes them, with or without the day's name or the
 * seconds, and ISO 8601.
 */
final class DateParser {
    /**
     * Order matters because the first pattern that parses wins; the date-only pattern comes last
     * so that a full ISO timestamp keeps its time.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};

    private DateParser() {
    }

    /** The date, or null when the text is in none of the formats. */
    static Date parse(String text) {
        if (text != null) {
            for (String format : FORMATS) {
                try {
                    // A new SimpleDateFormat per attempt, since it is not thread-safe. Locale.US
                    // keeps English day and month names on any device, and parse(String) accepts
                    // trailing text that it does not read.
                    return new SimpleDateFormat(format, Locale.US).parse(text.trim());
                } catch (ParseException ignored) {
                    // try the next format
                }
            }
        }
        return null;
    }

    /** The time now, in the first format. */
    static String now() {
        return new SimpleDateFormat(FORMATS[0], Locale.US).format(new Date());
    }
}
