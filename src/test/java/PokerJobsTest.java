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

   @Test(timeout = 120000)
   public void t1QuickGameRaiseThenPointsAndTrophyInTheHub() throws Exception {
      assertEquals(74, DCFish.mainMenuScreen.curMenu);
      press(FIRE);                     // "Play poker"
      until(0, 400);
      press(53);                       // quick game
      press(53);                       // start
      until(23, 3000);
      log("turn");
      BattleEngine engine = (BattleEngine) field(MissionScreen.class, screen(), "engine");
      int seat = MissionScreen.humanSeat, chips = engine.getCount(seat), owed = engine.remainingGain();
      int raises = RenderStats.stats[5] + RenderStats.stats[6];
      press(50);                       // from "call" up to "raise"
      press(53);
      log("bet");
      press(50);
      press(50);                       // two steps above the least raise
      tick(5);
      press(53);
      tick(5);
      log("after");
      for (int i = 0; i < 30 && engine.getCount(seat) == chips; i++) tick(5);
      System.out.println(chips + " " + owed + " -> " + engine.getCount(seat) + " raises " + raises + " " + (RenderStats.stats[5] + RenderStats.stats[6]));
      Field acc = DCFish.class.getDeclaredField("accumulatedScore");
      acc.setAccessible(true);
      acc.setInt(game, 50000);
      command(9);
      log("pause");
      press(56);
      press(53);
      log("quit?");
      command(2);
      for (int i = 0; i < 3; i++) { tick(5); log("q" + i); }
      System.out.println("bonus " + field(DCFish.class, game, "bonusPoints"));
      for (int i = 0; i < 12; i++) { press(53); tick(10); log("k" + i); }
      press(53);
      until(2, 400);
      press(53);
      for (int i = 0; i < 40; i++) { tick(5); log("n" + i); }
   }
}
