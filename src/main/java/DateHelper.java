import java.util.Calendar;
import java.util.Date;

public class DateHelper {
   private Calendar calendar;
   private Date date;
   private String[] dateParts;
   private long timeMillis;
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
      this.timeMillis = System.currentTimeMillis() + (timeOffset + offsetSeconds) * 1000L;
      this.date.setTime(this.timeMillis);
      this.calendar.setTime(this.date);
   }

   /**
    * The arguments pick from dateParts: 0 for the year, 1 for the month and 2 for the day. The
    * month is 1-based in the output.
    */
   public String formatDate(int first, int second, int third, char separator) {
      // Calendar fields: 2 is the zero-based month, 5 the day of the month and 1 the year. Month
      // and day are padded to two digits.
      String month = String.valueOf(this.calendar.get(2) + 1);
      String day = String.valueOf(this.calendar.get(5));
      this.dateParts[0] = String.valueOf(this.calendar.get(1));
      this.dateParts[1] = month.length() < 2 ? new StringBuffer().append("0").append(month).toString() : month;
      this.dateParts[2] = day.length() < 2 ? new StringBuffer().append("0").append(day).toString() : day;
      return new StringBuffer().append(this.dateParts[first]).append(separator).append(this.dateParts[second]).append(separator).append(this.dateParts[third]).toString();
   }

   /**
    * Shifts the calendar by the given seconds to format, then resets it to now, so the shared
    * calendar ends at the current time.
    */
   public String formatLongDate(long offsetSeconds) {
      this.setTimeOffset(offsetSeconds);
      // DAY_OF_WEEK runs 1 to 7 (Sunday to Saturday), so weekNames is indexed from 1. That is why
      // it has eight entries, with WEEK_0 at both ends.
      String result = new StringBuffer().append(this.weekNames[this.calendar.get(7)]).append(" ").append(String.valueOf(this.calendar.get(5))).append(" ").append(this.monthNames[this.calendar.get(2)]).append(" -").toString();
      this.setTimeOffset(0L);
      return result;
   }

   public String formatShortDate(long offsetSeconds) {
      this.setTimeOffset(offsetSeconds);
      String result = new StringBuffer().append(this.weekNames[this.calendar.get(7)]).append(" ").append(String.valueOf(this.calendar.get(5))).append(" ").append(this.shortMonthNames[this.calendar.get(2)]).append(" -").toString();
      this.setTimeOffset(0L);
      return result;
   }

   public String formatWeekdayDate(long offsetSeconds) {
      this.setTimeOffset(offsetSeconds);
      String month = String.valueOf(this.calendar.get(2) + 1);
      String result = new StringBuffer().append(this.weekNames[this.calendar.get(7)]).append(" ").append(String.valueOf(this.calendar.get(5))).append(".").append(month.length() < 2 ? new StringBuffer().append("0").append(month).toString() : month).append(" -").toString();
      this.setTimeOffset(0L);
      return result;
   }

   public int getYear() {
      return this.calendar.get(1);
   }

   public int getMonth() {
      return this.calendar.get(2);
   }

   public int getDayOfMonth() {
      return this.calendar.get(5);
   }

   public String formatTime() {
      String hours = String.valueOf(this.calendar.get(11));
      String minutes = String.valueOf(this.calendar.get(12));
      hours = hours.length() < 2 ? new StringBuffer().append("0").append(hours).toString() : hours;
      minutes = minutes.length() < 2 ? new StringBuffer().append("0").append(minutes).toString() : minutes;
      return new StringBuffer().append(hours).append(":").append(minutes).toString();
   }

   /**
    * Counted from the stored shifted time in UTC, not from the calendar's time zone.
    */
   public int getMinutesOfDay() {
      return (int)(this.timeMillis / 1000L % 86400L) / 60;
   }
}
