/*
 * Drives the MIDlet through Phone in MicroEmulator to check the options, city list, quick keys,
 * time form, help, statistics and saving, with no forecast server. Each test begins with
 * Phone.start(true), which wipes the record stores, and several tests then restart with
 * start(false) to see what was stored. Screens are reached through menu labels from the language
 * pack, and form items through their index on the current Form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The jobs that need no forecast server, each run in MicroEmulator as a user runs it. */
public class ClimateControlTest {
    /**
     * The built-in city: the first entry of the city choice on a fresh start, and the fallback
     * after the current city is deleted.
     */
    private static final String BUILT_IN = "Москва";

    /**
     * Casts the current screen to a Form, so it works only while a form is shown; the index is the
     * item's position on that form.
     */
    private static ChoiceGroup group(int index) {
        return (ChoiceGroup) ((Form) Phone.current()).get(index);
    }

    /**
     * Selects each entry whose text matches. A name that is absent leaves the selection as it was,
     * and the later assertion then shows the failure.
     */
    private static void choose(ChoiceGroup group, String entry) {
        for (int i = 0; i < group.size(); i++)
            if (group.getString(i).equals(entry))
                group.setSelectedIndex(i, true);
    }

    /**
     * getSelectedIndex returns -1 when nothing is selected, and getString then throws, so this
     * helper suits groups that always hold a selection.
     */
    private static String selected(ChoiceGroup group) {
        return group.getString(group.getSelectedIndex());
    }

    @Test
    public void firstStartLoadsDefaultsAndShowsOptions() throws Exception {
        Phone.start(true);
        // On empty stores the first screen is the one titled with the OPT_CMD label, and its first
        // two groups show their default choices.
        assertEquals(Phone.text("OPT_CMD"), Phone.current().getTitle());
        assertEquals("3", selected(group(0)));
        assertEquals(Phone.text("TIME_FRM1"), selected(group(1)));
        Phone.menu("OPTS_CMD");
        ChoiceGroup cities = group(0);
        // The city choice lists the built-in city first and selects it. There are five entries in
        // all.
        assertEquals(BUILT_IN, cities.getString(0));
        assertEquals(BUILT_IN, selected(cities));
        assertEquals(5, cities.size());
    }

    @Test
    public void savedOptionsComeBackAfterRestart() throws Exception {
        Phone.start(true);
        // One entry is picked in each of the four groups. SAVE_CMD then opens the forecast canvas,
        // and waiting for that screen makes sure the save has finished before the restart.
        group(0).setSelectedIndex(0, true);
        group(1).setSelectedIndex(3, true);
        group(2).setSelectedIndex(0, true);
        group(3).setSelectedIndex(1, true);
        Phone.menu("SAVE_CMD");
        Phone.awaitScreen(ForecastCanvas.class);

        // The restart keeps the stores, so each group must show the choice saved above: index 0 of
        // group 0 reads "1", and index 3 of group 1 is TIME_FRM4.
        Phone.start(false);
        assertEquals("1", selected(group(0)));
        assertEquals(Phone.text("TIME_FRM4"), selected(group(1)));
        // In group 3 only entry 1 stays selected, as it was saved.
        assertTrue(group(2).isSelected(0));
        assertFalse(group(3).isSelected(0));
        assertTrue(group(3).isSelected(1));
    }

    @Test
    public void citySelectionSetsTheCurrentCity() throws Exception {
        Phone.start(true);
        Phone.menu("OPTS_CMD");
        choose(group(0), "Новосибирск");
        Phone.menu("SAVE_CMD");
        // Slot 4 of settings holds the current city's name as soon as the options are saved.
        assertEquals("Новосибирск", ClimateControl.settings[4]);

        Phone.start(false);
        Phone.menu("OPTS_CMD");
        assertEquals("Новосибирск", selected(group(0)));
    }

    @Test
    public void cityListSelectsAssignsQuickKeysAndDeletes() throws Exception {
        Phone.start(true);
        Phone.menu("OPTS_CMD");
        // SITY_CMD opens the city List. Picking Казань there returns to the options form with
        // Казань chosen and also stores it as the current city.
        Phone.menu("SITY_CMD");
        Phone.select((List) Phone.current(), "Казань");
        assertEquals("Казань", selected(group(0)));
        assertEquals("Казань", ClimateControl.settings[4]);

        Phone.menu("SITY_CMD");
        Phone.select((List) Phone.current(), "Новосибирск");
        Phone.menu("SITY_CMD");
        // Quick key 2 fills selectedCities[1] because the slots count from zero, and the list then
        // shows icons[1] beside that city. Казань, now neither current nor on a key, shows
        // icons[3].
        Phone.assignQuickKey("Новосибирск", 2);
        List list = (List) Phone.current();
        assertEquals("Новосибирск", ClimateControl.selectedCities[1]);
        assertSame(ClimateControl.icons[1], list.getImage(Phone.indexOf(list, "Новосибирск")));
        assertSame(ClimateControl.icons[3], list.getImage(Phone.indexOf(list, "Казань")));

        list.setSelectedIndex(Phone.indexOf(list, "Новосибирск"), true);
        // Deleting the current city removes it from the list, sets the built-in city as current
        // and deletes the record store named after the deleted city.
        Phone.menu("DEL_CMD");
        list = (List) Phone.current();
        assertEquals(3, list.size());
        assertEquals(-1, Phone.indexOf(list, "Новосибирск"));
        assertEquals(BUILT_IN, ClimateControl.settings[4]);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("Новосибирск"));
    }

    @Test
    public void timeFormShowsTheLocalTimeOfAValidOffsetOnly() throws Exception {
        ClimateControl midlet = Phone.start(true);
        Phone.menu("TIM_CMD");
        Form form = (Form) Phone.current();
        TextField gmt = (TextField) form.get(0);
        // The text "-0130" means minus one hour thirty, so the expected time is now less 5 400 000
        // ms. itemStateChanged is called directly because setString does not notify the form's
        // listener.
        gmt.setString("-0130");
        midlet.itemStateChanged(gmt);
        String expected = new SimpleDateFormat("HH:mm dd.MM.yyyy")
                .format(new Date(System.currentTimeMillis() - 5400000L));
        assertEquals(expected, ((StringItem) form.get(1)).getText());

        // "+0360" has 60 in its minutes place, so the form shows NO_GMT instead of a time.
        gmt.setString("+0360");
        midlet.itemStateChanged(gmt);
        assertEquals(Phone.text("NO_GMT"), ((StringItem) form.get(1)).getText());
        Phone.menu("BACK_CMD");
        assertEquals(Phone.text("OPT_CMD"), Phone.current().getTitle());
    }

    @Test
    public void helpShowsTheInfoLinesAndTheExitKeyReturns() throws Exception {
        Phone.start(true);
        Phone.menu("HELP_CMD");
        InfoCanvas help = Phone.awaitScreen(InfoCanvas.class);
        // InfoCanvas opens in info mode. Its first line is the VER_MSG text followed by the
        // version string that record 4 also holds.
        assertEquals(Boolean.TRUE, Phone.field(help, "showingInfo"));
        assertEquals(Phone.text("VER_MSG") + "0.6.3", ((String[]) Phone.field(help, "displayLines"))[0]);
        // All twelve lines fit the default device's screen, so down has nothing to scroll.
        Phone.key(help.getKeyCode(InfoCanvas.DOWN));
        assertEquals((short) 0, Phone.field(help, "scrollPos"));
        Phone.key(Phone.EXIT_KEY);
        assertEquals(Phone.text("OPT_CMD"), Phone.current().getTitle());
    }

    @Test
    public void statisticsResetZeroesTheSavedDownloadTotal() throws Exception {
        Phone.start(true);
        // EXIT_CMD saves 3000 bytes. Zeroing the static afterwards proves that the restart reads
        // the total back from storage, where the statistics show it as "2Kbyte".
        DownloadCanvas.totalBytes = 3000;
        Phone.menu("EXIT_CMD");
        DownloadCanvas.totalBytes = 0;
        Phone.start(false);
        Phone.menu("RES_CMD");
        InfoCanvas stats = Phone.awaitScreen(InfoCanvas.class);
        String[] lines = (String[]) Phone.field(stats, "displayLines");
        assertEquals(Phone.text("DOWNL_ALL"), lines[10]);
        assertEquals("2Kbyte", lines[11]);
        // The lines array read before the reset shows "0byte" afterwards, so the reset rewrites
        // that same array. After an exit and a restart, slot 6 of settings reads "0".
        Phone.menu("RESET_CMD");
        assertEquals("0byte", lines[11]);
        Phone.menu("EXIT_CMD");
        Phone.start(false);
        assertEquals("0", ClimateControl.settings[6]);
    }

    @Test
    public void exitSavesOptionsAndListsAcrossRestarts() throws Exception {
        Phone.start(true);
        Phone.menu("OPTS_CMD");
        // The chosen city goes in through SAVE_CMD and the quick key through the city list;
        // EXIT_CMD then writes them out.
        choose(group(0), "Екатеринбург");
        Phone.menu("SAVE_CMD");
        Phone.menu("OPTS_CMD");
        Phone.menu("SITY_CMD");
        Phone.assignQuickKey("Казань", 3);
        Phone.menu("BACK_CMD");
        Phone.menu("EXIT_CMD");

        // Started and left again without a change, the city must stay.
        Phone.start(false);
        // A second start and exit with no change must not overwrite the saved city.
        Phone.menu("EXIT_CMD");
        Phone.start(false);
        // The "climate" store holds the options with the current city as a "|"-delimited field in
        // record 1, the quick keys in record 2, the city list with codes in record 3 and the
        // version in record 4.
        RecordStoreWrapper store = new RecordStoreWrapper("climate");
        assertTrue(store.readRecord(1).contains("|Екатеринбург|"));
        // The three quick-key slots are "|"-separated. Keys 1 and 2 hold "0", and Казань sits in
        // slot 3.
        assertEquals("0|0|Казань", store.readRecord(2));
        assertTrue(store.readRecord(3).contains("Санкт-Петербург|26063"));
        assertEquals("0.6.3", store.readRecord(4));
        store.closeStore();
    }
}
