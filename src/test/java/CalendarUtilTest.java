/*
 * Checks CalendarUtil.daysUntil against java.time's own day count for a date after the next year
 * end, March 1 of a later leap year, today and two past dates. Each target goes in as dd.MM.yyyy
 * text, and the expected value is counted from the same current date.
 */
import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.junit.Test;

public class CalendarUtilTest {
    private static int daysUntil(LocalDate target) {
        // The static table is replaced with an empty one before each call, so the result cannot
        // rest on entries that an earlier test class left behind.
        LangPack.entries = new java.util.Hashtable();
        return new CalendarUtil().daysUntil(target.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
    }

    private static long expected(LocalDate target) {
        return ChronoUnit.DAYS.between(LocalDate.now(), target);
    }

    @Test
    public void daysUntilCountsAcrossYearEndsAndLeapYears() {
        LocalDate today = LocalDate.now();
        LocalDate newYear = LocalDate.of(today.getYear() + 1, 1, 3);
        assertEquals(expected(newYear), daysUntil(newYear));
        // The search starts next year, so the leap year found lies ahead and its March 1 comes one
        // leap day after February's end.
        int leapYear = today.getYear() + 1;
        while (!LocalDate.of(leapYear, 1, 1).isLeapYear())
            leapYear++;
        LocalDate afterLeapDay = LocalDate.of(leapYear, 3, 1);
        assertEquals(expected(afterLeapDay), daysUntil(afterLeapDay));
        assertEquals(0, daysUntil(today));
    }

    @Test
    public void daysUntilIsNegativeForPastDates() {
        LocalDate lastYear = LocalDate.of(LocalDate.now().getYear() - 1, 12, 30);
        assertEquals(expected(lastYear), daysUntil(lastYear));
        LocalDate yesterday = LocalDate.now().minusDays(1);
        assertEquals(-1, daysUntil(yesterday));
    }
}
