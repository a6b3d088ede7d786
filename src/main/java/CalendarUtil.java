/**
 * Computes signed day distances between today and a dd.mm.yyyy date from a twelve-entry
 * month-length table whose February slot isLeapYear rewrites as a side effect, so daysBetween and
 * daysUntil call isLeapYear for a year before reading the table, and any caller reading
 * daysInMonth directly must do the same. daysUntil reads today from its DateHelper and swaps today
 * with the target when compareDates reports today as later. It then adds the days left in the
 * first year plus one to reach January 1, 365 or 366 for each whole year between, and the days
 * into the target year. daysBetween expects 0-based months and a from date not after the to date
 * in one year; 30 Jan to 2 Mar 2024 gives 31-30+1 = 2, plus 29 for February, plus 2-1, which is
 * 32. compareDates returns -1, 0 or 1, ordering by year, then month, then day.
 */
public class CalendarUtil {
   public final int[] daysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
   DateHelper dateHelper = new DateHelper();

   // Also sets the length of February for the given year
   public boolean isLeapYear(int year) {
      if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
         this.daysInMonth[1] = 29;
         return true;
      } else {
         this.daysInMonth[1] = 28;
         return false;
      }
   }

   // Days from today to the given dd.mm.yyyy date, negative if it lies in the past
   public int daysUntil(String date) {
      this.dateHelper.setTimeOffset(0L);
      int day = this.dateHelper.getDayOfMonth();
      int month = this.dateHelper.getMonth();
      int year = this.dateHelper.getYear();
      int targetDay = Integer.parseInt(date.substring(0, 2));
      int targetMonth = Integer.parseInt(date.substring(3, 5)) - 1;
      int targetYear = Integer.parseInt(date.substring(6, 10));
      int days = 0;
      boolean forward = true;
      if (this.compareDates(day, month, year, targetDay, targetMonth, targetYear) > 0) {
         days = day;
         day = targetDay;
         targetDay = days;
         days = month;
         month = targetMonth;
         targetMonth = days;
         days = year;
         year = targetYear;
         targetYear = days;
         forward = false;
      }

      if (year == targetYear) {
         days = this.daysBetween(day, month, targetDay, targetMonth, year);
      } else {
         days = this.daysBetween(day, month, 31, 11, year) + 1;

         for(int y = year + 1; y < targetYear; ++y) {
            days += 365;
            if (this.isLeapYear(y)) {
               ++days;
            }
         }

         this.isLeapYear(targetYear);
         days += this.daysBetween(1, 0, targetDay, targetMonth, targetYear);
      }

      return forward ? days : -days;
   }

   public int daysBetween(int fromDay, int fromMonth, int toDay, int toMonth, int year) {
      this.isLeapYear(year);
      int days = 0;
      if (fromMonth == toMonth) {
         days += toDay - fromDay;
      } else {
         days += this.daysInMonth[fromMonth] - fromDay + 1;

         for(int month = fromMonth + 1; month < toMonth; ++month) {
            days += this.daysInMonth[month];
         }

         days += toDay - 1;
      }

      return days;
   }

   public int compareDates(int day1, int month1, int year1, int day2, int month2, int year2) {
      if (year1 < year2) {
         return -1;
      } else if (year1 > year2) {
         return 1;
      } else if (month1 < month2) {
         return -1;
      } else if (month1 > month2) {
         return 1;
      } else if (day1 < day2) {
         return -1;
      } else {
         return day1 > day2 ? 1 : 0;
      }
   }
}
