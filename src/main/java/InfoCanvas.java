/*
 * Draws one of two screens chosen by setMessage: a twelve-line info or memory list that the up and
 * down keys scroll, or a message wrapped by character count under a pink title bar. setMessage has
 * to run before the first paint, since displayLines holds nulls until it picks one of the two line
 * arrays and it also sets the title. When the memory list is chosen, its storage, free memory and
 * download figures are refreshed from WeatherUi, Runtime and DownloadCanvas. Keys either scroll
 * the list or call the MIDlet's openChannel to leave the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class InfoCanvas extends Canvas {
   private MIDlet midlet;
   private int canvasWidth = this.getWidth();
   private int canvasHeight = this.getHeight();
   private Font titleFont;
   private int lineHeight;
   private Image iconImage;
   private boolean showingInfo;
   private boolean noticeFlag = false;
   private boolean showTotals = false;
   Runtime runtime = Runtime.getRuntime();
   private long lastKeyTime;
   static final String VERSION = "0.6.3";
   private String message;
   /**
    * Number of lines scrolled up; the up key stops at 0.
    */
   private short scrollPos;
   private String title;
   private final String appTitle;
   private final String[] infoLines;
   private final String[] memoryLines;
   private String[] displayLines;
   private int textY;

   public InfoCanvas(MIDlet midlet) {
      this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.lineHeight = this.titleFont.getHeight();
      this.message = "";
      this.scrollPos = 0;
      this.appTitle = "Climate     Control";
      // Exactly twelve lines, the count drawInfo and the scroll test rely on.
      this.infoLines = new String[]{this.getString("VER_MSG") + VERSION, this.getString("VEND_MSG"), "(C) Alpha Dev", "alpha.example", "(C) Beta Dev", "beta.example", this.getString("INSTR_MSG"), "weather.beta.example", "E-Mail:", "info@beta.example", "", ""};
      // Even slots hold labels and odd slots hold values; updateMemoryLines fills slots 1, 3, 7, 9
      // and 11, while total memory in slot 5 is read once here.
      this.memoryLines = new String[]{this.getString("OCCUP_VAULT"), "", this.getString("WHOLE_VAULT"), "", this.getString("TOTAL_MEM"), this.runtime.totalMemory() / 1024L + "Kbyte", this.getString("FREE_MEM"), "", this.getString("DOWNL_SES"), "", this.getString("DOWNL_ALL"), ""};
      this.displayLines = new String[12];
      this.midlet = midlet;

      try {
         // If the icon cannot be loaded the failure is ignored and iconImage stays null.
         this.iconImage = Image.createImage("/res/icon.png");
      } catch (Exception e) {
      }

   }

   private String getString(String key) {
      return (String)LangPack.entries.get(key);
   }

   // A null text shows the info screen, otherwise the text is shown as a message
   public void setMessage(String text, boolean notice, boolean showMemory) {
      this.scrollPos = 0;
      this.message = text;
      this.showingInfo = text == null;
      // displayLines refers to the same array, so values written by updateMemoryLines appear on
      // the next paint.
      this.displayLines = showMemory ? this.memoryLines : this.infoLines;
      if (showMemory) {
         this.updateMemoryLines();
      }

      this.noticeFlag = notice;
      this.showTotals = showMemory;
      // The error header is used only for a message not marked as a notice; info screens and
      // notices use the attention title.
      this.title = !this.showingInfo && !notice ? this.getString("ERROR_HDR") : this.getString("ATTENTION");
   }

   private void drawInfo(Graphics graphics) {
      graphics.setClip(0, 14, this.canvasWidth, this.canvasHeight);
      graphics.setColor(0x0000FF);
      // Centres the twelve lines below the header when they fit, else starts at 24; height 208
      // with line height 13 leaves 208 - 156 - 16 = 36, giving 24 + 18 = 42.
      this.textY = this.canvasHeight - this.lineHeight * 12 - 16 < 0 ? 24 : 24 + (this.canvasHeight - this.lineHeight * 12 - 16) / 2;

      for(int line = 0; line < 12; ++line) {
         // Each line moves up by scrollPos lines; the clip set above keeps text out of the
         // 14-pixel header.
         graphics.drawString(this.displayLines[line], this.canvasWidth / 2, this.textY + this.lineHeight * (line - this.scrollPos), Graphics.BASELINE | Graphics.HCENTER);
      }

      // The header is drawn after the text inside its own clip, so scrolled lines never cover it.
      graphics.setClip(0, 0, this.canvasWidth, 14);
      graphics.drawImage(WeatherUi.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      WeatherUi.drawFontText(graphics, this.appTitle, WeatherUi.centerTextX(this.appTitle), 3);
      // Clips the icon to a 16 by 12 box centred in the header.
      graphics.setClip(this.canvasWidth / 2 - 8, 1, 16, 12);
      graphics.drawImage(this.iconImage, this.canvasWidth / 2 - 8, -1, Graphics.TOP | Graphics.LEFT);
   }

   private void drawMessage(Graphics graphics) {
      graphics.setClip(0, 0, this.canvasWidth, 14);
      graphics.setColor(0xFFC8C8);
      graphics.fillRect(0, 0, this.canvasWidth, 14);
      WeatherUi.drawFontText(graphics, this.title, WeatherUi.centerTextX(this.title), 3);
      graphics.setClip(0, 14, this.canvasWidth, this.canvasHeight);
      int line = 0;
      // Leaves one character of margin on each side; width 176 with charWidth 6 gives 29 - 2 = 27
      // characters per line.
      int charsPerLine = this.canvasWidth / WeatherUi.charWidth - 2;
      int length = this.message.length();

      for(int start = 0; start < length; start += charsPerLine) {
         // Splits purely by character count, so words may break across lines; each row sits
         // charHeight + 2 pixels below the last, starting at 17.
         WeatherUi.drawFontText(graphics, this.message.substring(start, start + charsPerLine < length ? start + charsPerLine : length), WeatherUi.charWidth, 17 + (WeatherUi.charHeight + 2) * line);
         ++line;
      }

   }

   private void updateMemoryLines() {
      int used = WeatherUi.getUsedStorage();
      int available = WeatherUi.getAvailableStorage();
      // Only values above 1024 switch to kilobytes, truncated; 1024 shows as "1024byte" and 3000
      // as "2Kbyte".
      this.memoryLines[1] = used > 1024 ? used / 1024 + "Kbyte" : used + "byte";
      this.memoryLines[3] = available > 1024 ? available / 1024 + "Kbyte" : available + "byte";
      this.memoryLines[7] = this.runtime.freeMemory() / 1024L + "Kbyte";
      this.memoryLines[9] = DownloadCanvas.totalBytes > 1024 ? DownloadCanvas.totalBytes / 1024 + "Kbyte" : DownloadCanvas.totalBytes + "byte";
      // Adds the saved total to the current session's bytes before choosing the unit.
      this.memoryLines[11] = DownloadCanvas.savedBytes + DownloadCanvas.totalBytes > 1024 ? (DownloadCanvas.savedBytes + DownloadCanvas.totalBytes) / 1024 + "Kbyte" : DownloadCanvas.savedBytes + DownloadCanvas.totalBytes + "byte";
   }

   protected void paint(Graphics graphics) {
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.setFont(this.titleFont);
      if (this.showingInfo) {
         this.drawInfo(graphics);
      } else {
         this.drawMessage(graphics);
      }

   }

   protected void keyRepeated(int keyCode) {
      // Repeats act at most every 100 ms after the last scroll step.
      if (System.currentTimeMillis() - this.lastKeyTime > 100L) {
         this.handleKey(keyCode);
      }

   }

   protected void keyPressed(int keyCode) {
      this.handleKey(keyCode);
   }

   private void handleKey(int keyCode) {
      if (this.showingInfo) {
         if (keyCode == this.getKeyCode(UP) && this.scrollPos != 0) {
            this.lastKeyTime = System.currentTimeMillis();
            --this.scrollPos;
            // Repaints only below the header, which does not change while scrolling.
            this.repaint(0, 14, this.canvasWidth, this.canvasHeight);
         }

         // Scrolls while the lines left exceed the canvas height minus 16; with height 208 and
         // line height 20, (12 - s) * 20 > 192 allows s up to 2, so at most three steps.
         if (keyCode == this.getKeyCode(DOWN) && this.canvasHeight - 16 < (12 - this.scrollPos) * this.lineHeight) {
            this.lastKeyTime = System.currentTimeMillis();
            ++this.scrollPos;
            this.repaint(0, 14, this.canvasWidth, this.canvasHeight);
         }

         // Key code -12 and the configured exit key both leave the info screen.
         if (keyCode == -12 || keyCode == ForecastCanvas.getIntParam("exit")) {
            ((ClimateControl)this.midlet).openChannel();
         }
      } else if (keyCode != 0) {
         ((ClimateControl)this.midlet).openChannel();
      }

   }
}
