/*
 * Shows a progress bar while a background thread loads shared images, builds the header and
 * bar-gradient images, then asks the midlet to build its UI and load settings. startLoading
 * records screen size and colour count in WeatherUi and creates loadThread, which the caller must
 * start. run then does each step in order. Each finished step calls advanceProgress, which bumps
 * loadStep and forces a repaint. paint draws loadStep out of stepCount as a percentage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {
    private MIDlet midlet;
    public Thread loadThread;
    int loadStep = 0;
    /**
     * Matches the 21 advanceProgress calls in run (1 + 14 + 6), so a load where every step
     * succeeds ends at 100%.
     */
    final int stepCount = 21;
    int canvasWidth = getWidth(), canvasHeight = getHeight();

    public SplashCanvas(MIDlet m) {
        midlet = m;
    }

    /**
     * Screen size and colours must be stored before run, because run reads colorCount; the caller
     * starts loadThread.
     */
    public void startLoading(int colors) {
        WeatherUi.screenWidth = canvasWidth;
        WeatherUi.screenHeight = canvasHeight;
        WeatherUi.colorCount = colors;
        loadThread = new Thread(this);
        loadThread.setPriority(Thread.NORM_PRIORITY + 2);
    }

    public synchronized void advanceProgress() {
        loadStep++;
        repaint();
        // serviceRepaints returns only after the pending paint is done, so each step is drawn
        // before loading continues.
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        WeatherUi.drawProgressBar(g, 0, canvasHeight - 13, canvasWidth - 1, canvasHeight - 1,
                stepCount, loadStep, false, null);
    }

    private void drawGradient(Graphics g, int tx1, int ty1, int tx2, int ty2, int ttred, int ttgreen,
            int ttblue, int tbred, int tbgreen, int tbblue) {
        // horizontal gradient with fixed-point color steps
        final int maxInt = 10000;
        // Colours are fixed-point, scaled by 10000, with one vertical line per column from tx1 to
        // tx2 - 1. For the header, red goes from 255 to 179 over 54 columns, so redStep = -760000
        // / 54 = -14074.
        final int colorRange = tx2 - tx1;
        int red = ttred * maxInt;
        int green = ttgreen * maxInt;
        int blue = ttblue * maxInt;
        final int redStep = (tbred - ttred) * maxInt / colorRange;
        final int greenStep = (tbgreen - ttgreen) * maxInt / colorRange;
        final int blueStep = (tbblue - ttblue) * maxInt / colorRange;
        for (int i = 0; i < colorRange; i++) {
            g.setColor(red / maxInt, green / maxInt, blue / maxInt);
            g.drawLine(tx1 + i, ty1, tx1 + i, ty2);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    public void run() {
        // load menu images
        try {
            WeatherUi.splashImage = Image.createImage("/res/splash.png");
            advanceProgress();
            for (short index = 0; index < 14; index++) {
                // Hex names give resources 0.png to 9.png and a.png to d.png, each cached under
                // its own name.
                final String sign = Integer.toHexString(index);
                ForecastCanvas.imageCache.put(sign, Image.createImage("/res/" + sign + ".png"));
                advanceProgress();
            }
            ForecastCanvas.loadingImage = (Image) ForecastCanvas.imageCache.get("1");
            ForecastCanvas.running = ForecastCanvas.loadingImage.getHeight() > 32;
            // load additional images
            WeatherUi.arrowImage = Image.createImage("/res/arrow.png");
            // The header is 14 px and each row is 58 px, so a 208 px screen gets (208 - 14) / 58 =
            // 3 rows.
            WeatherUi.maxLines = (canvasHeight - 14) / 58;
            advanceProgress();
            // load additional images
            WeatherUi.fontImage = Image.createImage("/res/font.png");
            // The font image is a grid of 16 glyph columns by 14 rows, matching the ch % 16 and ch
            // / 16 lookup in drawFontChar.
            WeatherUi.charWidth = WeatherUi.fontImage.getWidth() / 16;
            WeatherUi.charHeight = WeatherUi.fontImage.getHeight() / 14;
            advanceProgress();
            for (short i = 0; i < 4; i++) {
                ClimateControl.icons[i] = Image.createImage("/res/h" + String.valueOf(i) + ".png");
            }
            advanceProgress();
        } catch (Exception e) {
            System.out.println("ебом!");
        }
        // main view images
        WeatherUi.headerImage = Image.createImage(canvasWidth, 14);
        Graphics tmpg = WeatherUi.headerImage.getGraphics();
        tmpg.setColor(0xFFEFBD);
        tmpg.drawLine(0, 0, canvasWidth, 0);
        tmpg.drawLine(0, 0, 0, 13);
        tmpg.setColor(0x846B00);
        tmpg.drawLine(1, 13, canvasWidth, 13);
        tmpg.drawLine(canvasWidth - 1, 1, canvasWidth - 1, 13);
        drawGradient(tmpg, canvasWidth - 55, 1, canvasWidth - 1, 12, 255, 204, 0, 179, 143,
                3);
        tmpg.setColor(0xFFCC00);
        // 0xFFCC00 is the gradient's start colour, so the flat left part joins the shaded right
        // end.
        tmpg.fillRect(1, 1, canvasWidth - 54, 12);
        // weather info gradient
        if (WeatherUi.colorCount > 0xFFFF) { // only on a display of 65536 colours or more
            WeatherUi.barGradientImage = Image.createImage(canvasWidth / 2, 12);
            drawGradient(WeatherUi.barGradientImage.getGraphics(), 0, 0,
                    canvasWidth / 2, 12, 252, 175, 90, 225, 220, 170);
        }
        advanceProgress();
        // build UI
        ((ClimateControl) midlet).buildUi();
        advanceProgress();
        // load settings
        ((ClimateControl) midlet).loadSettings();
        advanceProgress();
        System.gc();
    }
}
