import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The poker jobs (5-8) as DCFish joins them: the hub's "Play poker" loads MissionScreen (state 10, then 9), a
// game ends in the hub's points and trophy dialogs, the statistics open from the progress menu, and a game left
// open is continued after a new start of the MIDlet. The tests run in name order, each going on from the one before.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PokerJobsTest extends Emulator {

   static MenuScreen screen() {
      return (MenuScreen) Rng.getInstance();
   }

   static BattleEngine engine() throws Exception {
      return (BattleEngine) field(MissionScreen.class, "engine").get(screen());
   }

   // the game screen up (state 9) in the given mode; tips (32) and end-of-hand notes (38) are closed on the way
   static void until(int mode, int frames) throws Exception {
      // Key codes are digit characters. 53 ('5') closes tips and notes; 50 ('2') and 56 ('8') move
      // up and down in the menus.
      for (int i = 0; i < frames && (state() != 9 || screen().mode != mode); i++) {
         if (state() == 9 && (screen().mode == 32 || screen().mode == 38))
            press(53);
         tick(1);
      }
      assertEquals("state", 9, state());
      assertEquals("mode", mode, screen().mode);
   }

   // the player folds (confirming when a check was open) for the given number of hands
   static void fold(int hands) throws Exception {
      // stats[0] counts hands. The target is the current count plus the hands asked for, so
      // fold(13) at hand 4 runs to 17.
      hands += RenderStats.stats[0];
      while (RenderStats.stats[0] < hands) {
         until(23, 3000);
         // 56, then 53, picks fold. Mode 25 is the confirmation asked when a check was open.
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
      // Mode 26 is the quit confirmation, and command 2 is yes.
      assertEquals(26, screen().mode);
      command(2);
   }

   // the hub's states on the way after a game (each dialog closed with fire) up to the given one
   static String statesUntil(int last) throws Exception {
      String seen = "";
      for (int i = 0; i < 100 && state() != last; i++) {
         // Each state is recorded once per run of frames in it, so staying in 16 and then 17 gives
         // ",16,17".
         if (!seen.endsWith("," + state()))
            seen += "," + state();
         press(53);
         tick(5);
      }
      assertEquals(last, state());
      return seen;
   }

   // the MIDlet started as GameMidlet starts it, up to the hub; statics as a new start of the MIDlet has them
   static void restart() throws Exception {
      field(Rng.class, "instance").set(null, null); // the game screen is made again from the records
      DCFish.gameReady = false;
      field(DCFish.class, "confirmForm").set(null, null); // the dialogs are made again with the new DCFish
      boot();
      title();
      for (int i = 0; i < 400 && state() != 3; i++)
         tick(1);
      assertEquals(3, state());
   }

   // from the cafe (where a start with an avatar goes, maybe with the day's note 8) to the main menu
   static void mainMenu() throws Exception {
      for (int i = 0; i < 200 && menu() != 74; i++) {
         // The cafe (1001) is left with command 5, and the day's note (8) is closed with 14.
         if (menu() == 1001)
            command(5);
         else if (menu() == 8)
            command(14);
         tick(1);
      }
      assertEquals(74, menu());
   }

   @BeforeClass
   public static void setUp() throws Exception {
      Emulator.start();
      System.setProperty("dcfish.prop.13", "nolink");
      restart();
      mainMenu();
      DCFish.playerProfile.setAutoMode(true); // an avatar is made: the points go to the profile and its dialogs
   }

   @Test(timeout = 60000)
   public void t1QuickGameRaiseThenPointsAndTrophyInTheHub() throws Exception {
      press(FIRE);                     // "Play poker"
      until(0, 400);
      press(53);                       // quick game
      press(53);                       // start: 100 chips, blinds 2/4
      until(23, 3000);
      BattleEngine engine = engine();
      // The stack and the amount owed are taken before the raise, for the assert below.
      int seat = MissionScreen.humanSeat, chips = engine.getStack(seat), owed = engine.amountOwed();
      press(50);                       // from "call" up to "raise": the bet badge, a nine-slice frame, is drawn
      press(53);
      tick(20);
      assertEquals(24, screen().mode);
      press(50);
      press(50);                       // two steps above the least raise
      press(53);
      for (int i = 0; i < 30 && engine.getStack(seat) == chips; i++)
         tick(5);
      assertEquals(1, RenderStats.stats[5] + RenderStats.stats[6]);
      // Two steps above the least raise, the stack drops by more than the call plus 2.
      assertTrue(chips - engine.getStack(seat) > owed + 2);
      fold(1);                         // the AI players finish the hand, the next one is dealt
      field(DCFish.class, "accumulatedScore").setInt(game, 50000); // the next points pass the 50000 of trophy 20402
      quit();
      for (int i = 0; i < 100 && state() != 16; i++)
         tick(1);
      assertTrue(field(DCFish.class, "bonusPoints").getInt(game) > 0);
      assertEquals(",16,17", statesUntil(9)); // the points counted up, then the trophy
      assertEquals(1, DCFish.playerProfile.getCount(20402));
      assertEquals(0, screen().mode);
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
      press(53);                       // level 1 (a second game layer load): blinds 10/20, doubled every 12 hands
      until(18, 400);
      // This same array, read before the folds, shows the change: 10/20 doubles at hand 12 to
      // 20/40, and 13 folds pass that hand.
      int[] bounds = (int[]) field(BattleEngine.class, "blinds").get(engine());
      fold(13);
      assertEquals(20, bounds[0]);
      assertEquals(40, bounds[1]);
      quit();
      assertEquals(33, screen().mode); // the places and prizes
      press(53);
      assertEquals(34, screen().mode); // the rankings of the bankrolls
      assertTrue(statesUntil(3).startsWith(",9,16")); // the points, then the hub (the new wardrobe item)
   }

   @Test(timeout = 60000)
   public void t3StatisticsFromTheProgressMenuKeepTheirPageOverAPause() throws Exception {
      // Setting nextMenu opens the progress menu without walking to its spot.
      DCFish.mainMenuScreen.nextMenu = 85; // the progress spot's menu
      tick(10);
      assertEquals(85, menu());
      press(FIRE);                     // "Statistics": hub action 17
      tick(10);
      assertEquals(5, screen().activeLayer);
      press(54);
      press(54);
      tick(8);
      // Two presses of 54 ('6') leave the saved page at 2, which must survive the pause.
      assertEquals(2, Rng.savedPage);
      // State 0 stands for the MIDlet paused, and menu 99 is the pause menu.
      game.setState(0);                // the MIDlet paused: the hub's pause menu
      tick(10);
      assertEquals(99, menu());
      command(15);                     // resume: the same page again
      tick(10);
      assertEquals(9, state());
      assertEquals(5, screen().activeLayer);
      assertEquals(2, Rng.savedPage);
      command(5);
      tick(10);
      assertEquals(3, state());
      assertEquals(85, menu());
   }

   @Test(timeout = 60000)
   public void t4PausedGameIsContinuedAfterARestart() throws Exception {
      // Two backs lead from the progress menu to the main menu (74).
      command(5);
      command(5);
      assertEquals(74, menu());
      press(FIRE);
      until(0, 400);
      press(53);
      press(53);
      until(23, 3000);
      // A fresh quick game must not carry over the career's blind rise.
      assertEquals(-1, engine().describe().indexOf("go up")); // no blind rise left over from the career
      command(9);                      // pause, "Continue"
      press(50);
      press(53);
      assertEquals(23, screen().mode);
      // Cloned, because the restart fills the static names again.
      String[] names = (String[]) MissionScreen.playerNames.clone();
      int seat = MissionScreen.humanSeat, chips = engine().getStack(seat);
      // After the restart, the hand must come back with this seat, these names and this stack.
      game.setState(0);
      tick(5);
      restart();                       // a new start of the MIDlet
      mainMenu();
      press(FIRE);
      until(0, 400);
      assertTrue(screen().hasSavedGame());
      press(53);                       // "Continue"
      until(23, 3000);
      assertEquals(seat, MissionScreen.humanSeat);
      assertEquals(names[0] + names[1], MissionScreen.playerNames[0] + MissionScreen.playerNames[1]);
      assertEquals(chips, engine().getStack(seat));
      quit();
      tick(5);
      assertFalse(screen().hasSavedGame()); // a game quit is over: nothing to continue
   }

   @Test(timeout = 60000)
   public void t5ChallengeTablesOpenWithTheCareerThenAllWithATopEightBankroll() throws Exception {
      Field flags = field(MissionScreen.class, "awardFlags");
      // Bit 0x10 and a bankroll of 4000 in slot 16 are set, then saveState(true) writes them so
      // the restart reads them back.
      flags.setInt(screen(), flags.getInt(screen()) | 0x10); // records as after the career: one table open
      ((int[]) field(MissionScreen.class, "bankrolls").get(null))[16] = 4000;
      java.lang.reflect.Method save = MissionScreen.class.getDeclaredMethod("saveState", new Class[] { boolean.class });
      save.setAccessible(true);
      save.invoke(screen(), new Object[] { Boolean.TRUE });
      restart();
      mainMenu();
      press(FIRE);
      until(0, 400);
      press(56);                       // career, challenges, the note that the first table is open
      press(53);
      press(56);
      press(53);
      press(53);
      assertEquals(8, screen().mode);
      // As these asserts read it, item state 0 is open and 1 is locked.
      assertEquals(0, screen().items[8].getItemState(0));
      assertEquals(1, screen().items[8].getItemState(1));
      press(56);
      press(53);                       // the locked table is refused
      assertEquals(8, screen().mode);
      press(50);
      press(53);                       // table 1,000: the buy-in is taken from the bankroll
      until(18, 400);
      assertEquals(8, MissionScreen.playerCount);
      // The 1,000 buy-in comes off the 4000, leaving 3000.
      assertEquals(3000, ((int[]) field(MissionScreen.class, "bankrolls").get(null))[16]);
      quit();
      assertEquals(33, screen().mode); // buy-in, chips, result
      press(53);
      assertEquals(34, screen().mode);
      press(53);
      assertEquals(36, screen().mode); // rank 8 or better: all tables open
      // Both tables 1 and 2 at state 0 means every table is open.
      assertEquals(0, screen().items[8].getItemState(1) + screen().items[8].getItemState(2));
   }
}
