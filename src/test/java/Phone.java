import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts ClimateControl in MicroEmulator's headless mode, with its record stores in
 * files under target/, and works it as a user does: soft-key commands and keypad keys.
 */
final class Phone {
    static final File HOME = new File("target/phone-home");
    /**
     * These are the MIDP key codes: 42 '*', 48 '0', 52 '4', 53 '5', 54 '6'.
     */
    static final int EXIT_KEY = 42, HOTSIT_KEY = 48, LEFT_KEY = 52, RIGHT_KEY = 54, REQUEST_KEY = 53;

    private Phone() {
    }

    /** Starts the MIDlet; a fresh start wipes its record stores first, as on a new phone. */
    static ClimateControl start(boolean fresh) throws Exception {
        // MicroEmulator's file record stores go under user.home, so they land in target/.
        System.setProperty("user.home", HOME.getAbsolutePath());
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        // Only one instance may run; the previous one is destroyed before the next starts.
        if (running instanceof ClimateControl) {
            MIDletBridge.getMIDletAccess(running).destroyApp(true);
            running.notifyDestroyed();
        }
        // Stores sit in .microemulator/<suite>/. Missing directories give empty lists instead of
        // null.
        if (fresh)
            for (File suite : listFiles(new File(HOME, ".microemulator")))
                for (File store : listFiles(suite))
                    store.delete();
        // "--rms file" keeps the stores on disk, so a non-fresh start within the same JVM sees the
        // earlier data.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "ClimateControl"});
        // The wait goes past the splash screen to the first real screen.
        return await(() -> MIDletBridge.getCurrentMIDlet() instanceof ClimateControl
                && !(current() instanceof SplashCanvas) && current() != null
                ? (ClimateControl) MIDletBridge.getCurrentMIDlet() : null);
    }

    private static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static String text(String key) {
        return (String) LangPack.entries.get(key);
    }

    /** Chooses the command with this language-pack label from the current screen's menu. */
    static void menu(String key) throws Exception {
        command(text(key));
    }

    static void command(String label) throws Exception {
        Displayable screen = current();
        // MIDP offers no public way to list a screen's commands, so this uses the emulator's
        // declared method through reflection.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object c : (Vector<?>) getCommands.invoke(screen)) {
            Command command = (Command) c;
            if (command.getLabel().equals(label)) {
                display().commandAction(command, screen);
                settle();
                return;
            }
        }
        // A missing label fails the test instead of silently doing nothing.
        throw new AssertionError("no command " + label + " on " + screen);
    }

    static int indexOf(List list, String entry) {
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry))
                return i;
        return -1;
    }

    /** In the city list on screen, assigns quick key 1, 2 or 3 to a city. */
    static void assignQuickKey(String city, int key) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(indexOf(list, city), true);
        // The command's label is the KEYS_CMD text, a space and the key number.
        command(text("KEYS_CMD") + " " + key);
    }

    /** Picks an entry of an implicit list, as the select key does. */
    static void select(List list, String entry) throws Exception {
        list.setSelectedIndex(indexOf(list, entry), true);
        // SELECT_COMMAND is what an implicit list fires on the select key.
        display().commandAction(List.SELECT_COMMAND, list);
        settle();
    }

    static Object field(Object owner, String name) throws Exception {
        // Only fields declared on the runtime class itself are found, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    /** Waits until the queued events, and the screen changes that they queue, are handled. */
    static void settle() throws Exception {
        // callSerially runs after the events already queued. The second pass also drains the
        // events that the first handling queued. A 10 s timeout ends a pass without failing.
        for (int pass = 0; pass < 2; pass++) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
            done.await(10, TimeUnit.SECONDS);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Starts the forecast server stand-in on a free port, on a copy of its data, as the HTTP proxy. */
    static Path startForecastServer() throws Exception {
        Path data = Files.createTempDirectory("forecast-data");
        for (File file : listFiles(new File("stubs/data")))
            Files.copy(file.toPath(), data.resolve(file.getName()));
        int port;
        // The socket closes before the server starts, freeing the port for it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The java launcher runs the single source file directly.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ForecastServer.java", String.valueOf(port), data.toString()).inheritIO().start();
        // The server process is killed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Polls every 100 ms, for up to 30 s, until the port accepts connections.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return data;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
    }

    /** Waits up to 10 seconds for a non-null, non-false answer. */
    static <T> T await(Callable<T> probe) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T value = probe.call();
            // Boolean.FALSE counts as not ready, so boolean probes can be awaited too.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
        }
        throw new AssertionError("timed out");
    }

    static <T extends Displayable> T awaitScreen(Class<T> type) throws Exception {
        return await(() -> type.isInstance(current()) ? type.cast(current()) : null);
    }
}
