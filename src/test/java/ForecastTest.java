/*
 * Runs the downloading features against the forecast server that Phone.startForecastServer starts
 * and sets as the HTTP proxy. proxyAnswers swaps the proxy port to a local HttpServer to force a
 * given status, body or delay, and the @After hook puts the server's port back. The helpers wait
 * for the forecast view to finish loading, read private fields and sample a pixel to detect a
 * dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The jobs that download, run in MicroEmulator against the forecast server stand-in. */
public class ForecastTest {
    private static Path serverData;

    private static String serverPort;

    @BeforeClass
    public static void startServer() throws Exception {
        serverData = Phone.startForecastServer();
        // This is the port Phone just set, kept so backToTheServer can restore it after a test
        // changes the proxy.
        serverPort = System.getProperty("http.proxyPort");
    }

    @After
    public void backToTheServer() {
        System.setProperty("http.proxyPort", serverPort);
    }

    private static String today() {
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date());
    }

    private static ForecastCanvas fetch() throws Exception {
        Phone.menu("DO_CMD");
        return awaitForecast();
    }

    private static ForecastCanvas awaitForecast() throws Exception {
        // The view counts as ready only when it is current and the static loading flag is down, so
        // the download and parse have both ended.
        return Phone.await(() -> Phone.current() instanceof ForecastCanvas && !ForecastCanvas.loading
                ? (ForecastCanvas) Phone.current() : null);
    }

    private static void addCity(String name) throws Exception {
        Phone.menu("ADD_CMD");
        ((TextField) ((Form) Phone.current()).get(0)).setString(name);
        Phone.menu("SAVE_CMD");
    }

    private static String message(InfoCanvas screen) throws Exception {
        return (String) Phone.field(screen, "message");
    }

    /** Whether the screen shows a dialog box, whose body colour fills the middle of the screen. */
    private static boolean showsDialog(ForecastCanvas view) throws Exception {
        // Paints the canvas into an off-screen image of its size and reads one pixel 10 rows below
        // the centre. Only the RGB bits are compared, because getRGB also returns alpha.
        Image image = Image.createImage(view.getWidth(), view.getHeight());
        java.lang.reflect.Method paint = ForecastCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(view, image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, view.getWidth() / 2, view.getHeight() / 2 + 10, 1, 1);
        return (pixel[0] & 0xFFFFFF) == 0xB5D3FF;
    }

    /** Makes a web server of the test's own the proxy, so it answers every request with this body. */
    private static void proxyAnswers(int status, String body, long delayMillis) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The delay lets a test cancel the request before the reply comes.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
            }
            // The length in characters equals the byte count only because ISO-8859-1 writes one
            // byte per character for these bodies.
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes("ISO-8859-1"));
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Test
    public void addCityLooksUpItsCodeByName() throws Exception {
        ClimateControl midlet = Phone.start(true);
        Phone.menu("OPTS_CMD");
        Phone.menu("SITY_CMD");
        // The server finds code 28698 for Омск. An unknown name ends on NOCODE_MSG, and an empty
        // name leaves the city list on screen.
        addCity("Омск");
        assertTrue(Phone.indexOf(Phone.awaitScreen(List.class), "Омск") >= 0);
        assertEquals("28698", ((Hashtable) Phone.field(midlet, "cities")).get("Омск"));

        addCity("Атлантида");
        assertEquals(Phone.text("NOCODE_MSG"), message(Phone.awaitScreen(InfoCanvas.class)));

        Phone.key(Phone.EXIT_KEY);
        Phone.menu("OPTS_CMD");
        Phone.menu("SITY_CMD");
        addCity("");
        assertTrue(Phone.current() instanceof List);
    }

    @Test
    public void fetchSavesTheReplyAndOpensTheView() throws Exception {
        Phone.start(true);
        // Each fetch adds the saved record's length to the total. REQUEST_KEY fetches again, so
        // the total reaches twice that length.
        int before = DownloadCanvas.totalBytes;
        ForecastCanvas view = fetch();
        RecordStoreWrapper store = new RecordStoreWrapper("Москва");
        String saved = store.readRecord(1);
        store.closeStore();
        assertTrue(saved.startsWith(today()));
        assertEquals(before + saved.length(), DownloadCanvas.totalBytes);
        assertEquals(Boolean.TRUE, Phone.field(view, "forecastMode"));
        assertEquals("Москва", Phone.field(view, "message"));

        Phone.key(Phone.REQUEST_KEY);
        Phone.await(() -> DownloadCanvas.totalBytes == before + 2 * saved.length());
        awaitForecast();

        // A one-day fetch in the day's last period brings a single entry.
        proxyAnswers(200, today() + "3" + "3  -6..-4 739-7415 1 76-81" + "0", 0);
        Phone.key(Phone.REQUEST_KEY);
        assertEquals(1, Phone.field(awaitForecast(), "pageCount"));
    }

    @Test
    public void exitKeyCancelsAndAFailedRequestShowsTheError() throws Exception {
        Phone.start(true);
        // The reply comes back 404 after three seconds. Pressing the exit key before then shows
        // LOAD_STOP, and the 3.5-second sleep outlasts the delay.
        proxyAnswers(404, "1", 3000);
        Phone.menu("DO_CMD");
        Phone.key(Phone.EXIT_KEY);
        assertEquals(Phone.text("LOAD_STOP"), message(Phone.awaitScreen(InfoCanvas.class)));
        // The cancelled request fails later, and its error does not cover the screen.
        Thread.sleep(3500);
        assertEquals(Phone.text("LOAD_STOP"), message((InfoCanvas) Phone.current()));
        backToTheServer();

        Phone.key(Phone.EXIT_KEY);
        Phone.menu("OPTS_CMD");
        Phone.menu("SITY_CMD");
        // Back on the real server, fetching the newly added Тула must end on an InfoCanvas whose
        // message names an exception.
        addCity("Тула");
        Phone.select(Phone.awaitScreen(List.class), "Тула");
        Phone.menu("DO_CMD");
        String error = Phone.await(() -> Phone.current() instanceof InfoCanvas
                ? message((InfoCanvas) Phone.current()) : null);
        assertTrue(error, error.contains("Exception"));

        // The next download runs as usual.
        Phone.key(Phone.EXIT_KEY);
        Phone.menu("OPTS_CMD");
        ((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(0, true);
        ForecastCanvas view = fetch();
        assertEquals("Москва", Phone.field(view, "message"));
    }

    @Test
    public void viewPagesThroughEntriesAndComesBackAfterRestart() throws Exception {
        Phone.start(true);
        ForecastCanvas view = fetch();
        int pages = (int) Phone.field(view, "pageCount");
        // Two entries make one screen page, so the last index is (pages + 1) / 2 - 1. For example,
        // 7 entries give 4 pages and a last index of 3.
        Phone.await(() -> (int) Phone.field(view, "lastPage") == (pages + 1) / 2 - 1);
        // The keypad key and the RIGHT game action each move one page. Two steps reach index 2
        // unless the pages run out first.
        Phone.key(Phone.RIGHT_KEY);
        Phone.key(view.getKeyCode(ForecastCanvas.RIGHT));
        assertEquals(Math.min(2, (pages + 1) / 2 - 1), Phone.field(view, "pageIndex"));
        Phone.key(Phone.LEFT_KEY);
        Phone.key(view.getKeyCode(ForecastCanvas.LEFT));
        // Three steps left from index 2 or lower stop at 0 and do not go below it.
        Phone.key(Phone.LEFT_KEY);
        assertEquals(0, Phone.field(view, "pageIndex"));

        Phone.menu("OPT_CMD");
        ((ChoiceGroup) ((Form) Phone.current()).get(1)).setSelectedIndex(4, true);
        Phone.menu("SAVE_CMD");
        assertEquals(4, Phone.field(awaitForecast(), "labelMode"));

        int downloaded = DownloadCanvas.totalBytes;
        Phone.menu("EXIT_CMD");
        // The restart opens the saved forecast at once without downloading, so the byte total
        // stays the same.
        Phone.start(false);
        ForecastCanvas again = awaitForecast();
        assertEquals(Boolean.TRUE, Phone.field(again, "forecastMode"));
        assertEquals(downloaded, DownloadCanvas.totalBytes);
    }

    @Test
    public void newVersionFlagShowsItsDialogUntilAKeyIsPressed() throws Exception {
        Phone.start(true);
        Path version = serverData.resolve("version.txt");
        // A newer version on the server sets updateFlag to "X" and shows the dialog until a key is
        // pressed. The finally block restores "0.6.3", so the last fetch shows no dialog.
        Files.write(version, "0.7.0\n".getBytes());
        try {
            ForecastCanvas view = fetch();
            assertEquals("X", Phone.field(view, "updateFlag"));
            assertTrue(showsDialog(view));
            Phone.key(Phone.RIGHT_KEY);
            assertFalse(showsDialog(view));
        } finally {
            Files.write(version, "0.6.3\n".getBytes());
        }
        assertFalse(showsDialog(fetch()));
    }

    @Test
    public void quickKeysSwitchToAssignedCitiesAndTheBuiltInOne() throws Exception {
        Phone.start(true);
        Phone.menu("OPTS_CMD");
        Phone.menu("SITY_CMD");
        Phone.assignQuickKey("Казань", 1);
        Phone.menu("BACK_CMD");
        ForecastCanvas view = fetch();

        // Key '1' switches to the city on quick key 1. Key '2' has no city, so nothing changes,
        // and HOTSIT_KEY fetches the built-in city again.
        Phone.key('1');
        assertEquals("Казань", ClimateControl.settings[4]);
        assertEquals(Boolean.FALSE, Phone.field(view, "forecastMode"));
        Phone.key('2');
        assertEquals("Казань", ClimateControl.settings[4]);
        Phone.key(Phone.HOTSIT_KEY);
        awaitForecast();
        assertEquals("Москва", ClimateControl.settings[4]);
        assertEquals(Boolean.TRUE, Phone.field(view, "forecastMode"));
        assertEquals("Москва", Phone.field(view, "message"));
    }

    @Test
    public void channelGoesBackToTheForecastView() throws Exception {
        Phone.start(true);
        ForecastCanvas view = fetch();
        Phone.menu("OPT_CMD");
        Phone.menu("CHAN_CMD");
        // CHAN_CMD returns to the same view object from both the options screen and the statistics
        // screen.
        assertEquals(view, Phone.current());
        Phone.menu("RES_CMD");
        Phone.menu("CHAN_CMD");
        assertEquals(view, Phone.current());
    }

    @Test
    public void handleCodeKeepsOnlyFiveCharacterCodesOtherThanZeros() throws Exception {
        ClimateControl midlet = Phone.start(true);
        Phone.menu("OPTS_CMD");
        Phone.menu("SITY_CMD");
        Phone.menu("ADD_CMD");
        ((TextField) ((Form) Phone.current()).get(0)).setString("Тверь");
        // The reply text goes straight to dispatchLoad, and settle waits for the screen changes it
        // queues. "27402 " is stored without its trailing space, and "00000" counts as no code.
        midlet.dispatchLoad("27402 ", (short) 0);
        Phone.settle();
        assertEquals("27402", ((Hashtable) Phone.field(midlet, "cities")).get("Тверь"));

        midlet.dispatchLoad("00000", (short) 0);
        Phone.settle();
        assertEquals(Phone.text("NOCODE_MSG"), message((InfoCanvas) Phone.current()));
        midlet.dispatchLoad("Bad", (short) 0);
        Phone.settle();
        // For a reply that is not a code, the message adds the received text, its length and its
        // character codes to NOCODE_MSG.
        assertEquals(Phone.text("NOCODE_MSG") + " [Получено: Bad] [Символов: 3] [Коды: -66-97]",
                message((InfoCanvas) Phone.current()));
    }

    @Test
    public void downloadStopsAtTwoHundredSeventyFiveCharacters() throws Exception {
        Phone.start(true);
        // After today's date and period 0, entries are appended until the reply reaches at least
        // 300 characters.
        StringBuilder reply = new StringBuilder(today() + "0");
        while (reply.length() < 300)
            reply.append("1  -6..-4 739-7415 1 76-81");
        proxyAnswers(200, reply.toString(), 0);
        Phone.menu("DO_CMD");
        assertEquals(Phone.text("LOAD_STOP"), message(Phone.awaitScreen(InfoCanvas.class)));
        // The pause lets any late save or screen change take place before the checks: no record
        // for the city and no forecast view.
        Thread.sleep(500);
        RecordStoreWrapper store = new RecordStoreWrapper("Москва");
        assertEquals(null, store.readRecord(1));
        store.closeStore();
        assertNotEquals(ForecastCanvas.class, Phone.current().getClass());
    }
}
