import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

// The game's data files (src/main/resources/res, written by data/build.py) read through the game's own loaders:
// the tutorials play their hand with DialogScript, and the tables hold what the code that reads them expects.
public class DataTest {

   @Before
   public void setUp() throws Exception {
      Field directory = MenuScreen.class.getDeclaredField("dataTable");
      directory.setAccessible(true);
      // MenuScreen's static directory is filled the way the game fills it, before any table is
      // loaded through it.
      directory.set(null, MenuScreen.readIntMatrix(393226, 20, 2));
      MissionScreen.texts = MenuScreen.loadStringArray(11);
      MissionScreen.gameType = 3;
      MissionScreen.blindPeriod = 0;
      RenderStats.setEngine(null);
   }

   // each tutorial as MissionScreen runs it: the scripted players, the preset deck, the player doing what the
   // script allows (a minimum raise when it allows raising, else a call); every text shows and the player wins
   @Test
   public void tutorialsPlayTheirHandToTheEnd() {
      // This is the number of texts each of tutorials 60, 61 and 62 must show.
      int[] pages = {12, 6, 8};
      for (int tutorial = 60; tutorial <= 62; ++tutorial) {
         DialogScript script = new DialogScript(tutorial);
         MissionScreen.playerIds = script.nameIndices;
         MissionScreen.controllers = new ValueSource[script.entryCount];
         for (int i = 0; i < script.entryCount; ++i) {
            // A null entry has no controller; seat 0, the player, is played by the test itself.
            if (script.entryData[i] != null) {
               MissionScreen.controllers[i] = new ArrayValueSource(script.entryData[i]);
            }
         }
         assertEquals(16, script.nameIndices[0]);
         assertEquals("You", script.names[0]);
         BattleEngine e = new BattleEngine();
         e.script = script;
         e.loadDeck(script.data);
         e.start(script.gameVariant, script.entryCount, script.startChips, script.blind, true);
         int lines = 0;
         // The 2000-step cap makes a stuck script fail on the finished assertion instead of
         // hanging.
         for (int steps = 0; !script.finished && steps < 2000; ++steps) {
            if (e.advance()) {
               // Each call drains one text, and the count of these texts is what pages checks.
               while (script.getText() != null) {
                  ++lines;
               }
            } else if (e.phase >= 7) {
               assertTrue("the player wins", e.getStack(0) > script.startChips);
               e.step();
            } else {
               e.update();
               int seat = e.activeSeat;
               // Nothing is decided while an opcode is queued, outside a betting phase, or with no
               // seat to act.
               if (e.hasPending() || !e.inPhase() || seat < 0) {
                  continue;
               }
               // A flag of -1 marks a seat that is all in; it cannot act, so the turn passes on.
               if (e.getFlag(seat) == -1) {
                  e.passTurn(e.findNext(seat, 2));
               } else if (seat > 0) {
                  e.appendAction(seat, MissionScreen.controllers[seat].nextValue(e), -1);
               } else {
                  int owed = e.amountOwed();
                  // hasFlag(0) means the script allows raising, so the player raises by the
                  // minimum; otherwise the player calls what is owed.
                  e.appendAction(0, script.hasFlag(0) ? owed + e.minRaise() : owed, -1);
                  assertTrue("the player's move is taken", e.hasPending());
               }
            }
         }
         assertTrue("tutorial " + tutorial + " finished", script.finished);
         assertEquals(pages[tutorial - 60], lines);
      }
   }

   @Test
   public void tablesHoldWhatTheirReadersExpect() {
      // every text a table names exists
      for (int entry : new int[] {0, 3, 6, 9, 10, 18}) {
         for (String s : MenuScreen.loadStringArray(entry)) {
            assertTrue("text of entry " + entry, s.length() > 0);
         }
      }
      // the hand-ranking legend: its five cards make the hand its text names, best first
      int[] legend = MenuScreen.loadIntArray(18);
      byte[][] cards = MenuScreen.loadByteMatrix(19);
      for (int i = 0; i < legend.length; ++i) {
         // evaluate() >> 24 is the hand class, from 11 at best; class 11 maps to texts[38 + 11 -
         // 1] = texts[48].
         assertEquals(MissionScreen.texts[38 + (BattleEngine.evaluate(cards[i]) >> 24) - 1],
               Resources.getString(legend[i]));
         assertEquals(11 - i, BattleEngine.evaluate(cards[i]) >> 24);
      }
      // career: five levels with rising buy-ins and blinds, enough opponents for the table, 2 or 3 paid places;
      // then a starting bankroll for each of the 16 players
      int[][] career = MenuScreen.loadIntMatrix(12);
      // There are five level rows plus a final row of 16 starting bankrolls.
      assertEquals(6, career.length);
      assertEquals(16, career[5].length);
      for (int level = 0; level < 5; ++level) {
         int[] c = career[level];
         assertTrue(level == 0 || c[0] > career[level - 1][0] && c[2] > career[level - 1][2]);
         // The opponent ids c[4]..c[5] must fill the c[3] - 1 seats besides the player and stay
         // below 16; for example, 4..9 gives 6 ids for a table of 7.
         assertTrue(c[5] - c[4] + 1 >= c[3] - 1 && c[5] < 16 && c[3] <= 8);
         assertTrue(c[9] == 2 || c[9] == 3);
         // c[6] lies between 1 and the number of paid places, c[9].
         assertTrue(c[6] >= 1 && c[6] <= c[9]);
      }
      // the pre-flop ranking: two aces best and seven-deuce offsuit near the bottom at every table size
      byte[] ranks = MenuScreen.loadByteArray(16);
      for (int block = 0; block < 7; ++block) {
         // Each of the 7 blocks is a 13×13 grid (169 cells); 12 * 13 + 12 is the two-aces cell.
         assertEquals(126, ranks[block * 169 + 12 * 13 + 12]);
         assertTrue(ranks[block * 169 + 0 * 13 + 5] < 20);
      }
      assertEquals(0, MenuScreen.loadByteArray(17)[12 * 13 + 12]);
      // post-flop: each hand class picks a plan with weights that add up to 100
      byte[][] ranges = MenuScreen.loadByteMatrix(14);
      int plans = MenuScreen.loadIntArray(13).length;
      for (int c = 1; c <= 6; ++c) {
         int sum = 0;
         // Entries come in pairs of a plan index and its weight.
         for (int i = 0; i < ranges[c].length; i += 2) {
            assertTrue(ranges[c][i] < plans);
            sum += ranges[c][i + 1];
         }
         assertEquals(100, sum);
      }
   }
}
