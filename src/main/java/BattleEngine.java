/*
 * Runs a Texas hold'em style card game as a queue of 32-bit opcodes: the top byte is the operation
 * and the low 24 bits are its argument. Producers (start, step, appendAction, appendMark, update)
 * read the state already applied and queue opcodes through emit. advance consumes one opcode at a
 * time, applies it through applyOp and forwards it to the view, the script and RenderStats, so
 * queued actions take effect only as they are consumed. update drives the hand through reset,
 * blinds, hole cards, three board rounds and a showdown with side pots. writeState and readState
 * save and restore the queue and the full state, and a static evaluator scores seven-card hands.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BattleEngine {
    /**
     * Phase 0 resets the hand, 1 posts blinds, 2 deals hole cards, 3–5 deal board cards, 2–5 are
     * betting rounds, 6 is the showdown, 7 waits for step and 8 ends the game.
     */
    public int phase;             // current phase (-1 = not started)
    /**
     * Chips put in by all seats this hand; zeroed at phase 0 and not reduced when winnings are
     * paid.
     */
    public int pot;
    /**
     * Highest hand total a seat must match; it grows by each raise and is compared with totals[],
     * so it spans every betting round of the hand.
     */
    private int currentBet;
    /**
     * -1 outside betting phases; a raise resets it to the live seats not all in, minus the raiser.
     */
    public int remaining;           // actions left before the phase ends
    /**
     * Raises in the current phase; zeroed by each ADVANCE.
     */
    public int raiseCount;
    /**
     * Seat of the latest raise from phase 2 on, or -1 after each ADVANCE.
     */
    public int lastRaiser;
    /**
     * Largest raise increment this betting round, restarting at the big blind; the minimum raise
     * in modes 1 and 2.
     */
    private int largestRaise;
    /**
     * Mode 0 fixes raises to defaultLimit, mode 1 caps them at the pot, mode 2 at the largest
     * stack.
     */
    public int mode;                // limit mode (0, 1 or 2)
    private int[] stacks;
    /**
     * Per-seat action state: -6 out of the game, -5 still to act, -4 held, -3 and -2 posted big
     * and small blind, -1 all in; a non-negative value is the amount of the seat's last call, bet
     * or raise.
     */
    private int[] flags;
    /**
     * Counts new betting rounds that began while the seat's flag was non-negative; isLocked and
     * countCallers compare it with phase - 2.
     */
    private int[] rounds;
    /**
     * Chips each seat put in this hand; zeroed at phase 0.
     */
    private int[] totals;
    /**
     * Chips put in during the current betting round only.
     */
    private int[] roundTotals;
    /**
     * Showdown score in evaluate's format, with the hand family in the top byte.
     */
    private int[] scores;
    /**
     * Chips paid to each seat by the last SETTLE; zeroed at phase 0.
     */
    private int[] winAmounts;
    /**
     * Five 4-bit indices into the readCards layout (0–1 hole cards, 2–6 board) naming the seat's
     * best cards, first card in the lowest nibble.
     */
    private int[] bestSlots;
    private byte[] holeCards;      // two cards per seat
    private byte[] board = new byte[5];        // shared cards
    /**
     * 0 while a seat plays, negative once it is eliminated; reorder lists more negative keys
     * later.
     */
    private int[] sortKeys;
    private int boardCount;         // number of board cards (0-5)
    public int dealer;          // seat of the dealer
    public int activeSeat;
    private int allInCount;
    private int[] blinds = new int[2];
    /**
     * A card byte is suit << 4 plus rank 2–14, so a real card is never 0 and 0 marks an empty slot
     * in hole cards, board and buffers.
     */
    private byte[] deck = new byte[52]; // dealt from the end
    private int deckPos;               // next card to deal from deck
    public FishBoard view;
    public DialogScript script;
    private int readPos;             // next opcode to read (consumer)
    /**
     * Moves together with historyLength in emit; advance compares it with readPos to see whether
     * opcodes are pending.
     */
    private int writePos;          // count of opcodes written
    private int historyLength;     // number of entries in history
    /**
     * Holds only opcodes since the last ADVANCE to phase 0, because advance drops older ones.
     */
    private int[] history;          // queued opcodes
    /**
     * Static, so shared by every engine and reset by start.
     */
    public static int handCount;       // steps since start
    /**
     * Sum of the pots of every showdown since start.
     */
    public static int totalPots;
    /**
     * Scratch tables for evaluate; static and overwritten on every call, including each of
     * equity's simulated hands.
     */
    public static int[] cardStats = new int[28];
    /**
     * Seven-card buffer in readCards layout, reused by the showdown and readEncoded.
     */
    public static byte[] cardBuffer = new byte[7];
    /**
     * Cards of the most recently evaluated best hand.
     */
    public static byte[] bestCards = new byte[5];
    /**
     * Per-seat shift register: each recorded raise shifts in 1 if applyDelta judged it large, else
     * 0.
     */
    private int[] overBets;

    /**
     * Begins with zero seats and a 256-entry queue; seats exist only once start's SETUP opcode has
     * been consumed by advance.
     */
    public BattleEngine() {
        phase = -1;
        allocate(0);
        history = new int[256];
        historyLength = 0;
    }

    // === Public API ===

    public final void loadDeck(byte[] bytes) {
        // Stores the bytes reversed so bytes[0] lands in the last slot, which is dealt first; at
        // most 52 bytes fit and slots not written keep their earlier cards.
        for (int i = 0; i < bytes.length; i++) {
            deck[deck.length - i - 1] = bytes[i];
        }
        // Dealing restarts at the top however many bytes were given.
        deckPos = deck.length - 1;
    }

    /**
     * Clears the static counters and the queue, then queues SETUP, RESERVE and BOUNDS ahead of the
     * first round; none of it is applied here, so the arrays are sized only when advance reaches
     * SETUP.
     */
    public final void start(int limitMode, int seatCount, int chips, int bigBlind, boolean presetDeck) {
        handCount = 0;
        totalPots = 0;
        historyLength = 0;
        readPos = 0;
        writePos = 0;

        // Mode goes in bits 12–23 and the seat count in bits 0–11; seats above 7 cannot be encoded
        // by the BET, RAISE, SET_SCORE and SETTLE types.
        emit(0x00000000 + (limitMode << 12) + seatCount);            // SETUP: mode=limitMode, size=seatCount
        emit(0x01000000 + chips);                          // RESERVE: count=chips
        // The lower blind is the big blind halved and rounded up: bigBlind 25 gives (26 >> 1) =
        // 13. The upper value must fit in 12 bits.
        emit(0x12000000 + ((bigBlind + 1 >> 1) << 12) + bigBlind); // BOUNDS: lower=(bigBlind+1)/2, upper=bigBlind
        // Dealer starts at seat 0; with a preset deck SHUFFLE is skipped so loadDeck's order is
        // dealt. finishRound reads the arrays as they stand now, before SETUP is applied.
        finishRound(0, !presetDeck, false);
    }

    // === Game loop ===

    // Starts the next round; every blindPeriod steps the blinds are doubled.
    public final void step() {
        // Double the blinds, up to tableSize
        if (MissionScreen.blindPeriod > 0 && ++handCount % MissionScreen.blindPeriod == 0) {
            // Because of the short-circuit above, handCount only advances when blindPeriod is
            // positive; with blindPeriod 10 the blinds double on hands 10, 20 and so on.
            if (blinds[1] << 1 <= MissionScreen.blindCap) {
                int bigBlind = blinds[1];
                // The new lower blind is (2·bb + 1) >> 1 = bb, so the old big blind becomes the
                // small one: bb 40 queues lower 40, upper 80. The 4095 bound keeps upper inside
                // its 12-bit field, and a BOUNDS still queued is not seen here.
                if (bigBlind << 1 < 4095) emit(0x12000000 + ((bigBlind * 2 + 1 >> 1) << 12) + bigBlind * 2);
            }
        }

        // The next dealer is the first seat with chips after the current one; shuffling and
        // end-of-round marks are always requested.
        finishRound(findNext(dealer, 0), true, true);
    }

    // === Action methods ===

    public final void appendAction(int seat, int amount, int mark) {
        // The mark is queued before the action, so listeners receive it first.
        if (mark != -1) {
            appendMark(seat, mark, false);
        }

        // An amount above the stack is cut to the stack and then becomes an all-in below: stack
        // 50, 60 owed and amount 60 turn into ALL_IN rather than a rejected call.
        if (amount > 0) {
            amount = Util.min(amount, stacks[seat]);
        }

        int op;
        // Uses the applied state, so actions still waiting in the queue are not counted.
        int owed = currentBet - totals[seat];

        // Any negative amount holds the seat out of the hand.
        if (amount < 0) {
            op = 0x20000000 + seat;
        } else if (amount == stacks[seat]) {
            op = 0x21000000 + seat;
        } else if (amount > stacks[seat] || amount < owed) {
            return;
        } else if (amount == owed) {
            op = 0x30000000 + (seat << 24) + amount;
        } else if (amount > owed) {
            // Example: currentBet 100, totals 40 and amount 150 give owed 60 and raise 90,
            // accepted only if 90 is at least minRaise and, unless maxRaise is -1, at most
            // maxRaise.
            int raise = amount - owed;
            if (raise < minRaise() || (maxRaise() != -1 && raise > maxRaise())) return;
            op = 0x40000000 + (seat << 24) + amount;
        } else {
            return;
        }

        emit(op);
        // The turn passes to the next live seat not all in, or any live seat if none.
        emit(0x22000000 + findNext(seat, 2));
    }

    /**
     * Seat goes in bits 12–23 and line in bits 0–11. applyOp has no case for types 0x13–0x15, so
     * these change no state and matter only to the view, script and RenderStats.
     */
    public final void appendMark(int seat, int line, boolean withFollowUp) {
        emit(((withFollowUp ? 0x14 : 0x13) << 24) + (seat << 12) + line);

        if (withFollowUp) {
            emit(0x15000000);
        }
    }

    public final void passTurn(int seat) {
        // The seat becomes activeSeat once advance applies this opcode.
        emit(0x22000000 + seat);
    }

    public final int getBlind(int index) {
        return blinds[index];
    }

    public final int getStack(int seat) {
        return stacks[seat];
    }

    public final int getTotal(int seat) {
        return totals[seat];
    }

    public final int getRoundBet(int seat) {
        // Blinds are posted in phase 1 and roundTotals are zeroed when phase 2 begins, so up to
        // phase 2 the hand total is returned to include them.
        return (phase <= 2) ? totals[seat] : roundTotals[seat];
    }

    private int size() {
        return stacks.length;
    }

    public final int countActive() {
        int count = 0;
        for (int i = 0; i < stacks.length; i++) {
            if (isActive(i)) {
                count++;
            }
        }
        return count;
    }

    public final int countLive() {
        int count = 0;
        for (int i = 0; i < stacks.length; i++) {
            if (isLive(i)) {
                count++;
            }
        }
        return count;
    }

    public final int readCards(int seat, byte[] out) {
        return readCardsChecked(seat, out, true);
    }

    public final int readCardsChecked(int seat, byte[] out, boolean liveOnly) {
        // Writes hole cards at out[0..1] and board cards from out[2], the layout bestSlots indices
        // refer to, and returns how many are non-zero; positions past out.length are counted but
        // not written.
        Util.fill(out, (byte) 0);

        // With liveOnly a held or eliminated seat gets an all-zero out and 0.
        if (liveOnly && !isLive(seat)) {
            return 0;
        }

        // Hole cards are included only from phase 2, when they are dealt.
        int trail = (phase >= 2) ? 2 : 0;
        int count = 0;
        for (int i = 0; i < boardCount + trail; i++) {
            byte b = (i < 2) ? holeCards[seat * 2 + i] : board[i - 2];
            if (b != 0) {
                count++;
            }
            if (out != null && i < out.length) {
                out[i] = b;
            }
        }
        return count;
    }

    public final boolean isExtended() {
        return phase >= 2;
    }

    public final int copyBoard(byte[] out) {
        // Copies at most out.length board cards after zeroing out and returns how many; with null
        // it only returns boardCount.
        if (out != null) {
            Util.fill(out, (byte) 0);
            int min = Util.min(boardCount, out.length);
            for (int i = 0; i < min; i++) {
                out[i] = board[i];
            }
            return min;
        }
        return boardCount;
    }

    public final int getFlag(int seat) {
        return flags[seat];
    }

    public final int getRound(int seat) {
        return rounds[seat];
    }

    public final int amountOwed() {
        // 0 from phase 6 on or while no seat is set to act; otherwise the active seat's shortfall
        // against currentBet.
        return (phase < 6 && activeSeat >= 0 && activeSeat < stacks.length)
                ? (currentBet - totals[activeSeat]) : 0;
    }

    public final boolean isActive(int seat) {
        if (seat < 0) return false;
        // A seat without chips still counts until phase 7 unless held or out, so an all-in seat
        // stays active through the showdown.
        return seat < stacks.length && (stacks[seat] > 0
                || (phase < 7 && flags[seat] > -4));
    }

    public final boolean isLive(int seat) {
        // Held (-4) and out (-6) seats are not live; a -5 seat is live only when active, which
        // with flag -5 requires chips.
        return (seat >= 0 && seat < stacks.length && flags[seat] > -4)
                || (isActive(seat) && flags[seat] == -5);
    }

    public final boolean isLocked(int seat) {
        // True for a held seat whose rounds count equals phase - 2.
        return seat >= 0 && seat < stacks.length
                && flags[seat] == -4 && rounds[seat] == phase - 2;
    }

    public final boolean inPhase() {
        // Phases 2–5 are the betting rounds.
        return phase >= 2 && phase <= 5;
    }

    public final int findNext(int from, int kind) {
        // Walks seats in increasing index order with wraparound, starting after from and ending at
        // from itself: 4 seats and from 3 try 0, 1, 2, 3. kind 0 wants an active seat, 1 a live
        // one, 2 a live one not all in, falling back to kind 1. A from of -1 starts at seat 0.
        int seat = from;
        int length = stacks.length;

        for (int i = 0; i < length; i++) {
            seat = (seat + 1) % length;

            if ((kind == 0) && isActive(seat)) {
                return seat;
            }

            if (kind == 1 && isLive(seat)) {
                return seat;
            }

            if (kind == 2 && isLive(seat) && flags[seat] != -1) {
                return seat;
            }
        }

        return (kind == 2) ? findNext(from, 1) : -1;
    }

    public final int getScore(int seat) {
        return scores[seat];
    }

    public final int findBest() {
        // On equal scores the lowest index wins; -1 comes back only when no seat is live.
        int bestScore = -1;
        int best = -1;

        for (int i = 0; i < scores.length; i++) {
            if (isLive(i) && scores[i] > bestScore) {
                bestScore = scores[i];
                best = i;
            }
        }

        return best;
    }

    private int countTies() {
        int best = findBest();
        if (best == -1) return 0;
        int bestScore = scores[best];
        int ties = 0;
        for (int i = 0; i < scores.length; i++) {
            if (isLive(i) && scores[i] == bestScore) ties++;
        }
        return ties;
    }

    public final int readEncoded(int seat, byte[] out) {
        // Maps bestSlots indices back to cards in readCards layout. Family bytes below 2 were
        // never evaluated (0 for eliminated seats, 1048576 << 4 = 0x1000000 for held ones), so out
        // stays zero; out needs five slots.
        Util.fill(out, (byte) 0);
        int score = scores[seat];
        if ((score >> 24) >= 2) {
            int code = bestSlots[seat];
            readCards(seat, cardBuffer);
            int shift = 0;
            for (int i = 0; i < 5; i++) {
                out[i] = cardBuffer[(code >> shift) & 0x0F];
                shift += 4;
            }
        }
        return score;
    }

    public final int getWinnings(int seat) {
        return winAmounts[seat];
    }

    public final int getNet(int seat) {
        // A seat that put in 100 and was paid 250 nets 150; a seat paid nothing nets minus its
        // total.
        return winAmounts[seat] - totals[seat];
    }

    public final int minRaise() {
        // Any other mode returns -1, which the lower bound in appendAction never rejects.
        if (mode == 0) {
            return defaultLimit();
        }

        return (mode == 1) ? largestRaise : ((mode == 2) ? largestRaise : -1);
    }

    public final int maxRaise() {
        // -1 means no upper bound in appendAction; mode 2 uses the largest stack at the table, the
        // raiser's included.
        if (mode == 0) {
            return defaultLimit();
        }

        return (mode == 1) ? pot : ((mode == 2) ? largestStack() : -1);
    }

    private int largestStack() {
        int highest = 0;
        for (int i = 0; i < stacks.length; i++) {
            highest = Util.max(stacks[i], highest);
        }
        return highest;
    }

    public final int distanceFrom(int target) {
        // Counts live seats passed walking down from the dealer to target, target counted and
        // dealer not: six live seats, dealer 2, target 0 visit 1 then 0 and give 2; target equal
        // to dealer gives 0.
        if (!isLive(target)) {
            return -1;
        }

        int distance = 0;
        int seat = dealer;

        while (seat != target) {
            seat = (seat + stacks.length - 1) % stacks.length;

            if (isLive(seat)) {
                distance++;
            }
        }

        return distance;
    }

    // Bit set of the slot indices stored in bestSlots[seat].
    public final int maskOf(int seat) {
        // Example: bestSlots 0x43210 names slots 0–4 and gives 0x1F; a bestSlots of 0 repeats slot
        // 0 and gives 1.
        int result = 0;
        int shift = 0;
        for (int i = 0; i < 5; i++) {
            int index = (bestSlots[seat] >> shift) & 0x0F;
            result |= (1 << index);
            shift += 4;
        }
        return result;
    }

    public final int[] reorder(int[] values, boolean prioritize) {
        // Gives each entry a negative key: an eliminated seat keeps its sortKeys value, a
        // prioritized entry equal to 16 gets -countActive() + rank in index order, and any other
        // gets minus the count of active, non-prioritized seats whose stack is at least its own.
        int[] result = new int[sortKeys.length];
        int rank = 0;

        for (int i = 0; i < result.length; i++) {
            if (sortKeys[i] < 0) {
                result[i] = sortKeys[i];
            } else if (prioritize && values[i] == 16) {
                result[i] = -countActive() + rank++;
            }
        }

        // Example without priority: active stacks 500, 200, 800 give keys -2, -3, -1, so the
        // output is v2, v0, v1.
        for (int i = 0; i < result.length; i++) {
            if (result[i] == 0) {
                int ahead = 0;
                for (int j = 0; j < result.length; j++) {
                    if (isActive(j) && stacks[j] >= stacks[i] && !(prioritize && values[j] == 16)) {
                        ahead++;
                    }
                }
                result[i] = -ahead;
            }
        }

        int[] reordered = new int[result.length];
        int idx = 0;
        int target = -1;
        // Values are collected for key -1, then -2, down to -length, ties in index order; a key
        // left at 0 or below -length is never collected and its output slot stays 0.
        while (target >= -result.length) {
            for (int i = 0; i < result.length; i++) {
                if (target == result[i]) {
                    reordered[idx++] = values[i];
                }
            }
            target--;
        }

        return reordered;
    }

    public final int overBetPercent() {
        int sum = 0;
        // Share of set bits in the last raiser's history, truncated: the seed 0x01010101 has 4
        // bits and gives 4 * 100 / 32 = 12. Returns 0 when nobody raised this phase.
        if (lastRaiser >= 0) {
            int bit = 1;
            for (int i = 0; i < 32; i++) {
                if ((overBets[lastRaiser] & bit) != 0) {
                    sum++;
                }
                bit <<= 1;
            }
        }
        return sum * 100 / 32;
    }

    public final int countCallers(boolean includeAllIn) {
        int count = 0;
        // Walks the live seats after lastRaiser back round to it, so lastRaiser must be a live
        // seat for the walk to stop. With includeAllIn, all-in seats whose rounds equal phase - 2
        // also count.
        int seat = findNext(lastRaiser, 1);
        while (seat != lastRaiser) {
            if (totals[seat] == totals[lastRaiser] || (includeAllIn && flags[seat] == -1 && rounds[seat] == phase - 2)) {
                count++;
            }
            seat = findNext(seat, 1);
        }
        return count;
    }

    // === Serialization ===

    // Reallocates the arrays if the stored size differs from the current one.
    public final void readState(DataInputStream stream) throws IOException {
        // Re-emits each opcode to rebuild the queue, growing history as needed without applying
        // anything; readPos and writePos then overwrite the counts emit produced. Reads must stay
        // in exactly the order writeState writes.
        int opCount = stream.readInt();
        historyLength = 0;
        for (int i = 0; i < opCount; i++) {
            emit(stream.readInt());
        }
        historyLength = opCount;
        readPos = stream.readInt();
        writePos = stream.readInt();

        int length = stream.readInt();
        if (stacks == null || stacks.length != length) {
            // allocate also resets dealer and overBets, but both are read again below.
            allocate(length);
        }

        activeSeat = stream.readInt();
        allInCount = stream.readInt();
        dealer = stream.readInt();
        deckPos = stream.readInt();
        lastRaiser = stream.readInt();
        mode = stream.readInt();
        largestRaise = stream.readInt();
        boardCount = stream.readInt();
        currentBet = stream.readInt();
        pot = stream.readInt();
        raiseCount = stream.readInt();
        remaining = stream.readInt();
        phase = stream.readInt();
        // Static counters are restored too, which changes them for every engine.
        totalPots = stream.readInt();
        handCount = stream.readInt();

        for (int i = 0; i < length; i++) {
            roundTotals[i] = stream.readInt();
            stacks[i] = stream.readInt();
            scores[i] = stream.readInt();
            flags[i] = stream.readInt();
            rounds[i] = stream.readInt();
            overBets[i] = stream.readInt();
            totals[i] = stream.readInt();
            winAmounts[i] = stream.readInt();
            sortKeys[i] = stream.readInt();
            bestSlots[i] = stream.readInt();
        }

        for (int i = 0; i < length * 2; i++) {
            holeCards[i] = stream.readByte();
        }

        for (int i = 0; i < 5; i++) {
            board[i] = stream.readByte();
        }

        for (int i = 0; i < 52; i++) {
            deck[i] = stream.readByte();
        }

        for (int i = 0; i < 2; i++) {
            blinds[i] = stream.readInt();
        }
    }

    public final void writeState(DataOutputStream stream) throws IOException {
        // Writes the whole queue, including opcodes already consumed since the last round start,
        // then readPos, so a restore resumes at the same opcode.
        stream.writeInt(historyLength);
        for (int i = 0; i < historyLength; i++) {
            stream.writeInt(history[i]);
        }
        stream.writeInt(readPos);
        stream.writeInt(writePos);

        int length = stacks.length;
        stream.writeInt(length);
        stream.writeInt(activeSeat);
        stream.writeInt(allInCount);
        stream.writeInt(dealer);
        stream.writeInt(deckPos);
        stream.writeInt(lastRaiser);
        stream.writeInt(mode);
        stream.writeInt(largestRaise);
        stream.writeInt(boardCount);
        stream.writeInt(currentBet);
        stream.writeInt(pot);
        stream.writeInt(raiseCount);
        stream.writeInt(remaining);
        stream.writeInt(phase);
        stream.writeInt(totalPots);
        stream.writeInt(handCount);

        for (int i = 0; i < length; i++) {
            stream.writeInt(roundTotals[i]);
            stream.writeInt(stacks[i]);
            stream.writeInt(scores[i]);
            stream.writeInt(flags[i]);
            stream.writeInt(rounds[i]);
            stream.writeInt(overBets[i]);
            stream.writeInt(totals[i]);
            stream.writeInt(winAmounts[i]);
            stream.writeInt(sortKeys[i]);
            stream.writeInt(bestSlots[i]);
        }

        for (int i = 0; i < length * 2; i++) {
            stream.writeByte(holeCards[i]);
        }

        for (int i = 0; i < 5; i++) {
            stream.writeByte(board[i]);
        }

        for (int i = 0; i < 52; i++) {
            stream.writeByte(deck[i]);
        }

        for (int i = 0; i < 2; i++) {
            stream.writeInt(blinds[i]);
        }
    }

    // === Consumer ===

    private final void applyOp(int opcode) {
        // The mask is needed because types 0x80 and above make the opcode negative and >> keeps
        // the sign.
        int type = (opcode >> 24) & 0xFF;
        int arg = opcode & 0xFFFFFF;
        // high is bits 12–23 and low bits 0–11 of the argument.
        int high = arg >> 12;
        int low = opcode & 0x00000FFF;

        switch (type) {
            case 0x00: // SETUP: arg=mode<<12|size
                // Replaces every per-seat array, discarding all seat state from an earlier game.
                allocate(low);
                mode = high;
                phase = -1;
                activeSeat = -1;
                Util.fill(sortKeys, 0);
                break;
            case 0x01:
                // Every seat starts with the same stack, at most 24 bits.
                Util.fill(stacks, arg);
                break;
            case 0x02: // ADVANCE: phase=arg
                {
                    int previousPhase = phase;
                    phase = arg;
                    activeSeat = -1;
                    lastRaiser = -1;
                    // Counts seats that can still act; a single such seat has nobody to bet
                    // against, so 1 becomes 0 and update moves on at once. Example: 3 live, 2 all
                    // in gives 1, then 0.
                    remaining = inPhase() ? (this.countLive() - allInCount) : -1;
                    if (remaining == 1) remaining = 0;
                    raiseCount = 0;

                    if (phase == 0) {
                        pot = 0;
                        currentBet = 0;
                        for (int i = 0; i < totals.length; i++) {
                            totals[i] = 0;
                            winAmounts[i] = 0;
                            roundTotals[i] = 0;
                            if (stacks[i] > 0) {
                                flags[i] = -5;
                            } else if (flags[i] != -6) {
                                sortKeys[i] = -countActive();
                                flags[i] = -6;
                            }
                            rounds[i] = 0;
                        }
                        allInCount = 0;
                        lastRaiser = -1;
                        Util.fill(holeCards, (byte) 0);
                        Util.fill(board, (byte) 0);
                        boardCount = 0;
                        break;
                    }
                    // A new betting round: seats that called or bet must act again, and their
                    // rounds count grows unless this is the first round after the blinds. Skipped
                    // when nobody can act, leaving flags as they are.
                    if (inPhase() && remaining > 0) {
                        for (int i = 0; i < flags.length; i++) {
                            if (flags[i] >= 0) {
                                flags[i] = -5;
                                if (previousPhase >= 2) {
                                    rounds[i]++;
                                }
                            }
                            roundTotals[i] = 0;
                        }
                        largestRaise = blinds[1];
                    }
                    break;
                }
            case 0x03: // SHUFFLE
                for (int i = 0, suit = 0; suit < 4; ++suit) {
                    for (int rank = 2; rank <= 14; ++rank) {
                        if (rank == 1) rank = 14;
                        deck[i++] = (byte) ((suit << 4) + rank);
                    }
                }
                Util.shuffle(deck, Rng.random);
                deckPos = deck.length - 1;
                break;
            case 0x04: // DEAL_CARDS
                // Each active seat, starting after the dealer, takes two consecutive cards from
                // the top.
                for (int seat = dealer, left = countActive(); --left >= 0; ) {
                    seat = findNext(seat, 0);
                    holeCards[seat * 2] = deck[deckPos--];
                    holeCards[seat * 2 + 1] = deck[deckPos--];
                }
                break;
            case 0x05: // DEAL_EXTRA
                // Moves arg cards to the board; boardCount must not pass 5.
                for (; --arg >= 0; ) board[boardCount++] = deck[deckPos--];
                break;

            case 0x06: // SET_CURSOR
                dealer = arg;
                break;
            case 0x07: // SET_CODES
                // Seat in bits 20–23, five 4-bit slot indices in bits 0–19.
                bestSlots[arg >> 20] = arg & 0xFFFFF;
                break;
            case 0x10: // FORCED amount blinds[1]
                // Blind posts keep -3 and -2 as flags, so blind seats still get a turn in phase 2,
                // where findNext kind 2 skips only -1.
                applyDelta(arg, blinds[1], -3);
                break;
            case 0x11: // FORCED amount blinds[0]
                applyDelta(arg, blinds[0], -2);
                break;
            case 0x12: // CHANGE_BOUNDS
                setBlinds(high, low);
                break;
            case 0x17: // RESET_SEAT
                stacks[arg] = MissionScreen.startChips;
                flags[arg] = -5;
                break;
            case 0x20: // HOLD
                // Adds nothing; raise is then at most 0, so remaining only drops by one.
                applyDelta(arg, 0, -4);
                break;
            case 0x21: // ALL_IN
                // Commits the whole applied stack whether or not it covers what is owed.
                applyDelta(arg, stacks[arg], -1);
                ++allInCount;
                break;
            case 0x22: // SET_LAST
                activeSeat = arg;
                break;


            case 0x30:
            case 0x31:
            case 0x32:
            case 0x33:
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x37: // BET
                // The seat is the low nibble of the type byte; calls and raises apply alike,
                // applyDelta telling them apart by amount.
                applyDelta(type - 0x30, arg, 0);
                break;
            case 0x40:
            case 0x41:
            case 0x42:
            case 0x43:
            case 0x44:
            case 0x45:
            case 0x46:
            case 0x47: // RAISE
                applyDelta(type - 0x40, arg, 0);
                break;
            case 0x80:
            case 0x81:
            case 0x82:
            case 0x83:
            case 0x84:
            case 0x85:
            case 0x86:
            case 0x87: // SET_SCORE
                // Restores the low nibble update dropped: evaluate's results always have their low
                // 4 bits zero, so the round trip is exact.
                scores[type - 0x80] = arg << 4;
                break;
            case 0x90:
            case 0x91:
            case 0x92:
            case 0x93:
            case 0x94:
            case 0x95:
            case 0x96:
            case 0x97: // SETTLE
                int seat = type - 0x90;
                // A zero payout leaves stack and winAmounts unchanged.
                if (arg > 0) {
                    stacks[seat] += arg;
                    winAmounts[seat] = arg;
                }
                break;
        }
    }

    // === Allocation ===

    private final void allocate(int size) {
        stacks = new int[size];
        flags = new int[size];
        rounds = new int[size];
        totals = new int[size];
        roundTotals = new int[size];
        holeCards = new byte[size * 2];
        scores = new int[size];
        winAmounts = new int[size];
        bestSlots = new int[size];
        sortKeys = new int[size];
        overBets = new int[size];
        // overBetPercent reads 12 before any raise because of these four seed bits.
        Util.fill(overBets, 0x01010101);
        dealer = 0;
    }

    // === Helpers ===

    // Starts a new round: optionally shuffles, returns to phase 0, marks
    // seats without chips as eliminated and sets the dealer.
    private final void finishRound(int dealerSeat, boolean shuffle, boolean markSeats) {
        if (shuffle) {
            emit(0x03000000); // SHUFFLE
        }

        // Queued before marks and eliminations, so the hand resets first when consumed; the checks
        // below still read the previous hand's applied state.
        emit(0x02000000); // ADVANCE to phase 0

        if (markSeats) {
            int winner = findBest();
            if (countTies() == 1 && winner != -1) {
                if (MissionScreen.playerIds[winner] != 0x10) {
                    appendMark(winner, 0, true);
                }
            }
        }

        boolean eliminated = false;

        for (int i = 0; i < stacks.length; i++) {
            // Seats already out are skipped, so each is marked and eliminated once; the -6 flag
            // itself comes from the queued ADVANCE.
            if (stacks[i] != 0 || flags[i] == -6) continue;

            if (markSeats) {
                appendMark(i, 1, true);
            }

            emit(0x16000000 + i); // ELIMINATE
            eliminated = true;
        }

        if (eliminated) {
            emit(0x1A000000);
        }

        // With one seat or none left no dealer is set.
        if (countActive() > 1) {
            emit(0x06000000 + dealerSeat); // SET_CURSOR
        }
    }

    // Applies an action of the given amount to a seat. A negative flag is
    // stored as the seat's flag, otherwise the amount is.
    private final void applyDelta(int seat, int amount, int flag) {
        // Example: currentBet 100, totals 40, amount 150 give raise 90, so currentBet and the
        // seat's total both become 190. A call gives raise 0; a short all-in or a hold gives a
        // negative one.
        int raise = amount - (currentBet - totals[seat]);
        flags[seat] = (flag >= 0) ? amount : flag;

        boolean large = false;

        // Requiring the pot to exceed the big blind keeps the blind posts out of the over-bet
        // history.
        if (raise > 0 && pot > blinds[1]) {
            if (phase == 2 && raiseCount == 0) {
                // The first raise of phase 2 is large above twice the big blind per live seat: 4
                // live seats and big blind 20 give 160. Otherwise it is large above twice the pot
                // before this amount.
                large = raise > (countLive() * blinds[1] * 200 / 100);
            }

            if (!large) {
                large = raise > ((200 * pot) / 100);
            }

            overBets[seat] <<= 1;
            overBets[seat] |= (large) ? 1 : 0;
        }

        if (amount > 0) {
            stacks[seat] -= amount;
            pot += amount;
            totals[seat] += amount;
            roundTotals[seat] += amount;
        }

        if (raise > 0) {
            // A raise reopens the action: every other live seat not all in must act again.
            remaining = countLive() - allInCount - 1;
            // Raises while posting blinds in phase 1 do not set lastRaiser.
            if (phase >= 2) lastRaiser = seat;
        } else {
            --remaining;
        }

        if (raise > 0) {
            currentBet += raise;
            largestRaise = Util.max(raise, largestRaise);
            ++raiseCount;
        }
    }

    // Sets the blinds; -1 leaves a blind unchanged.
    private final void setBlinds(int lower, int upper) {
        if (lower != -1) blinds[0] = lower;
        if (upper != -1) blinds[1] = upper;
    }

    private final int defaultLimit() {
        // Fixed step: the big blind in phases 2–3, twice it in phases 4–5, -1 elsewhere.
        if (mode != 0) return -1;
        if ((phase == 2) || (phase == 3)) return blinds[1];
        if ((phase == 4) || (phase == 5)) return blinds[1] << 1;
        return -1;
    }

    private final int findNextAbove(int threshold) {
        // Smallest total among all-in seats strictly above threshold, or -1: all-in totals 50 and
        // 120 give 50 above 0, 120 above 50, -1 above 120.
        int bestNext = Integer.MAX_VALUE;
        for (int i = 0; i < stacks.length; i++) {
            if (flags[i] == -1 && threshold < totals[i] && totals[i] < bestNext) {
                bestNext = totals[i];
            }
        }
        return (bestNext != Integer.MAX_VALUE) ? bestNext : -1;
    }

    // === Reactive dispatch (update→apply pipeline) ===

    public final boolean hasPending() {
        return writePos != readPos;
    }

    public final boolean advance() {
        // Returns false when nothing is pending; otherwise applies one opcode and then forwards
        // it.
        if (writePos == readPos) return false;

        int opcode = history[readPos++];
        // Only ADVANCE to phase 0 compacts, dropping itself too: with historyLength 40 and readPos
        // 30 after the read, the 10 later opcodes move to 0–9 and both positions drop by 30.
        if (opcode == 0x02000000) { // new round: drop the consumed opcodes
            int consumed = readPos;
            System.arraycopy(history, consumed, history, 0, historyLength - consumed);
            historyLength -= consumed;
            readPos -= consumed;
            writePos -= consumed;
        }
        applyOp(opcode);
        if (view != null) view.handleEvent(opcode);
        if (script != null) script.advance(opcode);
        RenderStats.onEvent(opcode);

        return true;
    }

    public final void emit(int opcode) {
        // Nothing is applied until advance reaches this opcode, so producers see state that
        // ignores anything still queued.
        ++writePos;
        if (historyLength == history.length) { // a long raising war: make room
            int[] grown = new int[historyLength * 2];
            System.arraycopy(history, 0, grown, 0, historyLength);
            history = grown;
        }
        history[historyLength++] = opcode;
    }

    // Emits the opcodes for the current phase and, when the phase is over,
    // the ADVANCE to the next one.
    public final void update() {
        // Call only when the queue is drained: state changes only as advance applies these
        // opcodes, so a second call first would queue the same blinds, deals or ADVANCE again.
        int smallBlindSeat = findNext(dealer, 0);
        int bigBlindSeat = findNext(smallBlindSeat, 0);
        int firstToAct = findNext(bigBlindSeat, 1);
        int next = findNext(dealer, 2);
        int length = size();
        boolean noSeatToAct = (activeSeat < 0);
        int nextPhase = phase;

        switch (phase) {
            case 0:
                // One seat left ends the game (phase 8) only in game types 1 and 2; otherwise the
                // hand moves on to the blinds.
                nextPhase = (countActive() == 1 && (MissionScreen.gameType == 2 || MissionScreen.gameType == 1))
                        ? 8 : phase + 1;
                break;
            case 1:
                int smallBlindOp = 0x11000000 + smallBlindSeat;
                // A stack not above its blind posts everything as ALL_IN instead.
                if (blinds[0] >= stacks[smallBlindSeat]) smallBlindOp = 0x21000000 + smallBlindSeat;
                emit(smallBlindOp);
                int bigBlindOp = 0x10000000 + bigBlindSeat;
                if (blinds[1] >= stacks[bigBlindSeat]) bigBlindOp = 0x21000000 + bigBlindSeat;
                emit(bigBlindOp);
                nextPhase = phase + 1;
                break;
            case 2:
                // ADVANCE clears activeSeat, so this runs once per phase; later calls wait for
                // actions to move the turn.
                if (noSeatToAct) {
                    notifyHandlers(true);
                    emit(0x04000000); // DEAL_CARDS
                    passTurn(firstToAct);
                }
                break;
            case 3:
                // With one live seat left the remaining board is skipped and play goes to
                // showdown.
                if (countLive() == 1) {
                    nextPhase = 6;
                    break;
                }
                if (noSeatToAct) {
                    notifyHandlers(false);
                    emit(0x05000003); // DEAL_EXTRA 3
                    passTurn(next);
                }
                break;
            case 4:
            case 5:
                if (countLive() == 1) {
                    nextPhase = 6;
                    break;
                }
                if (noSeatToAct) {
                    notifyHandlers(false);
                    emit(0x05000001); // DEAL_EXTRA 1
                    passTurn(next);
                }
                break;
            case 6:
                int[] showdownScores = new int[length];
                int[] slotCodes = new int[length];

                // Scores each seat from the dealer on: eliminated seats 0, held seats 1048576,
                // which is below any evaluated hand (at least 0x200000), others evaluate's result
                // without its zero low nibble so it fits the 24-bit argument.
                if (noSeatToAct) {
                    totalPots += pot;

                    for (int i = 0; i < length; i++) {
                        int index = (dealer + i) % length;
                        int score = 0;

                        if (flags[index] == -6) {
                            score = 0;
                        } else if (flags[index] == -4) {
                            score = 1048576;
                        } else {
                            readCards(index, cardBuffer);

                            score = (evaluate(cardBuffer, bestCards) >> 4) & 0xFFFFFF;

                            int shift = 0;

                            // Packs, for each of the five best cards, its index in cardBuffer, 4
                            // bits each, first card lowest; SET_CODES turns this into bestSlots.
                            for (int j = 0; j < bestCards.length; j++) {
                                for (int k = 0; k < cardBuffer.length; k++) {
                                    if (cardBuffer[k] == bestCards[j]) {
                                        slotCodes[index] |= (k << shift);
                                        shift += 4;
                                        break;
                                    }
                                }
                            }
                        }

                        showdownScores[index] = score;
                    }

                    // Side pots: each pass takes the chips between level and the next all-in
                    // total, or currentBet past the last one, and gives them to the best non-held
                    // contributors.
                    int[] winnings = new int[length];
                    int level = 0;
                    while (true) {
                        int nextLevel;
                        // Example: A all in at 50, B and C at 100. Level 0 has threshold 50 and
                        // pool 150 for the best of A, B and C; level 50 finds no higher all-in,
                        // uses 100 and gives its pool of 100 to the best of B and C.
                        int threshold = ((nextLevel = findNextAbove(level)) > 0) ? nextLevel : currentBet;
                        int totalPool = 0, bestScore = 0, winners = 0;

                        for (int i = 0; i < length; i++) {
                            if (totals[i] > level) {
                                totalPool += (Util.min(threshold, totals[i]) - level);
                                // held seats do not compete for the pool
                                if (flags[i] != -4) {
                                    if (showdownScores[i] > bestScore) {
                                        bestScore = showdownScores[i];
                                        winners = 1;
                                    } else if (showdownScores[i] == bestScore) {
                                        winners++;
                                    }
                                }
                            }
                        }

                        if (winners != 0) {
                            int split = totalPool / winners;
                            // the odd chips go to the first winner
                            int odd = totalPool % winners;

                            for (int i = 0; i < length; i++) {
                                if (totals[i] > level && showdownScores[i] == bestScore) {
                                    // odd is cleared after the first winner in index order: pool
                                    // 101 and 2 winners pay 51 and 50.
                                    winnings[i] += split + odd;
                                    odd = 0;
                                }
                            }
                            if (nextLevel != -1) {
                                level = nextLevel;
                                continue;
                            }
                        } else {
                            // every contributor to this level has folded: their chips go back to them
                            for (int i = 0; i < length; i++) {
                                if (totals[i] > level) {
                                    winnings[i] += Util.min(threshold, totals[i]) - level;
                                }
                            }
                        }

                        break;
                    }
                    // Each seat gets SET_CODES, SET_SCORE and SETTLE in that order; the seat sits
                    // in the type byte, so it must stay 0–7.
                    for (int i = 0; i < length; i++) {
                        emit(0x07000000 + (i << 20) + slotCodes[i]);
                        emit(0x80000000 + (i << 24) + showdownScores[i]);
                        emit(0x90000000 + (i << 24) + winnings[i]);
                    }
                }
                // Phase 7 follows; update queues nothing there, so the next hand waits for step.
                nextPhase = phase + 1;
                break;
        }

        if (inPhase()) {
            int count;
            // After the phase handling, a betting phase ends early when only one live seat
            // remains.
            if ((count = countLive()) == 1) {
                nextPhase = 6;
            } else if (remaining == 0 && count <= allInCount + 1) {
                emit(0x18000000); // ALL_COMMITTED
                nextPhase = phase + 1;
            } else if (remaining == 0) {
                nextPhase = phase + 1; // next betting round
            }
        }

        // Unchanged nextPhase means waiting for actions; phase 8 never advances.
        if (nextPhase != phase && phase < 8) {
            emit(0x02000000 + nextPhase); // ADVANCE
        }
    }

    // Calls rewind() or release() on every handler in MissionScreen.controllers.
    private static void notifyHandlers(boolean rewind) {
        // Called with rewind true before hole cards are dealt and false before each board deal.
        if (MissionScreen.controllers != null) {
            for (int i = 0; i < MissionScreen.controllers.length; ++i) {
                if (MissionScreen.controllers[i] != null) {
                    if (rewind) {
                        MissionScreen.controllers[i].rewind();
                    } else {
                        MissionScreen.controllers[i].release();
                    }
                }
            }
        }
    }

    // === Hand evaluation ===

    // Evaluates the cards, filling bestCards with the cards that make the hand.
    // The family is in the top byte, the tie-break ranks below it.
    public static final int evaluate(byte[] cards) {
        // Writes the best hand into the shared static bestCards.
        return evaluate(cards, bestCards);
    }

    private static int evaluate(byte[] cards, byte[] out) {
        // Zero entries are skipped. Families in the top byte: 2 high card, 3 pair, 4 two pair, 5
        // three of a kind, 6 straight, 7 flush, 8 full house, 9 four of a kind, 10 straight flush,
        // 11 straight flush to the ace; tie-break ranks always sit at bit 4 or higher.
        Util.fill(out, (byte) 0);

        // cardStats[0..3]   = rank bits per suit
        // cardStats[4..7]   = card count per suit
        // cardStats[8..22]  = card count per rank
        // cardStats[23]     = rank bits of all cards
        // cardStats[24..27] = rank bits of ranks seen at least 1..4 times
        Util.fill(cardStats, 0);
        int flushSuit = -1;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] == 0) continue;

            int rank = cards[i] & 0x0F;
            int suit = cards[i] >> 4;
            int rankBit = 1 << rank;
            // Bit 1 lets A-2-3-4-5 show up as five consecutive bits 1–5.
            if (rank == 14) rankBit |= 2; // ace also counts as low

            cardStats[0 + suit] |= rankBit;

            int rankCount = ++cardStats[8 + rank];
            int suitCount = ++cardStats[4 + suit];
            cardStats[0x17] |= rankBit;
            cardStats[0x17 + rankCount] |= rankBit;

            // Seven cards allow at most one suit to reach five.
            if (suitCount == 5) flushSuit = suit;
        }

        // The shift found is the lowest rank: ten to ace gives 10, the wheel gives 1.
        int straightTop = findPattern(cardStats[24], 31, 31);
        int straightFlushTop = -1;
        if (flushSuit != -1) {
            straightFlushTop = findPattern(cardStats[0 + flushSuit], 31, 31);
        }


        if (straightFlushTop != -1) { // straight flush
            copyCards(cards, out, 0, 31 << straightFlushTop, flushSuit, false);
            // Top card is the lowest rank plus 4: wheel 1 + 4 = 5, ace-high 10 + 4 = 14.
            straightFlushTop += 4;
            return (straightFlushTop << 20) + ((straightFlushTop == 14) ? 0x0B000000 : 0x0A000000);
        } else if (flushSuit != -1) { // flush
            // A flush keeps the five highest ranks of that suit, packed 4 bits each.
            return 0x07000000 + (copyCards(cards, out, 0, 32764, flushSuit, false) << 4);
        } else if (straightTop != -1) { // straight
            copyCards(cards, out, 0, 31 << straightTop, -1, false);
            straightTop += 4;
            return ((straightTop) << 20) + 0x06000000;
        }

        int quadRank = findPattern(cardStats[0x1b], 31, 1);
        int tripsRank = findPattern(cardStats[0x1a], 31, 1);
        int pairRank = findPattern(cardStats[0x19], 31, 1);
        // 0x7FFC drops the ace-low bit, so a pair of aces, setting bits 1 and 14, is not found
        // again as a second pair; the search starts just below the first pair.
        int secondPairRank = findPattern(cardStats[0x19] & 0x7FFC, pairRank - 1, 1);

        if (quadRank != -1) { // four of a kind
            copyCards(cards, out, 0, 1 << quadRank, -1, true);
            return (quadRank << 20) + (addKickers(cards, out, 4, 1 << quadRank, 1) << 16) + 0x09000000;
        } else if (tripsRank != -1) { // three of a kind or full house
            // Trip ranks also appear among pairs: nines three times and fours twice give pairRank
            // 9, so the fours become the full-house pair. Two sets of trips also make a full
            // house, the lower one supplying two cards since out holds five.
            int fullHousePair = pairRank != tripsRank ? pairRank : secondPairRank;
            int score = tripsRank << 20;
            copyCards(cards, out, 0, 1 << tripsRank, -1, true);
            if (fullHousePair != -1) {
                copyCards(cards, out, 3, 1 << fullHousePair, -1, true);
                return score + (fullHousePair << 16) + 0x08000000; // full house
            }
            // Two kickers occupy bits 12–19.
            return score + (addKickers(cards, out, 3, 1 << tripsRank, 2) << 12)
                    + 0x05000000; // three of a kind
        } else if (pairRank != -1) { // pair or two pair
            int score = pairRank << 20;
            copyCards(cards, out, 0, 1 << pairRank, -1, true);
            if (secondPairRank != -1) {
                copyCards(cards, out, 2, 1 << secondPairRank, -1, true);
                return score + (secondPairRank << 16)
                        + (addKickers(cards, out, 4, (1 << pairRank) + (1 << secondPairRank), 1) << 12)
                        + 0x04000000; // two pair
            }
            // Three kickers occupy bits 8–19.
            return score + (addKickers(cards, out, 2, 1 << pairRank, 3) << 8)
                    + 0x03000000; // pair
        }
        // High card: five ranks at bits 4–23.
        return 0x02000000 + (addKickers(cards, out, 0, 0, 5) << 4);
    }

    // Adds up to 'count' of the highest ranks not in usedMask to out as
    // kickers. Returns those ranks packed 4 bits each.
    private static final int addKickers(byte[] cards, byte[] out, int offset, int usedMask, int count) {
        // Ranks seen at least once, with the ace-low bit and bit 0 removed.
        int availableMask = cardStats[0x18] & 0x7FFC;
        int sum = 0;

        while (--count >= 0) {
            // Shifted even when no rank is found, so missing kickers count as 0 and the packing
            // width stays fixed: only an ace and a king pack as 0xED000.
            sum <<= 4;

            int start = 31;
            int rank = -1;
            do {
                // Steps down past ranks already used until an unused one, or none, is found.
                start = (rank = findPattern(availableMask, start, 1)) - 1;
            } while (rank >= 0 && ((usedMask >> rank) & 1) == 1);

            if (rank != -1) {
                int bit = 1 << rank;
                copyCards(cards, out, offset++, bit, -1, false);
                usedMask |= bit;
                sum += rank;
            }
        }
        return sum;
    }

    // Returns the highest shift (at most start) at which pattern appears in
    // mask, or -1 if there is none.
    public static final int findPattern(int mask, int start, int pattern) {
        // width is the bit length of pattern: 31 gives 5, 1 gives 1. The search starts no higher
        // than 32 - width so the window stays within the int.
        int width = 1;
        while (pattern > 1 << width) {
            width++;
        }
        int fullMask = (1 << width) - 1;

        for (int i = Util.min(start, 32 - width); i >= 0; i--) {
            if ((mask & (fullMask << i)) == pattern << i) return i;
        }

        return -1;
    }

    // Copies cards whose rank is in rankMask to out from offset, highest
    // rank first and, if suitFilter >= 0, of that suit only. Without 'all'
    // only one card per rank is taken. Returns the ranks packed 4 bits each.
    private static final int copyCards(byte[] cards, byte[] out, int offset, int rankMask, int suitFilter, boolean all) {
        int result = 0;
        // Stops once out is full; i = 1 is the ace's low position and is looked up as rank 14, so
        // a wheel copies 5, 4, 3, 2, then the ace.
        for (int i = 14; i > 0 && offset < out.length; i--) {
            int rank = i;
            if ((1 << rank & rankMask) == 0) continue;

            if (rank == 1) rank = 14;
            for (int j = 0; j < cards.length && offset < out.length; j++) {
                int cardRank = cards[j] & 0x0F;
                int suit = cards[j] >> 4;
                if (cardRank != rank || (suitFilter >= 0 && suit != suitFilter)) continue;

                out[offset++] = cards[j];
                // Ranks are packed in copy order, highest first.
                result = (result << 4) + rank;
                if (!all) break;
            }
        }
        return result;
    }

    // Builds the hint text for a live seat, or null.
    public final String describeHand(int seat) {
        byte[] cards = new byte[7];

        // Null outside betting rounds, for seat -1, or for a seat that is not live.
        if (!inPhase() || seat == -1) return null;

        readCards(seat, cards);

        if (!isLive(seat)) return null;

        // owed and the raise minimum come from the seat to act, not from seat.
        int owed = amountOwed();
        int minimum = minRaise();

        int equity = equity(cards);
        int winChance = equity / 100;
        // With nothing owed, the minimum raise is the divisor instead.
        int potOdds = Util.toFixed(pot) / ((owed == 0) ? minimum : owed);
        int value = Util.mulFixed(winChance, potOdds);
        int level = 0;

        // value picks one of five rating texts, baseTexts[2] to baseTexts[6].
        if (value < 6144) level = 0;
        else if (value < 12288) level = 1;
        else if (value < 24576) level = 2;
        else if (value < 81920) level = 3;
        else level = 4;

        String s = "";
        // The odds part is added only from phase 3 and only when something is owed.
        if (phase >= 3 && owed > 0) {
            s = Resources.format(MissionScreen.baseTexts[1],
                    new String[]{Integer.toString((owed > 0) ? owed : minimum),
                            formatRating(potOdds), MissionScreen.baseTexts[level + 2],
                            Util.formatFixed(value, 2)});
        }

        int shown = Util.fromFixed(equity);
        // A positive equity is never shown as 0.
        if (shown == 0 && equity > 0) shown = 1;

        return Resources.format(MissionScreen.baseTexts[0],
                new String[]{Integer.toString(shown), s});
    }

    // Text with the level and the current blinds.
    public final String describe() {
        String s = "";
        // The doubling period text is added only when blinds double on a schedule.
        if (MissionScreen.blindPeriod > 0) {
            s = Resources.format(MissionScreen.texts[50],
                    new String[]{Integer.toString(MissionScreen.blindPeriod)});
        }
        return Resources.format(MissionScreen.texts[49],
                new String[]{MissionScreen.texts[MissionScreen.gameVariant + 63], Integer.toString(
                        blinds[0]), Integer.toString(blinds[1]), s});
    }

    private static String formatRating(int rating) {
        int decimals = 2;
        // Larger ratings get fewer decimals: 2 below 0x4000, 1 below 0x14000, none above.
        if (rating >= 0x14000) decimals = 0;
        else if (rating >= 0x4000) decimals = 1;
        return Resources.format(Resources.getString(0xB1),
                new String[]{Util.formatFixed(rating, decimals)});
    }

    // Estimates the share won by the given cards over 500 random deals
    // against the other live seats. Returns a percentage shifted left by 8.
    public final int equity(byte[] cards) {
        // Known cards are the leading non-zero entries; the rest are drawn in each trial.
        int len = 0;

        while (len < cards.length && cards[len] != 0) {
            len++;
        }

        // Seeding from the two hole cards makes repeated calls with the same cards and state give
        // the same estimate; the value taken here reseeds the source at the end so the fixed seed
        // does not carry over.
        int seed = Rng.nextInt();

        Rng.random.setSeed((cards[0] << 8) + cards[1]);

        // the deck without the known cards
        byte[] unseen = new byte[deck.length - len];
        // unseen must receive exactly 52 - len cards, so every known card has to appear in the
        // deck once.
        for (int src = 0, count = 0; src < deck.length; src++) {
            int found = 0;
            for (int j = 0; j < len; j++) {
                if (deck[src] == cards[j]) {
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                unseen[count++] = deck[src];
            }
        }

        byte[] ownPair = new byte[2];
        System.arraycopy(cards, 0, ownPair, 0, 2);

        byte[] hand = new byte[cards.length];
        System.arraycopy(cards, 0, hand, 0, cards.length);

        int players = countLive();
        int[] shares = new int[players];
        int[] results = new int[players];

        // Each trial shuffles the unseen cards, completes the board from their front and gives
        // each opponent the next two.
        for (int i = 0; i < 500; i++) {
            Util.shuffle(unseen, Rng.random);
            int pos = 0;
            for (int k = len; k < hand.length; k++) {
                hand[k] = unseen[pos++];
            }

            int best = 0;
            int ties = 0;
            // Seat 0 is the caller's hand; only countLive() seats are simulated, sharing the board
            // with hole slots swapped in.
            for (int seat = 0; seat < players; seat++) {
                if (seat == 0) {
                    System.arraycopy(ownPair, 0, hand, 0, 2);
                } else {
                    System.arraycopy(unseen, pos, hand, 0, 2);
                    pos += 2;
                }

                results[seat] = evaluate(hand);

                if (results[seat] == best) {
                    ties++;
                } else if (results[seat] > best) {
                    ties = 1;
                    best = results[seat];
                }
            }

            for (int seat = 0; seat < players; seat++) {
                if (results[seat] == best) {
                    // A win is worth 32, split among tied best hands: a two-way tie gives 16 each,
                    // a three-way tie 10 by integer division.
                    shares[seat] += 32 / ties;
                }
            }
        }

        Rng.random.setSeed(seed);

        // Winning every trial alone gives 500 × 32 = 16000 and 100 × 16000 / 500 = 3200, then
        // shifted left by 8.
        return 100 * shares[0] / 500 << 8;
    }
}
