/*
 * Shows a paged weather forecast parsed from one fixed-width string, and it also handles the keys
 * that page, switch city or reload. loadForecast works out how many leading entries already lie in
 * the past and how many to show. It then starts a PageRenderer thread that draws the entries into
 * one off-screen image per page, while paint shows the current page and overlays a cached image
 * for each row's weather code. Once the first page is ready the renderer starts the ticker thread,
 * which repaints every 150 ms while animating is set and advances scrollY. Before handing control
 * to the MIDlet, the city-switch and reload keys stop the renderer and join it. The fields
 * weatherCode to periodLabel are filled by parseEntry and read by the renderer right after each
 * call.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ForecastCanvas extends Canvas implements Runnable {
   /**
    * While true the ticker repaints and scrolls; it is cleared when a dialog is drawn or before
    * leaving the view, and set again by keyPressed.
    */
   public boolean animating;
   private MIDlet midlet;
   private String forecastData;
   private String message;
   private String[] pageCodes;
   private Image pageImage;
   private Image[] pageImages;
   private Thread ticker;
   private Thread renderThread;
   private int pageIndex;
   private int rowOffset;
   /**
    * Index of the last entry the renderer has handled, -1 before the first; it can run past
    * pageCount on a partly filled last page.
    */
   private int renderedCount;
   private long lastKeyTime;
   private boolean showStaleWarning;
   /**
    * Number of leading data entries skipped; added to each shown index before parseEntry.
    */
   private int dayOffset;
   private int itemsPerPage;
   /**
    * Counts entries shown from dayOffset on, not pages; it sizes pageImages and pageCodes and
    * bounds the row loops.
    */
   private int pageCount;
   private int labelMode;
   /**
    * Days from today to the data's start date as computed by CalendarUtil.daysUntil, negative when
    * the data starts in the past.
    */
   private int dayBase;
   private int entryCount;
   /**
    * Period digit of the first entry; entry n falls on day (periodOffset + n) / 4 and in period
    * (periodOffset + n) % 4.
    */
   private int periodOffset;
   /**
    * Highest page index the renderer has finished, which limits the right key.
    */
   private int lastPage;
   private int canvasWidth = this.getWidth();
   private int canvasHeight = this.getHeight();
   private String weatherCode;
   private String temperatureLabel;
   private String pressureLabel;
   private String windLabel;
   private String windSpeedLabel;
   private String humidityLabel;
   private String periodLabel;
   private boolean forecastMode = true;
   private boolean firstFrame = true;
   private boolean stopRequested = false;
   private String updateFlag;
   private CalendarUtil calendar;
   private DateHelper dateHelper;
   private final int itemHeight = 26;
   private final int scrollStep = 32;
   private final int frameDelayMs = 150;
   /**
    * Starts at 58, grows by scrollStep each frame and wraps back to 58 once it passes
    * loadingImage's height plus itemHeight.
    */
   private int scrollY = 58;
   static Hashtable imageCache = new Hashtable();
   /**
    * Holds key codes as strings, parsed on every lookup by getIntParam; a missing key makes
    * Integer.parseInt throw.
    */
   static Hashtable intParams = new Hashtable();
   static boolean running;
   static boolean loading;
   static Image loadingImage;
   private String windCode;
   private String[] dayNames;
   private String[] windNames;
   private String[] periodNames;

   public ForecastCanvas(MIDlet midlet) {
      this.calendar = new CalendarUtil();
      this.dateHelper = new DateHelper();
      this.dayOffset = 0;
      this.message = "";
      this.showStaleWarning = true;
      this.dayNames = new String[]{this.getString("DAY_0"), this.getString("DAY_1"), this.getString("DAY_2"), this.getString("DAY_3"), this.getString("DAY_4"), this.getString("DAY_5")};
      this.windNames = new String[]{this.getString("WIND_0"), this.getString("WIND_1"), this.getString("WIND_2"), this.getString("WIND_3"), this.getString("WIND_4"), this.getString("WIND_5"), this.getString("WIND_6"), this.getString("WIND_7"), this.getString("WIND_8")};
      this.periodNames = new String[]{this.getString("PERIOD_0"), this.getString("PERIOD_1"), this.getString("PERIOD_2"), this.getString("PERIOD_3")};
      // Created here but started by the renderer after the first page, and only while firstFrame
      // is true, since a Thread can be started only once.
      this.ticker = new Thread(this);
      this.ticker.setPriority(Thread.MIN_PRIORITY);
      this.midlet = midlet;
   }

   private String getString(String key) {
      return (String)LangPack.entries.get(key);
   }

   public void loadForecast(String data, boolean showForecast, int labelMode, String text, int linesPerPage) {
      this.forecastData = data;
      this.message = text;
      this.forecastMode = showForecast;
      this.labelMode = labelMode;
      // Stays true until the renderer finishes page 0; while it is set, paint shows the splash
      // screen.
      loading = true;
      if (showForecast) {
         // A linesPerPage of 0 means the WeatherUi default.
         this.itemsPerPage = linesPerPage == 0 ? WeatherUi.maxLines : linesPerPage;
         // Data layout: 10-char date and a period digit, then 26-char entries, then a one-char flag
         this.entryCount = (data.length() - 11) / 26;
         this.updateFlag = data.substring(data.length() - 1, data.length());
         // The first ten characters are the start date as dd.mm.yyyy; for a data length of 220,
         // (220 - 11) / 26 gives 8 entries, the integer division absorbing the trailing flag.
         this.dayBase = this.calendar.daysUntil(data.substring(0, 10));
         this.periodOffset = Integer.parseInt(data.substring(10, 11));
         this.dateHelper.setTimeOffset(0L);
         // Besides the index, findTodayIndex clears showStaleWarning when an entry for today
         // exists.
         int todayIndex = this.findTodayIndex();
         // Skips entries earlier than now; getCurrentPeriod counts quarters of the day, so it lines
         // up with the four periods per day.
         this.dayOffset = todayIndex + this.getCurrentPeriod() - (todayIndex >= 1 ? 0 : this.periodOffset);
         // The computed offset is kept only when it points inside the data and the warning flag is
         // clear; otherwise every entry is shown from the start, and the warning is raised only if
         // the data starts before today. With 8 entries and dayOffset 3, 5 are shown.
         if (this.dayOffset < this.entryCount && !this.showStaleWarning) {
            this.pageCount = this.entryCount - this.dayOffset;
         } else {
            this.showStaleWarning = this.dayBase < 0;
            this.pageCount = this.entryCount;
            this.dayOffset = 0;
         }

         // At least two entries are shown by stepping back one; 8 entries with dayOffset 7 would
         // give 1, so pageCount becomes 2 and dayOffset 6.
         if (this.pageCount < 2) {
            this.pageCount = 2;
            --this.dayOffset;
         }

         // Reached when the step back went below zero, as with a single entry shown from the
         // start; then every entry is shown and the warning is dropped.
         if (this.dayOffset < 0) {
            this.showStaleWarning = false;
            this.pageCount = this.entryCount;
            this.dayOffset = 0;
         }

         // pageImages is indexed by page, pageCodes by shown entry; both start as nulls that the
         // renderer fills.
         this.pageImages = new Image[this.pageCount];
         this.pageCodes = new String[this.pageCount];
         this.pageIndex = 0;
         // Cleared so that a stop requested for an earlier renderer does not end this one after
         // its first page.
         this.stopRequested = false;
         this.renderThread = new PageRenderer(this);
         // Priority 3 lies between Thread.MIN_PRIORITY (1) and Thread.NORM_PRIORITY (5), below the
         // UI but above the ticker.
         this.renderThread.setPriority(3);
         this.renderThread.start();
      } else {
         // Without forecast data paint draws the error screen with the message text instead.
         loading = false;
         this.repaint();
      }

   }

   private int findTodayIndex() {
      // Arguments (2, 1, 0) give dd.mm.yyyy; the next step keeps "dd.mm." plus the last two year
      // digits, so "05.03.2024" becomes "05.03.24", the same form dayLabel gives for mode 4.
      String date = this.dateHelper.formatDate(2, 1, 0, '.');
      // today as dd.mm.yy
      date = date.substring(0, 6) + date.substring(8, 10);

      int index;
      for(index = 0; index < this.entryCount; ++index) {
         // Mode 4 falls into dayLabel's last branch, which steps the current date and formats it
         // as dd.mm.yy.
         if (date.equals(this.dayLabel(4, index))) {
            this.showStaleWarning = false;
            break;
         }
      }

      // Returns entryCount when no entry carries today's date, and showStaleWarning is then left
      // as it was.
      return index;
   }

   private int getCurrentPeriod() {
      // 360 minutes is six hours, so the result is 0 to 3; 13:00 is 780 minutes and gives 2.
      return this.dateHelper.getMinutesOfDay() / 360;
   }

   private void parseEntry(int entry) {
      // Each entry is 26 chars after the 11-char header: a weather code (1 char), temperature (8),
      // pressure (8), wind code (1), wind speed (2) and humidity (6). Entry 1 therefore begins
      // at index 37.
      int offset = entry * 26;
      this.weatherCode = this.forecastData.substring(11 + offset, 12 + offset);
      this.temperatureLabel = this.forecastData.substring(12 + offset, 20 + offset).trim().concat("°C");
      this.pressureLabel = this.forecastData.substring(20 + offset, 28 + offset).trim().concat(this.getString("MMRT_ST"));
      this.windCode = this.forecastData.substring(28 + offset, 29 + offset);
      this.windSpeedLabel = this.forecastData.substring(29 + offset, 31 + offset);
      this.humidityLabel = this.forecastData.substring(31 + offset, 37 + offset).trim().concat(" %");
      // The wind code is one digit used as an index, so only 0 to 8 match the nine wind names.
      this.windLabel = this.windNames[Integer.parseInt(this.windCode)];
      // With periodOffset 2 and entry 3, the label uses day index dayBase + 1 and period (2 + 3) %
      // 4 = 1.
      this.periodLabel = this.dayLabel(this.labelMode, entry) + " " + this.periodNames[(this.periodOffset + entry) % 4];
   }

   protected void paint(Graphics graphics) {
      if (this.forecastMode) {
         // A page image stays null until the renderer has drawn it; while it is null or loading is
         // set, the splash is shown on a blue fill.
         this.pageImage = this.pageImages[this.pageIndex];
         if (this.pageImage != null && !loading) {
            graphics.drawImage(this.pageImage, this.canvasWidth / 2, this.canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);

            // Rows stop at pageCount so a last page may be partly filled; the 58-pixel row step
            // matches the renderer's layout.
            for(int row = 0; row < this.itemsPerPage && this.pageIndex * this.itemsPerPage + row < this.pageCount; ++row) {
               WeatherUi.drawImageAtRight(graphics, (Image)imageCache.get(this.pageCodes[this.pageIndex * this.itemsPerPage + row]), this.itemHeight, this.scrollStep, this.scrollY, row * 58);
            }
         } else {
            graphics.setColor(0x0000FF);
            graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            graphics.drawImage(WeatherUi.splashImage, this.canvasWidth / 2, this.canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
         }
      } else {
         WeatherUi.drawErrorScreen(graphics, this.message);
      }

      // Clearing animating stops the ticker from repainting over the dialog.
      if (this.showStaleWarning && this.forecastMode) {
         this.animating = false;
         WeatherUi.drawDialog(graphics, this.getString("ATTENTION"), 92, 22, this.getString("GROWN_MSG"), null, null);
      }

      // The new-version dialog needs the data's last character to be "X" and
      // WeatherUi.loadFinished; keyPressed clears loadFinished, so the dialog stays until a key is
      // pressed.
      if (this.forecastMode && WeatherUi.loadFinished && this.updateFlag.equals("X")) {
         this.animating = false;
         WeatherUi.drawDialog(graphics, this.getString("ATTENTION"), 92, 24, this.getString("NEW_VER_MSG"), this.getString("NEW_VER_MSG1"), null);
      }

   }

   protected void keyRepeated(int keyCode) {
      // lastKeyTime changes only on page turns, so any repeated key is ignored within one second
      // of the last turn.
      if (System.currentTimeMillis() - this.lastKeyTime > 1000L) {
         this.handleKey(keyCode);
      }

   }

   protected void keyPressed(int keyCode) {
      // Any press dismisses both dialogs and resumes the animation before the key is handled.
      this.showStaleWarning = false;
      WeatherUi.loadFinished = false;
      this.animating = true;
      this.handleKey(keyCode);
   }

   private void handleKey(int keyCode) {
      if (keyCode == getIntParam("exit")) {
         ((ClimateControl)this.midlet).exitApp();
      }

      if (keyCode == getIntParam("hotsit")) {
         this.requestView(4);
      }

      // 49, 50 and 51 are the key codes of the digits 1, 2 and 3, selecting city slots 0 to 2.
      if (keyCode == 49) {
         this.requestView(0);
      }

      if (keyCode == 50) {
         this.requestView(1);
      }

      if (keyCode == 51) {
         this.requestView(2);
      }

      if (keyCode == getIntParam("request")) {
         // The renderer checks stopRequested after each page, so joining waits at most for one
         // page; the old renderer has then stopped writing the shared fields before the MIDlet
         // loads new data.
         this.stopRequested = true;
         if (this.renderThread != null) {
            try {
               this.renderThread.join();
            } catch (InterruptedException e) {
            }
         }

         this.animating = false;
         ((ClimateControl)this.midlet).loadForecast();
      }

      // The non-short-circuit | evaluates both tests each time, so the game LEFT key and the
      // configured key both turn back a page.
      if (keyCode == this.getKeyCode(LEFT) | keyCode == getIntParam("left")) {
         if (this.pageIndex != 0) {
            this.lastKeyTime = System.currentTimeMillis();
            --this.pageIndex;
            this.repaint();
         }
      }

      if (keyCode == this.getKeyCode(RIGHT) | keyCode == getIntParam("right")) {
         // Bounding by lastPage keeps the view on pages whose image the renderer has finished.
         if (this.pageIndex < this.lastPage) {
            this.lastKeyTime = System.currentTimeMillis();
            ++this.pageIndex;
            this.repaint();
         }
      }

   }

   static int getIntParam(String key) {
      return Integer.parseInt((String)intParams.get(key));
   }

   private void requestView(int slot) {
      // Slot 4 switches only when settings[4] differs from defaults[0]; slots 0 to 2 need a city
      // that is set, not "0" and not equal to settings[4]. Any other press only asks for garbage
      // collection.
      if (slot == 4 ? ClimateControl.settings[4] != ClimateControl.defaults[0] : ClimateControl.selectedCities[slot] != null && !ClimateControl.selectedCities[slot].equals("0") && !ClimateControl.selectedCities[slot].equals(ClimateControl.settings[4])) {
         this.stopRequested = true;
         if (this.renderThread != null) {
            try {
               this.renderThread.join();
            } catch (InterruptedException e) {
            }
         }

         this.animating = false;
         ((ClimateControl)this.midlet).selectSlot(slot);
      } else {
         System.gc();
      }
   }

   /**
    * Expects a month already 1-based and a year of at least four digits; (5, 3, 2024) gives
    * "05.03.24".
    */
   private String formatDate(int day, int month, int year) {
      String result = "";
      if (day < 10) {
         result = result + "0";
      }

      result = result + day + ".";
      if (month < 10) {
         result = result + "0";
      }

      result = result + month + ".";
      return result + String.valueOf(year).substring(2, 4);
   }

   private String dayLabel(int mode, int entry) {
      // With dayBase -1, periodOffset 2 and entry 5, the index is -1 + 7 / 4 = 0, which is today.
      int dayIndex = this.dayBase + (this.periodOffset + entry) / 4;
      // Named days cover indexes -2 to 3 through dayNames[dayIndex + 2]; a mode 0 index outside
      // that range falls through to the dd.mm.yy branch.
      if (mode == 0 && dayIndex > -3 && dayIndex < 4) {
         return this.dayNames[dayIndex + 2];
      } else if (mode == 1) {
         // The int multiply overflows for a day index past about 24855 days.
         return this.dateHelper.formatLongDate(dayIndex * 24 * 60 * 60);
      } else if (mode == 2) {
         // Each formatter shifts the shared DateHelper by whole days in seconds and resets it to
         // now afterwards, so later calls start from today again.
         return this.dateHelper.formatShortDate(dayIndex * 24 * 60 * 60);
      } else if (mode == 3) {
         return this.dateHelper.formatWeekdayDate(dayIndex * 24 * 60 * 60);
      } else {
         // step the current date by dayIndex days and format it as dd.mm.yy
         int dayOfMonth = this.dateHelper.getDayOfMonth();
         int month = this.dateHelper.getMonth();
         int year = this.dateHelper.getYear();
         // Sets February for the starting year, and each year change below sets it again, so
         // daysInMonth always matches the year being stepped; 28 Feb 2024 plus two days passes 29
         // Feb and gives 1 Mar.
         this.calendar.isLeapYear(year);
         int step;
         if (dayIndex > 0) {
            for(step = 0; step < dayIndex; ++step) {
               ++dayOfMonth;
               if (dayOfMonth > this.calendar.daysInMonth[month]) {
                  dayOfMonth = 1;
                  if (++month > 11) {
                     month = 0;
                     ++year;
                     this.calendar.isLeapYear(year);
                  }
               }
            }
         } else if (dayIndex < 0) {
            for(step = dayIndex; step < 0; ++step) {
               if (--dayOfMonth < 1) {
                  if (--month < 0) {
                     month = 11;
                     --year;
                     this.calendar.isLeapYear(year);
                  }

                  // Stepping back into a month starts at that month's length; 1 Mar 2023 minus one
                  // day gives 28 Feb 2023.
                  dayOfMonth = this.calendar.daysInMonth[month];
               }
            }
         }

         // The month is converted from the Calendar's 0-based form.
         return this.formatDate(dayOfMonth, month + 1, year);
      }
   }

   public void run() {
      // running is static and is only read here; the loop continues until it is cleared.
      while(running) {
         if (!this.animating) {
            try {
               Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
         } else {
            this.repaint();

            try {
               long elapsed = System.currentTimeMillis();
               // The two clock reads are back to back, so elapsed is near zero and each wait lasts
               // about the full frameDelayMs.
               elapsed = System.currentTimeMillis() - elapsed;
               if (elapsed < this.frameDelayMs) {
                  // wait requires holding this object's monitor.
                  synchronized(this) {
                     this.wait(this.frameDelayMs - elapsed);
                  }
               }
            } catch (InterruptedException e) {
            }

            this.scrollY += this.scrollStep;
            // loadingImage must be set before the animation starts, as its height bounds the
            // scroll.
            if (this.scrollY > loadingImage.getHeight() + this.itemHeight) {
               this.scrollY = 58;
            }
         }
      }

   }

   /**
    * Static nested class, so it reaches the canvas's private fields through outer.
    */
   private static class PageRenderer extends Thread {
      private final ForecastCanvas outer;

      public PageRenderer(ForecastCanvas outer) {
         this.outer = outer;
      }

      public void run() {
         int page = 0;

         // lastPage starts at 0, so the right key does nothing until a later page is finished.
         this.outer.lastPage = page;

         this.outer.renderedCount = -1;
         // The loop runs while any entry is left; a stop requested since the load ends it after the
         // page being drawn.
         while (this.outer.renderedCount + 1 < this.outer.pageCount) {
            if (this.outer.pageImages[page] == null) {
               // Each page gets a mutable image the size of the canvas.
               this.outer.pageImages[page] = Image.createImage(this.outer.canvasWidth, this.outer.canvasHeight);
            }

            Graphics graphics = this.outer.pageImages[page].getGraphics();
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, this.outer.canvasWidth, this.outer.canvasHeight);
            // First shown entry of the page; with itemsPerPage 3, page 2 holds entries 6 to 8.
            this.outer.rowOffset = page * this.outer.itemsPerPage;

            for(int row = 0; row < this.outer.itemsPerPage; ++row) {
               // Set for every row, even past pageCount; with pageCount 7 and 3 rows per page,
               // page 2 leaves renderedCount at 8, and the loop then ends because 9 < 7 fails.
               this.outer.renderedCount = this.outer.rowOffset + row;
               if (this.outer.renderedCount < this.outer.pageCount) {
                  // Adding dayOffset turns the shown index into the data entry index.
                  this.outer.parseEntry(this.outer.renderedCount + this.outer.dayOffset);
                  this.outer.pageCodes[this.outer.renderedCount] = this.outer.weatherCode;
                  WeatherUi.drawWeatherInfo(graphics, this.outer.periodLabel, this.outer.temperatureLabel, this.outer.humidityLabel, this.outer.windLabel, this.outer.windSpeedLabel, this.outer.pressureLabel, row * 58);
               }
            }

            WeatherUi.drawTitleBar(graphics, this.outer.rowOffset, this.outer.renderedCount, this.outer.pageCount, this.outer.message);
            // Checked after the page is drawn but before lastPage moves, so a page cut short this
            // way never becomes reachable by the right key.
            if (this.outer.stopRequested) {
               break;
            }

            // After page 0 the animation starts, the ticker starts once, and the forecast view is
            // shown if loading is still set; clearing loading then lets paint draw the page.
            if (this.outer.pageImages[0] != null && page == 0) {
               this.outer.animating = true;
               if (this.outer.firstFrame) {
                  this.outer.ticker.start();
               }

               this.outer.firstFrame = false;
               Thread.yield();
               if (ForecastCanvas.loading) {
                  ((ClimateControl)this.outer.midlet).showForecastView();
               }

               ForecastCanvas.loading = false;
            }

            // lastPage moves only after a full page, which keeps the right key off unfinished
            // pages.
            this.outer.lastPage = page;
            ++page;
         }

         System.gc();
      }
   }
}
