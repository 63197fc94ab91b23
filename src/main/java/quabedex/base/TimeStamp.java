/*
 * Holds one point in time as separate date and time fields plus a Calendar, built from a Calendar,
 * the current time or a fixed-width text, and renders it in three text layouts. Every constructor
 * fills the fields before calling formatText, which caches the text returned by toString.
 */
package quabedex.base;

import java.text.DecimalFormat;
import java.util.Calendar;

public final class TimeStamp
{
  private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
  private static final DecimalFormat fourDigitFormat = new DecimalFormat("0000");
  /**
   * Read only by compareTo; the int fields are what every formatter reads.
   */
  private Calendar calendar;

  private int year, month, day, hour, minute, second, weekday;
  private String text;

  public TimeStamp(Calendar calendar)
  {
    setCalendar(calendar);
  }

  public TimeStamp()
  {
    setCalendar(Calendar.getInstance());
  }

  /**
   * Expects the layout DD.MM.YYYY/hh:mm with an optional :ss, read by position only, so any
   * separator characters are accepted; strings under 16 characters make a substring call throw
   * StringIndexOutOfBoundsException, and weekday stays 0.
   */
  public TimeStamp(String ts)
  {
    if (ts.length() < 10)
      System.out.println(ts);
    day = ComputeParser.parseIntOrZero(ts.substring(0, 2));
    month = ComputeParser.parseIntOrZero(ts.substring(3, 5));
    year = ComputeParser.parseIntOrZero(ts.substring(6, 10));
    hour = ComputeParser.parseIntOrZero(ts.substring(11, 13));
    minute = ComputeParser.parseIntOrZero(ts.substring(14, 16));
    // Seconds are read only when the text is exactly 19 characters long; any other length gives
    // second 0.
    if (ts.length() == 19)
      second = ComputeParser.parseIntOrZero(ts.substring(17, 19));
    else second = 0;
    formatText();
    calendar = Calendar.getInstance();
    // months are zero-based in Java!
    calendar.set(year, month - 1, day, hour, minute, second);
  }

  private void setCalendar(Calendar cal)
  {
    calendar = cal;
    day = cal.get(Calendar.DAY_OF_MONTH);
    // zero based in Java
    month = cal.get(Calendar.MONTH) + 1;
    year = cal.get(Calendar.YEAR);
    second = cal.get(Calendar.SECOND);
    minute = cal.get(Calendar.MINUTE);
    hour = cal.get(Calendar.HOUR_OF_DAY);
    weekday = cal.get(Calendar.DAY_OF_WEEK);
    formatText();
  }

  @Override
  public final String toString()
  {
    return text;
  }

  public final String toFileStamp()
  {
    DecimalFormat twoDigitFormat = new DecimalFormat("00");
    DecimalFormat fourDigitFormat = new DecimalFormat("0000");
    return fourDigitFormat.format(year) + twoDigitFormat.format(month) +
      twoDigitFormat.format(day) + "_" + twoDigitFormat.format(hour) +
      twoDigitFormat.format(minute) + twoDigitFormat.format(second);
  }

  public final String toDateStamp()
  {
    DecimalFormat twoDigitFormat = new DecimalFormat("00");
    DecimalFormat fourDigitFormat = new DecimalFormat("0000");
    return fourDigitFormat.format(year) + twoDigitFormat.format(month) +
      twoDigitFormat.format(day);
  }

  private void formatText()
  {
    // Gives the same 19-character layout the text constructor reads, so toString output parses
    // back to the same fields apart from weekday.
    text = twoDigitFormat.format(day) + "." + twoDigitFormat.format(month) +
      "." + fourDigitFormat.format(year) + "/" + twoDigitFormat.format(hour) +
      ":" + twoDigitFormat.format(minute) + ":" +
      twoDigitFormat.format(second);
  }

  public final int getYear()
  {
    return year;
  }

  public final int getMonth()
  {
    return month;
  }

  public final int getDay()
  {
    return day;
  }

  public final int getHour()
  {
    return hour;
  }

  public final int getMinute()
  {
    return minute;
  }

  public final int getSecond()
  {
    return second;
  }

  public final int getWeekday()
  {
    return weekday;
  }

  public final String getTimeString()
  {
    return twoDigitFormat.format(hour) + ":" +
      twoDigitFormat.format(minute) + ":" +
      twoDigitFormat.format(second);
  }

  public final int compareTo(TimeStamp other)
  {
    // Orders by the calendars' instants: negative when this stamp is earlier, zero when equal,
    // positive when later.
    return calendar.compareTo(other.calendar);
  }

}
