/*
 * Feeds ForecastCanvas hand-built forecast text and checks, through reflection, how it parses
 * entries, labels days and picks the first entry to show. load builds a dd.MM.yyyy date, a period
 * digit, repeated entries and a closing '0', then joins the render thread so fields are set before
 * they are read.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class ForecastCanvasTest {
    /**
     * From the parse test: "d" is the weather code, "-11..-9" the temperature, "740-7426" a
     * pressure of 740-742 with wind direction 6, then wind speed " 1" and humidity "62-67".
     */
    private static final String[] ENTRIES = {"d -11..-9 740-7426 1 62-67", "3  -6..-4 739-7415 1 76-81",
        "3  -8..-6 739-7416 7 62-67", "1 -11..-9 746-7486 1 78-83"};
    private static ClimateControl midlet;

    @BeforeClass
    public static void startPhone() throws Exception {
        midlet = Phone.start(true);
    }

    private static ForecastCanvas load(int daysFromToday, int period, int entries) throws Exception {
        return load(new ForecastCanvas(midlet), daysFromToday, period, entries);
    }

    private static ForecastCanvas load(ForecastCanvas view, int daysFromToday, int period, int entries)
            throws Exception {
        StringBuilder data = new StringBuilder(date(daysFromToday, "dd.MM.yyyy")).append(period);
        for (int i = 0; i < entries; i++)
            data.append(ENTRIES[i % ENTRIES.length]);
        view.loadForecast(data.append('0').toString(), true, 0, "Тула", 0);
        ((Thread) Phone.field(view, "renderThread")).join();
        return view;
    }

    private static String date(int daysFromToday, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() + daysFromToday * 86400000L));
    }

    /**
     * Looks up a private method that takes one int per argument and calls it on the view.
     */
    private static Object call(ForecastCanvas view, String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method method = ForecastCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(view, values);
    }

    @Test
    public void parsesEachEntryIntoItsLabels() throws Exception {
        ForecastCanvas view = load(0, 1, 4);
        call(view, "parseEntry", 0);
        assertEquals("d", Phone.field(view, "weatherCode"));
        assertEquals("-11..-9°C", Phone.field(view, "temperatureLabel"));
        assertEquals("740-742 мм", Phone.field(view, "pressureLabel"));
        assertEquals(Phone.text("WIND_6"), Phone.field(view, "windLabel"));
        assertEquals(" 1", Phone.field(view, "windSpeedLabel"));
        assertEquals("62-67 %", Phone.field(view, "humidityLabel"));
        // Entries move one period each. From start period 1, entry 0 is this morning, and entry 3
        // lands on period 4, which wraps to tomorrow's night.
        assertEquals("Сегодня утро", Phone.field(view, "periodLabel"));
        call(view, "parseEntry", 3);
        assertEquals("Завтра ночь", Phone.field(view, "periodLabel"));
    }

    @Test
    public void labelsDaysInEachDateFormat() throws Exception {
        ForecastCanvas view = load(0, 3, 4);
        DateHelper helper = new DateHelper();
        // Mode 0 gives a word such as "Завтра", modes 1 to 3 use DateHelper's long, short and
        // weekday formats, and mode 4 gives dd.MM.yy. For a date 400 days back or 4 days ahead,
        // mode 0 also gives dd.MM.yy.
        assertEquals("Завтра", call(view, "dayLabel", 0, 1));
        assertEquals(helper.formatLongDate(86400L), call(view, "dayLabel", 1, 1));
        assertEquals(helper.formatShortDate(86400L), call(view, "dayLabel", 2, 1));
        assertEquals(helper.formatWeekdayDate(86400L), call(view, "dayLabel", 3, 1));
        assertEquals(date(1, "dd.MM.yy"), call(view, "dayLabel", 4, 1));
        assertEquals(date(-400, "dd.MM.yy"), call(load(-400, 0, 4), "dayLabel", 4, 0));
        assertEquals(date(-400, "dd.MM.yy"), call(load(-400, 0, 4), "dayLabel", 0, 0));
        assertEquals(date(4, "dd.MM.yy"), call(load(4, 0, 4), "dayLabel", 0, 0));
    }

    @Test
    public void staleForecastShowsEveryEntryUnderTheStaleWarning() throws Exception {
        // A date five days back sets the stale warning and keeps all ten entries, starting from
        // the first.
        ForecastCanvas stale = load(-5, 0, 10);
        assertEquals(true, Phone.field(stale, "showStaleWarning"));
        assertEquals(0, Phone.field(stale, "dayOffset"));
        assertEquals(10, Phone.field(stale, "pageCount"));

        ForecastCanvas current = load(0, 0, 10);
        // The current period is the UTC minute of the day divided by 360. At 14:00 UTC, 840 / 360
        // is 2, so the first two entries are skipped and 8 remain.
        int period = (int) (System.currentTimeMillis() / 60000L % 1440) / 360;
        assertEquals(false, Phone.field(current, "showStaleWarning"));
        assertEquals(period, Phone.field(current, "dayOffset"));
        assertEquals(10 - period, Phone.field(current, "pageCount"));

        // The same view loaded again one minute into the next day: every entry lies in the past.
        DateHelper.timeOffset = 86460L - System.currentTimeMillis() / 1000L % 86400L;
        try {
            // Reusing the view already loaded shows that a reload resets the warning, offset and
            // count.
            ForecastCanvas past = load(current, 0, 0, 4);
            assertEquals(true, Phone.field(past, "showStaleWarning"));
            assertEquals(0, Phone.field(past, "dayOffset"));
            assertEquals(4, Phone.field(past, "pageCount"));
        } finally {
            DateHelper.timeOffset = 0;
        }
    }
}
