// Rng - the abstract base of the game screen (MenuScreen, MissionScreen).
// It holds the host API DCFish calls on gameScreen (loading, update, paint, keys, pause, records "GAME_SAVE" and
// "GAME_SETS"), the services the screens share, and the statics other files call on Rng: the shared random numbers,
// the dialog frame and backdrop, and the hub's 8-bit fixed point.
//
// activeLayer: 0 idle, 1 loading the menus, 2 menus (modes 0..mainCount-1), 3 game layer to load,
// 4 game (the modes after the menus), 5 statistics pages over the hub.
// update() results: 1 back to the hub, 2 load the game layer (free the hub first), 3 load the game layer,
// 4 game over and back in the menus (report the points), 5 statistics pages closed.

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Rng {
   public static Random random = new Random();
   public static int savedPage;
   private static Rng instance;
   public int activeLayer;
   public byte[] profileData;
   public byte[] missionData;
   public Form panel;
   private boolean pauseShown;
   private int pendingResult;
   private int pendingScore;
   private int pendingBonus;
   private boolean rewardPending;
   private int infoPage;
   private int layerBeforeInfo;

   public static int nextInt() {
      // The unsigned shift clears the sign bit, so the result is always 0..2147483647 and can be
      // taken modulo a count without giving a negative index.
      return random.nextInt() >>> 1;
   }

   public static Rng getInstance() {
      if (instance == null) {
         // The first call fixes the instance as a MissionScreen; every later call returns that
         // same object.
         instance = new MissionScreen();
      }
      return instance;
   }

   // reads the saved game and the profile records
   public static void preload() {
      Rng screen = getInstance();
      screen.missionData = Resources.loadRecord("GAME_SAVE");
      screen.profileData = Resources.loadRecord("GAME_SETS");
   }

   // after a language change: the pause panel takes the new texts
   public static void reloadTexts() {
      if (instance != null && instance.panel != null) {
         instance.createPanel();
      }
   }

   // 8-bit fixed point of the hub's cursor paths
   public static int toFixed(int i) {
      return i << 8;
   }

   public static int fromFixed(int f) {
      return f >> 8;
   }

   public static int mulFixed(int a, int b) {
      // The product is taken in long before the shift so that two large fixed values do not
      // overflow; e.g. 768 (3.0) times 128 (0.5) gives 384 (1.5).
      return (int) ((long) a * b >> 8);
   }

   public static void applySettings() {
   }

   // text id of the "days away" phrase, -1 when there is none
   public static int getDaysStringId(int days) {
      if (days == 1) {
         return 664;
      }
      if (days > 1 && days < 7) {
         return 665;
      }
      if (days >= 7) {
         return 652;
      }
      return -1;
   }

   public static int getBorder() {
      return 3;
   }

   // dialog frame, drawn outside the rectangle; style 4 / 8 puts a bubble tail on the left / right
   public static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
      g.setColor(6044176);
      // drawRect covers w + 1 pixels, so the three rectangles are one-pixel rings at 3, 2 and 1
      // pixels outside the area; the outer and inner rings share one colour, the middle ring
      // another.
      g.drawRect(x - 3, y - 3, w + 5, h + 5);
      g.drawRect(x - 1, y - 1, w + 1, h + 1);
      g.setColor(15259808);
      g.drawRect(x - 2, y - 2, w + 3, h + 3);
      if (style == 4 || style == 8) {
         // The tail sits an eighth of the width in from the left or right edge; with w = 160 that
         // is x + 20 or x + 140. It takes the middle ring's colour, with its base two pixels under
         // the area and its tip ten pixels lower.
         int tx = style == 4 ? x + (w >> 3) : x + w - (w >> 3);
         g.fillTriangle(tx - 6, y + h + 2, tx + 6, y + h + 2, tx, y + h + 12);
      }
   }

   public static void drawBackground(Graphics g) {
      Form.fillGradient(g, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight(), 12285730, 10699793, 4);
   }

   // ---- host API (DCFish) ----

   public int getLoadSteps() {
      // 4: the game layer just loaded, so DCFish's check after the last step stops there (not at the menus' count)
      return this.activeLayer == 3 || this.activeLayer == 4 ? this.countGameSteps() : this.countMenuSteps();
   }

   public void load(int step) {
      // Layer 3 means the game layer is loading; any other layer loads the menus and stays at 1
      // until the last step.
      if (this.activeLayer == 3) {
         this.loadGameStep(step);
         // Steps run from 0 to count - 1, so the switch happens on the last one.
         if (step + 1 >= this.countGameSteps()) {
            this.activeLayer = 4;
         }
         return;
      }
      this.activeLayer = 1;
      this.loadMenuStep(step);
      if (step + 1 >= this.countMenuSteps()) {
         // The pause panel is rebuilt each time the menus finish loading, before the layer becomes
         // 2.
         this.createPanel();
         this.activeLayer = 2;
      }
   }

   public boolean isResumable() {
      return this.activeLayer == 2;
   }

   public void resume() {
      this.activeLayer = 2;
   }

   public void restart() {
      this.activeLayer = 4;
   }

   // opens the statistics pages at page
   public void start(int page, boolean fresh) {
      // Paging calls start again while already in layer 5; keeping the earlier layer here means
      // closing the pages still returns to the layer under them.
      if (this.activeLayer != 5) {
         this.layerBeforeInfo = this.activeLayer;
      }
      this.activeLayer = 5;
      this.infoPage = page;
      savedPage = page;
      this.openInfoPage(page);
      Resources.clearSoftKeys();
      Resources.setSoftKey(5, 1);
   }

   public int update(int dt) {
      int result = 0;
      if (this.pauseShown) {
         int[] event = this.panel.update(dt);
         if (event != null) {
            // Both of these events close the pause panel; every other panel event goes to the
            // screen.
            if (event[0] == 1 && event[1] == 23 || event[0] == 0 && event[1] == 5) {
               this.setPaused(false);
            } else {
               this.onEvent(event);
            }
         }
      } else if (this.activeLayer == 2) {
         result = this.updateMainGroup(dt);
      } else if (this.activeLayer == 4) {
         result = this.updateSubGroup(dt);
      } else if (this.activeLayer == 5) {
         this.onInfoUpdate(this.infoPage, dt);
      }
      // A result queued by exitScreen, switchGroup or the statistics keys wins over the screen's
      // own result, and it is cleared so the host sees it only once.
      if (this.pendingResult != 0) {
         result = this.pendingResult;
         this.pendingResult = 0;
      }
      return result;
   }

   public void paint(Graphics g) {
      if (this.activeLayer == 2) {
         this.paintMainGroup(g);
      } else if (this.activeLayer == 4) {
         this.paintSubGroup(g);
      } else if (this.activeLayer == 5) {
         this.paintInfoPage(g, this.infoPage);
      }
      if (this.pauseShown) {
         // The subtraction binds before the shift, so the panel is centred at (screen width -
         // panel width) / 2.
         int x = Resources.getScreenWidth() - this.panel.width >> 1;
         int y = Resources.getScreenHeight() - this.panel.height >> 1;
         Form.fillGradient(g, x, y, this.panel.width, this.panel.height, 10397814, 12632627, 4);
         drawFrame(g, x, y, this.panel.width, this.panel.height, 0);
         this.panel.paint(g, x, y);
      }
   }

   public void onKey(int type, int key) {
      if (this.pauseShown) {
         this.panel.handleKey(key, type);
      } else if (this.activeLayer == 2) {
         this.dispatchKey(type, key);
      } else if (this.activeLayer == 4) {
         this.dispatchKeyEvent(type, key);
      } else if (this.activeLayer == 5) {
         // Only type 0 events are turned into a number, so other event types never page.
         int number = type == 0 ? Resources.getKeyNumber(key) : 0;
         if (type == 3 && key == 5) {
            this.activeLayer = this.layerBeforeInfo;
            this.pendingResult = 5;
         } else if (number == Canvas.KEY_NUM4 || number == Canvas.KEY_NUM6) {
            int count = this.infoPageCount();
            // Adding count - 1 instead of subtracting 1 keeps the remainder non-negative; with 4
            // pages, page 0 goes back to page 3.
            this.start((this.infoPage + (number == Canvas.KEY_NUM4 ? count - 1 : 1)) % count, false);
         } else {
            this.onInfoInput(this.infoPage, type, key);
         }
      }
   }

   // shows or hides the pause panel (only over a game)
   public void setPaused(boolean on) {
      // Asking for pause outside a game, or before the panel exists, hides it instead.
      this.pauseShown = on && this.activeLayer == 4 && this.panel != null;
      if (this.pauseShown) {
         this.panel.activate();
      }
   }

   public void release() {
      this.clearCache();
      this.activeLayer = 0;
   }

   public void end() {
      this.reset();
      this.pauseShown = false;
   }

   public void leave() {
      this.clearCache();
   }

   public void wipe() {
      this.reloadProfile();
   }

   /**
    * Each total is handed out once, because it is cleared as it is taken.
    */
   public int takeScore(boolean bonus) {
      int points = bonus ? this.pendingBonus : this.pendingScore;
      if (bonus) {
         this.pendingBonus = 0;
      } else {
         this.pendingScore = 0;
      }
      return points;
   }

   public void persist() {
      Resources.saveRecord("GAME_SAVE", this.missionData);
      Resources.saveRecord("GAME_SETS", this.profileData);
   }

   // ---- services for the screens ----

   public final void exitScreen() {
      this.pendingResult = 1;
   }

   // crossing between the menus and the game
   public final void switchGroup() {
      if (this.activeLayer == 2) {
         this.activeLayer = 3;
         // Result 2 when the game layer has more load steps than countEntries(false) reports,
         // otherwise 3.
         this.pendingResult = this.countGameSteps() > this.countEntries(false) ? 2 : 3;
         return;
      }
      this.activeLayer = 2;
      // Coming back from a game after points were granted reports 4 once; without points no result
      // is queued.
      if (this.rewardPending) {
         this.rewardPending = false;
         this.pendingResult = 4;
         return;
      }
      this.resume();
   }

   // quiet points go straight to the profile; the others (the game's, MissionScreen.awardTime) are counted up in
   // the hub's points dialog (DCFish state 16 shows only takeScore(true))
   public final void grantReward(int points, boolean quiet) {
      if (!quiet) {
         this.pendingBonus += points;
      } else {
         this.pendingScore += points;
      }
      // Either kind of points makes the next return from the game report result 4.
      this.rewardPending = true;
   }

   public final boolean hasSavedGame() {
      return this.missionData != null;
   }

   public final DataInputStream openProfileData() {
      // Each call gives a fresh stream from the first byte of the record, or null when there is
      // none.
      return this.profileData == null ? null : new DataInputStream(new ByteArrayInputStream(this.profileData));
   }

   public final DataInputStream openMissionData() {
      return this.missionData == null ? null : new DataInputStream(new ByteArrayInputStream(this.missionData));
   }

   // bars of the games played by type, with their labels
   public void paintChart(Graphics g, int x, int y, int w, int h, int[] values, String[] labels) {
      // max starts at 1, so the bar division never divides by zero and all-zero values still give
      // one-pixel bars.
      int max = 1;
      for (int i = 0; i < values.length; ++i) {
         max = Math.max(max, values[i]);
      }
      // Rows are at most 40 pixels high; e.g. h = 200 gives 40 for 4 values and 20 for 10.
      int rowH = values.length == 0 ? h : Math.min(h / values.length, 40);
      for (int i = 0; i < values.length; ++i) {
         int top = y + i * rowH;
         g.setColor(8138245);
         // The label fills the upper half of a row and the bar the lower half; with w = 104, a
         // value of 5 against a maximum of 10 is 50 pixels long.
         g.fillRect(x, top + rowH / 2, Math.max(1, (w - 4) * values[i] / max), rowH / 2 - 2);
         g.setColor(0);
         g.drawString(labels[i] + " " + values[i], x, top, Graphics.TOP | Graphics.LEFT);
      }
   }

   // line graph of the bankroll history
   public void paintHistogram(Graphics g, int x, int y, int w, int h, int[] values) {
      int max = 1;
      int count = 0;
      for (int i = 0; i < values.length; ++i) {
         max = Math.max(max, values[i]);
         if (values[i] != 0) {
            // count ends just after the last non-zero value, so trailing zero entries draw no
            // line.
            count = i + 1;
         }
      }
      g.setColor(8816652);
      g.fillRect(x, y, w, h);
      g.setColor(16760832);
      // With fewer than two values count stays at most 1, so the loop and its division by
      // values.length - 1 never run.
      for (int i = 1; i < count; ++i) {
         int x1 = x + (i - 1) * (w - 1) / (values.length - 1);
         int x2 = x + i * (w - 1) / (values.length - 1);
         // A value of 0 lies on the bottom row (y + h - 1) and the maximum on the top row y.
         g.drawLine(x1, y + h - 1 - (h - 1) * values[i - 1] / max, x2, y + h - 1 - (h - 1) * values[i] / max);
      }
      g.setColor(0);
      g.drawString(Integer.toString(max), x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
   }

   private void createPanel() {
      this.panel = new Form();
      this.panel.init(0, 2, 3);
      this.panel.setTitle(Resources.getString(374), null, 1);
      this.panel.setText(0, 0, Resources.getString(23), null, 23);
      this.panel.setSoftKey(0, 0);
      this.panel.setSoftKey(5, 1);
      // The panel takes 80% of each screen side; a 240 x 320 screen gives 192 x 256.
      this.panel.setSize(Resources.getScreenWidth() * 80 / 100, Resources.getScreenHeight() * 80 / 100);
      this.setPanelRow(1);
   }

   // ---- hooks the screens implement ----

   public abstract void dispatchKey(int type, int key);

   public abstract void dispatchKeyEvent(int type, int key);

   public abstract int updateMainGroup(int dt);

   public abstract int updateSubGroup(int dt);

   public abstract void paintMainGroup(Graphics g);

   public abstract void paintSubGroup(Graphics g);

   public abstract void onResize();

   public abstract void reset();

   public abstract int countMenuSteps();

   public abstract void loadMenuStep(int index);

   public abstract int countGameSteps();

   public abstract void loadGameStep(int index);

   public abstract int countEntries(boolean forMenus);

   public abstract void clearCache();

   public abstract int claimFlag();

   public abstract void setPanelRow(int row);

   public abstract int infoPageCount();

   public abstract void openInfoPage(int page);

   public abstract void onInfoInput(int page, int type, int key);

   public abstract void onInfoUpdate(int page, int dt);

   public abstract void paintInfoPage(Graphics g, int page);

   public abstract void reloadProfile();

   public abstract void onEvent(int[] event);
}
