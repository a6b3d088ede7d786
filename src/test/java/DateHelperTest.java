/*
 * Checks DateHelper's date and time text against java.util.Calendar for today and tomorrow, and
 * checks how the static timeOffset shifts formatTime and getMinutesOfDay. The phone is started
 * once for the class so that the language pack is loaded.
 */
import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

public class DateHelperTest {
    /**
     * Weekday abbreviations run from Sunday, to match Calendar.DAY_OF_WEEK minus one. Month names
     * are in the form that follows a day number and are indexed by Calendar.MONTH.
     */
    private static final String[] WEEK = {"Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"};
    private static final String[] MONTHS = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля",
        "августа", "сентября", "октября", "ноября", "декабря"};

    @BeforeClass
    public static void loadLanguagePack() throws Exception {
        Phone.start(true);
    }

    private static Calendar inDays(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    @Test
    public void formatsTheDateInEachOrderAndStyle() {
        DateHelper helper = new DateHelper();
        helper.setTimeOffset(0L);
        Calendar today = inDays(0);
        String dd = String.format("%02d", today.get(Calendar.DAY_OF_MONTH));
        String mm = String.format("%02d", today.get(Calendar.MONTH) + 1);
        String yyyy = String.valueOf(today.get(Calendar.YEAR));
        // The first three arguments give the field order, with 0 for year, 1 for month and 2 for
        // day. So (2,1,0,'.') gives dd.mm.yyyy and (0,1,2,'-') gives yyyy-mm-dd.
        assertEquals(dd + "." + mm + "." + yyyy, helper.formatDate(2, 1, 0, '.'));
        assertEquals(yyyy + "-" + mm + "-" + dd, helper.formatDate(0, 1, 2, '-'));

        Calendar tomorrow = inDays(1);
        String weekday = WEEK[tomorrow.get(Calendar.DAY_OF_WEEK) - 1];
        String day = String.valueOf(tomorrow.get(Calendar.DAY_OF_MONTH));
        String month = MONTHS[tomorrow.get(Calendar.MONTH)];
        // 86400 seconds is one day ahead. The long form has the full month name, the short form
        // its first three letters and the weekday form a two-digit month, and each ends in " -".
        assertEquals(weekday + " " + day + " " + month + " -", helper.formatLongDate(86400L));
        assertEquals(weekday + " " + day + " " + month.substring(0, 3) + " -", helper.formatShortDate(86400L));
        assertEquals(weekday + " " + day + "." + String.format("%02d", tomorrow.get(Calendar.MONTH) + 1) + " -",
                helper.formatWeekdayDate(86400L));
        // The formats leave the helper at the current time.
        assertEquals(dd, helper.formatDate(2, 1, 0, '.').substring(0, 2));
    }

    @Test
    public void theGlobalOffsetShiftsTimeAndMinutesOfDay() {
        DateHelper helper = new DateHelper();
        try {
            // An offset of 7200 seconds moves the clock two hours ahead. For example, at 23:30 UTC
            // the minutes are 1410, plus 120 gives 1530, and modulo 1440 that is 90.
            DateHelper.timeOffset = 7200L;
            helper.setTimeOffset(0L);
            Calendar later = Calendar.getInstance();
            later.add(Calendar.HOUR_OF_DAY, 2);
            assertEquals(String.format("%02d:%02d", later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE)),
                    helper.formatTime());
            long utcMinutes = (System.currentTimeMillis() / 60000L + 120) % 1440;
            assertEquals(utcMinutes, helper.getMinutesOfDay());
        } finally {
            // timeOffset is static, so it is reset even on failure to keep later tests unshifted.
            DateHelper.timeOffset = 0L;
        }
    }
}
