import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The poker jobs as DCFish joins them: the hub's "Play poker" loads MissionScreen (state 10, then 9), a game
// ends back in the hub's points and trophy dialogs, the game's menus come back after them, and a game left open
// is continued after a new start of the MIDlet. The tests run in name order, each going on from the one before.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PokerJobsTest {

   static final int UP = -1, DOWN = -2, FIRE = -5;
   static DCFish game;

   static Object field(Class c, Object o, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   static int state() throws Exception {
      return ((Integer) field(DCFish.class, null, "currentState")).intValue();
   }

   static MenuScreen screen() {
      return (MenuScreen) Rng.getInstance();
   }

   static String last = "";
   static void tick(int frames) {
      for (int i = 0; i < frames; i++) {
         game.onTick(50);
         Resources.refresh();
         try {
            String now = state() + "/" + screen().mode + "/" + screen().activeLayer;
            if (!now.equals(last)) System.out.println("  " + now);
            last = now;
         } catch (Exception e) { }
      }
   }

   static void press(int key) {
      game.onPointer(key, 0);
      game.onPointer(key, 1);
      tick(2);
   }

   static void command(int cmd) {
      game.onPointer(cmd, 3);
      tick(7);
   }

   // the game screen up (state 9) in the given mode; tips (32) and end-of-hand notes (38) are closed on the way
   static void until(int mode, int frames) throws Exception {
      for (int i = 0; i < frames && (state() != 9 || screen().mode != mode); i++) {
         if (state() == 9 && (screen().mode == 32 || screen().mode == 38))
            press(53);
         tick(1);
      }
      assertEquals("state", 9, state());
      assertEquals("mode", mode, screen().mode);
   }

   static void start() throws Exception {
      game = new DCFish();
      Field times = GameMidlet.class.getDeclaredField("frameTimes");
      times.setAccessible(true);
      times.set(game, new int[8]);
      Resources.initialize();
      game.setState(2);
      for (int i = 0; i < 100 && (i < 5 || state() != 0); i++)
         tick(1);
      if (state() == 0)
         command(7);                   // no sound (the first start only)
      for (int i = 0; i < 300 && state() != 2; i++)
         tick(1);
      press(53);
      for (int i = 0; i < 400 && state() != 3; i++)
         tick(1);
      assertEquals(3, state());
   }

   @BeforeClass
   public static void setUp() throws Exception {
      Emulator.start();
      System.setProperty("dcfish.prop.13", "nolink");
      start();
      DCFish.playerProfile.setManual(true); // an avatar exists: points go to the profile and its dialogs
   }

   static void log(String s) throws Exception {
      System.out.println(s + " state=" + state() + " mode=" + screen().mode + " layer=" + screen().activeLayer);
   }

   static BattleEngine engine() throws Exception {
      return (BattleEngine) field(MissionScreen.class, screen(), "engine");
   }

   // the player folds (confirming when a check was open) for the given number of hands
   static void fold(int hands) throws Exception {
      hands += RenderStats.stats[0];
      while (RenderStats.stats[0] < hands) {
         until(23, 3000);
         press(56);
         press(53);
         if (screen().mode == 25)
            press(53);
      }
   }

   // pause, "Quit game", yes: the game counts as lost and ends
   static void quit() throws Exception {
      until(23, 3000);
      command(9);
      press(56);
      press(53);
      assertEquals(26, screen().mode);
      command(2);
   }

   // the hub's dialogs after a game, closed one by one until the game's menus are back
   static String dialogsAfterGame() throws Exception {
      String seen = "";
      for (int i = 0; i < 40 && (state() != 9 || screen().mode != 0 || screen().activeLayer != 2); i++) {
         if (seen.indexOf("," + state()) < 0)
            seen += "," + state();
         press(53);
         tick(5);
      }
      assertEquals(9, state());
      assertEquals(0, screen().mode);
      return seen;
   }

   @Test(timeout = 60000)
   public void t1QuickGameRaiseThenPointsAndTrophyInTheHub() throws Exception {
      assertEquals(74, DCFish.mainMenuScreen.curMenu);
      press(FIRE);                     // "Play poker"
      until(0, 400);
      press(53);                       // quick game
      press(53);                       // start: 100 chips, blinds 2/4
      until(23, 3000);
      BattleEngine engine = engine();
      int seat = MissionScreen.humanSeat, chips = engine.getCount(seat), owed = engine.remainingGain();
      press(50);                       // from "call" up to "raise": the bet badge (nine-slice frame) is drawn
      press(53);
      tick(20);
      assertEquals(24, screen().mode);
      press(50);
      press(50);                       // two steps above the least raise
      press(53);
      for (int i = 0; i < 30 && engine.getCount(seat) == chips; i++)
         tick(5);
      assertEquals(1, RenderStats.stats[5] + RenderStats.stats[6]);
      assertTrue(chips - engine.getCount(seat) > owed + 2);
      fold(1);                    // the AI players finish the hand, the next one is dealt
      Field score = DCFish.class.getDeclaredField("accumulatedScore");
      score.setAccessible(true);
      score.setInt(game, 50000);       // the next points pass the 50000 of trophy 20402
      quit();
      for (int i = 0; i < 100 && state() != 16; i++)
         tick(1);
      assertTrue(((Integer) field(DCFish.class, game, "bonusPoints")).intValue() > 0);
      assertEquals(",16,17", dialogsAfterGame()); // points counted up, then the trophy
      assertEquals(1, DCFish.playerProfile.getCount(20402));
      assertFalse(screen().hasSavedGame());
   }

   @Test(timeout = 60000)
   public void t2CareerBlindsRiseThenResultsAndRankings() throws Exception {
      press(56);
      press(53);                       // career: the intro note, then the career menu
      press(53);
      assertEquals(7, screen().mode);
      press(53);                       // tournaments: the note on buy-ins, then the levels
      press(53);
      assertEquals(3, screen().mode);
      press(53);                       // level 1: 4 players, blinds 10/20, doubled every 12 hands up to 400
      until(18, 400);
      int[] bounds = (int[]) field(BattleEngine.class, engine(), "bounds");
      fold(13);
      assertEquals(40, bounds[1]);
      assertEquals(20, bounds[0]);
      quit();
      assertEquals(33, screen().mode);  // the places and prizes
      press(53);
      assertEquals(34, screen().mode);  // the rankings of the bankrolls
      String seen = "";
      for (int i = 0; i < 100 && state() != 3; i++) {
         if (seen.indexOf("," + state()) < 0)
            seen += "," + state();
         press(53);
         tick(5);
      }
      log(seen + " menu " + DCFish.mainMenuScreen.curMenu);
   }

   @Test(timeout = 60000)
   public void t3StatisticsPagesFromTheProgressMenu() throws Exception {
      DCFish.mainMenuScreen.nextMenu = 85;
      tick(10);
      log("85? menu " + DCFish.mainMenuScreen.curMenu);
      press(FIRE);
      tick(10);
      log("stats? " + Rng.savedStage);
      for (int p = 1; p <= 2; p++) { press(54); tick(8); log("page " + Rng.savedStage); }
      game.setState(0);
      tick(10);
      log("paused menu " + DCFish.mainMenuScreen.curMenu);
      game.setState(1);
      tick(10);
      log("resumed menu " + DCFish.mainMenuScreen.curMenu);
      command(15);
      tick(10);
      log("fire " + Rng.savedStage);
      command(5);
      tick(10);
      log("back menu " + DCFish.mainMenuScreen.curMenu);
      command(5);
      tick(10);
      log("back2 menu " + DCFish.mainMenuScreen.curMenu);
   }

   @Test(timeout = 60000)
   public void t4PausedGameIsContinuedAfterARestart() throws Exception {
      for (int i = 0; i < 5 && DCFish.mainMenuScreen.curMenu != 74; i++)
         command(5);
      assertEquals(74, DCFish.mainMenuScreen.curMenu);
      press(FIRE);
      until(0, 400);
      press(53);
      press(53);
      until(23, 3000);
      log("desc " + engine().describe());
      command(9);                      // pause, "Continue"
      log("paused");
      press(50);
      press(53);
      log("cont");
      String[] names = (String[]) MissionScreen.playerNames.clone();
      int seat = MissionScreen.humanSeat, chips = engine().getCount(seat);
      game.setState(0);
      tick(5);
      log("midlet paused");
      // a new start of the MIDlet: the game screen is made again from the records
      Field instance = Rng.class.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
      DCFish.gameReady = false;
      start();
      log("restarted menu " + DCFish.mainMenuScreen.curMenu);
      for (int i = 0; i < 100 && DCFish.mainMenuScreen.curMenu != 1001; i++)
         tick(1);
      log("world menu " + DCFish.mainMenuScreen.curMenu);
      command(5);
      log("main menu " + DCFish.mainMenuScreen.curMenu);
      press(FIRE);
      until(0, 400);
      log("entries " + ((MenuScreen) screen()).items[0].getItemState(0));
      press(53);                       // "Continue"
      until(23, 3000);
      log("back " + MissionScreen.playerNames[0] + "=" + names[0] + " " + engine().getCount(seat) + "=" + chips);
   }
}
