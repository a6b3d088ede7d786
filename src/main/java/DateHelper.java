/*
 * Keeps one Calendar set to the current time plus a shared offset and formats parts of it, with
 * month, short month and weekday names read from LangPack.entries when the helper is built.
 * setTimeOffset moves the Calendar and records timeMillis. The getters and formatDate read
 * whatever position was set last. The three weekday formatters shift the Calendar, read it, then
 * call setTimeOffset(0), so afterwards the getters see the present day again. getMinutesOfDay
 * returns 0 until setTimeOffset has run once.
 */
import java.util.Calendar;
import java.util.Date;

public class DateHelper {
   private Calendar calendar;
   private Date date;
   private String[] dateParts;
   private long timeMillis;
   /**
    * Static, in seconds, so every DateHelper instance adds the same global shift in setTimeOffset.
    */
   static long timeOffset;
   public static final int FORMAT_NUMERIC = 0;
   public static final int FORMAT_LONG = 1;
   public static final int FORMAT_SHORT = 2;
   private String[] monthNames;
   private String[] shortMonthNames;
   private String[] weekNames;

   public DateHelper() {
      this.monthNames = new String[]{this.getString("MONTH_0"), this.getString("MONTH_1"), this.getString("MONTH_2"), this.getString("MONTH_3"), this.getString("MONTH_4"), this.getString("MONTH_5"), this.getString("MONTH_6"), this.getString("MONTH_7"), this.getString("MONTH_8"), this.getString("MONTH_9"), this.getString("MONTH_10"), this.getString("MONTH_11")};
      this.shortMonthNames = new String[]{this.getString("MON_0"), this.getString("MON_1"), this.getString("MON_2"), this.getString("MON_3"), this.getString("MON_4"), this.getString("MON_5"), this.getString("MON_6"), this.getString("MON_7"), this.getString("MON_8"), this.getString("MON_9"), this.getString("MON_10"), this.getString("MON_11")};
      // Indexed by Calendar.DAY_OF_WEEK, which runs from 1 to 7, so only slots 1 to 7 are read by
      // the formatters here; slot 7 holds the WEEK_0 text.
      this.weekNames = new String[]{this.getString("WEEK_0"), this.getString("WEEK_1"), this.getString("WEEK_2"), this.getString("WEEK_3"), this.getString("WEEK_4"), this.getString("WEEK_5"), this.getString("WEEK_6"), this.getString("WEEK_0")};
      this.calendar = Calendar.getInstance();
      this.date = new Date();
      this.dateParts = new String[5];
   }

   public String getString(String key) {
      return (String)LangPack.entries.get(key);
   }

   // Sets the calendar to now plus the global offset and the given offset, both in seconds
   public void setTimeOffset(long offsetSeconds) {
      // Both offsets are seconds, converted to milliseconds; an offsetSeconds of 86400 moves the
      // Calendar one day ahead. timeMillis is kept for getMinutesOfDay.
      this.timeMillis = System.currentTimeMillis() + (timeOffset + offsetSeconds) * 1000L;
      this.date.setTime(this.timeMillis);
      this.calendar.setTime(this.date);
   }

   /**
    * Picks parts by index, 0 year, 1 month, 2 day, joined by separator; (2, 1, 0, '.') on 5 March
    * 2024 gives "05.03.2024". It does not move the Calendar, so it formats the last position set.
    */
   public String formatDate(int first, int second, int third, char separator) {
      // Month and day are padded to two digits.
      String month = String.valueOf(this.calendar.get(Calendar.MONTH) + 1);
      String day = String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH));
      this.dateParts[0] = String.valueOf(this.calendar.get(Calendar.YEAR));
      this.dateParts[1] = month.length() < 2 ? "0" + month : month;
      this.dateParts[2] = day.length() < 2 ? "0" + day : day;
      return this.dateParts[first] + separator + this.dateParts[second] + separator + this.dateParts[third];
   }

   public String formatLongDate(long offsetSeconds) {
      this.setTimeOffset(offsetSeconds);
      String result = this.weekNames[this.calendar.get(Calendar.DAY_OF_WEEK)] + " " + this.calendar.get(Calendar.DAY_OF_MONTH) + " " + this.monthNames[this.calendar.get(Calendar.MONTH)] + " -";
      // Returns the Calendar to the present so later getYear, getMonth and getDayOfMonth calls do
      // not see the shifted day.
      this.setTimeOffset(0L);
      return result;
   }

   public String formatShortDate(long offsetSeconds) {
      this.setTimeOffset(offsetSeconds);
      String result = this.weekNames[this.calendar.get(Calendar.DAY_OF_WEEK)] + " " + this.calendar.get(Calendar.DAY_OF_MONTH) + " " + this.shortMonthNames[this.calendar.get(Calendar.MONTH)] + " -";
      this.setTimeOffset(0L);
      return result;
   }

   public String formatWeekdayDate(long offsetSeconds) {
      this.setTimeOffset(offsetSeconds);
      String month = String.valueOf(this.calendar.get(Calendar.MONTH) + 1);
      // The month is padded to two digits but the day is not, so 5 March yields the weekday name,
      // then "5.03 -".
      String result = this.weekNames[this.calendar.get(Calendar.DAY_OF_WEEK)] + " " + this.calendar.get(Calendar.DAY_OF_MONTH) + "." + (month.length() < 2 ? "0" + month : month) + " -";
      this.setTimeOffset(0L);
      return result;
   }

   public int getYear() {
      return this.calendar.get(Calendar.YEAR);
   }

   public int getMonth() {
      return this.calendar.get(Calendar.MONTH);
   }

   public int getDayOfMonth() {
      return this.calendar.get(Calendar.DAY_OF_MONTH);
   }

   public String formatTime() {
      String hours = String.valueOf(this.calendar.get(Calendar.HOUR_OF_DAY));
      String minutes = String.valueOf(this.calendar.get(Calendar.MINUTE));
      // HOUR_OF_DAY runs 0 to 23, so 9:05 becomes "09:05".
      hours = hours.length() < 2 ? "0" + hours : hours;
      minutes = minutes.length() < 2 ? "0" + minutes : minutes;
      return hours + ":" + minutes;
   }

   public int getMinutesOfDay() {
      // Works on the raw epoch milliseconds rather than the Calendar, giving the minute within the
      // UTC day; a time whose seconds modulo 86400 equal 45000 yields 750.
      return (int)(this.timeMillis / 1000L % 86400L) / 60;
   }
}
