import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The game screen as DCFish drives it: Rng.getInstance(), the load steps, update (its result codes), paint
// and onKey; a new getInstance() after the instance is dropped stands for a new start of the game.
public class ScreensTest {

   static Graphics g;
   static Rng screen;
   static int results;

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.midlet();
      // DCFish's start-up steps 1, 3 and 5: sprites, fonts
      Item.initialize();
      Font font = Font.getFont(32, 0, 8);
      GameMenu.smallFont = new BitmapFont(Resources.getImage(65658), Resources.openStream(65650), font);
      GameMenu.font = new BitmapFont(Resources.getImage(65659), Resources.openStream(65651), font);
      Form.setFonts(GameMenu.font, GameMenu.smallFont);
      g = Image.createImage(Resources.getScreenWidth(), Resources.getScreenHeight()).getGraphics();
   }

   @Before
   public void fresh() throws Exception {
      // With no records and a fixed seed, each test starts without a save and gets the same deals.
      Resources.saveRecord("GAME_SAVE", null);
      Resources.saveRecord("GAME_SETS", null);
      Rng.random.setSeed(7);
      open();
   }

   // a new start: the instance is dropped, preload reads the records, the menus load and resume
   static void open() throws Exception {
      // Reflection clears the singleton so getInstance builds a new screen, as after a new start.
      Emulator.field(Rng.class, "instance").set(null, null);
      screen = Rng.getInstance();
      Rng.preload();
      load();
      screen.resume();
      // Mode 0 is the main menu.
      assertEquals(0, mode());
   }

   static void load() {
      for (int step = 0; step < screen.getLoadSteps(); step++) {
         screen.load(step);
      }
   }

   static int mode() {
      return ((MenuScreen) screen).mode;
   }

   // DCFish's state 9 for n frames; result 2/3 loads the game layer and restarts it like states 10 and 9
   static int tick(int n) {
      int result = 0;
      // The loop ends at the first result other than 0, 2 or 3. That result stays in results for
      // callers that go through key().
      for (int i = 0; i < n && result == 0; i++) {
         result = screen.update(100);
         screen.paint(g);
         if (result == 2 || result == 3) {
            load();
            screen.restart();
            // The result is reset so the frames go on after the game layer is loaded.
            result = 0;
         }
      }
      results = result;
      return result;
   }

   // plays on until the mode, closing the tips (32) and the end-of-hand notes (38) on the way
   static void until(int mode, int frames) {
      // The frame cap turns a mode never reached into an assertion failure.
      for (int i = 0; i < frames && mode() != mode; i++) {
         if (mode() == 32 || mode() == 38) {
            key(53);
         }
         tick(1);
      }
      assertEquals(mode, mode());
   }

   // moves the focus of the current menu with the arrow keys
   static void row(int row) {
      Form form = ((MenuScreen) screen).items[mode()];
      // At most 12 presses; -2 moves down and -1 up.
      for (int i = 0; i < 12 && form.selectedIndex != row; i++) {
         screen.onKey(0, form.selectedIndex < row ? -2 : -1);
      }
      assertEquals(row, form.selectedIndex);
   }

   static void key(int key) {
      // A press (type 0) then a release (type 1), then two frames so the menu acts on it.
      screen.onKey(0, key);
      screen.onKey(1, key);
      tick(2);
   }

   @Test
   public void quickGameDealsAHandAndTakesTheHumansAction() {
      key(53);                                  // main menu: quick game
      assertEquals(2, mode());
      key(53);                                  // start with the default table
      until(23, 3000);
      assertEquals(3, MissionScreen.humanSeat);
      assertEquals(16, MissionScreen.playerIds[3]);
      assertTrue(RenderStats.stats[0] >= 1);
      // The sum of stats 3 and 4 must grow by exactly one for the single human action below.
      int acted = RenderStats.stats[3] + RenderStats.stats[4];
      key(53);                                  // call (or check)
      tick(20);
      assertEquals(acted + 1, RenderStats.stats[3] + RenderStats.stats[4]);
      assertTrue(mode() == 18 || mode() == 23 || mode() == 38);
   }

   @Test
   public void savedGameIsOfferedAndResumedAfterANewStart() throws Exception {
      key(53);
      key(53);
      until(23, 3000);
      String[] names = MissionScreen.playerNames;
      screen.setPaused(true);                   // DCFish's pauseApp: the game is saved
      assertNotNull(Resources.loadRecord("GAME_SAVE"));
      open();
      key(53);                                  // the main menu now starts with "Continue"
      until(23, 100);
      assertEquals(3, MissionScreen.humanSeat);
      assertEquals(names[0], MissionScreen.playerNames[0]);
      int acted = RenderStats.stats[3] + RenderStats.stats[4];
      key(53);
      tick(20);
      assertEquals(acted + 1, RenderStats.stats[3] + RenderStats.stats[4]);
   }

   @Test
   public void careerLevelWonUnlocksTheNextAfterARestart() throws Exception {
      key(56);                                  // main menu: career
      key(53);
      key(53);                                  // the intro note, then the career menu
      assertEquals(7, mode());
      key(53);
      key(53);                                  // the levels
      assertEquals(3, mode());
      assertEquals(1, ((MenuScreen) screen).items[3].getItemState(1));
      key(53);                                  // level 1: 4 players, the first two places open level 2
      until(18, 100);
      for (int i = 0; i < MissionScreen.playerIds.length; i++) {
         if (MissionScreen.playerIds[i] != 16) {
            // Every seat but the player's (id 16) is given a value source that always yields
            // 100000.
            MissionScreen.controllers[i] = new ArrayValueSource(new int[] { 100000 });
         }
      }
      // the three others go all in, the player folds: one of them is left after the first hand
      while (RenderStats.stats[0] < 2) {
         until(23, 3000);
         key(50);
         key(50);
         key(53);
         if (mode() == 25) {
            key(53);
         }
      }
      until(23, 3000);
      // Command 9 with type 3 opens the pause menu.
      screen.onKey(3, 9);                       // pause, "End game", confirm
      key(56);
      key(53);
      assertEquals(26, mode());
      key(53);
      assertEquals(33, mode());                 // second place
      key(53);
      assertEquals(37, mode());                 // next level open
      // At most 4 presses while waiting for result 4.
      for (int i = 0; i < 4 && results != 4; i++) {
         key(53);
      }
      assertEquals(4, results);                 // back in the menus, points to report
      open();
      // The row states changed by the won level are still there after a new start, so they were
      // kept in the records.
      assertEquals(0, ((MenuScreen) screen).items[3].getItemState(1));
      assertEquals(1, ((MenuScreen) screen).items[3].getItemState(2));
   }

   @Test
   public void statisticsPagesAndExitReturnToTheHub() {
      screen.start(0, true);                    // hub action 17
      assertEquals(0, tick(3));
      for (int page = 1; page <= 4; page++) {
         screen.onKey(0, 54);                   // right: pages 1, 2, 3, then 0 again
         assertEquals(0, tick(8));              // past the opening animation, so the charts are drawn
         // The page wraps after 3 back to 0.
         assertEquals(page % 4, Rng.savedPage);
      }
      screen.onKey(3, 5);                       // back
      // Back ends with result 5 and the screen stays resumable.
      assertEquals(5, tick(1));
      assertTrue(screen.isResumable());
      screen.resume();
      screen.onKey(3, 13);                      // main menu: exit
      assertEquals(1, tick(1));
      screen.end();
      screen.leave();
   }

   @Test
   public void hotSeatPassesTheTurnBetweenTwoNamedPlayers() {
      row(2);
      key(53);                                  // main menu: pass & play
      for (int p = 0; p < 2; p++) {
         key(53);                               // "Add", then "New" in the saved names
         row(0);
         key(53);
         assertEquals(6, mode());
         row(0);
         for (int i = 0; i < 10; i++) {
            // Ten presses of left are enough to erase the proposed name.
            screen.onKey(0, -3);                // left erases the proposed name
         }
         // The first tap on 2 gives "a", on 3 gives "d".
         key(50 + p);                           // types "a", then "d"
         row(2);
         key(53);
         key(53);                               // the new name is picked for the table
         assertEquals(4, mode());
      }
      row(0);
      key(53);                                  // "Start (2)"
      until(21, 3000);                          // "a's turn" / "d's turn"
      int seat = MissionScreen.humanSeat;
      assertEquals("a d", MissionScreen.playerNames[0] + " " + MissionScreen.playerNames[1]);
      key(53);
      until(23, 100);
      key(53);
      until(21, 3000);
      // The turn passes from one seat of the two to the other.
      assertEquals(1 - seat, MissionScreen.humanSeat);
   }
}
