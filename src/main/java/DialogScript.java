/**
 * Steps through a table-driven script for variant 60, 61 or 62, whose int matrix supplies a header
 * (entry count, game variant, starting chips, blind), name indices, the script and one row per
 * entry. A caller passes a state bit mask to advance, which tests only the next script entry. A
 * match either queues text lines read by getText, ends the script, switches the listener's mode,
 * replaces the flag bits or stores a command for takeCommand. setListener must come first if the
 * script holds mode-switch entries.
 */
public final class DialogScript {

    public int entryCount;
    public int gameVariant;
    public int startChips;
    public int blind;
    public int[] nameIndices;
    public String[] names;
    public int[][] entryData;
    public byte[] data;
    private int[][] table;
    private int[] script;
    private int scriptIndex;
    private String[] lineTexts;
    private String[] currentLines;
    private int lineIndex;
    public boolean finished;
    private int variant;
    /**
     * Bit set read by hasFlag; 7 leaves bits 0, 1 and 2 on until a script command replaces it.
     */
    private int flags;
    /**
     * Zero means no command; a stored command keeps its negative script value, which can only be
     * -513.
     */
    private int pendingCommand;
    private FishBoard listener;

    public DialogScript(int variant) {
        this.variant = variant;

        switch (this.variant) {
            case 60:
                this.table = MissionScreen.loadIntMatrix(1);
                this.data = MissionScreen.loadByteArray(2);
                this.script = this.table[2];
                this.lineTexts = MissionScreen.loadStringArray(3);
                break;
            case 61:
                this.table = MissionScreen.loadIntMatrix(4);
                this.data = MissionScreen.loadByteArray(5);
                this.script = this.table[2];
                this.lineTexts = MissionScreen.loadStringArray(6);
                break;
            case 62:
                this.table = MissionScreen.loadIntMatrix(7);
                this.data = MissionScreen.loadByteArray(8);
                this.script = this.table[2];
                this.lineTexts = MissionScreen.loadStringArray(9);
        }

        this.entryCount = this.table[0][0];
        this.gameVariant = this.table[0][1];
        this.startChips = this.table[0][2];
        this.blind = this.table[0][3];
        this.nameIndices = this.table[1];
        this.entryData = new int[this.entryCount][];

        for (int i = 0; i < this.entryCount; ++i) {
            // An empty row leaves that entryData slot null.
            if (this.table[3 + i].length > 0) {
                this.entryData[i] = this.table[3 + i];
            }
        }

        this.flags = 7;
        this.pendingCommand = 0;
       buildNames();
    }

    /**
     * Also has the board show all cards; advance calls the listener on actions -2 and -3, so it
     * must be set before those entries run.
     */
    public final void setListener(FishBoard listener) {
        this.listener = listener;
        this.listener.setShowAllCards(true);
    }

    private void buildNames() {
        this.names = new String[this.entryCount];

        for (int i = 0; i < this.entryCount; ++i) {
            if (this.nameIndices[i] == 16) {
                this.names[i] = MissionScreen.texts[27];
            } else {
                this.names[i] = MissionScreen.texts[11 + this.nameIndices[i]];
                int idx = 0;

                // Only the part before the first space is kept, so a two-word name keeps its first
                // word.
                if ((idx = this.names[i].indexOf(32)) != -1) {
                    this.names[i] = this.names[i].substring(0, idx);
                }
            }
        }
    }

    // Each script entry is three ints: mask, expected value, and a text index or a negative command
    public final void advance(int state) {
        int offset = this.scriptIndex * 3;
        // Cleared on every call, so lines from an earlier match are dropped even when this entry
        // does not match.
        this.currentLines = null;

        // For entry {4, 4, 7}, a state of 6 gives 6 & 4 = 4, a match, so text 7 is split at ##
        // into lines; an unmatched entry waits for a later call.
        if (offset < this.script.length && (state & this.script[0 + offset]) == this.script[1 + offset]) {
            int action = this.script[2 + offset];
            ++this.scriptIndex;

            if (action >= 0 && action < this.lineTexts.length) {
                this.currentLines = Util.split(this.lineTexts[action], "##");
                this.lineIndex = 0;
            } else if (action == -1) {
                this.finished = true;
            } else if (action == -2) {
                this.listener.setMode(5);
            } else if (action == -3) {
                this.listener.setMode(0);
            } else {
                int command = -action;

                // The command's second byte picks the group: action -261 gives 261, which is
                // 0x105, so flags become 5 and bits 0 and 2 are on.
                switch (command & 65280) {
                    case 256:
                        this.flags = command & 255;
                        break;
                    case 512:
                        if (action == -513) {
                            this.pendingCommand = action;
                        }
                }
            }
        }
    }

    public final boolean hasFlag(int bitIndex) {
        return (this.flags & 1 << bitIndex) != 0;
    }

    public final String getText() {
        // Returns the next queued line and steps past it, or null once all lines are read.
        return this.hasMoreLines() ? this.currentLines[this.lineIndex++] : null;
    }

    public final boolean hasMoreLines() {
        return this.currentLines != null && this.lineIndex < this.currentLines.length;
    }

    public final boolean isAtFirstLine() {
        return this.lineIndex == 0;
    }

    public final boolean hasCommand() {
        return this.pendingCommand != 0;
    }

    public final int takeCommand() {
        // Returns the stored command and clears it, so each command is taken once; 0 means none.
        int command = this.pendingCommand;
        this.pendingCommand = 0;
        return command;
    }
}
