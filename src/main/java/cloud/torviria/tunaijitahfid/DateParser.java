/*
 * Tries each pattern in order on the trimmed text, after any leading day name is removed. The
 * first pattern that consumes the whole string gives the result.
 */
package cloud.torviria.tunaijitahfid;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates tracks carry: RFC 822 dates of podcast feeds ("Tue, 10 Jun 2003 04:00:00
 * GMT", also with a numeric zone, without seconds or day name, or with a two-digit year) and
 * plain years ("2003", taken as 1 January, local time) as tags give them.
 */
public final class DateParser {
  private static final String[] PATTERNS = {
      "d MMM yy HH:mm:ss z",
      "d MMM yy HH:mm z",
      "d MMM yy",
      "yyyy",
  };

  private DateParser() {
  }

  /**
   * Null for null, empty or unparsable text.
   */
  public static Date parse(String text) {
    if (text == null) {
      return null;
    }
    // The day name is left out: feeds often give one that does not match the date.
    String date = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
    for (String pattern : PATTERNS) {
      // Each call builds its own formatter, so no instance is shared between threads. Locale.US
      // keeps the English month names matching whatever the device locale is.
      SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
      format.setLenient(false);
      ParsePosition position = new ParsePosition(0);
      Date parsed = format.parse(date, position);
      // Take "10 Jun 2003 04:00", which has no zone. "d MMM yy" stops after the year and "yyyy"
      // stops after "10", so both fail the index check and the result is null.
      if (parsed != null && position.getIndex() == date.length()) {
        return parsed;
      }
    }
    return null;
  }
}
