/*
 * Checks WeatherUi's pipe-separated helpers: splitting and joining fields, and turning alternating
 * key|value fields into a Hashtable and back. It also covers reading name/value pairs into a map
 * only while record-store space lasts. The last test fills storage close to its limit and expects
 * fewer pairs to be read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class WeatherUiTest {
    @Test
    public void splitPipeKeepsEmptyFieldsAndJoinPipeUndoesIt() {
        assertArrayEquals(new String[] {"a", "", "b"}, WeatherUi.splitPipe("a||b"));
        // A trailing separator yields a null last field, not an empty string.
        assertArrayEquals(new String[] {"a", null}, WeatherUi.splitPipe("a|"));
        assertEquals(0, WeatherUi.splitPipe("").length);
        assertEquals("2|0|Москва|+0300", WeatherUi.joinPipe(WeatherUi.splitPipe("2|0|Москва|+0300")));
    }

    @Test
    public void keyValuesParseAndSerializeBothWays() {
        Hashtable map = WeatherUi.parseKeyValues("exit|42|Москва|27612");
        assertEquals(2, map.size());
        assertEquals("42", map.get("exit"));
        assertEquals("27612", map.get("Москва"));
        assertEquals(map, WeatherUi.parseKeyValues(WeatherUi.serializeKeyValues(map)));
        assertEquals("0", WeatherUi.serializeKeyValues(new Hashtable()));
        assertTrue(WeatherUi.parseKeyValues("0").isEmpty());
        // A trailing separator after a complete pair adds an entry with an empty key and an empty
        // value.
        assertEquals("", WeatherUi.parseKeyValues("a|1|").get(""));
    }

    @Test
    public void recordsToMapTakesPairsOnlyWhileStorageLasts() throws Exception {
        Phone.start(true);
        String[] pairs = {"Омск", "28698", "Тула", "27719", "odd"};
        // The lone "odd" has no value, so only two pairs are kept.
        Hashtable map = WeatherUi.readRecordsToMap(pairs);
        assertEquals(2, map.size());
        assertEquals("27719", map.get("Тула"));

        int free = WeatherUi.getAvailableStorage() - WeatherUi.getUsedStorage();
        RecordStoreWrapper filler = new RecordStoreWrapper("filler");
        // The filler string is free - 400 NUL chars, one byte each in Windows-1251, which leaves
        // about 400 bytes of storage free.
        assertTrue(filler.writeRecord(1, new String(new char[free - 400])));
        filler.closeStore();
        // With storage nearly full, the same input now yields only the first pair.
        assertEquals(1, WeatherUi.readRecordsToMap(pairs).size());
    }
}
