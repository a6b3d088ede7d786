/*
 * Runs a weather-forecast phone app. It keeps a table of city names to server codes, downloads
 * forecast text for the current city, caches that text per city, and moves the user among forms, a
 * city list and canvas screens. buildUi creates the codec, commands and forms, and it must run
 * before loadSettings, which fills them and the static arrays from the record store or from
 * bundled resources. commandAction routes menu commands. Downloads start in loadUrl and return
 * through dispatchLoad to handleCode or onLoaded, and saveAll writes settings, quick keys and
 * cities together.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ClimateControl extends MIDlet implements CommandListener, ItemStateListener {
    private Command exitCommand;
    private Command saveCommand;
    private Command channelCommand;
    private Command fetchCommand;
    private Command optCommand;
    private Command optsCommand;
    private Command helpCommand;
    private Command resultsCommand;
    private Command cityCommand;
    private Command timeCommand;
    private Command deleteCityCommand;
    private Command addCityCommand;
    private Command saveCityCommand;
    private Command backTimeCommand;
    private Command backListCommand;
    private Command changeCityCommand;
    private Command key1Command;
    private Command key2Command;
    private Command key3Command;
    private Command resetCommand;
    /**
     * Decodes bundled resources and encodes city names for URLs. readResource needs it, so buildUi
     * creates it before reading anything.
     */
    private TextCodec codec;
    private DateHelper timeZone;
    private DownloadCanvas downloadScreen;
    private ForecastCanvas mainScreen;
    private InfoCanvas resultScreen;
    private Display display;
    private final String baseUrl = "http://forecast.example/";
    /**
     * Charset handed to codec.encode when a typed city name goes into the lookup URL.
     */
    private final String enc = "Windows-1251";
    /**
     * Sent as the m parameter of the city lookup; if the property is absent, string concatenation
     * writes "null".
     */
    private String platform = System.getProperty("microedition.platform");
    /**
     * Name of the record store holding settings (record 1), quick keys (2), the city table (3) and
     * the version mark (4).
     */
    private final String appname = "climate";
    private final short modeSingle = 1;
    private final short modeDouble = 2;
    private final short modeTriple = 3;
    private final short modeQuad = 4;
    /**
     * City name to the code that cityServerCode puts in forecast URLs; each key also names that
     * city's own record store of cached text.
     */
    private Hashtable cities;
    /**
     * Shared by saveAll, saveRecord, saveCity and loadRecord, and each of them reassigns it.
     * saveRecord writes through whatever store saveAll has just opened.
     */
    private RecordStoreWrapper store;
    private Form optionsForm;
    private Form citySelectForm;
    private Form timeForm;
    private Form cityEntryForm;
    private List cityList;
    private TextField gmtField;
    private TextField cityNameField;
    private ChoiceGroup dayGroup;
    private ChoiceGroup loadGroup;
    private ChoiceGroup dateGroup;
    private ChoiceGroup citySelectGroup;
    private ChoiceGroup typeGroup;
    /**
     * Index 0 day choice (0..2 for 1..3 days), 1 date format index, 2 auto-load flag, 3 beep flag,
     * 4 current city name, 5 type flag, 6 running byte total, 7 GMT offset text. Flags are "1" or
     * "0".
     */
    static String[] settings = new String[8];
    /**
     * Three quick-key slots, each holding a city name or "0" when empty; slot i shows icons[i] in
     * the city list.
     */
    static String[] selectedCities = new String[3];
    /**
     * Element 0 is the built-in city name, and element 1 is the server code that cityServerCode
     * returns for it.
     */
    static String[] defaults = new String[2];
    /**
     * Icons 0 to 2 mark cities on quick keys 1 to 3; icon 3 marks every other city.
     */
    final static Image[] icons = new Image[4];

    public ClimateControl() {
        display = Display.getDisplay(this);
    }

    /**
     * settings must be filled before the join returns, because showStartScreen reads them. An
     * interrupted join goes straight on to the start screen.
     */
    public void startApp() {
        int colors = display.numColors();
        SplashCanvas splash = new SplashCanvas(this);
        splash.startLoading(colors);
        display.setCurrent(splash);
        splash.loadThread.start();
        try {
            splash.loadThread.join();
            splash = null;
        } catch (InterruptedException e) {}
        showStartScreen();
    }

    /**
     * Looks up a label in the language table; a key that is not there gives null.
     */
    private String getText(String s) {
        return (String) LangPack.entries.get(s);
    }

    /**
     * Reads records 1 to 3 of the app store, falling back to bundled defaults for each one that is
     * absent. It then builds the option widgets and puts the saved choices into them, using the
     * forms and codec from buildUi.
     */
    public void loadSettings() {
        String s = loadRecord(appname, 1);
        String s1 = loadRecord(appname, 2);
        String s2 = loadRecord(appname, 3);
        // No saved city table, so one is built from up to 1000 bytes of file.ini.
        if (s2 == null) {
            String[] tmp = WeatherUi.splitPipe(readResource("file.ini", 1000));
            cities = WeatherUi.readRecordsToMap(tmp);
        } else {
            cities = WeatherUi.parseKeyValues(s2);
        }
        // Read on every start rather than stored; readResource's single buffer read caps these
        // files at 50 and 100 bytes.
        defaults = WeatherUi.splitPipe(readResource("def.ini", 50));
        ForecastCanvas.intParams = WeatherUi.parseKeyValues(readResource("key.ini", 100));
        // First-run defaults: three days, first date format, auto-load and beep off, the built-in
        // city, zero bytes and offset +0000.
        if (s == null) {
            settings[0] = "2";
            settings[1] = "0";
            settings[2] = "0";
            settings[3] = "0";
            settings[4] = defaults[0];
            settings[5] = "0";
            settings[6] = "0";
            settings[7] = "+0000";
        } else {
            settings = WeatherUi.splitPipe(s);
        }
        if (s1 == null) {
            for (int i = 0; i < selectedCities.length; i++)
                selectedCities[i] = "0";
        } else {
            selectedCities = WeatherUi.splitPipe(s1);
        }
        // The running byte total is kept in settings[6] and restored here; captureOptions adds the
        // latest download to it.
        DownloadCanvas.savedBytes = Integer.parseInt(settings[6]);
        loadGroup = new ChoiceGroup(getText("LOAD_HDR"),
                Choice.MULTIPLE);
        loadGroup.append(getText("AUTO_MSG"), null);
        loadGroup.append(getText("BEEP_MSG"), null);
        typeGroup = new ChoiceGroup(getText("TYPE_HDR"),
                Choice.MULTIPLE);
        typeGroup.append(getText("TYPE_MSG"), null);
        dateGroup = new ChoiceGroup(getText("DATE_HDR"),
                Choice.EXCLUSIVE);
        dateGroup.append(getText("TIME_FRM1"), null);
        dateGroup.append(getText("TIME_FRM2"), null);
        dateGroup.append(getText("TIME_FRM3"), null);
        dateGroup.append(getText("TIME_FRM4"), null);
        dateGroup.append(getText("TIME_FRM5"), null);
        dayGroup = new ChoiceGroup(getText("DAY_HDR"),
                Choice.EXCLUSIVE);
        // Item index equals settings[0], and loadForecast asks for file index+1, so "2" selects
        // 3.txt.
        dayGroup.append("1", null);
        dayGroup.append("2", null);
        dayGroup.append("3", null);
        // Entry 0 is the built-in city. showCitySelect keeps it, and fillCityGroup appends the
        // stored cities after it.
        citySelectGroup = new ChoiceGroup("", Choice.EXCLUSIVE);
        citySelectGroup.append(defaults[0], null);
        fillCityGroup();
        // Five characters fit a +HHMM offset, which updateGmt checks.
        gmtField = new TextField("", "", 5, TextField.ANY);
        cityNameField = new TextField(null, "", 30, TextField.ANY);
        optionsForm.append(dayGroup);
        optionsForm.append(dateGroup);
        // The type choice appears on the form only with more than one line, yet its state is still
        // set, read and saved.
        if (WeatherUi.maxLines > 1)
            optionsForm.append(typeGroup);
        optionsForm.append(loadGroup);
        optionsForm.append("");
        citySelectForm.append(citySelectGroup);
        citySelectForm.append("");
        timeForm.append(gmtField);
        // Placeholder at index 1, which updateGmt deletes and replaces each time with the clock or
        // an error text.
        timeForm.append("");
        cityEntryForm.append(cityNameField);
        if (Integer.parseInt(settings[2]) == 1)
            loadGroup.setSelectedIndex(0, true);
        if (Integer.parseInt(settings[3]) == 1)
            loadGroup.setSelectedIndex(1, true);
        if (Integer.parseInt(settings[5]) == 1)
            typeGroup.setSelectedIndex(0, true);
        // A saved index outside 0..2 makes setSelectedIndex throw.
        dayGroup.setSelectedIndex(Integer.parseInt(settings[0]), true);
        dateGroup.setSelectedIndex(Integer.parseInt(settings[1]), true);
        gmtField.setString(settings[7]);
        // Applies the saved offset and fills the status line of the time form.
        updateGmt();
    }

    private void showMain() {
        // The channel command is offered only for cities whose stored forecast has two or more
        // characters.
        if (storedForecast(settings[4]).length() < 2)
            optionsForm.removeCommand(channelCommand);
        if (storedForecast(settings[4]).length() > 1)
            optionsForm.addCommand(channelCommand);
        display.setCurrent(optionsForm);
    }

    /**
     * With auto-load on, startup fetches right away; otherwise it shows options when the city has
     * no stored forecast, or the cached forecast.
     */
    private void showStartScreen() {
        if (Integer.parseInt(settings[2]) == 1)
            loadForecast();
        else if (storedForecast(settings[4]).equals("0"))
            showMain();
        else
            showForecast(true, null);
    }

    /**
     * Matches the command by identity. Any exception from a branch ends in showError on the result
     * screen instead of leaving the handler.
     */
    public void commandAction(Command command, Displayable displayable) {
        try {
            if (command == exitCommand)
                exitApp();
            else if (command == fetchCommand) {
                // Form choices are copied into settings first, so the download uses the day count
                // and city shown on screen.
                captureOptions();
                loadForecast();
            } else if (command == optCommand)
                showMain();
            else if (command == optsCommand)
                showCitySelect();
            else if (command == saveCommand) {
                captureOptions();
                saveAll();
                // A city without a stored forecast draws the no-data screen, then switches to the
                // forecast view.
                if (storedForecast(settings[4]).equals("0")) {
                    showForecast(false, null);
                    showForecastView();
                } else
                    showForecast(true, null);
            } else if (command == helpCommand) {
                // Help and results share the result screen; only the results view offers resetting
                // the byte total.
                resultScreen.removeCommand(resetCommand);
                showResult(null, false, false);
            } else if (command == resultsCommand) {
                resultScreen.addCommand(resetCommand);
                showResult(null, false, true);
            } else if (command == channelCommand)
                openChannel();
            else if (command == backTimeCommand)
                showMain();
            else if (command == backListCommand)
                showCitySelect();
            else if (command == List.SELECT_COMMAND) {
                // Choosing a city in the list makes it current and saves at once.
                settings[4] = cityList.getString(cityList.getSelectedIndex());
                saveAll();
                showCitySelect();
            } else if (command == changeCityCommand)
                showCityList();
            else if (command == cityCommand)
                showCityList();
            else if (command == addCityCommand)
                showCityEntry();
            else if (command == saveCityCommand) {
                // Requires WeatherUi.getAvailableStorage() to exceed 300 before the lookup starts.
                if (WeatherUi.getAvailableStorage() > 300) {
                    String cityName = cityNameField.getString();
                    // An empty name skips the lookup and returns to the list.
                    if (cityName.length() < 1)
                        display.setCurrent(cityList);
                    else
                        openTown(cityName);
                } else
                    showResult(getText("NOSAVE_MSG") + " "
                            + getText("NOFREE_MSG"), false, false);
            } else if (command == deleteCityCommand) {
                String s = cityList.getString(cityList.getSelectedIndex());
                // Deleting the current city drops back to the built-in city, and its quick key is
                // cleared, so neither settings[4] nor a quick key names a removed store.
                if (settings[4].equals(s))
                    settings[4] = defaults[0];
                for (int i = 0; i < selectedCities.length; i++)
                    if (s.equals(selectedCities[i]))
                        selectedCities[i] = "0";
                RecordStoreWrapper.deleteStore(s);
                cities.remove(s);
                saveAll();
                showCityList();
            } else if (command == key1Command)
                assignSlot(cityList.getString(cityList.getSelectedIndex()),
                        0);
            else if (command == key2Command)
                assignSlot(cityList.getString(cityList.getSelectedIndex()),
                        1);
            else if (command == key3Command)
                assignSlot(cityList.getString(cityList.getSelectedIndex()),
                        2);
            else if (command == timeCommand)
                display.setCurrent(timeForm);
            else if (command == resetCommand) {
                // Clears only the in-memory total; settings[6] takes the new value at the next
                // captureOptions.
                DownloadCanvas.savedBytes = 0;
                resultScreen.setMessage(null, false, true);
                resultScreen.repaint();
            }
        } catch (Exception exception) {
            showError(exception);
        }
    }

    /**
     * Returns record 1 of the store named after the city, or "0" when that read gives null.
     * Callers treat "0" as no cached forecast and a length over 1 as a real one.
     */
    private String storedForecast(String s) {
        String s1 = "z";
        String s2 = "z";
        return (s2 = s1.equals(s) && s2 != "0" && s2 != null ? s2
                : loadRecord(s, 1))
                != null ? s2 : "0";
    }

    /**
     * Copies every form widget back into settings. savedBytes itself is left unchanged, so
     * repeated calls give the same total until totalBytes changes; for example, 1000 saved plus
     * 250 downloaded stores "1250".
     */
    private void captureOptions() {
        settings[0] = String.valueOf(dayGroup.getSelectedIndex());
        settings[1] = String.valueOf(dateGroup.getSelectedIndex());
        settings[2] = loadGroup.isSelected(0) ? "1" : "0";
        settings[3] = loadGroup.isSelected(1) ? "1" : "0";
        // Reads the picker's current entry, so the current city changes here if the user moved the
        // selection.
        settings[4] = citySelectGroup.getString(citySelectGroup
                .getSelectedIndex());
        settings[5] = typeGroup.isSelected(0) ? "1" : "0";
        settings[6] = String
                .valueOf(DownloadCanvas.savedBytes
                        + DownloadCanvas.totalBytes);
        settings[7] = gmtField.getString();
    }

    /**
     * Handles the reply to a city lookup. A five-character code other than "00000" is stored under
     * the typed name, and anything else shows an error.
     */
    private void handleCode(String s) {
        // A six-character reply keeps its first five characters.
        if (s.length() == 6)
            s = s.substring(0, 5);
        if (!s.equals("00000") & s.length() == 5) {
            // The name is read from the entry field again, so that field must not change between
            // openTown and this reply.
            String s1 = cityNameField.getString();
            cities.put(s1, s);
            saveAll();
            showCityList();
        } else {
            destroyApp(false);
            // A five-character reply that reaches here was "00000" and gets the plain message.
            // Other lengths also show the raw reply, its length and its codes.
            if (s.length() != 5) {
                String s2 = "";
                // For replies under 11 characters, lists the byte of every character except the
                // last; for example, "abc" gives "-97-98".
                if (s.length() < 11) {
                    byte[] bytes = s.getBytes();
                    for (int i = 0; i < s.length() - 1; i++)
                        s2 = s2 + "-" + bytes[i];
                }
                showResult(getText("NOCODE_MSG")
                        + " [Получено: " + s
                        + "] [Символов: " + s.length()
                        + "] [Коды: " + s2 + "]",
                        false, false);
            } else
                showResult(getText("NOCODE_MSG"), false, false);
            return;
        }
    }

    /**
     * Saves settings before the forecast, writes the text to the city's own store, beeps if that
     * flag is set, and draws the new text directly instead of reading it back.
     */
    private void onLoaded(String s) {
        saveAll();
        saveCity(settings[4], s);
        if (Integer.parseInt(settings[3]) == 1)
            AlertType.INFO.playSound(display);
        showForecast(true, s);
    }

    /**
     * requestKind 0 is the reply to a city lookup, 1 a forecast download; others are ignored.
     */
    public void dispatchLoad(String s, short requestKind) {
        if (requestKind == 0)
            handleCode(s);
        else if (requestKind == 1)
            onLoaded(s);
    }

    /**
     * Encodes the name in Windows-1251 and requests its code. Kind 0 sends the reply to handleCode
     * through dispatchLoad, and progressMax is set before loadUrl starts the worker.
     */
    private void openTown(String s) {
        String s1 = codec.encode(s, enc);
        String s2 = baseUrl + "town.php?t=" + s1 + "&m="
                + platform;
        System.out.println(s2);
        downloadScreen.progressMax = 10;
        loadUrl(s2, (short) 0);
    }

    /**
     * Hands the URL and kind to the download screen and shows it, then starts its worker thread
     * only after the screen is current.
     */
    public void loadUrl(String src, short requestKind) {
        downloadScreen.start(src, requestKind);
        display.setCurrent(downloadScreen);
        downloadScreen.workerThread.start();
    }

    /**
     * Builds the forecast URL from the day choice and the city's server code; for example,
     * settings[0] "1" requests <code>/2.txt with a progress maximum of 17. Indices 0, 1 and
     * anything else give 11, 17 and 20.
     */
    public void loadForecast() {
        int i = Integer.parseInt(settings[0]);
        String s = baseUrl + "mob0.6.3/"
                + cityServerCode(settings[4]) + "/"
                + String.valueOf(i + 1) + ".txt";
        if (i == 0)
            downloadScreen.progressMax = 11;
        else if (i == 1)
            downloadScreen.progressMax = 17;
        else
            downloadScreen.progressMax = 20;
        loadUrl(s, (short) 1);
    }

    /**
     * Rebuilds the picker. It removes every entry after the built-in city so fillCityGroup can
     * append without duplicates, then shows the channel command only when a forecast is cached.
     */
    private void showCitySelect() {
        while (citySelectGroup.size() > 1)
            citySelectGroup.delete(1);
        if (settings[4].equals(defaults[0]))
            citySelectGroup.setSelectedIndex(0, true);
        fillCityGroup();
        if (storedForecast(settings[4]).length() < 2)
            citySelectForm.removeCommand(channelCommand);
        if (storedForecast(settings[4]).length() > 1)
            citySelectForm.addCommand(channelCommand);
        display.setCurrent(citySelectForm);
    }

    /**
     * Appends each city name in Hashtable key order, which is unspecified. i tracks the appended
     * entry's index, which matches only when the group held just the built-in entry before the
     * call. The current city is selected when it appears, or entry 0 when it is the built-in city.
     */
    private void fillCityGroup() {
        String s;
        int i = 0;
        Enumeration enumeration = cities.keys();
        for (; enumeration.hasMoreElements();) {
            i++;
            s = String.valueOf(enumeration.nextElement());
            citySelectGroup.append(s, null);
            if (settings[4].equals(s))
                citySelectGroup.setSelectedIndex(i, true);
            if (settings[4].equals(defaults[0]))
                citySelectGroup.setSelectedIndex(0, true);
        }
    }

    // Accepts a GMT offset written as +HHMM or -HHMM
    private void updateGmt() {
        String s = gmtField.getString();
        if (s.length() == 5) {
            byte[] bytes = s.getBytes();
            // Bytes 43 and 45 are '+' and '-'. The hour's first digit must be 0 to 2, the minute's
            // first digit 0 to 5, and the others 0 to 9, so hours up to 29 pass.
            if ((bytes[0] == 43 | bytes[0] == 45) & bytes[1] > 47
                    & bytes[1] < 51 & bytes[2] > 47 & bytes[2] < 58
                    & bytes[3] > 47 & bytes[3] < 54 & bytes[4] > 47
                    & bytes[4] < 58) {
                // Offset in minutes, then multiplied by 60; for example, "+0330" gives 3*60+30 =
                // 210, then 12600, and "-0500" gives -18000.
                long l = ((bytes[1] - 48) * 10 + (bytes[2] - 48)) * 60
                        + (bytes[3] - 48) * 10 + (bytes[4] - 48);
                l *= 60L;
                if (bytes[0] == 45)
                    l *= -1L;
                // Sets the shared static offset; the DateHelper instance then formats the adjusted
                // clock for the status line.
                DateHelper.timeOffset = l;
                timeZone.setTimeOffset(0L);
                timeForm.delete(1);
                String s1 = timeZone.formatTime()
                        + " "
                        + timeZone.formatDate(2, 1, 0, '.');
                timeForm.append(s1);
                return;
            }
        }
        // An invalid entry leaves DateHelper.timeOffset at its previous value and only replaces
        // the status line.
        timeForm.delete(1);
        timeForm
                .append(getText("NO_GMT"));
    }

    /**
     * Fires on each edit of the offset field, so validation and the clock preview update while
     * typing.
     */
    public void itemStateChanged(Item item) {
        if (item == gmtField)
            updateGmt();
    }

    /**
     * Builds a fresh List each time. Delete and quick-key commands are added only when cities
     * exist, so they act on an existing selected entry.
     */
    private void showCityList() {
        int i = 0;
        cityList = new List(getText("SITY_CMD"), Choice.IMPLICIT);
        cityList.addCommand(addCityCommand);
        cityList.addCommand(backListCommand);
        cityList.setCommandListener(this);
        if (cities.size() > 0) {
            cityList.addCommand(deleteCityCommand);
            cityList.addCommand(key1Command);
            cityList.addCommand(key2Command);
            cityList.addCommand(key3Command);
        }
        Enumeration enumeration = cities.keys();
        String s;
        // Each entry takes the icon of its quick-key slot, or icon 3.
        for (; enumeration.hasMoreElements(); cityList.append(s, iconFor(s))) {
            i++;
            s = (String) enumeration.nextElement();
        }
        display.setCurrent(cityList);
    }

    private void showCityEntry() {
        cityNameField.setString("");
        display.setCurrent(cityEntryForm);
    }

    /**
     * Opens the app store into the shared field, writes records 1 to 4 and closes it. Record 4
     * holds the version mark that buildUi checks.
     */
    public void saveAll() {
        store = new RecordStoreWrapper(appname);
        saveRecord(WeatherUi.joinPipe(settings), 1);
        saveRecord(WeatherUi.joinPipe(selectedCities), 2);
        saveRecord(WeatherUi.serializeKeyValues(cities), 3);
        saveRecord("0.6.3", 4);
        store.closeStore();
    }

    /**
     * Writes through the store that saveAll opened, so it must be called between that open and
     * closeStore. A failed write shows a message, but later records are still tried.
     */
    public void saveRecord(String s, int i) {
        if (!store.writeRecord(i, s))
            showResult(getText("NOSAVE_MSG"),
                    false, false);
    }

    /**
     * Each city's forecast goes to record 1 of its own store named after the city, which
     * storedForecast reads back.
     */
    public void saveCity(String s, String s1) {
        store = new RecordStoreWrapper(s);
        if (!store.writeRecord(1, s1))
            showResult(getText("NOSAVE_MSG"),
                    false, false);
        store.closeStore();
    }

    /**
     * Callers treat a null result as no record: loadSettings uses it for its fallbacks, and
     * storedForecast turns it into "0".
     */
    public String loadRecord(String s, int i) {
        store = new RecordStoreWrapper(s);
        String s1 = store.readRecord(i);
        store.closeStore();
        return s1;
    }

    /**
     * Prints the stack trace and shows the exception's class and message; a null argument shows
     * the generic error heading.
     */
    public void showError(Throwable error) {
        String s1;
        if (error != null) {
            error.printStackTrace();
            String s = error.getClass().getName();
            String s2 = error.getMessage();
            if (s2 == null)
                s2 = "";
            s1 = s + " " + s2;
        } else
            s1 = getText("ERROR_HDR");
        showResult(s1, false, false);
    }

    /**
     * Captures the forms first, so unsaved choices and the byte total reach the store before
     * notifyDestroyed.
     */
    public synchronized void exitApp() {
        captureOptions();
        saveAll();
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Shows the forecast canvas with animation on when a forecast is cached, and the options form
     * otherwise.
     */
    public void openChannel() {
        if (!storedForecast(settings[4]).equals("0")) {
            mainScreen.animating = true;
            display.setCurrent(mainScreen);
        } else
            showMain();
    }

    /**
     * Removes the city from any other slot, so each city holds at most one quick key. For example,
     * a city on key 1 given key 3 ends with slot 0 "0" and slot 2 set. Rebuilding the list
     * refreshes the icons.
     */
    public void assignSlot(String s, int i) {
        for (int j = 0; j < selectedCities.length; j++)
            if (s.equals(selectedCities[j]))
                selectedCities[j] = "0";

        selectedCities[i] = s;
        showCityList();
    }

    /**
     * Returns icons[i] for the first slot holding the city, else icons[3]; the break stops later
     * slots from overwriting a match.
     */
    private Image iconFor(String s) {
        Image image = icons[3];
        for (int i = 0; i < selectedCities.length; i++) {
            image = s.equals(selectedCities[i]) ? icons[i] : icons[3];
            if (s.equals(selectedCities[i]))
                break;
        }
        return image;
    }

    /**
     * Index 0 to 2 picks a quick-key slot, and 4 picks the built-in city. hasData is true only
     * when the chosen city has a cached forecast.
     */
    public void selectSlot(int i) {
        settings[4] = i == 4 ? defaults[0]
                : selectedCities[i];
        fillCityGroup();
        showForecast(!storedForecast(settings[4]).equals("0"), null);
    }

    /**
     * Draws the fresh text when given, else the cached copy, with the saved date format, city name
     * and type flag.
     */
    public void showForecast(boolean hasData, String forecast) {
        String s = forecast != null ? forecast
                : storedForecast(settings[4]);
        mainScreen.loadForecast(s, hasData, Integer.parseInt(settings[1]),
                settings[4], Integer.parseInt(settings[5]));
    }

    public void showForecastView() {
        display.setCurrent(mainScreen);
    }

    public void showResult(String message, boolean notice,
                           boolean showMemory) {
        resultScreen.setMessage(message, notice, showMemory);
        display.setCurrent(resultScreen);
    }

    /**
     * Maps a city name to the path segment in loadForecast's URL. The built-in city uses
     * defaults[1], other cities use their table code, and a code under two characters becomes
     * "unknown". A name absent from the table leaves s1 null, so length() throws.
     */
    private String cityServerCode(String s) {
        if (s.equals(defaults[0]))
            return defaults[1];
        String s1 = (String) cities.get(s);
        if (s1.length() < 2)
            s1 = "unknown";
        return s1;
    }

    /**
     * Reads at most i bytes with a single read call, so longer resources are cut and a short read
     * keeps only what arrived. A missing resource or any error leaves the buffer empty and yields
     * an empty string; otherwise codec decodes the bytes.
     */
    private String readResource(String s, int i) {
        byte[] buffer = new byte[i];
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            InputStream inputstream = getClass().getResourceAsStream(
                    "/res/" + s);
            int read = inputstream.read(buffer);
            if (read > 0)
                stream.write(buffer, 0, read);
            stream.close();
            inputstream.close();
            inputstream = null;
        } catch (Exception exception) {
        }
        String s1;
        if (stream.size() == 0)
            s1 = "";
        else
            s1 = codec
                    .decode(stream.toByteArray());
        return s1;
    }

    /**
     * Creates codec first because readResource decodes with it. The language table is loaded
     * before the commands, since every label comes from getText.
     */
    public void buildUi() {
        codec = new TextCodec();
        LangPack.entries = WeatherUi.parseKeyValues(readResource(
                "langpack.ini", 2000));
        exitCommand = new Command(getText("EXIT_CMD"), Command.EXIT,
                6);
        saveCommand = new Command(getText("SAVE_CMD"), Command.OK,
                1);
        channelCommand = new Command(getText("CHAN_CMD"),
                Command.BACK, 4);
        fetchCommand = new Command(getText("DO_CMD"), Command.OK,
                1);
        optCommand = new Command(getText("OPT_CMD"), Command.SCREEN, 2);
        optsCommand = new Command(getText("OPTS_CMD"), Command.SCREEN, 2);
        helpCommand = new Command(getText("HELP_CMD"), Command.HELP,
                5);
        resultsCommand = new Command(getText("RES_CMD"), Command.HELP,
                5);
        cityCommand = new Command(getText("SITY_CMD"), Command.SCREEN, 1);
        timeCommand = new Command(getText("TIM_CMD"), Command.SCREEN, 2);
        deleteCityCommand = new Command(getText("DEL_CMD"),
                Command.OK, 1);
        addCityCommand = new Command(getText("ADD_CMD"), Command.OK,
                1);
        saveCityCommand = new Command(getText("SAVE_CMD"), Command.SCREEN,
                1);
        backTimeCommand = new Command(getText("BACK_CMD"), Command.BACK,
                4);
        backListCommand = new Command(getText("BACK_CMD"), Command.BACK,
                4);
        changeCityCommand = new Command(getText("CHAN_CMD"),
                Command.BACK, 4);
        key1Command = new Command(getText("KEYS_CMD") + " 1",
                Command.OK, 4);
        key2Command = new Command(getText("KEYS_CMD") + " 2",
                Command.OK, 4);
        key3Command = new Command(getText("KEYS_CMD") + " 3",
                Command.OK, 4);
        resetCommand = new Command(getText("RESET_CMD"),
                Command.OK, 4);
        timeZone = new DateHelper();
        downloadScreen = new DownloadCanvas(this);
        mainScreen = new ForecastCanvas(this);
        mainScreen.addCommand(fetchCommand);
        mainScreen.addCommand(timeCommand);
        mainScreen.addCommand(optsCommand);
        mainScreen.addCommand(optCommand);
        mainScreen.addCommand(helpCommand);
        mainScreen.addCommand(resultsCommand);
        mainScreen.addCommand(exitCommand);
        mainScreen.setCommandListener(this);
        resultScreen = new InfoCanvas(this);
        resultScreen.addCommand(exitCommand);
        resultScreen.addCommand(channelCommand);
        resultScreen.setCommandListener(this);
        optionsForm = new Form(getText("OPT_CMD"));
        optionsForm.addCommand(saveCommand);
        optionsForm.addCommand(fetchCommand);
        optionsForm.addCommand(optsCommand);
        optionsForm.addCommand(timeCommand);
        optionsForm.addCommand(channelCommand);
        optionsForm.addCommand(helpCommand);
        optionsForm.addCommand(resultsCommand);
        optionsForm.addCommand(exitCommand);
        optionsForm.setCommandListener(this);
        citySelectForm = new Form(getText("OPTS_CMD"));
        citySelectForm.addCommand(saveCommand);
        citySelectForm.addCommand(cityCommand);
        citySelectForm.addCommand(fetchCommand);
        citySelectForm.addCommand(channelCommand);
        citySelectForm.addCommand(helpCommand);
        citySelectForm.addCommand(resultsCommand);
        citySelectForm.addCommand(exitCommand);
        citySelectForm.setCommandListener(this);
        timeForm = new Form(getText("TIM_CMD"));
        timeForm.addCommand(backTimeCommand);
        timeForm.setCommandListener(this);
        timeForm.setItemStateListener(this);
        cityEntryForm = new Form(getText("ENTER_SITY"));
        cityEntryForm.addCommand(saveCityCommand);
        cityEntryForm.addCommand(changeCityCommand);
        cityEntryForm.setCommandListener(this);
        // A store whose record 4 is not "0.6.3" is deleted, so loadSettings then starts from the
        // bundled defaults.
        String s = loadRecord(appname, 4);
        if (s == null || !s.equals("0.6.3"))
            RecordStoreWrapper.deleteStore(appname);
    }

    /**
     * Setting null asks the platform to move the app to the background.
     */
    public void pauseApp() {
        display.setCurrent(null);
    }

    public void destroyApp(boolean flag) {
    }

}
