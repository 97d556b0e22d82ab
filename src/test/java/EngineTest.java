/*
 * Tests the hold'em rules, the AI players and the statistics with no screen, driving the engine
 * through its opcode queue. game() builds an engine and can override stacks, then run() consumes
 * and produces opcodes until a seat must decide. act() and play() queue moves for the seat to act,
 * and save() turns an engine's state into bytes for comparison. MissionScreen, HoldemPlayer,
 * RenderStats and Rng keep their data in statics, so each test relies on setUp clearing them and
 * on seeding the random source.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

// The hold'em rules (BattleEngine), the AI players (HoldemPlayer) and the statistics (RenderStats), headless:
// opcodes are produced and consumed the way MissionScreen's loop does it, with Rng.random seeded.
public class EngineTest {

   @Before
   public void setUp() {
      // A fixed seed makes every shuffle, and so every dealt hand and AI choice below, the same on
      // each run.
      Rng.random.setSeed(7);
      MissionScreen.gameType = 0;
      MissionScreen.blindPeriod = 0;
      MissionScreen.blindCap = 0;
      MissionScreen.controllers = null;
      MissionScreen.humanSeat = -1;
      // Eight zero ids, one per possible seat.
      MissionScreen.playerIds = new int[8];
      RenderStats.setEngine(null);
      RenderStats.resetStats();
   }

   // "As" -> (suit << 4) + rank
   private static byte[] cards(String s) {
      String[] c = s.split(" ");
      byte[] b = new byte[c.length];
      for (int i = 0; i < c.length; ++i) {
         // Two placeholder characters make the index equal to the rank: "2" gives 2 and "A" gives
         // 14. For example "As" is (3 << 4) + 14 = 62 and "Kh" is (2 << 4) + 13 = 45.
         b[i] = (byte) (("cdhs".indexOf(c[i].charAt(1)) << 4) + "..23456789TJQKA".indexOf(c[i].charAt(0)));
      }
      return b;
   }

   // consumes and produces opcodes until a seat has to act or the hand is over; an all-in seat passes the turn
   private static void run(BattleEngine e) {
      while (true) {
         // The queue is drained first so that the phase read next reflects every opcode already
         // produced.
         while (e.advance()) {
         }
         if (e.phase >= 7) {
            return;
         }
         e.update();
         // If update() queued nothing, the engine is waiting for someone. It returns when no seat
         // is active or the active seat is not flagged -1. A -1 seat cannot act, so the turn is
         // handed on by hand and the loop runs again.
         if (!e.hasPending()) {
            if (e.activeSeat < 0 || e.getFlag(e.activeSeat) != -1) {
               return;
            }
            e.passTurn(e.findNext(e.activeSeat, 2));
         }
      }
   }

   // a new game up to the first decision; deck: the cards dealt in order (first to the seat after the dealer), or null
   private static BattleEngine game(int mode, int seats, int chips, int bb, String deck, int[] stacks) {
      BattleEngine e = new BattleEngine();
      if (deck != null) {
         // The deck must be loaded before start(), whose last argument tells it whether a preset
         // deck is present.
         e.loadDeck(cards(deck));
      }
      e.start(mode, seats, chips, bb, deck != null);
      while (e.advance()) {
      }
      // Each override sets the static startChips before emitting opcode 0x17000000 plus the seat,
      // so the two steps must stay in this order. For example, {100} changes only seat 0.
      for (int i = 0; stacks != null && i < stacks.length; ++i) {
         MissionScreen.startChips = stacks[i];
         e.emit(0x17000000 + i);
      }
      run(e);
      return e;
   }

   // the seat to act puts in amount; false when the engine refuses it (nothing queued)
   private static boolean act(BattleEngine e, int amount) {
      e.appendAction(e.activeSeat, amount, -1);
      // This is read before run(), because run() consumes the queued opcodes and hasPending()
      // would then be false either way.
      boolean taken = e.hasPending();
      run(e);
      return taken;
   }

   // c call/check, r minimum raise, a all in, f fold, each by the seat to act
   private static void play(BattleEngine e, String moves) {
      for (int i = 0; i < moves.length(); ++i) {
         int owed = e.amountOwed();
         char m = moves.charAt(i);
         // A raise is what is owed plus the minimum raise, and -1 folds. First to act with a big
         // blind of 20 owes 20, so "r" puts in 40.
         int amount = m == 'c' ? owed : m == 'r' ? owed + e.minRaise() : m == 'a' ? e.getStack(e.activeSeat) : -1;
         assertTrue("move " + i + " of " + moves, act(e, amount));
      }
   }

   /**
    * This counts only chips left in the stacks, so callers compare totals only once a hand has
    * reached phase 7.
    */
   private static int chips(BattleEngine e, int seats) {
      int sum = 0;
      for (int i = 0; i < seats; ++i) {
         sum += e.getStack(i);
      }
      return sum;
   }

   /**
    * The exact bytes of writeState let a restored engine be checked against the original one byte
    * for byte.
    */
   private static byte[] save(BattleEngine e) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      e.writeState(new DataOutputStream(bytes));
      return bytes.toByteArray();
   }

   @Test
   public void blindsDoubleAndTheDealerMoves() {
      // The blind doubles every two hands up to the cap. The first three big blinds are 25, 50,
      // 50, then 100 from then on. The small blind rounds up, so (25 + 1) / 2 gives 13.
      MissionScreen.blindPeriod = 2;
      MissionScreen.blindCap = 100;
      BattleEngine e = game(2, 3, 1000, 25, null, null);
      assertEquals(13, e.getBlind(0));
      // Before anyone acts, the two seats after the dealer are marked -2 and -3.
      assertEquals(-2, e.getFlag(1));
      assertEquals(-3, e.getFlag(2));
      int[] dealers = {1, 2, 0, 1, 2, 0};
      int[] bigBlinds = {25, 50, 50, 100, 100, 100};
      for (int hand = 0; hand < 6; ++hand) {
         play(e, "ff");
         e.step();
         run(e);
         assertEquals(dealers[hand], e.dealer);
         assertEquals(bigBlinds[hand], e.getBlind(1));
         assertEquals((bigBlinds[hand] + 1) / 2, e.getBlind(0));
         assertEquals(bigBlinds[hand], e.getTotal((dealers[hand] + 2) % 3));
      }
      // a stack not above the blind goes all in
      e = game(2, 3, 1000, 25, null, new int[]{1000, 1000, 20});
      // A stack of 20 against a big blind of 25 is put all in: its flag is -1 and its total is all
      // 20.
      assertEquals(-1, e.getFlag(2));
      assertEquals(20, e.getTotal(2));
   }

   @Test
   public void turnOrderAndTheEndOfABettingRound() {
      BattleEngine e = game(2, 4, 1000, 20, null, null);
      // With four seats the first to act is seat 3. After three calls the big blind, seat 2, still
      // has its option in phase 2, and its check opens phase 3 with seat 1.
      assertEquals(3, e.activeSeat);
      play(e, "ccc");
      assertEquals(2, e.activeSeat);
      assertEquals(2, e.phase);
      play(e, "c");
      assertEquals(3, e.phase);
      assertEquals(1, e.activeSeat);
      // A raise reopens the round, so after "crcc" seat 1 must act again before phase 4.
      play(e, "crcc");
      assertEquals(3, e.phase);
      assertEquals(1, e.activeSeat);
      play(e, "c");
      assertEquals(4, e.phase);
      // a seat that folded is skipped after the flop
      e = game(2, 4, 1000, 20, null, null);
      play(e, "ccfc");
      assertEquals(2, e.activeSeat);
      // one live player: straight to the showdown, the big blind takes the pot
      e = game(2, 3, 1000, 20, null, null);
      // Two folds leave the big blind alone. It takes the small blind's 10, so its stack is 1010.
      play(e, "ff");
      assertEquals(7, e.phase);
      assertEquals(1010, e.getStack(2));
      // everyone all in: the board runs out without a bet
      e = game(2, 3, 1000, 20, null, null);
      play(e, "aaa");
      assertEquals(7, e.phase);
      // Called with null, copyBoard returns the number of board cards: all five were dealt without
      // any betting.
      assertEquals(5, e.copyBoard(null));
      assertEquals(3000, chips(e, 3));
   }

   @Test
   public void legalActionsAndRaiseLimitsPerMode() {
      BattleEngine e = game(2, 4, 1000, 20, null, null);
      // Here 10 is less than the 20 owed, and 30 raises only 10, which is under the minimum raise
      // of 20. A call of 20 plus 50 is taken and sets the minimum raise to 50. Seat 0 then owes
      // 70, so 110 falls short of 70 + 50.
      assertFalse(act(e, 10));
      assertFalse(act(e, 30));
      assertEquals(20, e.minRaise());
      assertEquals(1000, e.maxRaise());
      assertTrue(act(e, 70));
      assertEquals(50, e.minRaise());
      assertFalse(act(e, 110));
      // An amount above the stack is accepted as all in: flag -1 and stack 0. The -1 that follows
      // folds seat 1, which is then flagged -4.
      assertTrue(act(e, 5000));
      assertEquals(-1, e.getFlag(0));
      assertEquals(0, e.getStack(0));
      assertTrue(act(e, -1));
      assertEquals(-4, e.getFlag(1));
      // pot limit: at most the pot before the call
      e = game(1, 4, 1000, 20, null, null);
      // The pot before the call is 10 + 20 = 30, so 20 + 30 = 50 is the most allowed. After that
      // the pot is 80 and seat 0 owes 50, so 130 is the most.
      assertEquals(30, e.maxRaise());
      assertFalse(act(e, 51));
      assertTrue(act(e, 50));
      assertEquals(80, e.maxRaise());
      assertFalse(act(e, 131));
      assertTrue(act(e, 130));
      // fixed limit: one big blind before the turn, two after
      e = game(0, 4, 1000, 20, null, null);
      // In fixed limit, 60 would be a raise of 40 where only 20 is allowed. The raise size doubles
      // to 40 once phase 4 is reached.
      assertFalse(act(e, 60));
      play(e, "rccc");
      assertEquals(20, e.minRaise());
      assertEquals(20, e.maxRaise());
      play(e, "cccc");
      assertEquals(4, e.phase);
      assertEquals(40, e.minRaise());
      assertEquals(40, e.maxRaise());
      // a script's amounts: the last repeats, -2 calls
      ValueSource script = new ArrayValueSource(new int[]{100, -2});
      // The -2 entry returns what is owed, 40 after the bet of 40, and it repeats as the last
      // entry.
      assertEquals(100, script.nextValue(e));
      act(e, 40);
      assertEquals(40, script.nextValue(e));
      assertEquals(40, script.nextValue(e));
   }

   @Test
   public void sidePotsAndSplits() {
      // Seat 0 starts with 100 and the others with 300. Seat 0's aces win the 300 main pot, seat
      // 1's kings win the 400 side pot against seat 2's queens, and seat 2 ends with nothing.
      BattleEngine e = game(2, 3, 300, 10, "Kc Kd Qc Qd Ac Ad 2h 7s 9h Js 3d", new int[]{100});
      play(e, "aaa");
      assertEquals(300, e.getStack(0));
      assertEquals(400, e.getStack(1));
      assertEquals(0, e.getStack(2));
      // the winning five: two hole cards and three of the board
      byte[] five = new byte[5];
      // readEncoded fills the winning five, and maskOf marks which of the seven cards were used.
      // Bits 0 and 1 set means both hole cards.
      e.readEncoded(1, five);
      assertEquals(5, Integer.bitCount(e.maskOf(1)));
      assertEquals(3, e.maskOf(1) & 3);
      assertArrayEquals(cards("Kc Kd Js 9h 7s"), five);
      // the board plays for everyone: an even split
      e = game(2, 3, 300, 10, "2c 3d 4c 5d 6c 8d Th Js Qd Kc Ah", null);
      // The board here is a straight to the ace that no hole card improves, so each of the three
      // all-in stacks of 300 comes back as 300.
      play(e, "aaa");
      assertEquals(300, e.getStack(0));
      assertEquals(300, e.getStack(2));
      // an all-in below the big blind and the big blind folds with nothing owed: its excess comes back
      e = game(2, 3, 1000, 20, null, new int[]{15});
      // Seat 0 goes all in for 15 and the blinds fold. It wins 15 + 10 from the small blind + 15
      // of the big blind = 40, and the big blind gets its other 5 back. The total is 15 + 2000 =
      // 2015.
      play(e, "aff");
      assertEquals(40, e.getStack(0));
      assertEquals(985, e.getStack(2));
      assertEquals(2015, chips(e, 3));
   }

   @Test
   public void longRaisingWarKeepsItsHistory() throws IOException {
      BattleEngine e = game(0, 2, 100000, 10, null, null);
      // With two seats, 200 fixed raises of 10 on top of the big blind of 10 make 10 + 2000 =
      // 2010. The saved state still reads back seat 1's total after that long betting history.
      for (int i = 0; i < 200; ++i) {
         play(e, "r");
      }
      play(e, "c");
      assertEquals(3, e.phase);
      assertEquals(2010, e.getTotal(0));
      BattleEngine copy = new BattleEngine();
      copy.readState(new DataInputStream(new ByteArrayInputStream(save(e))));
      assertEquals(e.getTotal(1), copy.getTotal(1));
   }

   @Test
   public void saveAndRestoreAHandInProgress() throws IOException {
      BattleEngine e = game(2, 4, 1000, 20, null, null);
      play(e, "cccc");
      // A pending action with mark 3 is queued before saving, so the queue itself must survive the
      // round trip.
      e.appendAction(e.activeSeat, 40, 3);
      byte[] saved = save(e);
      BattleEngine b = new BattleEngine();
      b.readState(new DataInputStream(new ByteArrayInputStream(saved)));
      assertArrayEquals(saved, save(b));
      run(e);
      run(b);
      // Both engines get the same calls until the hand ends, so identical final bytes show the
      // restored state played on just like the original.
      while (e.phase < 7) {
         play(e, "c");
         play(b, "c");
      }
      assertArrayEquals(save(e), save(b));
      assertEquals(4000, chips(b, 4));
   }

   @Test
   public void gameOverAndFinishingPlaces() {
      // the quitting human comes last among those with chips, the others by chips
      BattleEngine e = game(2, 3, 1000, 20, null, new int[]{1500, 1000, 500});
      // Stacks are 1500, 1000 and 500. With the flag set the ids come back as 7, 9, 16, and with
      // it clear in seat order.
      assertArrayEquals(new int[]{7, 9, 16}, e.reorder(new int[]{7, 16, 9}, true));
      assertArrayEquals(new int[]{7, 16, 9}, e.reorder(new int[]{7, 16, 9}, false));
      // two seats bust in one hand; a tournament ends, a cash game goes on
      for (int type = 0; type < 2; ++type) {
         // Seat 0 wins all 300 chips and seats 1 and 2 bust. After step(), gameType 1 ends in
         // phase 8 and gameType 0 deals again at phase 1.
         MissionScreen.gameType = type;
         e = game(2, 3, 100, 10, "Kc Kd Qc Qd Ac Ad 2h 7s 9h Js 3d", null);
         play(e, "aaa");
         e.step();
         while (e.advance()) {
         }
         e.update();
         while (e.advance()) {
         }
         assertEquals(type == 1 ? 8 : 1, e.phase);
         assertArrayEquals(new int[]{5, 7, 6}, e.reorder(new int[]{5, 6, 7}, false));
      }
   }

   @Test
   public void handRanking() {
      String[] order = {"Ah Kh Qh Jh Th 2c 3d", "9h 8h 7h 6h 5h 2c 3d", "9c 9d 9h 9s 5h 2c 3d", "9c 9d 9h 5s 5h 2c 3d",
            "Ac 9c 7c 5c 3c Kd 2h", "9c 8d 7h 6s 5h 2c 2d", "9c 9d 9h Ks 5h 2c 3d", "9c 9d 5h 5s Kh 2c 3d",
            "9c 9d 5h 4s Kh 2c 3d", "Ac 9d 5h 4s Kh 2c 8d"};
      for (int i = 0; i < order.length; ++i) {
         // The top byte of evaluate is the hand class, from 11 for the first hand listed down to 2
         // for high card.
         assertEquals(order[i], 11 - i, BattleEngine.evaluate(cards(order[i])) >> 24);
      }
      // the wheel is a five-high straight, the steel wheel the lowest straight flush
      assertEquals(0x06500000, BattleEngine.evaluate(cards("Ac 2d 3h 4s 5c 9d Kh")));
      // Class 6 is the straight and 0x0A the straight flush. The next nibble is the straight's top
      // rank, 5 for the wheel against 6, so the ace counts low there.
      assertEquals(0x06600000, BattleEngine.evaluate(cards("6c 2d 3h 4s 5c 9d Kh")));
      assertEquals(0x0A500000, BattleEngine.evaluate(cards("Ac 2c 3c 4c 5c 9d Kh")));
      assertEquals(0x0A600000, BattleEngine.evaluate(cards("6c 2c 3c 4c 5c 9d Kh")));
      // kickers decide
      String[][] pairs = {{"Ac Ad Kh 9s 5c 3d 2h", "Ac Ad Qh 9s 5c 3d 2h"}, {"Kc Kd 9h 9s Ac 3d 2h", "Kc Kd 9h 9s Qc 3d 2h"},
            {"9c 9d 9h Ks Qc 3d 2h", "9c 9d 9h Ks Jc 3d 2h"}, {"9c 9d 9h 9s Ac 2d 3h", "9c 9d 9h 9s Kc 2d 3h"},
            {"Ac 9c 7c 5c 3c Kd 2h", "Ac 9c 7c 5c 2c Kd 3h"}};
      for (int i = 0; i < pairs.length; ++i) {
         assertTrue(pairs[i][0], BattleEngine.evaluate(cards(pairs[i][0])) > BattleEngine.evaluate(cards(pairs[i][1])));
      }
      // the best five of seven
      BattleEngine.evaluate(cards("Kc Kd 9h 9s 5c 5d Ah"));
      // bestCards holds the chosen five, pairs first and then the kicker. For the flush it keeps
      // the five highest clubs and drops 2c.
      assertArrayEquals(cards("Kc Kd 9h 9s Ah"), BattleEngine.bestCards);
      BattleEngine.evaluate(cards("2c Kc 9c 7c 5c Ac Qd"));
      assertArrayEquals(cards("Ac Kc 9c 7c 5c"), BattleEngine.bestCards);
      // hole-card codes for the tips: suited flag, high rank, low rank
      assertEquals(256 + (12 << 4) + 11, HoldemPlayer.encodeHand(cards("Kh Ah")));
      // Ranks are stored minus 2 (ace 12, king 11, seven 5), with 256 added when the two cards
      // share a suit.
      assertEquals((5 << 4) + 5, HoldemPlayer.encodeHand(cards("7c 7d")));
   }

   @Test
   public void equityAndHints() {
      BattleEngine e = game(2, 2, 1000, 20, null, null);
      byte[] aces = cards("As Ah");
      aces = new byte[]{aces[0], aces[1], 0, 0, 0, 0, 0};
      // Equity is in 8192ths of a percent, so 80 to 90 percent is 655360 to 737280. The same
      // result twice shows it does not depend on a fresh random draw.
      int equity = e.equity(aces);
      assertEquals(equity, e.equity(aces));
      assertTrue(equity > 80 * 8192 && equity < 90 * 8192);
      MissionScreen.baseTexts = new String[]{"%1|%2", "%3", "L0", "L1", "L2", "L3", "L4"};
      // The placeholders in baseTexts make the output checkable: only a number before the flop,
      // then a number and one of L0..L4.
      assertTrue(e.describeHand(e.activeSeat).matches("\\d+\\|"));
      play(e, "cc");
      play(e, "r");
      assertTrue(e.describeHand(e.activeSeat).matches("\\d+\\|L[0-4]"));
      play(e, "f");
      assertNull(e.describeHand(1));
      // Once the opponent folds, the aces are counted at the full 100 percent.
      assertEquals(100 * 8192, e.equity(aces));
   }

   // the AI tables the game ships, loaded the way MissionScreen loads them
   static void shippedTables() throws Exception {
      java.lang.reflect.Field directory = MenuScreen.class.getDeclaredField("dataTable");
      directory.setAccessible(true);
      directory.set(null, MenuScreen.readIntMatrix(393226, 20, 2));
      HoldemPlayer.playerStats = MenuScreen.readIntMatrix(393217, 16, 17);
      // sortRanks runs right after handRanks is set, because it builds sortedRanks from handRanks.
      HoldemPlayer.evalTable = MenuScreen.loadByteArray(15);
      HoldemPlayer.handRanges = MenuScreen.loadByteMatrix(14);
      HoldemPlayer.levelCodes = MenuScreen.loadIntArray(13);
      HoldemPlayer.handRanks = MenuScreen.loadByteArray(16);
      HoldemPlayer.sortRanks();
      HoldemPlayer.rankTable = MenuScreen.loadByteArray(17);
   }

   @Test
   public void aiPlaysItsBlindsAndFoldsWeakHands() {
      // every profile opens few hands and never bluffs; hand values scrambled over 0..99
      int[] profile = {0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 50, 10, 20, 0, 10, 0, 0};
      // Because 37 and 169 share no factor, i * 37 % 169 is a permutation within each block of
      // 169. Scaling by 100 / 169 puts each value in 0..99; for example i = 1 gives 3700 / 169 =
      // 21.
      HoldemPlayer.playerStats = new int[][]{profile, profile, profile};
      HoldemPlayer.handRanks = new byte[7 * 169];
      for (int i = 0; i < HoldemPlayer.handRanks.length; ++i) {
         HoldemPlayer.handRanks[i] = (byte) (i * 37 % 169 * 100 / 169);
      }
      HoldemPlayer.sortRanks();
      HoldemPlayer.rankTable = new byte[169];
      for (int b = 0; b < 7; ++b) {
         for (int i = 1; i < 169; ++i) {
            assertTrue(HoldemPlayer.sortedRanks[b * 169 + i - 1] <= HoldemPlayer.sortedRanks[b * 169 + i]);
         }
      }
      ValueSource[] ai = {new HoldemPlayer(0), new HoldemPlayer(1), new HoldemPlayer(2)};
      MissionScreen.controllers = ai;
      BattleEngine e = game(2, 3, 1000, 20, "7c 2d 7h 2s 8c 3d 2h 7s 9h Js 3d", null);
      // Here the first to act folds with -1, the small blind puts in the 10 it owes, and the big
      // blind checks with 0, which moves the hand to the flop in phase 3.
      int[] expected = {-1, 10, 0};
      for (int i = 0; i < 3; ++i) {
         int seat = e.activeSeat;
         int amount = ai[seat].nextValue(e);
         assertEquals(expected[i], amount);
         act(e, amount);
      }
      assertEquals(3, e.phase);
   }

   @Test
   public void aiRaisesAfterTheFlopGrowWithTheirTier() throws Exception {
      // a profile whose raises always stand
      int[] profile = {0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 100, 0, 0, 0, 10, 0, 0};
      // selectAction is private, so it and the two fields given to it here are reached by
      // reflection. The two calls differ only in their second argument.
      HoldemPlayer.playerStats = new int[][]{profile};
      HoldemPlayer ai = new HoldemPlayer(0);
      BattleEngine e = game(2, 2, 1000, 20, null, null);
      play(e, "rrrc");
      assertEquals(3, e.phase);
      String[] fields = {"table", "maxRaise"};
      Object[] values = {e, new Integer(e.maxRaise())};
      for (int i = 0; i < fields.length; ++i) {
         java.lang.reflect.Field f = HoldemPlayer.class.getDeclaredField(fields[i]);
         f.setAccessible(true);
         f.set(ai, values[i]);
      }
      java.lang.reflect.Method raise = HoldemPlayer.class.getDeclaredMethod("selectAction",
            new Class[]{int.class, int.class, int.class, boolean.class, boolean.class});
      raise.setAccessible(true);
      // checked to the player: a small raise (quality 2) and a medium one (quality 4), no-limit sized by the pot
      int small = ((Integer) raise.invoke(ai, new Object[]{0, 2, 0, false, true})).intValue();
      int medium = ((Integer) raise.invoke(ai, new Object[]{0, 4, 0, false, true})).intValue();
      assertTrue(e.pot + " " + small + " " + medium, small < medium && medium >= e.pot / 2);
   }

   @Test
   public void allAiGamePlaysToTheEndLegally() throws Exception {
      shippedTables();
      MissionScreen.gameType = 1;
      // Blinds rise every 5 hands up to 4000, so a game with 400-chip stacks cannot go on without
      // end. The 3000-hand limit also stops the loop should it do so.
      MissionScreen.blindPeriod = 5;
      MissionScreen.blindCap = 4000;
      for (int mode = 0; mode < 3; ++mode) {
         Rng.random.setSeed(mode + 11);
         int n = 6;
         ValueSource[] ai = new ValueSource[n];
         for (int i = 0; i < n; ++i) {
            ai[i] = new HoldemPlayer(mode * 5 + i);
         }
         MissionScreen.controllers = ai;
         BattleEngine e = game(mode, n, 400, 10, null, null);
         int hands = 0;
         int before = n * 400;
         while (e.phase != 8 && ++hands < 3000) {
            while (e.phase < 7) {
               int seat = e.activeSeat;
               int owed = e.amountOwed();
               int raises = e.raiseCount;
               int amount = ai[seat].nextValue(e);
               // peekValue gives the mark that goes with the amount just chosen: 5 for a fold, 3
               // for a raise, 4 for a call or check, or -1.
               int mark = ai[seat].peekValue();
               assertTrue("free fold after the flop", amount >= 0 || owed > 0 || e.phase == 2);
               assertTrue("raise past the cap", raises < 3 || amount <= owed);
               assertTrue(mark == -1 || mark == (amount < 0 ? 5 : amount > owed ? 3 : 4));
               e.appendAction(seat, amount, mark);
               assertTrue("refused " + amount, e.hasPending());
               run(e);
            }
            // Stacks are compared only after each hand reaches phase 7, so chips moved between
            // seats must add up to the previous total.
            assertEquals("chips lost", before, chips(e, n));
            before = chips(e, n);
            e.step();
            run(e);
         }
         assertEquals(8, e.phase);
         assertEquals(1, e.countActive());
      }
   }

   @Test
   public void statisticsCountThePlayersActions() {
      // With nothing recorded both rates read 4096, half of the 8192 scale.
      assertEquals(4096, RenderStats.getAggression());
      assertEquals(4096, RenderStats.getFoldRate());
      MissionScreen.humanSeat = 3;
      BattleEngine e = new BattleEngine();
      RenderStats.setEngine(e);
      e.start(2, 4, 1000, 20, false);
      run(e);
      // The moves are grouped by betting round: eight before the flop, seven on the flop, four on
      // the turn with two folds, and two on the river. Seat 3 is the one counted.
      play(e, "rccrrccc" + "cccrccc" + "rcff" + "cc");
      int[] s = RenderStats.stats;
      assertArrayEquals(new int[]{1, 0, 1, 1, 1, 1, 1, 0, 0, 1, 0}, java.util.Arrays.copyOf(s, 11));
      assertEquals(8192, RenderStats.getFoldRate());
      // a hand the player wins at the showdown: the pot and the best hand are kept
      MissionScreen.humanSeat = 1;
      e = new BattleEngine();
      RenderStats.setEngine(e);
      // With a preset deck and two seats, seat 1 holds the aces and wins the showdown. Slot 11
      // keeps the 40-chip pot, slot 12 the hand value shifted right by 4, and bestHand the five
      // cards.
      e.loadDeck(cards("Ac Ad Kc Kd 2h 7s 9h Js 3d"));
      e.start(2, 2, 1000, 20, true);
      run(e);
      play(e, "cc" + "cc" + "cc" + "cc");
      assertEquals(1, s[1]);
      assertEquals(40, s[11]);
      assertEquals(BattleEngine.evaluate(cards("Ac Ad 2h 7s 9h Js 3d")) >> 4, s[12]);
      assertArrayEquals(cards("Ac Ad Js 9h 7s"), RenderStats.bestHand);
      // hot-seat games are not counted
      MissionScreen.gameType = 2;
      // With gameType 2 the event leaves the count in slot 0 at 2.
      RenderStats.onEvent(0x02000000);
      assertEquals(2, s[0]);
      // the bankroll history: 20 buckets, halved when full
      for (int v = 1; v <= 22; ++v) {
         // After 22 samples, 20 buckets hold the history: slot 21 reads 2, slot 19 holds the last
         // value 22, and copySamples returns 10 points from 1 to 21.
         RenderStats.recordSample(v);
      }
      assertEquals(2, s[21]);
      assertEquals(22, s[19]);
      int[] points = new int[10];
      RenderStats.copySamples(points);
      assertEquals(1, points[0]);
      assertEquals(21, points[9]);
   }
}
