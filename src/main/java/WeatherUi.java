import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// This class stores main UI functions
public class WeatherUi {
    // images
    static Image fontImage, arrowImage, headerImage, barGradientImage, splashImage;
    /**
     * Set to 1 by drawProgressBar when the screen is taller than 100 px; it raises the progress
     * text by one more pixel.
     */
    static short textShift = 0; // 1 on screens taller than 100 px
    static int[] shadeColors = { 0x202020, 0x606060, 0xA4A4A4 };// progressbar slider colors
    static int charWidth, charHeight; // font character sizes
    static int maxLines;// rows in weather info block
    static int screenWidth, screenHeight, colorCount;// screen sizes, display colours
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static boolean loadFinished = false;

    // get message by key from language pack
    static String getText(String key) {
        return (String) LangPack.entries.get(key);
    }

    // draw progress bar with specified interpolation position, text or percentage
    static void drawProgressBar(Graphics gr, int x1, int y1, int x2, int y2, int maxValue, int value,
            boolean isInterpolation, String text) {
        int percentageInPixels;
        int r = 0;
        int g = 0;
        int b = 255;
        gr.setColor(r, g, b);
        gr.fillRect(0, 0, screenWidth, screenHeight);
        if (splashImage != null)
            gr.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        if (screenHeight > 100)
            textShift = 1;
        // draw a smaller rectangle with gradients inside a larger one
        // draw the percentage of completion
        percentageInPixels = (x2 - x1) * value / maxValue;
        r = 170;
        g = 0;
        b = 0;
        gr.setColor(r, g, b);
        // The fill width subtracts x1 again, so the filled part only lines up with the outline
        // when x1 is 0, as in every caller shown.
        gr.fillRect(x1 + 2, y1 + 2, percentageInPixels - x1 - 3, y2 - y1 - 3);
        // top left
        r = 255;
        g = 0;
        b = 0;
        gr.setColor(r, g, b);
        gr.drawLine(x1, y1, percentageInPixels, y1);
        gr.drawLine(x1, y1, x1, y2);
        r = 200;
        g = 0;
        b = 0;
        gr.setColor(r, g, b);
        gr.drawLine(x1 + 1, y1 + 1, percentageInPixels - 1, y1 + 1);
        gr.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 1);
        r = 140;
        g = 0;
        b = 0;
        gr.setColor(r, g, b);
        gr.drawLine(x1 + 2, y2 - 1, percentageInPixels - 1, y2 - 1);
        gr.drawLine(percentageInPixels - 1, y1 + 2, percentageInPixels - 1, y2 - 1);
        // bottom right
        r = 90;
        g = 0;
        b = 0;
        gr.setColor(r, g, b);
        gr.drawLine(x1 + 1, y2, percentageInPixels, y2);
        gr.drawLine(percentageInPixels, y1 + 1, percentageInPixels, y2);
        // The grey remainder and the three-column shade are drawn only while the bar is not full.
        if (percentageInPixels < x2) {
            for (int i = 0; i < 3; i++) {
                gr.setColor(shadeColors[i]);
                gr.drawLine(percentageInPixels + i + 1, y1, percentageInPixels + i + 1, y2);
            }
            r = 196;
            g = 196;
            b = 196;
            gr.setColor(r, g, b);
            // The grey area starts four pixels past the filled edge, just after the three shade
            // columns.
            gr.fillRect(percentageInPixels + 4, y1, x2 - x1 - percentageInPixels - 3, y2 - y1 + 1);
        }
        r = 190;
        g = 190;
        b = 0;
        gr.setColor(r, g, b);
        gr.setFont(font);
        // In interpolation mode the caller's text is shown; otherwise a whole percentage, e.g.
        // 5*100/21 = 23 gives "23%".
        gr.drawString(isInterpolation ? text
                : Integer.toString(value * 100 / maxValue).concat("%"),
                x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2 - (4 + textShift), Graphics.TOP | Graphics.HCENTER);
    }

    // draw title bar
    static void drawTitleBar(Graphics g, int firstRow, int lastRow, int rowCount, String text) {
        // The header image and title are confined to the top 14 pixel strip.
        g.setClip(0, 0, screenWidth, 14);
        g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawFontText(g, text, screenWidth / 2 - text.length() * charWidth / 2, 4);
        // A 5x8 clip shows one arrow frame; the image offset picks the frame, so the left arrow
        // changes when firstRow is non-zero.
        g.setClip(3, 3, 5, 8);
        g.drawImage(arrowImage, firstRow == 0 ? 3 : -7, 3, 0);
        g.setClip(screenWidth - 8, 3, 5, 8);
        // The right arrow frame changes once rowCount - 1 exceeds lastRow.
        g.drawImage(arrowImage, rowCount - 1 <= lastRow ? screenWidth - 13 : screenWidth - 23, 3, 0);
    }

    static void drawImageAtRight(Graphics gr, Image icon, int clipTop, int clipHeight, int iconBottom, int rowTop) {
        // The clip's third argument is passed where Graphics.setClip expects a width, not a right
        // edge.
        gr.setClip(screenWidth - 35, clipTop + rowTop, screenWidth - 3, clipHeight);
        gr.drawImage(icon, screenWidth - 35, iconBottom + rowTop, Graphics.BOTTOM | Graphics.LEFT);
    }

    // draw weather information: day name, temperature, humidity, wind direction and speed, pressure
    static void drawWeatherInfo(Graphics gr, String dayName, String temper, String humidity, String windDirect,
            String windSpeed, String pressure, int rowTop) {
        // Each weather block is 58 px tall, the same height SplashCanvas uses to compute maxLines.
        gr.setClip(0, rowTop, screenWidth, 58);
        // draw the light yellow background
        gr.setColor(0xE1DCAA);
        gr.fillRect(0, 14 + rowTop, screenWidth, 12);
        // The gradient image exists only when colorCount is above 0xFFFF, so this test must match
        // the one in SplashCanvas that creates it.
        if (WeatherUi.colorCount > 0xFFFF) { // only on a display of 65536 colours or more
            gr.drawImage(WeatherUi.barGradientImage, 0, 14 + rowTop, Graphics.TOP | Graphics.LEFT);
        }
        drawFontText(gr, dayName, WeatherUi.centerTextX(dayName), 16 + rowTop);
        // narrow screen with long wind text, OR wind calm
        boolean noWind = screenWidth <= 101 & windDirect.length() > 5
                | windDirect.equals(getText("WIND_0"));
        // With no wind, the speed-unit suffix is dropped from the direction line.
        String constPart = noWind ? "" : getText("M_S_MSG");
        drawFontText(gr, temper, 0, 30 + rowTop);
        // Lines are spaced one character height plus 3 px apart, starting at y offset 30 inside
        // the block.
        final int v1 = WeatherUi.charHeight + 3;
        drawFontText(gr, humidity, 0, 30 + v1 + rowTop);
        final int v21 = (v1) * 2;
        drawFontText(gr, windDirect + windSpeed + constPart, 0, 30 + v21 + rowTop);
        final int v22 = (v1) * 3;
        drawFontText(gr, pressure, 0, 30 + v22 + rowTop);
    }

    // draw information on the absence of weather data
    static void drawErrorScreen(Graphics gr, String cityName) {
        gr.setColor(0xFFFFFF);
        gr.fillRect(0, 0, screenWidth, screenHeight);
        drawTitleBar(gr, 0, 0, 0, cityName);
        // Width 92 and height 32 fit the title and three message lines.
        drawDialog(gr, getText("ATTENTION"), 92, 32, getText("NOWEAT_MSG"),
                getText("NOWEAT1_MSG"), getText("NOWEAT2_MSG"));
    }

    // draw dialog box with title and message
    static void drawDialog(Graphics gr, String modalCaption, final int dialogWidth, int dialogHeight,
            String modalLine1, String modalLine2, String modalLine3) {
        // draw the shadow first
        final int border_size = 1;
        final int x0 = screenWidth / 2 - dialogWidth / 2;
        // The 10 px shift down leaves room for the caption bar above y0.
        final int y0 = screenHeight / 2 - dialogHeight / 2 + 10;
        final int caption_size = 10;
        gr.setColor(0x00003C);
        // The shadow is the same shape drawn 1 px right and down in dark blue before the lighter
        // shapes cover it.
        gr.setClip(x0 + border_size, y0 - caption_size + border_size, dialogWidth + border_size,
                caption_size + border_size);
        gr.fillRoundRect(x0 + border_size, y0 - caption_size + border_size, dialogWidth + border_size,
                caption_size + border_size,
                4, 4);
        // This rectangle squares off the lower corners of the rounded caption, so only the top
        // corners stay rounded.
        gr.fillRect(x0 + border_size, y0 - (caption_size / 2) + border_size, dialogWidth + border_size,
                caption_size / 2 + border_size);
        // draw the dialog header
        gr.setColor(0x1885FF);
        gr.setClip(x0, y0 - caption_size, dialogWidth, caption_size);
        gr.fillRoundRect(x0, y0 - caption_size, dialogWidth, caption_size, 4, 4);
        gr.fillRect(x0, y0 - (caption_size / 2), dialogWidth, caption_size / 2);
        // draw the dialog body
        gr.setColor(0x00003C);
        gr.setClip(x0 + border_size, y0 + border_size, dialogWidth + border_size, dialogHeight + border_size);
        gr.fillRect(x0 + border_size, y0 + border_size, dialogWidth + border_size, dialogHeight + border_size);
        gr.setColor(0xB5D3FF);
        gr.setClip(x0, y0, dialogWidth, dialogHeight);
        gr.fillRect(x0, y0, dialogWidth, dialogHeight);
        if (modalCaption != null) {
            drawFontText(gr, modalCaption, centerTextX(modalCaption),
                    2 + y0 - caption_size);
        }
        if (modalLine1 != null) {
            // Message lines are spaced using charWidth rather than charHeight.
            drawFontText(gr, modalLine1, centerTextX(modalLine1),
                    y0 + charWidth);
        }
        if (modalLine2 != null) {
            drawFontText(gr, modalLine2, centerTextX(modalLine2),
                    y0 + 1 + charWidth * 2);
        }
        if (modalLine3 != null) {
            drawFontText(gr, modalLine3, centerTextX(modalLine3),
                    y0 + 2 + charWidth * 3);
        }
    }

    // split the string into an associative array
    static Hashtable parseKeyValues(final String str) {
        final Hashtable ret = new Hashtable();
        // Strings shorter than 3 characters give an empty map; the shortest useful pair, "k|v", is
        // 3.
        if (str.length() < 3) {
            return ret;
        }
        final int l = str.length();
        int code = 0;
        String sc = "";
        String key = "";
        String val = "";
        for (int i = 0; i < l; i++) {
            // collect key and value successively
            sc = String.valueOf(str.charAt(i));
            // Pipes alternate between ending a key and ending a value, so "a|1|b|2" gives {a=1,
            // b=2}. Keys and values cannot contain a pipe.
            if (sc.equals("|")) {
                if (code == 0) {
                    code++;
                    continue;
                } else {
                    ret.put(key, val);
                    key = "";
                    val = "";
                    code = 0;
                    continue;
                }
            }
            if (code == 0)
                key = key + sc;
            else
                val = val + sc;
        }
        // The last value has no trailing pipe, so it is stored after the loop. A trailing pipe
        // would store an extra empty key.
        ret.put(key, val);
        return ret;
    }

    // serialize map to string
    static String serializeKeyValues(final Hashtable m) {
        String ret = "";
        final Enumeration keysEnum = m.keys();
        while (keysEnum.hasMoreElements()) {
            // Hashtable enumeration order is unspecified, so the pair order in the output can vary
            // from call to call.
            final String key = String.valueOf(keysEnum.nextElement());
            if (ret.length() != 0) {
                ret = ret + "|";
            }
            ret = ret + key + "|" + m.get(key);
        }
        // An empty map serializes to "0", which parseKeyValues turns into an empty map because it
        // is shorter than 3 characters.
        if (ret.length() < 2) {
            ret = "0";
        }
        return ret;
    }

    // map array pairs to keys and values while storage space allows
    static Hashtable readRecordsToMap(final String[] arr) {
        final Hashtable ret = new Hashtable();
        if (arr.length == 0) {
            return ret;
        }
        // Free space is the "climate" store's available size minus the sum of all record store
        // sizes.
        int availStor = getAvailableStorage() - getUsedStorage();
        // Each pair needs about 150 more bytes of headroom; pairs stop once space runs short, and
        // an odd trailing element is ignored.
        for (int i = 0; (i < arr.length - 1) & (availStor > 150 * (i + 2)); i += 2) {
            ret.put(arr[i], arr[i + 1]);
        }
        return ret;
    }

    // get available storage
    static int getAvailableStorage() {
        int storAvaliable = 0;
        final RecordStoreWrapper srs = new RecordStoreWrapper("climate");
        // getStoreSize(true) returns 0 when the store is not open.
        storAvaliable = srs.getStoreSize(true);
        srs.closeStore();
        return storAvaliable;
    }

    // get total amount of storage used
    static int getUsedStorage() {
        int storageUsed = 0;
        final String recordStores[] = RecordStore.listRecordStores();
        try {
            // Any exception ends the sum early and returns the partial total.
            for (int id = 0; id < recordStores.length; id++) {
                final RecordStoreWrapper srs = new RecordStoreWrapper(recordStores[id]);
                storageUsed += srs.getStoreSize(false);
                srs.closeStore();
            }
        } catch (final Exception e) {
        }
        return storageUsed;
    }

    // split the string into an array based on the pipe symbol
    static String[] splitPipe(final String inString) {
        if (inString.length() == 0) {
            // An empty input gives an empty array, not one empty element.
            return new String[] { };
        }
        int arrID = 0;
        int brkCounter = 0;
        final char inStringCh[] = inString.toCharArray();
        for (int i = 0; i < inStringCh.length; i++) {
            if (String.valueOf(inStringCh[i]).equals("|")) {
                brkCounter++;
            }
        }
        // One slot per pipe plus one, so "a||b" gives {"a", "", "b"} and a trailing pipe leaves
        // the last slot null.
        final String valArray[] = new String[brkCounter + 1];
        for (int i = 0; i < inStringCh.length; i++) {
            if (valArray[arrID] == null)
                valArray[arrID] = "";
            if (String.valueOf(inStringCh[i]).equals("|")) {
                arrID++;
            } else
                valArray[arrID] = valArray[arrID] + inStringCh[i];
        }
        return valArray;
    }

    // merge the array into a string with a pipe separator
    static String joinPipe(final String[] arr) {
        String out = "";
        for (int i = 0; arr.length != i; i++) {
            if (i != 0)
                out += "|";
            out += arr[i];
        }
        return out;
    }

    // get string width in bitmap font pixels
    static int measureText(final String text) {
        final char t[] = text.toCharArray();
        int ret = 0;
        for (int i = 0; i < t.length; i++) {
            // Space, l, i and t use the narrow width; this set must match the byte test in
            // drawFontText.
            final boolean small = t[i] == ' ' | t[i] == 'l' | t[i] == 'i' | t[i] == 't';
            // Example: with charWidth 6, "tilt" measures 4 * 4 = 16 px.
            ret += small ? charWidth / 3 * 2 : charWidth;
        }
        return ret;
    }

    // get centered (X) position for text string
    static int centerTextX(String text) {
        return (screenWidth - measureText(text)) / 2;
    }

    // draw the selected character from the font
    static void drawFontChar(Graphics g, int ch, int pos, int x, int y) {
        // The font sheet is 16 glyphs per row beginning at code 32, so code 65 is at column 1, row
        // 2.
        ch -= 32; // skip the first 32 characters as unused (control codes)
        int cx = ch % 16; // char column
        int cy = ch / 16; // char row
        // The clip exposes one glyph cell while the whole sheet is shifted so that cell falls at
        // the pen position.
        g.setClip(x + pos, y, charWidth, charHeight);
        g.drawImage(fontImage, x - cx * charWidth + pos, 0 - cy * charHeight + y, Graphics.TOP | Graphics.LEFT);
    }

    // draw string with the bitmap font
    static void drawFontText(Graphics g, String text, int x, int y) {
        final byte arr[] = TextCodec.encode(text);
        int inbetween_pos = 0;
        int pos = 0;
        for (int i = 0; i < arr.length; i++) {
            // Bytes are signed in Java; adding 256 maps negative values into 128..255 to reach the
            // upper sheet rows.
            final int ch = arr[i] >= 0 ? arr[i] : arr[i] + 256;
            // Spaces and control codes only advance the pen.
            if (ch > 0x20)
                drawFontChar(g, ch, pos, x, y);
            final boolean small = ch == 0x74 | ch == 0x69 | ch == 0x6C | ch == 0x20;
            pos += small ? charWidth / 3 * 2 : charWidth;// narrow glyphs take two thirds of the width
        }
    }
}
