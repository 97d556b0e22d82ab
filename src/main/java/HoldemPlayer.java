/**
 * Decides a computer-controlled seat's bets from per-profile percentages and shared lookup tables,
 * returning the total to put in this round or -1 to fold. The table calls rewind at the start of a
 * hand, release after each street and nextValue for each decision, and those calls drive the
 * per-hand counters. On a street's first decision, phase 2 filters the starting hand against a
 * percentile of handRanks shifted by seat and field size. Later phases classify the made hand and
 * draw a weighted range instead. pickBet or chooseRangeAction turns that into an action level and
 * raise quality, and selectAction sizes the bet from blinds, pot and position.
 */
public final class HoldemPlayer implements ValueSource {
   
   /**
    * Row per profile: columns 0 and 1 are string ids for name and description, and columns 9 to 16
    * are percentages read by the constructor, rewind and shouldPlayHand.
    */
   public static int [][] playerStats;
   /**
    * Row per classification index holding alternating range id and weight pairs; selectRange walks
    * the weights as percentages.
    */
   public static byte [][] handRanges;
   /**
    * Indexed by selected range; holds one byte of round code per street for phases 3, 4 and 5.
    */
   public static int [] levelCodes;
   /**
    * Alternating pattern and result pairs scanned in order by lookupDraw.
    */
   public static byte [] evalTable;
   public static String [] labels;
   
   /**
    * Seven blocks of 169 starting-hand values, laid out as canonicalIndex; the block is picked by
    * countActive()-2.
    */
   public static byte [] handRanks;
   public static byte [] rankTable;
   /**
    * Ascending copy of each handRanks block, built by sortRanks; it must exist before any phase 2
    * decision.
    */
   public static byte [] sortedRanks;
   
   public final int profile;
   
   /**
    * Each limit is a playerStats percentage converted to Util fixed point, e.g. column 9 for
    * openLimit and 14 for openLimitHigh.
    */
   private final int openLimit;
   private final int openLimitHigh;
   private final int callLimit;
   private final int trapLimit;
   private final int coldLimit;
   private final int slowPlayLimit;    
   
   /**
    * Counts release calls since rewind; adjustAction keys its checks on 2 and 3.
    */
   private int streetsDealt;
   /**
    * Decisions on the current street; only the first one selects or filters the hand.
    */
   private int decisionCount;
   private int lastAction;
   /**
    * Chips committed this street beyond what was owed; halved as a raise allowance in
    * selectAction.
    */
   private int raises;
   private int preflopRaises;
   /**
    * Last classification index used; after phase 3 a new range is drawn only when the index rises.
    */
   private int rangeIndex;
   private int selectedRange;
   /**
    * evaluate result; the top byte is read as the hand class and bits from 20 up are compared
    * against the board's code.
    */
   private int handStrength;
   private int handValue;
   private int seatPosition;
   private int handRank;
   private int actionCode;
   private int maxRaise;
   private boolean variantMode;
   private String cachedName;
   private String cachedDesc;
   
   /**
    * Two hole cards followed by board cards as filled by readCards; each byte has the rank in the
    * low nibble and the suit in the high nibble.
    */
   private byte [] holeCards;
   private BattleEngine table;

   
   /**
    * Action codes a bluff can draw from.
    */
   private static final int [] actionOptions = { 10, 20, 30, 31, 33 };
   
   
   /**
    * Sorting each block ascending lets shouldPlayHand read a percentile by counting back from the
    * block's last entry.
    */
   public static final void sortRanks() {      
      sortedRanks = new byte[handRanks.length];
      for(int outer = 0; outer < 7; outer++) {
         int offset = outer * 169;
         System.arraycopy(handRanks, offset, sortedRanks, offset, 169);
         
         // insertion sort of each 169-entry block
         for(int i = 1; i < 169; i++) {
            byte temp = sortedRanks[offset + i];
            int j = offset + i - 1;
            int k = offset + i;
            while(k > offset && sortedRanks[j] > temp) {
               sortedRanks[k--] = sortedRanks[j--];               
            }            
            sortedRanks[k] = temp;
         }
      }
   }
   
   
   /**
    * Suited hands put the higher rank in the row and offsuit hands in the column. Ranks 12 and 11
    * give 167 when suited and 11*13+12=155 offsuit; pairs land on the diagonal.
    */
   private static int canonicalIndex(byte [] cards) {
      int rankA = (cards[0] & 0xf) - 2;
      int suitA = (cards[0] >> 4);
      int rankB = (cards[1] & 0xf) - 2;
      int suitB = (cards[1] >> 4);
      
      if((suitA != suitB) ^ (rankA < rankB)) {
         int tmp = rankA;
         rankA = rankB;
         rankB = tmp;
      }

      return rankA * 13 + rankB;
   }
   
   
   /**
    * Reaches the same row and column layout as canonicalIndex by way of encodeHand, which puts the
    * suited flag at bit 8.
    */
   private static int lookupRank(byte [] cards) {
      int key = encodeHand(cards);
      int key0 = (key >> 4) & 0xf;
      int key1 = key & 0xf;
      boolean suited = key >> 8 != 0;
      if(!suited) {
         int tmp = key0;
         key0 = key1;
         key1 = tmp;
      }
      
      return rankTable[key0 * 13 + key1];   
   }
   
   
   /**
    * Higher rank goes in bits 4 to 7 and the lower in bits 0 to 3, so ranks 12 and 11 suited
    * encode as 256+192+11=459.
    */
   public static final int encodeHand(byte [] cards) {
      int rankA = (cards[0] & 0xf) - 2;
      int rankB = (cards[1] & 0xf) - 2;
      int suitA = cards[0] >> 4;
      int suitB = cards[1] >> 4;
            
      if(rankA < rankB) {
         int tmp = rankA;
         rankA = rankB;
         rankB = tmp;
      }
      
      return ((suitA == suitB ? 1 : 0) << 8) + (rankA << 4) + rankB;      
   }
   
   
   /**
    * playerStats must be loaded before any player is built.
    */
   public HoldemPlayer(int profile) {
      this.profile = profile;
      holeCards = new byte[7];
      openLimit = Util.FIXED_ONE * playerStats[profile][9] / 100;
      openLimitHigh = Util.FIXED_ONE * playerStats[profile][14] / 100;
      callLimit = Util.FIXED_ONE * playerStats[profile][13] / 100;
      trapLimit = Util.FIXED_ONE * playerStats[profile][11] / 100;
      coldLimit = Util.FIXED_ONE * playerStats[profile][10] / 100;
      slowPlayLimit = Util.FIXED_ONE * playerStats[profile][12] / 100;     
   }  


   public final void rewind() {
      streetsDealt = 0;
      decisionCount = 0;
      raises = 0;
      preflopRaises = 0;
      // Rolls once per hand whether this player uses the shifted action codes and classification
      // indexes.
      variantMode = MissionScreen.chanceFixed(Util.FIXED_ONE * playerStats[profile][16] / 100);
   }
   
   
   /**
    * The first call after rewind saves the raises made so far as preflopRaises before the street
    * counters are cleared.
    */
   public final void release() {
      if(streetsDealt == 0)
         preflopRaises = raises;
      streetsDealt++;
      decisionCount = 0;
      raises = 0;
   }
   

   public final int nextValue(BattleEngine table) {
      
      this.table = table;
      
      // seat position of the current player
      seatPosition = this.table.distanceFrom(this.table.activeSeat);      
      // Caps a raise by both the table limit and the chips left after calling; it is clamped to
      // zero when the call alone uses the stack.
      maxRaise = Util.min(this.table.maxRaise(), this.table.getStack(this.table.activeSeat) - this.table.amountOwed());
      if(maxRaise < 0) maxRaise = 0;
      this.table.readCards(this.table.activeSeat, holeCards);
      
      lastAction = -1;
      boolean preflop = this.table.phase == 2;
      
      // Only the first decision of a street folds a weak starting hand or picks a range; later
      // decisions reuse actionCode or selectedRange.
      if(decisionCount++ == 0) {
         int candidate;
         if(preflop) {
            handRank = lookupRank(holeCards);
            if(!shouldPlayHand())
               return -1;            
         }         
         else if(this.table.phase == 3) {
            candidate = classifyHand();
            selectRange(candidate);
         }
         else  if((candidate = classifyHand()) > rangeIndex) {
            selectRange(candidate);
         }
      }

      int action;
      if(this.table.phase == 2)
         action = pickBet();
      else {
         handValue = this.table.equity(holeCards);
         action = chooseRangeAction();
      }
      
      int raise;
      // Only the part of a bet above the owed amount counts toward raises.
      if(action > 0 && (raise = action - this.table.amountOwed()) > 0)
         raises += raise;
      
      // Independently of the bet, a random chance sets a reaction code (5 fold, 3 raise, 4 call)
      // that peekValue exposes until the next call.
      if(action < 0 && MissionScreen.chanceFixed(1638)) {
         lastAction = 5;
      } else if(action > this.table.amountOwed() && MissionScreen.chanceFixed(1638)) {
         lastAction = 3;
      } else if(action > 0 && action == this.table.amountOwed() && MissionScreen.chanceFixed(1638)) {
         lastAction = 4;
      }
            
      return action;
   }   

   
   public final int peekValue() {
      return lastAction;
   }   
      
   
   public final String getDescription() {
      // Name and description strings are looked up once and cached.
      if(cachedDesc == null)
         cachedDesc = Resources.getString(playerStats[profile][1]);
      return cachedDesc;
   }
   
   
   public final String getName() {
      if(cachedName == null)
         cachedName = Resources.getString(playerStats[profile][0]);
      return cachedName;
   }
   
   
   private final boolean shouldPlayHand() {
      // Picks the handRanks block; it is zero with two active seats, and only then is
      // openLimitHigh used.
      int opponents = table.countActive() - 2;
      int range = opponents > 0 ? openLimit : openLimitHigh;
      
      // default criteria (value = hand rank)
      actionCode = handRank;
         
      // default bluff chance
      int bluffLimit = Util.FIXED_ONE * playerStats[profile][15] / 100;
      
      // shift range by seat position
      if(slowPlayLimit > 0) {       
         // The earliest seat lowers the range by half of slowPlayLimit and the last raises it by
         // half. With five active seats, seat 4 gives range+L/2.
         range = range - (slowPlayLimit >> 1) + (slowPlayLimit * seatPosition / (table.countActive()-1));
      }
      
      boolean play;
      int base = opponents * 169;      
      // The two bounds are the range plus and minus callLimit scaled to 169 hands, clamped to
      // 0..168 and read from the top of the sorted block.
      int upperBound = Util.min(168, Util.fromFixed((range + callLimit) * 169)); 
      byte from = sortedRanks[base + 169 - 1 - upperBound];
      int lowerBound = Util.max(0, Util.fromFixed((range - callLimit) * 169));
      int to = sortedRanks[base + 169 - 1 - lowerBound];            
      to = to - from;
      
      // The hand plays when its rank reaches a random threshold between the lower and upper bound
      // values, or exactly the lower value when they match.
      play = handRanks[canonicalIndex(holeCards) + opponents * 169]
                  >= (to > 0 ? from + (Rng.nextInt() % to) : from);
      
      // A player with chips already in who owes less than the blind at index 1 always continues,
      // with handRank set to 100.
      boolean callBets = table.getTotal(table.activeSeat) > 0 && table.amountOwed() < table.getBlind(1);
      if(!play && callBets) {
         play = true;
         handRank = 100;
      }
      else if(!play && MissionScreen.chanceFixed(bluffLimit))
      {
         // A failed hand still plays with bluffLimit chance, using a random action code in place
         // of its rank.
         actionCode = actionOptions[MissionScreen.randomBelow(actionOptions.length)];
         play = true;
      }
      
      // a forced call plays with action code 69
      if(handRank >= 99)
         actionCode = 69;
     
      // variant mode lowers the action code by one step
      if(variantMode) {
         // Codes with no case, such as 10, stay as they are.
         int i = actionCode;
         switch(actionCode) {
         case 20: i = 10; break;
         case 30: i = 20; break;
         case 31:
         case 33: i = 30; break;
         case 42: i = 31; break;
         case 44: i = 33; break;
         case 55:
         case 56:
         case 57: i = 44; break;
         case 68: i = 42; break;
         case 69: i = 42; break;
         }
         actionCode = i;
      }
      
      return play;
   }
   

   /**
    * Maps actionCode to an action level, raise quality, seat requirement and play flag. Codes with
    * no case, such as 69 or 44, keep level 1 and quality 0.
    */
   private final int pickBet() {
      int rank = 0;
      int key = 1;
      int position = 0;
      boolean play = false;
      
      switch(actionCode) {
      case 0:
         rank = 6;
         key = 6;
         break;

      case 10:
         rank = 5;
         key = 5;
         break;

      case 20:
         rank = 3;
         key = 4;
         break;

      case 30:
         rank = 3;
         key = 3;
         play = true;
         break;

      case 31:
         rank = 3;
         key = 3;
         position = 1;
         play = true;
         break;

      case 33:
         rank = 1;
         key = 2;
         break;

      case 42:
         rank = 1;
         key = 2;
         break;

      case 55:
         rank = 1;
         position = 2;
         play = true;
         break;

      case 68:
         rank = 1;
         key = 2;
         position = 2;
         play = true;
         break;
      }      
      return selectAction(key, rank, position, play, false);
   }
   
   
   private final int adjustAction(int action, int quality, int position, boolean play)
   {
      // Top byte of the evaluated strength, the hand class compared below.
      int hs = handStrength >> 24;
      
      table.copyBoard(BattleEngine.cardBuffer);
      int boardCode = BattleEngine.evaluate(BattleEngine.cardBuffer);

      int suitCount = maxSuitCount();
      int draw = lookupDraw() & 0xf;            
      boolean done = false;
      
      // After three release calls, a class below 7 with four to a suit, or below 6 with a draw
      // result of 4, only checks.
      if(streetsDealt == 3
      &&(suitCount == 4 && hs < 7 || draw == 4 && hs < 6)) {
         action = 0;
         quality = 0;
         done = true;
      }
   
      // the board alone makes the same hand class as the player's hand
      int bcTag = boardCode >> 20;
      int hsTag = handStrength >> 20;
      
      // With the board alone matching the hand class, classes 110 and 126, a hand class of 10 or
      // more, or class 146 with a high card that passes the odds roll move to level 6. Otherwise
      // the hand checks, with raise quality 3 or 5 by strength.
      if(!done && streetsDealt >= 2 && bcTag == hsTag) {
         int card = Util.max(holeCards[0] & 0xf, holeCards[1] & 0xf);
         // A higher hole rank gives better odds: 14 gives 100, 13 gives 85, 12 gives 70 and 11
         // gives 55.
         int odds = 100 - (14 - card) * 15;                                       
         if(bcTag != 110 && bcTag != 126 && hs < 10
         && (bcTag != 146 || card < 11 || !MissionScreen.chance(odds, 100))) {
            if(hs == 5 && card >= 11 && MissionScreen.chance(odds, 100)) {
               action = 0;
               quality = 3;
            }
            else if(hs >= 6) {
               action = 0;
               quality = 5;
            }
            else {
               action = 0;
               quality = 0;
            }
         }
         else {
            action = 6;
         }
         done = true;
      }
      
      // After two streets, a low equity outside ranges 7 to 9 keeps the level and quality it
      // arrived with, skipping the check below.
      if(!done
      && streetsDealt >= 2
      && handValue < 81920 
      && selectedRange != 9 && selectedRange != 8 && selectedRange != 7) {
         done = true;
      }

      // A player who raised in phase 2 keeps up at least level 2 with quality 3.
      if(!done && preflopRaises > 0 && quality <= 2) {
         action = 2;
         quality = 3;
      }      
      
      return selectAction(action, quality, position, play, true);
   }


   /*
    * Turns an action level and a raise quality into the total bet; -1 folds.
    */
   private final int selectAction(int action, int quality, int position, boolean play, boolean processed) {
       
      // With nobody calling, an overbet share at or above a threshold between 25 (coldLimit full)
      // and 50 (coldLimit zero) forces level 6, which always stays in.
      if(table.overBetPercent() >= 25 + Util.fromFixed((Util.FIXED_ONE - coldLimit) * 25) 
      && table.countCallers(true) == 0)
         action = 6;

      int potSize = table.pot;
      int minBet = table.getBlind(1);
      int bet1 = 2 * minBet;
      int bet2 = 3 * minBet;
      int bet3 = 5 * minBet;
      
      // For processed actions the blind multiples grow to 30%, 60% and 120% of the pot when those
      // are larger.
      if(processed) {     
         bet1 = Util.max(bet1, potSize * 30 / 100);
         bet2 = Util.max(bet2, potSize * 60 / 100);
         bet3 = Util.max(bet3, potSize * 120 / 100);
      }
      
      int existingBet = table.amountOwed();
      int myBet = table.getRoundBet(table.activeSeat);
      boolean stay = false;

      // Each level stays in only while this round's total is within its size: 0 only when nothing
      // is owed, 3 on a coin flip, 6 always.
      if(action == 0 && existingBet == 0
      || action == 1 && myBet + existingBet <= minBet
      || action == 2 && myBet + existingBet <= bet1
      || action == 4 && myBet + existingBet <= bet2
      || action == 3 && myBet + existingBet <= bet2 && MissionScreen.chance(1, 2)
      || action == 5 && myBet + existingBet <= bet3
      || action == 6) {
         stay = true;
      }
      
      // trap check: weigh the hand value against the pot odds
      if(processed && stay && existingBet > 0 && MissionScreen.chanceFixed(trapLimit)) {
         int observedHandStrength = handValue;
         int observedBetRatio = Util.toFixed(table.pot) / existingBet;
         int winningChance = Util.mulFixed(observedHandStrength / 100, observedBetRatio);
         
         // At 20480 or above the player stays; otherwise, reaching 12288 gives an 80% chance and
         // reaching FIXED_ONE a further 66% chance to stay.
         stay = !(winningChance < 20480
                    && (winningChance < 12288 || !MissionScreen.chance(80, 100))
                    && (winningChance < Util.FIXED_ONE || !MissionScreen.chance(66, 100)));
      }
      
      // A player who does not stay folds on a trapLimit roll or when the owed amount reaches bet3;
      // otherwise they call.
      if(!stay) {
         if(MissionScreen.chanceFixed(trapLimit))
            return -1;
      
         if(existingBet >= bet3)
            return -1;
      }

      int stack = table.getStack(table.activeSeat);
      int raiseCap = Util.min(stack - existingBet, maxRaise);             

      // raise sizes
      int minRaise = table.minRaise();
      // Raise sizes are recomputed, with only bet2 and bet3 scaled to 70% and 120% of the pot.
      bet1 = 2 * minBet;
      bet2 = 3 * minBet;
      bet3 = 5 * minBet;
      
      if(processed) {
         bet2 = Util.max(bet2, potSize * 70 / 100);
         bet3 = Util.max(bet3, potSize * 120 / 100);
      }
      
      int selectedBet = 0;
      // Half this street's raises is taken off the size limit for the certain even qualities.
      int minActionAmount = raises >> 1;
      int raiseCount = table.raiseCount;
      
      // Raises need room for a minimum raise and fewer than three raises this round, and a play
      // flag allows raising only into an unraised round.
      if(raiseCap >= minRaise && raiseCount < 3 && (!play || raiseCount == 0)) {
         int positionPercent = seatPosition * 100 / (table.countActive() - 1);
         
         // Requirement 1 needs the later half of the seats (at least 49%) and requirement 2 the
         // last quarter (at least 74%).
         if(position == 0 || position == 1 && positionPercent >= 49 || position == 2 && positionPercent >= 74) {
            // Even qualities 2, 4 and 6 raise whenever minRaise fits; odd qualities 1, 3 and 5
            // raise with 50%, 66% and 75% chance.
            if(quality == 2 && minRaise <= bet1 - minActionAmount
            || quality == 1 && minRaise <= bet1 && MissionScreen.chance(50, 100)) {
               selectedBet = capBet(minRaise, bet1);
            }
            else if(quality == 4 && minRaise <= bet2 - minActionAmount
            || quality == 3 && minRaise <= bet2 && MissionScreen.chance(66, 100)) {
               selectedBet = capBet(minRaise, bet2);
            }
            else if(quality == 6 && minRaise <= bet3 - minActionAmount
            || quality == 5 && minRaise <= bet3 && MissionScreen.chance(75, 100)) {
               selectedBet = capBet(minRaise, bet3);
            }
         }
      }
      
      // a raise below the minimum only stands when it puts the player all in
      int raise;
      // A raise that survives the minimum check still goes ahead only on a coldLimit roll; the
      // result is the call plus any raise.
      if((raise = Util.min(selectedBet, raiseCap)) < minRaise && existingBet + raise != stack) {
         raise = 0;
      }
      else if(!MissionScreen.chanceFixed(coldLimit)) {
         raise = 0;
      }
      
      return existingBet + raise;
   }   
   
   
   /**
    * When table.mode is not zero, the raise is 50% or 70% of the pot capped at target, but never
    * below minimum. Pot 200, target 100 and minimum 20 give 100 either way.
    */
   private final int capBet(int minimum, int target) {
      if(table.mode != 0) {
         int bet = table.pot * (MissionScreen.chance(1, 2) ? 50 : 70) / 100;
         minimum = Util.max(Util.min(bet, target), minimum);
      }
      return minimum;
   }

   
   /**
    * Draws a range from the weighted pairs. With weights 60 and 40, a roll of 75 passes the first
    * (75>60, leaving 15) and picks the second id.
    */
   private final void selectRange(int index) {
      rangeIndex = index;      
      int roll = Rng.nextInt() % 100;
      int i = 0;
      while(roll > handRanges[index][i + 1]) {
         roll -= handRanges[index][i + 1];
         i += 2;
      }
      selectedRange = handRanges[index][i];
   }


   /**
    * Index 6 for class 6 or more, 5 for 4 or 5, and 4 or 2 for class 3. Otherwise it is 3 when a
    * flush or draw count reaches 4, or else 1.
    */
   private final int classifyHand() {
      handStrength = BattleEngine.evaluate(holeCards);
      int hs = handStrength >> 24;

      int card1 = holeCards[0] & 0xf;
      int card2 = holeCards[1] & 0xf;      
      int index = 1; 
      boolean pocketPair = card1 == card2;
      
      if(hs >= 6)
         index = 6;      
      else if(hs == 5 || hs == 4)
         index = 5;
      else if(hs == 3) {
         int topBoardRank = 0;
         for(int i = 2; i < holeCards.length; i++) 
            topBoardRank = Util.max(holeCards[i] & 0xf, topBoardRank);

         // Class 3 counts as strong when a hole card matches the highest board rank or a pocket
         // pair beats it.
         if(card1 == topBoardRank || card2 == topBoardRank || pocketPair && card1 > topBoardRank)
            index = 4;
         else
            index = 2;
      }
      else if(maxSuitCount() >= 4 || (lookupDraw() & 0xf) >= 4)
         index = 3;
      
      // Variant mode raises the weak indexes 1, 2 and 3 to 2, 4 and 4.
      if(variantMode) {
         int i = index;
         switch(index) {
         case 1: i = 2; break;
         case 2: i = 4; break;
         case 3: i = 4; break;
         }
         index = i;
      }      
   
      return index;
   }
   

   /**
    * Largest of BattleEngine.cardStats entries 4 to 7, used as the count of the most common suit.
    */
   private static int maxSuitCount() {
      int topStat = 0;
      for(int i = 0; i < 4; i++)
         topStat = Util.max(topStat, BattleEngine.cardStats[i + 4]);
      return topStat;
   }
   
   
   /**
    * Returns the result paired with the first evalTable pattern found in cardStats entry 23, or 0
    * when none matches.
    */
   private static int lookupDraw() {
      int rankBits = BattleEngine.cardStats[23];
      int i; for(i = 0; i < evalTable.length; i += 2) {
         if(BattleEngine.findPattern(rankBits, 31, evalTable[i]) != -1)
            break;
      }
      return i < evalTable.length ? evalTable[i + 1] : 0;      
   }
   
   
   private final int chooseRangeAction() {
      int code = levelCodes[selectedRange];
      int round = table.phase;
      int roundCode = 0;
      int action = 1;
      int threat = 0;
      boolean play = true;
      
      switch(round) {
      case 3:
         // Each phase reads its own byte of the level code; other phases leave round code 0 and
         // keep the defaults.
         roundCode = (code >> 0) & 0xff;
         break;

      case 4:
         roundCode = (code >> 8) & 0xff;
         break;         
      
      case 5:
         roundCode = (code >> 16) & 0xff;
         break;         
      }
            
      // Code 9 splits evenly between codes 1 and 8, and code 5 between 4 and 1.
      if(roundCode == 9) {
         roundCode = MissionScreen.chance(1, 2) ? 1 : 8;
      }
      else if(roundCode == 5) {
         roundCode = MissionScreen.chance(1, 2) ? 4 : 1;
      }
      
      switch(roundCode) {
      case 1:
         action = 4;
         threat = 3;
         break;
      
      case 2:
         action = 5;
         threat = 4;
         play = false;
         break;
      
      case 3:
         action = 6;
         threat = 6;
         play = false;
         break;
      
      case 4:
         action = 4;
         break;
      
      case 8:
         action = 5;
         // Code 8 raises harder only from the second decision of a street onward.
         if(decisionCount > 1) {
            threat = 4;
            play = false;
         }
         break;
      
      case 16:
         action = 0;
         break;
      }
      
      return adjustAction(action, threat, 0, play);
   }
}
