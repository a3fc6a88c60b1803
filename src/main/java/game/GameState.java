/*
 * Models the player hero as an Actor: its progress (level in stats[0], experience, money, play
 * time), its equipment, bag and pet tables, and its per-tick combat state machine. Each tick
 * updateState counts down buff timers and regeneration, turns key input into actionState through
 * advanceKeySequences and updateActionState, and then switches on the current state in attrs[3] to
 * move, call resolveAttack or request a new state. setState checks every request, chaining combo
 * steps and testing skill unlock, cooldown and MP, and ends with refreshSprite and a speed update.
 * render draws the hero and its HUD overlays, and it performs the level-up once experience reaches
 * the threshold that recomputeStats derives from the growth tables. The timers, hit position,
 * scroll offset and stateTimer are static, so every instance shares them.
 */
package game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameState extends Actor
{
    /**
     * When true, the next out-of-town render clears it and draws comboCounter / 50 as digit
     * particles, provided that value is nonzero.
     */
    static boolean needScoreShow;

    /**
     * setState sets this true when it enters state 12, 13 or 14 from a different state. It sets it
     * false for combo states and for most other states, and states 11 and 21 leave it unchanged.
     */
    static boolean inCombat;

    /**
     * Set by a critical hit in resolveAttack. render then adds flash layers 5 and 6 at hitX and
     * hitY and shakes the screen, but only once layer 5 is free, and clears it.
     */
    private static boolean hitFlash;

    /**
     * Left edge of the sky strip in scrollBackground. It decreases by dx on each call and jumps
     * forward by one image width when two widths no longer reach x 400.
     */
    private static int scrollOffset;

    /**
     * Reset to 0 at a level-up. render ends the level-up pause only when this is nonzero, so the
     * pause lasts at least one more render after the effect starts.
     */
    private static int frameCounter;

    /**
     * hitX and hitY hold the position of the last enemy that resolveAttack damaged. The crit flash
     * in render is placed there.
     */
    private static int hitX;

    private static int hitY;

    /**
     * Combo steps in order, indexed by comboIndex: 0 gives 5, 1 gives 6, 2 gives 7, 3 gives 42 and
     * 4 gives 43. This matches the chain in setState and the comboIndex values it assigns.
     */
    private static short[] comboStates = new short[]{5, 6, 7, 42, 43};

    /**
     * Animation index per state, read by refreshSprite with the state as the row. Rows 6 and 7
     * give 40 and 41, rows 40 and 41 give 0, and rows 42 and 43 give 6 and 7. refreshSprite
     * handles states 100 and 33 before it indexes, so 100 never reaches these 44 rows.
     */
    private static short[][] stateAnimTable = new short[][]{{0}, {1}, {2}, {3}, {4}, {5}, {40}, {41}, {8}, {9}, {10}, {11}, {12}, {13}, {14}, {15}, {16}, {17}, {18}, {19}, {20}, {21}, {22}, {23}, {24}, {25}, {26}, {27}, {28}, {29}, {30}, {31}, {32}, {33}, {34}, {35}, {36}, {37}, {38}, {39}, {0}, {0}, {6}, {7}};

    /**
     * -1 means idle. setState loads 40 and updateState decrements it while it is at least 0, and
     * isTargetable stays false while it is above 0, so for 40 ticks.
     */
    private static int stateTimer = -1;

    // column indexes of autoSkillTable
    private static int SLOT_STATE = 0;

    private static int SLOT_PRIORITY = 1;

    private static int SLOT_COUNTER = 2;

    private static int SLOT_FLAG = 3;

    private static int SLOT_EFFECT = 4;

    private static int SLOT_PERIOD = 5;

    /**
     * Amount added on every tick while a timer is active. Slot 0 adds to stats[2], slot 4 adds to
     * stats[4], and slot 1 adds to stats[4] once when fastCharge is false.
     */
    private static int[] tickGains = new int[7];

    /**
     * Remaining milliseconds for each of the seven timer slots. updateState subtracts 50 per tick,
     * and slots 2 to 6 are the buffs that drawBuffIcons shows.
     */
    private static int[] timerMs = new int[7];

    /**
     * Whether each timer slot is running. clearTimer reverts a buff only when its flag is still
     * set.
     */
    private static boolean[] timerActive = new boolean[7];

    /**
     * equipItem returns 0, 1 or 3, and that value indexes this array.
     */
    public static final String[] equipMessages = new String[]{"\u88c5\u5907\u6210\u529f", "\u7b49\u7ea7\u4e0d\u591f", "\u8fd9\u662f\u5176\u4ed6\u804c\u4e1a\u7684\u88c5\u5907", "\u8fd9\u4ef6\u88c5\u5907\u4f60\u5df2\u7ecf\u7a7f\u4e0a\u4e86"};

    /**
     * Indexed by consumeItem's result, which is 0 on success, 1 when the item is missing, 2 when
     * MP is full and 3 when no one needs healing.
     */
    public static final String[] useMessages = new String[]{"\u4f7f\u7528\u6210\u529f!", "\u6ca1\u6709\u6b64\u7269\u54c1!", "\u4f53\u529b\u503c\u5df2\u6ee1!", "\u751f\u547d\u503c\u5df2\u6ee1!"};

    /**
     * Town walk animations: updateState uses entry 0 for actionState 1, entry 1 for 2, and entry 2
     * for both 3 and 4.
     */
    private static short[] townWalkAnims = new short[]{2, 1, 0, 0, 2, 1, 0, 0};

    /**
     * Scene ids tested by isShopScene. In those scenes the hero is pushed in direction 1 on every
     * tick and touches contact actors.
     */
    private static byte[] shopScenes = new byte[]{1, 2, 3};

    /**
     * Reset to 0 at each level-up, so any excess above nextLevelExperience is lost.
     */
    public int experience;

    /**
     * Within this class it only chooses the town sprite in setTownMode. The combat level is
     * stats[0].
     */
    public short level;

    /**
     * Written by recomputeStats from row 11 of the growth curve for the current stats[0].
     */
    public int nextLevelExperience;

    int health;

    /**
     * Summed from each damage value in takeHit and zeroed by resetStageRecords.
     */
    int totalDamage;

    /**
     * Highest bonus level (comboCounter / 50) seen in updateState since the last
     * resetStageRecords.
     */
    int maxCombo;

    /**
     * True while the level-up effect holds Actor.globalPause. render clears both once layer 0 has
     * finished.
     */
    boolean showingAnim;

    public boolean inTown;

    /**
     * Recomputed on each out-of-town tick. It is true only when nextDir is the exact opposite of
     * the current direction attrs[15].
     */
    private boolean reversing;

    /**
     * Kept beside stats[10], which is capped at 32767, so the amount can exceed what a short
     * holds.
     */
    public int money;

    /**
     * Increased by CGame.frameTime on every render, in town as well.
     */
    public int playTime;

    /**
     * Result of updateActionState: 0 for nothing, 1 to 4 for the held direction keys, or the
     * SLOT_EFFECT of a completed autoSkillTable row. The state switch in updateState reads it.
     */
    private int actionState;

    /**
     * True while particle layer 5 is still playing. It keeps a pending crit flash from starting on
     * top of the previous one.
     */
    private boolean animPlaying;

    /**
     * Position in comboStates for the current or next combo step.
     */
    private int comboIndex;

    private boolean effectPlaying;

    /**
     * Counts ticks and gains 50 per landed hit, so comboCounter / 50 is the bonus level. Each tick
     * adds 1, and a remainder of 49 resets it to 0, so 49 ticks without a hit clear it: 100 rises
     * to 149 and then becomes 0.
     */
    private int comboCounter;

    public int[] achievementProgress;

    public boolean[] achievementsUnlocked;

    public boolean[] achievementRewardsApplied;

    /**
     * Serial numbers stored as strings. addPetName skips duplicates.
     */
    private Vector petNames;

    /**
     * Four skill slots that initState builds from WaveData.classSkills for the class in stats[20].
     */
    Slot[] skills;

    /**
     * Twelve totals: growth curve plus worn pieces plus passive skills plus bonusStats.
     * recomputeStats replaces the array on every call.
     */
    public short[] finalStats;

    /**
     * Permanent additions from instant items at stat indexes 4 to 11. recomputeStats adds them to
     * finalStats.
     */
    public short[] bonusStats;

    /**
     * Ticks toward the next MP regeneration. updateState adds one per tick and takes 20 away when
     * it pays out.
     */
    private int regenTicks = 0;

    /**
     * Ticks since the last setState. Combo chaining in setState needs fewer than 20.
     */
    private int idleCounter = 0;

    /**
     * Set when resolveAttack damages something. While true, updateState does not advance the frame
     * at a frame end, and state 9 switches to state 10.
     */
    private boolean hitLanded = false;

    /**
     * Attack presses collected during a combo state. When the animation ends, each one moves
     * comboIndex on by one step.
     */
    private int queuedAttacks = 0;

    private boolean fastCharge = true;

    /**
     * Starts at 49 so nothing is drawn. A landed hit sets it to 0, and render then draws and
     * refills the bar for 49 frames until 49 % 50 stops it.
     */
    public int attackGauge = 49;

    /**
     * One key-mask sequence per autoSkillTable row, with each mask passed to KeyState.isHeld. Row
     * 0 is empty because that row is disabled, and rows 7 and 8 need the same mask on two
     * successive steps.
     */
    public int[][] keySequences = new int[][]{{}, {32}, {128}, {2048}, {8192}, {262656}, {262656}, {260, 260}, {1032, 1032}};

    /**
     * Columns follow the SLOT_* indexes: step (-2 disabled, -1 sequence complete, otherwise the
     * index of the next key in keySequences), priority, tick counter, hold flag, resulting
     * actionState, and the reset period in ticks.
     */
    private int[][] autoSkillTable = new int[][]{{-2, -1, 0, 1, 0, 1}, {0, 1, 0, 0, 19, 6}, {0, 1, 0, 0, 29, 6}, {0, 1, 0, 0, 21, 6}, {0, 1, 0, 0, 22, 6}, {0, 2, 0, 0, 18, 1}, {0, 2, 0, 1, 18, 1}, {0, 1, 0, 1, 11, 6}, {0, 1, 0, 1, 12, 6}};

    /**
     * Index in CGame.actors of an actor bound to the hero. takeHit puts that actor in state 1 and
     * clears this to -1.
     */
    int targetIndex = -1;

    /**
     * Row is the timer slot minus 2. It holds what each buff added, so clearTimer can subtract
     * exactly that amount.
     */
    private int[][] buffAmounts = new int[5][2];

    /**
     * Equipment keyed by String.valueOf(key). Worn pieces stay here and are referenced from
     * stats[22] to stats[26].
     */
    public Hashtable itemsByKey;

    /**
     * Consumables and other items keyed by String.valueOf(key). data[2] is the stack count, and
     * the entry is removed when it falls to 0 or below.
     */
    public Hashtable bagItems;

    /**
     * At most six pets, keyed by their petId as a string.
     */
    public Hashtable petsByKey;

    /**
     * The pet that follows the hero. It can add crit chance at low health and is healed together
     * with the hero.
     */
    public ObjectList assistPet;

    /**
     * Starts at 1. addPet sets petId to petSerial + 7, so the first pet gets id 8.
     */
    public int petSerial;

    /** The worn pieces by slot 0..4, filled by prepareSave for the save record. */
    public Item[] equips;

    /** Ticks spent out of town since the last stage result (GameUi frame 17 shows it in seconds). */
    public int stageTicks;

    /**
     * Creates the empty tables. stats is allocated later by initState, so the stat-based methods
     * need initState to have run first.
     */
    public GameState()
    {
        this.equips = new Item[5];
        this.achievementProgress = new int[5];
        this.achievementsUnlocked = new boolean[9];
        this.achievementRewardsApplied = new boolean[9];
        this.petNames = new Vector();
        this.skills = new Slot[4];
        this.finalStats = new short[12];
        this.bonusStats = new short[12];
        this.itemsByKey = new Hashtable();
        this.bagItems = new Hashtable();
        this.petsByKey = new Hashtable(7);
        this.assistPet = null;
        this.petSerial = 1;
    }

    /**
     * Copies the hero's sprite id attrs[6] into CGame.heroSprite, which initState and setTownMode
     * restore later. A null hero returns null and changes nothing.
     */
    public static GameState setActiveHero(GameState hero)
    {
        if (hero == null)
        {
            return null;
        }
        else
        {
            CGame.heroSprite = (byte) hero.attrs[6];
            return hero;
        }
    }

    /**
     * Checks each actor in CGame.contactActors for overlap with the hero's body. A JumpScene
     * applies on every call while they overlap. A SummonerUnit fires once, because triggered is
     * then set: it enters state 6, the hero enters state 23 and takeHit deals 50 plus the
     * summoner's stats[6] minus the hero's stats[7].
     */
    private static void touchContactActors(GameState hero)
    {
        for (int i = 0; i < CGame.contactActors.size(); ++i)
        {
            Actor actor = (Actor) CGame.contactActors.elementAt(i);
            short[] body = hero.getBodyRect();
            short[] box = new short[4];
            // getBodyRect must have at most 4 entries, or arraycopy into the 4-element copy throws.
            System.arraycopy(body, 0, box, 0, body.length);

            if (GameMath.rectsOverlap(box, actor.getBodyRect()))
            {
                if (actor instanceof JumpScene)
                {
                    ((JumpScene) actor).apply(hero);
                }

                if (actor instanceof SummonerUnit)
                {
                    SummonerUnit summoner = (SummonerUnit) actor;

                    if (!summoner.triggered)
                    {
                        summoner.setState((short) 6);
                        hero.setState((short) 23);
                        hero.takeHit(summoner, 50);
                        summoner.triggered = true;
                    }
                }
            }
        }
    }

    /**
     * Draws the active buffs of slots 2 to 6 as 16-pixel icons in a row, starting at x 160 and y
     * 20, with no gaps between them. Slot s uses the source column (s - 2) * 16. With 5000 ms or
     * less left, an icon is shown only while timerMs % 250 < 125: at 4300 ms the remainder is 50,
     * so it is drawn.
     */
    public static void drawBuffIcons(Graphics graphics)
    {
        int count = 0;

        for (int slot = 2; slot <= 6; ++slot)
        {
            if (timerActive[slot] && (timerMs[slot] > 5000 || timerMs[slot] % 250 < 125))
            {
                graphics.drawRegion(CGame.buffIcons, (slot - 2) * 16, 0, 16, 16, 0, (count << 4) + 160, 20, 20);
                ++count;
            }
        }
    }

    /**
     * Draws two columns of the sky, each with the image on top and its 180-degree rotated copy
     * (transform 3) below it. The columns start at scrollOffset and one image width to its right,
     * and the offset moves by dx on each call.
     */
    public static void scrollBackground(Graphics graphics, int dx)
    {
        scrollOffset -= dx;

        if (scrollOffset + (CGame.skyImage.getWidth() << 1) < 400)
        {
            scrollOffset += CGame.skyImage.getWidth();
        }

        graphics.drawImage(CGame.skyImage, scrollOffset, 0, 0);
        graphics.drawRegion(CGame.skyImage, 0, 0, CGame.skyImage.getWidth(), CGame.skyImage.getHeight(), 3, scrollOffset, CGame.skyImage.getHeight(), 0);
        graphics.drawImage(CGame.skyImage, scrollOffset + CGame.skyImage.getWidth(), 0, 0);
        graphics.drawRegion(CGame.skyImage, 0, 0, CGame.skyImage.getWidth(), CGame.skyImage.getHeight(), 3, scrollOffset + CGame.skyImage.getWidth(), CGame.skyImage.getHeight(), 0);
    }

    private boolean unequip(Item item)
    {
        // Takes the item's key and leaves the work to unequipByKey.
        return this.unequipByKey(item.getKey());
    }

    private static boolean isComboState(short state)
    {
        // Tests the same five values that comboStates lists.
        return state == 5 || state == 6 || state == 7 || state == 42 || state == 43;
    }

    /**
     * Clears the slot first, so an active buff in that slot is reverted through its old
     * buffAmounts before the new one starts. consumeItem relies on this by writing the new amounts
     * only after this call. The time is in seconds: 30 gives 30000 ms, or 600 ticks of 50 ms.
     */
    private void startTimer(int slot, int seconds, int tickGain, boolean useFlag)
    {
        this.clearTimer(slot);
        timerMs[slot] = seconds * 1000;
        tickGains[slot] = tickGain;
        timerActive[slot] = true;
    }

    /** Adds amount (negative to spend) to MP, without a message. */
    public final void spendMp(int amount)
    {
        this.spendMp(amount, false);
    }

    /**
     * A positive amount raises stats[4] and a negative one lowers it. clampStats then bounds the
     * result, and show adds a type 1 log entry with the signed amount.
     */
    private void spendMp(int amount, boolean show)
    {
        this.stats[4] = (short) (this.stats[4] + amount);

        if (show)
        {
            CGame.messages.addElement(new LogEntry(1, amount));
        }

        this.clampStats();
    }

    /**
     * Maps item types 0 to 4 to equip slots stats[22] to stats[26]. The matching stats[27] to
     * stats[31] holds the piece's data[4]. Both are cleared, the stats are recomputed in mode 1,
     * which keeps the current health and MP, and the item is marked not worn. The key must be
     * present in itemsByKey.
     */
    private boolean unequipByKey(int key)
    {
        Item item = (Item) this.itemsByKey.get(String.valueOf(key));
        int index;

        switch (item.getType())
        {
            case 0:
                index = 22;
                break;

            case 1:
                index = 23;
                break;

            case 2:
                index = 24;
                break;

            case 3:
                index = 25;
                break;

            case 4:
                index = 26;
                break;

            default:
                index = -1;
                break;
        }

        this.stats[index] = -1;
        this.stats[index + 5] = 0;
        this.recomputeStats((byte) 1);
        item.data[6] = 0;
        return true;
    }

    public static boolean isShopScene()
    {
        // Linear search over the three shop scene ids.
        for (int i = 0; i < shopScenes.length; ++i)
        {
            if (CGame.sceneId == shopScenes[i])
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Row -1 resets every row. Disabled rows (step -2) are never touched, so row 0 stays disabled.
     * A reset puts the step back to the first key and zeroes the tick counter.
     */
    private void resetSequence(int row)
    {
        if (row == -1)
        {
            for (int i = 0; i < this.autoSkillTable.length; ++i)
            {
                if (this.autoSkillTable[i][SLOT_STATE] != -2)
                {
                    this.autoSkillTable[i][SLOT_STATE] = 0;
                    this.autoSkillTable[i][SLOT_COUNTER] = 0;
                }
            }
        }
        else if (this.autoSkillTable[row][SLOT_STATE] != -2)
        {
            this.autoSkillTable[row][SLOT_STATE] = 0;
            this.autoSkillTable[row][SLOT_COUNTER] = 0;
        }
    }

    /**
     * Undoes a buff only if its timer is running, so a second call does nothing. Slots 0, 1 and 4
     * are only switched off. Slot 5 restores a cooldown length of 250 on all four skills.
     */
    private void clearTimer(int slot)
    {
        if (timerActive[slot])
        {
            timerActive[slot] = false;

            switch (slot)
            {

                case 6:
                    int index = slot - 2;
                    this.stats[7] = (short) (this.stats[7] - this.buffAmounts[index][0]);
                    this.stats[8] = (short) (this.stats[8] - this.buffAmounts[index][1]);
                    break;

                case 3:
                    // Undoes the percentage raise by dividing. With defense 80 and a 25 percent
                    // buff, it rose to 80 + 25 * 80 / 100 = 100, and 100 * 100 / 125 gives back
                    // 80.
                    this.stats[7] = (short) (this.stats[7] * 100 / (this.buffAmounts[slot - 2][0] + 100));
                    break;

                case 2:
                    index = slot - 2;
                    this.stats[6] = (short) (this.stats[6] - this.buffAmounts[index][0]);
                    this.stats[1] = (short) (this.stats[1] - this.buffAmounts[index][1]);
                    break;

                case 5:
                    index = slot - 2;

                    for (int i = 0; i < 4; ++i)
                    {
                        this.skills[i].setCooldownLength(250);
                    }

                    this.stats[7] = (short) (this.stats[7] - this.buffAmounts[index][0]);
                    break;
            }
        }
    }

    /**
     * Works only in CGame.state 4 and gives 0 otherwise. Held direction keys come first, in a
     * fixed order, and 3 and 4 are skipped in shop scenes. Completed key sequences then override
     * them: the first loop compares against row 0, whose priority is -1, so any completed row
     * replaces a direction key.
     */
    private void updateActionState()
    {
        if (CGame.state != 4)
        {
            this.actionState = 0;
        }
        else
        {
            this.actionState = 0;

            if (KeyState.isHeld(65))
            {
                this.actionState = 1;
            }
            else if (KeyState.isHeld(4098))
            {
                this.actionState = 2;
            }
            else if (KeyState.isHeld(260) && !isShopScene())
            {
                this.actionState = 3;
            }
            else if (KeyState.isHeld(1032) && !isShopScene())
            {
                this.actionState = 4;
            }

            // Row of the completed sequence that currently owns actionState. It starts at the
            // disabled row 0 with priority -1.
            int last = 0;

            for (int i = 0; i < this.autoSkillTable.length; ++i)
            {
                // Step -1 means advanceKeySequences saw the whole sequence this tick or earlier.
                if (this.autoSkillTable[i][SLOT_STATE] == -1 && !isShopScene())
                {
                    if (this.actionState == 0)
                    {
                        this.actionState = this.autoSkillTable[i][SLOT_EFFECT];

                        // A hold row (flag 1) whose last key is still held keeps step -1 and so
                        // fires again on the next tick. Any other completed row is reset after it
                        // fires once.
                        if (this.autoSkillTable[i][SLOT_FLAG] == 1 && KeyState.isHeld(this.keySequences[i][this.keySequences[i].length - 1]) && !isShopScene())
                        {
                            // Effect 18 from a held row is cancelled while CGame.interactEnabled
                            // is false.
                            if (!CGame.interactEnabled && this.autoSkillTable[i][SLOT_EFFECT] == 18 && !isShopScene())
                            {
                                this.actionState = 0;
                                this.resetSequence(i);
                                last = i;
                                continue;
                            }
                        }
                        else
                        {
                            if (!CGame.interactEnabled && this.autoSkillTable[i][SLOT_FLAG] == 1 && this.autoSkillTable[i][SLOT_EFFECT] == 18 && !isShopScene())
                            {
                                this.actionState = 0;
                            }

                            this.resetSequence(i);
                            last = i;
                            continue;
                        }
                    }
                    else
                    {
                        // A lower or equal priority row cannot take over, and the first of several
                        // equals wins.
                        if (this.autoSkillTable[i][SLOT_PRIORITY] <= this.autoSkillTable[last][SLOT_PRIORITY])
                        {
                            continue;
                        }

                        // The row being replaced loses its completed sequence.
                        this.resetSequence(last);
                        this.actionState = this.autoSkillTable[i][SLOT_EFFECT];

                        if (this.autoSkillTable[i][SLOT_FLAG] == 1 && KeyState.isHeld(this.keySequences[i][this.keySequences[i].length - 1]) && !isShopScene())
                        {
                            if (!CGame.interactEnabled && this.autoSkillTable[i][SLOT_EFFECT] == 18 && !isShopScene())
                            {
                                this.actionState = 0;
                                this.resetSequence(i);
                                last = i;
                                continue;
                            }
                        }
                        else
                        {
                            if (!CGame.interactEnabled && this.autoSkillTable[i][SLOT_FLAG] == 1 && this.autoSkillTable[i][SLOT_EFFECT] == 18)
                            {
                                this.actionState = 0;
                            }

                            this.resetSequence(i);
                            last = i;
                            continue;
                        }
                    }

                    last = i;
                }
                else if (this.autoSkillTable[i][SLOT_STATE] >= 0 && !isShopScene())
                {
                    ++this.autoSkillTable[i][SLOT_COUNTER];

                    if (this.autoSkillTable[i][SLOT_COUNTER] % this.autoSkillTable[i][SLOT_PERIOD] == 0)
                    {
                        this.resetSequence(i);
                    }
                }
            }
        }
    }

    /**
     * Called only when some key is pressed. Each enabled row either advances when its next mask is
     * held or resets, so one stray key breaks every partial sequence. A row whose step passes the
     * sequence length becomes -1 (complete), which updateActionState reads on the same tick.
     */
    private void advanceKeySequences()
    {
        for (int i = 0; i < this.autoSkillTable.length; ++i)
        {
            int state = this.autoSkillTable[i][SLOT_STATE];

            if (state >= 0)
            {
                if (KeyState.isHeld(this.keySequences[i][state]))
                {
                    ++this.autoSkillTable[i][SLOT_STATE];
                    this.autoSkillTable[i][SLOT_COUNTER] = 0;

                    if (this.autoSkillTable[i][SLOT_STATE] >= this.keySequences[i].length)
                    {
                        this.autoSkillTable[i][SLOT_STATE] = -1;
                    }
                }
                else
                {
                    this.resetSequence(i);
                }
            }
        }
    }

    /**
     * Resolves a hit only on a frame end that is also a hit frame. Combo steps 5 to 7 cost
     * stats[17] MP and state 12 costs skills[1]. When MP is short the hero enters state 8, but the
     * targets in range are still resolved. Enemies in the same lane whose body overlaps attackBox
     * can dodge or take damage, and then overlapping objects other than pets take damage.
     */
    private void resolveAttack()
    {
        if (this.atFrameEnd() && this.isHitFrame())
        {
            if (this.attrs[3] == 5 || this.attrs[3] == 6 || this.attrs[3] == 7)
            {
                if (this.stats[4] < this.stats[17])
                {
                    this.setState((short) 8);
                    CGame.messages.addElement(new LogEntry(9, -1));
                }
                else
                {
                    this.spendMp(-this.stats[17]);
                }
            }
            else if (this.attrs[3] == 12)
            {
                if (this.stats[4] < this.skills[1].getCost())
                {
                    this.setState((short) 8);
                    CGame.messages.addElement(new LogEntry(9, -1));
                }
                else
                {
                    this.spendMp(-this.skills[1].getCost());
                }
            }

            this.hitLanded = false;

            int i;

            for (i = 0; i < CGame.enemyCount; ++i)
            {
                Actor actor = CGame.actors[CGame.enemyIds[i]];

                if (actor != null && this.isSameLane(actor) && actor.isAlive() && actor.isTargetable() && GameMath.rectsOverlap(this.attackBox(), actor.getBodyRect()))
                {
                    // Enemies in states 4 to 8 dodge with a third of their stats[13] chance: 30
                    // becomes a 10 in 100 roll.
                    boolean flag = actor.attrs[3] == 4 || actor.attrs[3] == 5 || actor.attrs[3] == 6 || actor.attrs[3] == 7 || actor.attrs[3] == 8;
                    int ok;

                    if (flag && GameMath.rollChance(actor.stats[13] / 3, 100) || !flag && GameMath.rollChance(actor.stats[13], 100))
                    {
                        if (actor instanceof Attacker)
                        {
                            Attacker attacker = (Attacker) actor;
                            // An Attacker dodges only when its aura is inactive and it stands at
                            // groundY.
                            ok = attacker.auraActive || attacker.attrs[9] != attacker.groundY ? 0 : 1;
                        }
                        else
                        {
                            ok = 1;
                        }

                        if (ok != 0)
                        {
                            // A MobActor's dodge is its state 8; it has no state 9.
                            actor.setState((short) (actor instanceof MobActor ? 8 : 9));
                        }
                    }
                    else
                    {
                        actor.nextDir = directionTo(actor.attrs[8], this.attrs[8]);

                        if (!(actor instanceof MobActor) && !(actor instanceof SummonerUnit))
                        {
                            actor.setState((short) (this.getHitDirection() + 13));
                        }

                        // Base damage is stats[6] plus GameMath.random(10) percent of it. If the
                        // random value is 7, 100 becomes 107.
                        int hitLevel = CGame.sprites[this.attrs[6]].getHitLevel(this.attrs[7], this.frameInfo[0]);
                        int extraDmg = GameMath.random(10) * this.stats[6] / 100;
                        int baseDmg = this.stats[6] + extraDmg;
                        int critChance = this.stats[8];

                        // At half health or less (for example 40 of 100), an assist pet adds its
                        // stats[27] to the crit chance.
                        if (this.stats[2] * 100 / this.stats[3] <= 50 && this.assistPet != null)
                        {
                            critChance += this.assistPet.stats[27];
                        }

                        hitX = actor.attrs[8];
                        hitY = actor.attrs[9];
                        int dmg;

                        if (GameMath.rollChance(critChance))
                        {
                            // A crit doubles the damage and sets hitFlash, so the flash is drawn
                            // by render. A normal hit draws its particle at once.
                            dmg = baseDmg << 1;
                            hitFlash = true;

                            if (actor instanceof Attacker)
                            {
                                ((Attacker) actor).criticalHit = true;
                            }
                        }
                        else
                        {
                            dmg = baseDmg;
                            hitFlash = false;
                            // The hit particle is 33 plus GameMath.random(5), or 38 for states 9
                            // and 13.
                            ok = GameMath.random(5) + 33;

                            if (this.attrs[3] == 9 || this.attrs[3] == 13)
                            {
                                ok = 38;
                            }

                            Particle.addParticle(CGame.effectSpriteId, (short) ok, hitX, hitY, (byte) 1);

                            if (actor instanceof Attacker)
                            {
                                ((Attacker) actor).criticalHit = false;
                            }
                        }

                        int bonus;

                        // The multiplier comes from the bonus level comboCounter / 50: 100+ gives
                        // x5, 75+ x3, 50+ x2, 30+ x1.5, 20+ x1.2 and 5+ x1.05. For example 107
                        // damage at level 20 becomes 107 + 21 = 128. The percentages shown in
                        // render must match these steps.
                        if ((bonus = this.comboCounter / 50) >= 100)
                        {
                            dmg *= 5;
                        }
                        else if (bonus >= 75)
                        {
                            dmg *= 3;
                        }
                        else if (bonus >= 50)
                        {
                            dmg <<= 1;
                        }
                        else if (bonus >= 30)
                        {
                            dmg += dmg / 2;
                        }
                        else if (bonus >= 20)
                        {
                            dmg += dmg / 5;
                        }
                        else if (bonus >= 5)
                        {
                            dmg += dmg / 20;
                        }

                        // Skill states 11 to 14 add the skill's stats[4] plus its stats[9] percent
                        // of the hero's stats[6]. With attack 100 and values 20 and 30, 128
                        // becomes 128 + 20 + 30 = 178.
                        if (this.attrs[3] >= 11 && this.attrs[3] <= 14)
                        {
                            dmg = dmg + this.skills[this.attrs[3] - 11].getStats()[4] + this.stats[6] * this.skills[this.attrs[3] - 11].getStats()[9] / 100;
                        }

                        actor.takeHit(this, dmg);

                        // Only hits with a hit level above 4 shake the screen.
                        if (hitLevel > 4)
                        {
                            CGame.shakeScreen(5, 400);
                        }

                        this.hitLanded = true;
                        // Adding 50 and then truncating to a multiple of 50 raises the bonus level
                        // (comboCounter / 50) by exactly one and drops the ticks counted since the
                        // last hit. For example 173 becomes 223, then 200.
                        this.comboCounter += 50;
                        this.comboCounter = this.comboCounter / 50 * 50;
                        this.attackGauge = 0;
                    }
                }
            }

            // Objects take (hitLevel - 1) * 20 with no dodge, crit or combo bonus, so level 3
            // deals 40. They also set hitLanded, which holds the frame.
            for (i = 0; i < CGame.objectCount; ++i)
            {
                Actor actor = CGame.actors[CGame.objectIds[i]];

                if (actor != null && !(actor instanceof ObjectList) && this.isSameLane(actor) && actor.isTargetable() && GameMath.rectsOverlap(this.attackBox(), actor.getBodyRect()))
                {
                    actor.takeHit(this, (CGame.sprites[this.attrs[6]].getHitLevel(this.attrs[7], this.frameInfo[0]) - 1) * 20);
                    int effect = GameMath.random(5) + 33;

                    if (this.attrs[3] == 9 || this.attrs[3] == 13)
                    {
                        effect = 38;
                    }

                    Particle.addParticle(CGame.effectSpriteId, (short) effect, actor.attrs[8], actor.attrs[9], (byte) 1);
                    this.hitLanded = true;
                }
            }

            // Sounds: a landed combo step (except 43) or a state 9 hit plays 8 in three of four
            // rolls and 6 otherwise, a miss plays 10, and state 43 always plays 7. Skill states
            // add 6 or 8, and other states add 4 or 5 one time in ten.
            if (this.hitLanded)
            {
                if (isComboState(this.attrs[3]) && this.attrs[3] != 43 || this.attrs[3] == 9)
                {
                    if (GameMath.rollChance(75))
                    {
                        MusicPlayer.play(8, 1);
                    }
                    else
                    {
                        MusicPlayer.play(6, 1);
                    }
                }
            }
            else if (this.attrs[3] != 43)
            {
                MusicPlayer.play(10, 1);
            }

            if (this.attrs[3] == 43)
            {
                MusicPlayer.play(7, 1);
            }

            if (this.attrs[3] >= 11 && this.attrs[3] <= 14)
            {
                MusicPlayer.play((GameMath.randomRange(0, 1) << 1) + 6, 1);
            }
            else if (GameMath.rollChance(10))
            {
                MusicPlayer.play(4, 1);
            }
            else if (GameMath.rollChance(10))
            {
                MusicPlayer.play(5, 1);
            }
        }
    }

    /**
     * Uses the bag's own stored copy found by the item's key, so a template item can be passed in.
     * It returns 0 on use, 1 when the item is missing or its count is 0, 2 when stats[4] already
     * equals stats[5], and 3 when neither the hero nor the pet can be healed. These are the
     * indexes of useMessages. The early returns 2 and 3 happen before the count is lowered.
     */
    public final byte consumeItem(Item item)
    {
        byte result;
        short key = item.getKey();
        Item stored = (Item) this.bagItems.get(String.valueOf(key));

        if (stored != null && stored.data[2] > 0)
        {
            short[] itemStats = stored.getStats();

            // A positive duration makes the item a timed buff in the timer slot given by data[1].
            if (stored.getDuration() > 0)
            {
                int type = stored.data[1];
                short value = stored.getDuration();

                // data[1] picks the timer slot and data[1] - 2 the buffAmounts row. Slot 4 stores
                // itemStats[11] as the stats[4] gain applied on every tick.
                switch (type)
                {

                    case 2:
                        type -= 2;
                        this.startTimer(2, value, 0, true);
                        this.buffAmounts[type][0] = itemStats[4];
                        this.buffAmounts[type][1] = itemStats[7];
                        this.stats[6] = (short) (this.stats[6] + this.buffAmounts[type][0]);
                        this.stats[1] = (short) (this.stats[1] + this.buffAmounts[type][1]);
                        break;

                    case 3:
                        type -= 2;
                        this.startTimer(3, value, 0, true);
                        this.buffAmounts[type][0] = itemStats[10];
                        this.stats[7] = (short) (this.stats[7] + (short) (this.buffAmounts[type][0] * this.stats[7] / 100));
                        break;

                    case 5:
                        type -= 2;
                        this.startTimer(5, value, 0, true);

                        for (int i = 0; i < 4; ++i)
                        {
                            this.skills[i].setCooldown(0);
                            this.skills[i].setCooldownLength(0);
                        }

                        this.buffAmounts[type][0] = itemStats[5];
                        this.stats[7] = (short) (this.stats[7] + this.buffAmounts[type][0]);
                        break;

                    case 6:
                        type -= 2;
                        this.startTimer(6, value, 0, true);
                        this.buffAmounts[type][0] = itemStats[5];
                        this.buffAmounts[type][1] = itemStats[6];
                        this.stats[7] = (short) (this.stats[7] + this.buffAmounts[type][0]);
                        this.stats[8] = (short) (this.stats[8] + this.buffAmounts[type][1]);
                        break;

                    // Slot 4 stores no buffAmounts. Its effect is the per-tick gain, and
                    // clearTimer has nothing to undo.
                    case 4:
                        this.startTimer(4, value, itemStats[11], true);
                }

                // A timed item is used up like an instant one.
                --stored.data[2];

                if (stored.data[2] <= 0)
                {
                    this.bagItems.remove(String.valueOf(key));
                }

                result = 0;
            }
            else
            {
                // Instant items apply every nonzero stat: 0 heals the hero and the pet, 1 goes to
                // addMaxHealth, 2 to spendMp, 3 to addMaxMp, and the rest become permanent
                // bonusStats.
                for (int i = 0; i < itemStats.length; ++i)
                {
                    if (itemStats[i] != 0)
                    {
                        switch (i)
                        {

                            // Healing counts if either the hero or the assist pet is below maximum
                            // health, and then both are healed by the same amount.
                            case 0:
                                int canHeal;

                                if (this.stats[2] < this.stats[3])
                                {
                                    canHeal = 1;
                                }
                                else
                                {
                                    canHeal = 0;
                                }

                                if (this.assistPet != null)
                                {
                                    canHeal |= this.assistPet.stats[2] < this.assistPet.stats[3]?1:0;
                                }

                                if (canHeal == 0)
                                {
                                    return 3;
                                }

                                this.changeHealth(itemStats[i]);

                                if (this.assistPet != null)
                                {
                                    this.assistPet.changeHealth(itemStats[i]);
                                }
                                break;

                            case 1:
                                this.addMaxHealth(itemStats[i]);
                                break;

                            case 2:
                                if (this.stats[4] == this.stats[5])
                                {
                                    return 2;
                                }

                                this.spendMp(itemStats[i], true);
                                break;

                            case 3:
                                this.addMaxMp(itemStats[i], true);
                                break;

                            // Stat indexes 4 and up become permanent. recomputeStats runs once for
                            // each such nonzero stat.
                            default:
                                this.bonusStats[i] = (short) (this.bonusStats[i] + itemStats[i]);
                                this.recomputeStats((byte) 6);
                        }
                    }
                }

                // Clamps both actors after all stats are applied, since changeHealth and spendMp
                // clamp only the hero.
                this.clampStats();

                if (this.assistPet != null)
                {
                    this.assistPet.clampStats();
                }

                --stored.data[2];

                if (stored.data[2] <= 0)
                {
                    this.bagItems.remove(String.valueOf(key));
                }

                // Only instant items advance achievement 3. Timed buffs return before this point.
                Achievements.updateProgress((byte) 3, 1);
                result = 0;
            }
        }
        else
        {
            return 1;
        }

        return result;
    }

    /**
     * Returns 3 if the owned copy is already worn, and 1 if stats[0] is below the item's required
     * level getAttr(2). Otherwise it wears the item in the slot for its type, first removing
     * whatever piece is there, and returns 0. The key must exist in itemsByKey.
     */
    public final int equipItem(Item item)
    {
        int result;
        short key = item.getKey();
        Item owned = (Item) this.itemsByKey.get(String.valueOf(key));

        if (owned.data[6] == 1)
        {
            result = 3;
        }
        else if (this.stats[0] < owned.getAttr(2))
        {
            result = 1;
        }
        else
        {
            int index;

            switch (owned.getType())
            {

                case 0:
                    index = 22;
                    break;

                case 1:
                    index = 23;
                    break;

                case 2:
                    index = 24;
                    break;

                case 3:
                    index = 25;
                    break;

                case 4:
                    index = 26;
                    break;

                default:
                    index = -1;
            }

            if (this.stats[index] != -1)
            {
                this.unequipByKey(this.stats[index]);
            }

            this.stats[index] = key;
            // The piece's data[4] is kept next to its key, five entries later in stats.
            this.stats[index + 5] = owned.data[4];
            this.recomputeStats((byte) 1);
            owned.data[6] = 1;

            // A weapon's code must be all digits, or Integer.parseInt throws
            // NumberFormatException. Its thousands and hundreds digits choose sprite parts by
            // class: code 2315 gives 2 and 3, so class 1 sets part 0 to 3 and part 2 to 2.
            if (owned.getType() == 0)
            {
                int parsed = Integer.parseInt(owned.getCode());
                int second = parsed % 1000 / 100;
                switch (this.stats[20])
                {

                    case 2:
                        this.setPart(0, parsed / 1000, 0);
                        break;

                    case 0:
                        this.setPart(3, parsed / 1000, 0);
                        break;

                    case 1:
                        this.setPart(0, second, 0);
                        this.setPart(2, parsed / 1000, 0);
                }
            }

            result = 0;
        }

        return result;
    }

    @Override
    public final void initState()
    {
        // Creates the 34 stats. Five are copied from attrs 23 to 27, the class stats[20] is 0 and
        // all five equip slots are empty (-1).
        this.stats = new short[34];
        this.stats[15] = this.attrs[23];
        this.stats[16] = this.attrs[24];
        this.stats[12] = this.attrs[25];
        this.stats[17] = this.attrs[26];
        this.stats[18] = this.attrs[27];
        this.stats[20] = 0;
        this.stats[22] = -1;
        this.stats[23] = -1;
        this.stats[24] = -1;
        this.stats[25] = -1;
        this.stats[26] = -1;

        // Scenes 1 to 3 are the shop scenes and use sprite 2. Elsewhere the sprite saved in
        // CGame.heroSprite is used.
        if (CGame.sceneId > 0 && CGame.sceneId <= 3)
        {
            this.attrs[6] = 2;
        }
        else
        {
            this.attrs[6] = CGame.heroSprite;
        }

        short[] classSkills = WaveData.classSkills[this.stats[20]];

        // Skill ids are taken from every second entry of the class row: 0, 2, 4 and 6.
        for (int i = 0; i < 4; ++i)
        {
            this.skills[i] = new Slot(classSkills[i << 1], i);
        }

        // Level 1 with mode 0, so health and MP start full.
        this.stats[0] = 1;
        this.recomputeStats((byte) 0);
        // The state is set directly rather than through setState, so no combo, cost or sprite
        // logic runs here.
        this.attrs[3] = 0;
        this.nextDir = this.attrs[15];
        this.nextFacing = this.attrs[16];
        stateTimer = -1;
    }

    /**
     * Rebuilds finalStats and the derived combat stats. Modes 0 and 7 also refill stats[2] and
     * stats[4] to their new maximums, while other modes keep the current values and leave
     * clampStats to trim them.
     */
    public final void recomputeStats(byte mode)
    {
        this.finalStats = new short[12];
        short level = this.stats[0];

        int i;

        for (i = 0; i < 12; ++i)
        {
            short c3 = WaveData.growthCurves[this.stats[20]][i][0];
            short c2 = WaveData.growthCurves[this.stats[20]][i][1];
            short c1 = WaveData.growthCurves[this.stats[20]][i][2];
            short c0 = WaveData.growthCurves[this.stats[20]][i][3];
            // Cubic growth in the level, with each term truncated on its own. At level 2 with
            // coefficients 50, 100, 300 and 1000 this gives 4 + 4 + 6 + 10 = 24.
            int value = c3 * (level * level * level) / 100 + c2 * (level * level) / 100 + level * c1 / 100 + c0 / 100;

            // Row 11 of the growth table is the experience threshold for the next level, not a
            // stat.
            if (i == 11)
            {
                this.nextLevelExperience = value;
            }
            else
            {
                this.finalStats[i] = (short) value;
            }
        }

        // stats[1] takes the base speed from the growth curve alone, before equipment and skills
        // are added. stats[21] later holds the added part.
        this.stats[1] = this.finalStats[7];

        for (i = 0; i < 5; ++i)
        {
            if (this.stats[i + 22] != -1)
            {
                short[] pieceStats = ((Item) this.itemsByKey.get(String.valueOf(this.stats[i + 22]))).getStats();

                for (int j = 0; j < 12; ++j)
                {
                    this.finalStats[j] = (short) (this.finalStats[j] + pieceStats[j]);
                }
            }
        }

        // Only passive skills of level 1 or more add their stats here.
        for (i = 0; i < this.skills.length; ++i)
        {
            if (this.skills[i].getLevel() != 0 && this.skills[i].isPassive())
            {
                short[] skillStats = this.skills[i].getStats();

                for (int j = 0; j < 12; ++j)
                {
                    this.finalStats[j] = (short) (this.finalStats[j] + skillStats[j]);
                }
            }
        }

        for (i = 0; i < 12; ++i)
        {
            this.finalStats[i] = (short) (this.finalStats[i] + this.bonusStats[i]);
        }

        // Achievement rewards run after the totals are summed and before they are copied into
        // stats.
        Achievements.grantAllRewards(this);
        this.stats[3] = this.finalStats[1];
        this.stats[5] = this.finalStats[3];

        if (mode == 0 || mode == 7)
        {
            this.stats[2] = this.stats[3];
            this.stats[4] = this.stats[5];
        }

        this.stats[6] = this.finalStats[4];
        this.stats[7] = this.finalStats[5];
        // Attack and defense get finalStats[9] and [10] as percentages. Attack 120 with 25 percent
        // gives 150, which passes the 149 check below.
        this.stats[6] = (short) (this.stats[6] + this.stats[6] * this.finalStats[9] / 100);
        this.stats[7] = (short) (this.stats[7] + this.stats[7] * this.finalStats[10] / 100);
        this.stats[8] = this.finalStats[6];
        // The speed added by equipment, skills and bonuses. setState averages it with the base
        // speed.
        this.stats[21] = (short) (this.finalStats[7] - this.stats[1]);
        this.stats[32] = this.finalStats[8];

        if (this.stats[7] > 99)
        {
            Achievements.unlock(CGame.player, (byte) 6);
        }

        if (this.stats[6] > 149)
        {
            Achievements.unlock(CGame.player, (byte) 5);
        }

        if (this.stats[5] > 179)
        {
            Achievements.unlock(CGame.player, (byte) 7);
        }

        this.clampStats();
    }

    @Override
    public final void changeHealth(int amount)
    {
        // Logs the signed amount as type 0 and clamps, so healing past the maximum is trimmed.
        this.stats[2] = (short) (this.stats[2] + amount);
        CGame.messages.addElement(new LogEntry(0, amount));
        this.clampStats();
    }

    /**
     * Raises the MP cap and current MP by the same amount. Two log entries are added, type 1 from
     * spendMp and type 7 here.
     */
    public final void addMaxMp(int amount, boolean show)
    {
        this.stats[5] = (short) (this.stats[5] + amount);
        // stats[5] and stats[4] both rise by amount, and spendMp always logs here.
        this.spendMp(amount, true);
        CGame.messages.addElement(new LogEntry(7, amount));
    }

    @Override
    public final void render(Graphics graphics, int x0, int y0)
    {
        // Layer 1 holds effect 74 while stats[11] is above 0. It is added only when the layer is
        // empty, so the effect is not restarted each frame.
        if (this.stats[11] > 0)
        {
            if (Particle.layers[1] == null)
            {
                Particle.addLayerWithTarget((byte) 1, CGame.effectSpriteId, (short) 74, 80, 50, null, (byte) -1);
            }
        }
        else
        {
            Particle.layers[1] = null;
        }

        // Play time and achievement 0 progress with each rendered frame.
        this.playTime += CGame.frameTime;
        Achievements.updateProgress((byte) 0, CGame.frameTime);

        if (this.inTown)
        {
            super.render(graphics, x0, y0);
        }
        else
        {
            SlotData sprite = this.getSprite();

            if (sprite != null)
            {
                sprite.drawFrame(graphics, this.attrs[7], this.frameInfo[0], x0, y0, this.attrs[16] == 0, this.drawMode);

                // Flag 8192 hides the status bar drawn above the hero.
                if (!this.hasFlag(8192))
                {
                    this.drawStatus(graphics, x0, y0 - 50);
                }

                // The level-up drops any excess experience: with a threshold of 100, 130 becomes
                // 0. stats[11] rises on every even level. Mode 0 refills stats[2] and stats[4].
                if (this.experience >= this.nextLevelExperience)
                {
                    // Mode 0 refills health and MP. The game is paused until the level-up effect
                    // on layer 0 has finished.
                    this.experience = 0;
                    ++this.stats[0];

                    if (this.stats[0] % 2 == 0)
                    {
                        ++this.stats[11];
                    }

                    this.recomputeStats((byte) 0);
                    Actor.globalPause = true;
                    this.showingAnim = true;
                    Particle.addLayerWithTarget((byte) 0, CGame.effectSpriteId, (short) 62, 200, 120, null, (byte) 1);
                    frameCounter = 0;
                }

                // The pause can end only on a later frame, because frameCounter is still 0 on the
                // frame of the level-up.
                this.effectPlaying = Particle.layers[0] != null && !Particle.layers[0].isFinished();

                if (this.showingAnim && !this.effectPlaying && frameCounter != 0)
                {
                    Actor.globalPause = false;
                    this.showingAnim = false;
                }

                ++frameCounter;

                if (needScoreShow)
                {
                    needScoreShow = false;
                    // Each digit picks effect frame digit + 10, placed right-aligned so the last
                    // digit ends at x 305, with frame 32 after it at x 354. For 12 the digits sit
                    // at x 280 and 305.
                    String score = String.valueOf(this.comboCounter / 50);

                    if (this.comboCounter / 50 != 0)
                    {
                        for (int i = 0; i < score.length(); ++i)
                        {
                            Particle.addParticleTargeted(CGame.effectSpriteId, (short) (score.charAt(i) + 10 - 48), 330 - (score.length() - i) * 25, 60, 0, 0, 0, 0, 0, 0, null, (byte) 1);

                            if (i == score.length() - 1)
                            {
                                Particle.addParticleTargeted(CGame.effectSpriteId, (short) 32, 354, 60, 0, 0, 0, 0, 0, 0, null, (byte) 1);
                            }
                        }
                    }
                }

                this.animPlaying = Particle.layers[5] != null && !Particle.layers[5].isFinished();

                // A pending crit flash waits until layer 5 has finished the previous one.
                if (hitFlash && !this.animPlaying)
                {
                    Particle.addEffectLayer((byte) 5, CGame.effectSpriteId, (short) (GameMath.random(2) + 39), hitX, hitY, (byte) 1);
                    Particle.addLayerWithTarget((byte) 6, CGame.effectSpriteId, (short) 61, 200, 120, null, (byte) 1);
                    CGame.shakeScreen(4, 400);
                    hitFlash = false;
                }

                // Draws a shrinking two-line bar that ends at x 384, with its image right-aligned
                // at x 388 and vertically centered on y 88. At gauge 25 the lines start at 313 +
                // 35 and are 36 pixels wide.
                if (this.attackGauge % 50 < 49)
                {
                    ++this.attackGauge;
                    graphics.drawImage(CGame.gaugeImage, 388, 88, 10);
                    graphics.setColor(16769536);
                    graphics.fillRect(this.attackGauge * 71 / 50 + 313, 87, 71 - this.attackGauge * 71 / 50, 1);
                    graphics.setColor(16719360);
                    graphics.fillRect(this.attackGauge * 71 / 50 + 313, 88, 71 - this.attackGauge * 71 / 50, 1);
                }

                // The label shows the combo bonus as an attack percentage matching the multipliers
                // in resolveAttack (x2 is 100), plus the skill's stats[9] during skill states.
                int bonusRound = this.comboCounter / 50;
                StringBuffer buffer = new StringBuffer();
                buffer.append("\u653b\u51fb\u529b+");
                int bonusPct;

                if (bonusRound >= 100)
                {
                    bonusPct = 400;
                }
                else if (bonusRound >= 75)
                {
                    bonusPct = 200;
                }
                else if (bonusRound >= 50)
                {
                    bonusPct = 100;
                }
                else if (bonusRound >= 30)
                {
                    bonusPct = 50;
                }
                else if (bonusRound >= 20)
                {
                    bonusPct = 20;
                }
                else if (bonusRound >= 5)
                {
                    bonusPct = 5;
                }
                else
                {
                    bonusPct = 0;
                }

                if (this.attrs[3] >= 11 && this.attrs[3] <= 14)
                {
                    bonusPct += this.skills[this.attrs[3] - 11].getStats()[9];
                }

                if (bonusPct != 0)
                {
                    buffer.append(bonusPct);
                }

                buffer.append("%");
                int width;
                int x;

                // The prefix and the percent sign are five characters, so a length of 5 means no
                // number was appended and nothing is drawn. Otherwise the label is 12 pixels per
                // character, right-aligned at 395: a bonus of 50 gives 7 characters, a width of 84
                // and a left edge of 311.
                if (buffer.length() != 5)
                {
                    width = buffer.length() * 12;
                    x = 395 - width;
                    HudPainter.fillAlphaQuad(graphics, 0, x, 93, width, 20, 60);
                    TextRenderer.drawString(graphics, buffer.toString(), x + width / 2, 103, 3, 16580352);
                }

                // A stage whose attrs[34] is 1 also shows a round counter over a black box.
                if (CGame.currentStage.attrs.length > 34 && CGame.currentStage.attrs[34] == 1)
                {
                    graphics.setColor(0);
                    graphics.fillRect(110, 35, 42, 20);
                    // Stage.levelsCleared is shown 1-based.
                    TextRenderer.drawString(graphics, new StringBuffer().append("\u7b2c").append(Stage.levelsCleared + 1).append("\u8f6e").toString(), 131, 45, 3, 16580352);
                }
            }
        }
    }

    @Override
    public final void setState(short state)
    {
        // Loops only when a skill cannot be cast. It then retries as state 0, so the rest of the
        // bookkeeping runs for idle instead.
        stateLoop:
        while (true)
        {
            // requestedState keeps the value as asked, even when the combo chain below changes it.
            this.requestedState = state;
            this.prevState = this.attrs[3];
            this.resetAnim();

            // attacking again shortly after a combo step continues with the next step
            if (isComboState(this.lastState) && this.idleCounter < 20 && isComboState(state))
            {
                // lastState is the state that the previous setState left, so a short idle between
                // steps still chains. After 5 ends in idle, a new attack within 20 ticks becomes
                // 6.
                if (this.lastState == 5)
                {
                    state = 6;
                }
                else if (this.lastState == 6)
                {
                    state = 7;
                }
                else if (this.lastState == 7)
                {
                    state = 42;
                }
                else if (this.lastState == 42)
                {
                    state = 43;
                }
                else
                {
                    state = 5;
                }
            }

            this.idleCounter = 0;
            this.lastState = this.attrs[3];
            this.attrs[3] = state;
            this.stateFrames = 0;
            // A landed hit holds the animation of the state that landed it only.
            this.hitLanded = false;
            this.applyFacing();
            this.applyDirection();

            // Leaving idle restarts the combo count.
            switch (this.lastState)
            {
                case 0:
                    this.comboIndex = 0;
                    break;

                default:
                    break;
            }

            skillCast:
            {
                int index;

                switch (this.attrs[3])
                {
                    case 1:
                        this.targetIndex = -1;
                        break stateLoop;

                    case 5:
                        this.queuedAttacks = 0;
                        this.targetIndex = -1;
                        this.comboIndex = 0;
                        break stateLoop;

                    case 6:
                        this.queuedAttacks = 0;
                        this.targetIndex = -1;
                        this.comboIndex = 1;
                        break stateLoop;

                    case 7:
                        this.queuedAttacks = 0;
                        this.targetIndex = -1;
                        this.comboIndex = 2;
                        break stateLoop;

                    // After the shared decrement below, state 11 uses skills[0]. State 12 is not
                    // listed, so setState does not check it, and resolveAttack charges it.
                    case 11:
                        index = 4 - 1;
                        --index;
                        --index;
                        break;

                    // State 13 ends at skills[2].
                    case 13:
                        index = 4;
                        --index;
                        break;

                    // State 14 ends at skills[3].
                    case 14:
                        index = 4;
                        break;

                    // State 18 ends at skills[1].
                    case 18:
                        index = 4;
                        --index;
                        --index;
                        break;

                    case 20:
                        // These states only start the 40-tick window in which isTargetable is
                        // false.
                        stateTimer = 40;
                        break stateLoop;

                    case 23:
                    case 27:
                        stateTimer = 40;
                        break stateLoop;

                    case 33:
                        stateTimer = 40;
                        break stateLoop;

                    // State 34 skips the skill checks and falls through to the timer below.
                    case 34:
                        break skillCast;

                    case 42:
                        this.queuedAttacks = 0;
                        this.targetIndex = -1;
                        this.comboIndex = 3;
                        break stateLoop;

                    case 43:
                        this.queuedAttacks = 0;
                        this.comboIndex = 4;
                        this.targetIndex = -1;
                        break stateLoop;

                    default:
                        break stateLoop;
                }

                --index;
                // A skill turns the hero toward its current facing before casting.
                this.nextDir = this.directionOf(this.attrs[16]);
                this.applyDirection();
                short cost = this.skills[index].getCost();

                // A locked skill, a skill on cooldown or a lack of MP sends the loop round again
                // as state 0, and the cast does not happen.
                if (!this.skills[index].isUnlocked())
                {
                    state = 0;
                    continue;
                }

                if (CGame.skillCooldowns[index] > 0)
                {
                    CGame.messages.addElement(new LogEntry(13, "\u6280\u80fd\u51b7\u5374\u4e2d!"));
                    state = 0;
                    continue;
                }

                // A cost equal to the current MP is allowed, leaving 0.
                if (this.stats[4] - cost < 0)
                {
                    CGame.messages.addElement(new LogEntry(9, -1));
                    state = 0;
                    continue;
                }

                this.spendMp(-cost);
                // CGame.skillCooldowns[index] is the value checked above. It is separate from the
                // Slot cooldown that updateState counts down.
                CGame.skillCooldowns[index] = 250;
                MusicPlayer.play(12, 1);
            }

            // A cast or state 34 gives 40 ticks in which the hero cannot be targeted.
            stateTimer = 40;
            break;
        }

        switch (this.attrs[3])
        {
            case 5:
            case 6:
            case 7:
            case 42:
            case 43:
                inCombat = false;

                // Combo states need stats[4] to be at least stats[17] at entry. On failure the
                // recursive call to state 0 does its own sprite update, so this call returns
                // before refreshSprite.
                if (this.stats[4] < this.stats[17])
                {
                    this.setState((short) 0);
                    CGame.messages.addElement(new LogEntry(9, -1));
                    return;
                }

                break;

            case 11:
            case 21:
                break;

            case 12:
            case 13:
            case 14:
                // Entering 12 to 14 from another state sets inCombat and plays sound 12. Repeating
                // the same state does neither.
                if (this.lastState != state)
                {
                    inCombat = true;
                    MusicPlayer.play(12, 1);
                }

                break;

            default:
                inCombat = false;
                break;
        }

        // Runs for every state change, so speed is always recomputed: equipment speed 2 and base
        // speed 6 give stats[1] = 4.
        this.refreshSprite();
        this.stats[1] = (short) ((this.stats[21] + this.getBaseSpeed()) / 2);
    }

    /**
     * Entering town sets flags 16 and 8, chooses the town sprite, returns the hero to idle and
     * centres the camera on them. Leaving restores the combat sprite (sprite 2 with direction and
     * facing 1 in shop scenes) and reattaches the assist pet when CGame.gameVariables[6] is not
     * -1.
     */
    public final void setTownMode(boolean enter)
    {
        if (enter)
        {
            this.inTown = true;
            this.setFlag(16);
            this.setFlag(8);
            // The town sprite depends on the level field. Flags 16 and 8 are needed by isTargetable.
            this.attrs[6] = this.level == 2?(short) 68:(short) 75;
            this.setState((short) 0);
            this.refreshSprite();
            this.attrs[7] = 0;
            CGame.focusOn(this, 15);
            CGame.setCamera(this.attrs[8] - 200, this.attrs[9] - 120);
        }
        else
        {
            this.inTown = false;

            if (CGame.gameVariables[6] != -1)
            {
                this.attachAssistPet();
            }

            if (isShopScene())
            {
                this.attrs[15] = 1;
                this.attrs[16] = 1;
                this.attrs[6] = 2;
            }
            else
            {
                this.attrs[6] = CGame.heroSprite;
            }

            this.setState((short) 0);
        }
    }

    @Override
    public final boolean updateState()
    {
        // Time counts only out of town, so the stage result excludes town visits.
        if (!this.inTown)
        {
            ++this.stageTicks;
        }

        if (this.inTown)
        {
            // Town walking uses a fixed speed of 4 and only actionStates 1 to 4. With none of them
            // the tick returns early, without moving.
            this.stats[1] = 4;

            if (KeyState.anyPressed())
            {
                this.advanceKeySequences();
            }

            this.updateActionState();

            switch (this.actionState)
            {
                case 0:
                    return false;

                case 1:
                    this.attrs[7] = townWalkAnims[0];
                    this.nextDir = 2;
                    break;

                case 2:
                    this.attrs[7] = townWalkAnims[1];
                    this.nextDir = 3;
                    break;

                case 3:
                    this.attrs[7] = townWalkAnims[2];
                    this.nextDir = 0;
                    this.nextFacing = this.facingOf(this.nextDir);
                    this.applyFacing();
                    break;

                case 4:
                    this.attrs[7] = townWalkAnims[2];
                    this.nextDir = 1;
                    this.nextFacing = this.facingOf(this.nextDir);
                    this.applyFacing();
                    break;

                default:
                    break;
            }

            if (this.attrs[15] != this.nextDir)
            {
                this.applyDirection();
            }

            this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
        }
        else
        {
            // Runs each timer. An expired timer reverts its buff through clearTimer and skips its
            // effect on that tick.
            for (int i = 0; i < 7; ++i)
            {
                if (timerActive[i] && timerActive[i])
                {
                    // Integer.MIN_VALUE marks a timer that never counts down or expires. Other
                    // timers lose 50 ms per call, so each updateState stands for 50 ms.
                    if (Integer.MIN_VALUE != timerMs[i])
                    {
                        timerMs[i] -= 50;

                        if (timerMs[i] < 0)
                        {
                            this.clearTimer(i);
                            timerActive[i] = false;
                            continue;
                        }
                    }

                    switch (i)
                    {

                        // Slot 1 pays out on the same 20-tick regenTicks cycle as the regeneration
                        // below and shares the counter with it.
                        case 1:
                            if (this.regenTicks == 20)
                            {
                                if (this.fastCharge)
                                {
                                    ++this.stats[4];
                                    this.regenTicks -= 20;
                                }
                                else
                                {
                                    this.stats[4] = (short) (this.stats[4] + tickGains[i]);
                                    this.clampStats();
                                    this.regenTicks -= 20;
                                    this.clearTimer(1);
                                }
                            }
                            break;

                        // Slot 0 heals by its gain on every tick, so a gain of 2 gives 40 per
                        // second at 50 ms per tick.
                        case 0:
                            this.stats[2] = (short) (this.stats[2] + tickGains[i]);
                            this.clampStats();
                            break;

                        case 4:
                            this.stats[4] = (short) (this.stats[4] + tickGains[i]);
                            this.clampStats();
                    }
                }
            }

            // Reports the current bonus level every tick.
            Achievements.updateProgress((byte) 1, this.comboCounter / 50);
            // regenTicks drives periodic regeneration. When it reaches 20 (one second at 50 ms per
            // tick), stats[4] gains 1, or 5 in state 21, and 20 is subtracted so the period
            // repeats. States 33 and 34 gain none and hold the count at 0.
            ++this.regenTicks;
            ++this.idleCounter;

            switch (this.attrs[3])
            {
                case 33:
                case 34:
                    this.regenTicks = 0;
                    break;

                case 21:
                    if (this.regenTicks == 20)
                    {
                        this.stats[4] = (short) (this.stats[4] + 5);
                        this.clampStats();
                        this.regenTicks -= 20;
                    }
                    break;

                default:
                    if (this.regenTicks == 20)
                    {
                        ++this.stats[4];
                        this.clampStats();
                        this.regenTicks -= 20;
                    }
            }

            // Slot cooldowns fall by one per tick for unlocked skills. CGame.skillCooldowns, which
            // setState checks, is not counted down here.
            for (int i = 0; i < this.skills.length; ++i)
            {
                if (this.skills[i].isUnlocked())
                {
                    this.skills[i].setCooldown(this.skills[i].getCooldown() - 1);
                }
            }

            // Key sequences are advanced before actionState is read, so a sequence completed by
            // this key press acts on the same tick.
            if (KeyState.anyPressed())
            {
                this.advanceKeySequences();
            }

            this.updateActionState();
            this.reversing = false;

            // actionState 3 and the odd values 5 to 15 face 0. The value 4 and the even values 6
            // to 16 face 1, and all others keep the facing.
            switch (this.actionState)
            {
                case 3:
                case 5:
                case 7:
                case 11:
                case 13:
                case 15:
                    this.nextFacing = 0;
                    break;

                case 12:
                case 14:
                case 16:
                case 4:
                case 8:
                case 6:
                    this.nextFacing = 1;
                    break;

                default:
                    break;
            }

            // Each actionState n and n + 8 share a direction: 1 and 9 give 2, 2 and 10 give 3, 3
            // and 11 give 0, 4 and 12 give 1, and 5 to 8 (and 13 to 16) give 4 to 7.
            switch (this.actionState)
            {
                case 10:
                case 2:
                    this.nextDir = 3;
                    break;

                case 9:
                case 1:
                    this.nextDir = 2;
                    break;

                case 13:
                case 5:
                    this.nextDir = 4;
                    break;

                case 14:
                case 6:
                    this.nextDir = 5;
                    break;

                case 15:
                case 7:
                    this.nextDir = 6;
                    break;

                case 16:
                case 8:
                    this.nextDir = 7;
                    break;

                case 11:
                case 3:
                    this.nextDir = 0;
                    break;

                case 12:
                case 4:
                    this.nextDir = 1;
                    break;

                default:
                    break;
            }

            // reversing is set only for an exact reversal: 2 and 3, 0 and 1, 4 and 7, 5 and 6.
            // States 2 and 1 then drop to idle instead of turning in place.
            if (this.nextDir == 2 && this.attrs[15] == 3)
            {
                this.reversing = true;
            }
            else if (this.nextDir == 3 && this.attrs[15] == 2)
            {
                this.reversing = true;
            }
            else if (this.nextDir == 0 && this.attrs[15] == 1)
            {
                this.reversing = true;
            }
            else if (this.nextDir == 1 && this.attrs[15] == 0)
            {
                this.reversing = true;
            }
            else if (this.nextDir == 4 && this.attrs[15] == 7)
            {
                this.reversing = true;
            }
            else if (this.nextDir == 7 && this.attrs[15] == 4)
            {
                this.reversing = true;
            }
            else if (this.nextDir == 5 && this.attrs[15] == 6)
            {
                this.reversing = true;
            }
            else if (this.nextDir == 6 && this.attrs[15] == 5)
            {
                this.reversing = true;
            }

            // The combo counter pauses in state 20 and while stunned or frozen.
            if (this.attrs[3] != 20 && !this.stunned && !this.frozen)
            {
                ++this.comboCounter;
            }

            if (this.comboCounter / 50 > this.maxCombo)
            {
                this.maxCombo = this.comboCounter / 50;
            }

            if (this.comboCounter % 50 == 49)
            {
                this.comboCounter = 0;
            }

            if (this.atFrameEnd())
            {
                this.onKeyFrame();
            }

            // Counts down to -1 and stops there. isTargetable needs 0 or less.
            if (stateTimer >= 0)
            {
                --stateTimer;
            }

            // In shop scenes every action except 0, 1 and 2 becomes 4, and direction 6 is turned
            // into 7.
            if (isShopScene())
            {
                if (this.actionState != 1 && this.actionState != 2 && this.actionState != 0)
                {
                    this.actionState = 4;
                }

                if (this.attrs[15] == 6)
                {
                    this.attrs[15] = 7;
                }
            }

            switch (this.attrs[3])
            {
                // Idle: picks up a touching JumpScene first, then reacts to actionState.
                case 0:
                    if (ObjectList.items.size() > 0)
                    {
                        for (int i = 0; i < ObjectList.items.size(); ++i)
                        {
                            GameState2 effect = (GameState2) ObjectList.items.elementAt(i);

                            if (effect != null && effect instanceof JumpScene && effect.touches(this))
                            {
                                effect.apply(CGame.player);
                                ObjectList.items.removeElementAt(i);
                                break;
                            }
                        }
                    }

                    switch (this.actionState)
                    {
                        // With no action, a shop scene keeps pushing the hero in direction 1 and
                        // resolves attacks at frame ends. Elsewhere, more than 40 idle ticks lead
                        // to state 21, where MP regenerates 5 per second.
                        case 0:
                            ++this.stateFrames;

                            if (isShopScene())
                            {
                                touchContactActors(this);

                                if (this.atFrameEnd())
                                {
                                    this.clampStats();
                                    this.resolveAttack();
                                    this.nextDir = this.directionOf(this.attrs[16]);
                                }

                                this.moveInDirection(1, this.getBaseSpeed(), this.verticalSpeed());
                            }
                            else if (this.stateFrames > 40)
                            {
                                this.setState((short) 21);
                            }

                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (this.attrs[15] != this.nextDir)
                            {
                                this.applyFacing();
                                this.applyDirection();
                            }

                            this.setState((short) 1);
                            break;

                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            this.setState((short) 2);
                            break;

                        case 17:
                            this.setState((short) 3);
                            break;

                        // Action 18 picks up a touching item and plays state 19. With nothing to
                        // pick up it attacks with state 5, which setState may chain to a later
                        // combo step.
                        case 18:
                            boolean found = false;

                            for (int i = 0; i < ObjectList.items.size(); ++i)
                            {
                                GameState2 effect = (GameState2) ObjectList.items.elementAt(i);

                                if (effect != null && effect.touches(this))
                                {
                                    MusicPlayer.play(2, 1);
                                    effect.apply(CGame.player);
                                    ObjectList.items.removeElementAt(i);
                                    found = true;
                                    break;
                                }
                            }

                            if (!found)
                            {
                                this.setState((short) 5);
                            }
                            else
                            {
                                this.setState((short) 19);
                            }

                            break;

                        case 19:
                            this.setState((short) 11);
                            break;

                        case 20:
                            this.setState((short) 12);
                            break;

                        case 21:
                            this.setState((short) 13);
                            break;

                        case 22:
                            this.setState((short) 14);
                            break;

                        case 29:
                            this.setState((short) 18);
                            break;
                    }

                    break;

                case 1:
                    this.chooseAction();
                    break;

                // State 2 keeps moving. An exact reversal drops it to idle instead of turning.
                case 2:
                    if (ObjectList.items.size() > 0)
                    {
                        for (int i = 0; i < ObjectList.items.size(); ++i)
                        {
                            GameState2 effect = (GameState2) ObjectList.items.elementAt(i);

                            if (effect != null && effect instanceof JumpScene && effect.touches(this))
                            {
                                effect.apply(CGame.player);
                                ObjectList.items.removeElementAt(i);
                                break;
                            }
                        }
                    }

                    if (this.reversing)
                    {
                        this.setState((short) 0);
                        break;
                    }

                    switch (this.actionState)
                    {
                        case 0:
                            // With no input it coasts. stateFrames goes 0 to -1 and on down, and
                            // below -5 it stops, so six ticks of movement after release.
                            if (this.stateFrames > 0)
                            {
                                this.stateFrames = -1;
                            }
                            else
                            {
                                --this.stateFrames;
                            }

                            if (this.stateFrames < -5)
                            {
                                this.setState((short) 0);
                            }

                            this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (this.attrs[15] != this.nextDir)
                            {
                                this.applyFacing();
                                this.applyDirection();
                            }

                            this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
                            break;

                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            if (this.attrs[15] != this.nextDir)
                            {
                                this.applyFacing();
                                this.applyDirection();
                            }

                            this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
                            break;

                        case 17:
                            this.setState((short) 4);
                            break;

                        case 18:
                            this.nextDir = this.directionOf(this.attrs[16]);
                            this.applyDirection();
                            this.setState((short) 9);
                            break;

                        case 19:
                            this.setState((short) 11);
                            break;

                        case 20:
                            this.setState((short) 12);
                            break;

                        case 21:
                            this.setState((short) 13);
                            break;

                        case 22:
                            this.setState((short) 14);
                            break;
                    }

                    break;

                case 5:
                case 6:
                case 7:
                case 42:
                case 43:
                    // The hit is resolved at each frame end, and the hero then turns back to its
                    // facing.
                    if (this.atFrameEnd())
                    {
                        this.clampStats();
                        this.resolveAttack();
                        this.nextDir = this.directionOf(this.attrs[16]);
                        this.applyDirection();
                    }

                    switch (this.actionState)
                    {
                        case 0:
                            if (this.isAnimDone())
                            {
                                // When the animation ends, each queued attack advances one combo
                                // step. Past step 4 the combo ends in idle.
                                if (this.queuedAttacks > 0)
                                {
                                    --this.queuedAttacks;
                                    ++this.comboIndex;

                                    if (this.comboIndex >= 5)
                                    {
                                        this.comboIndex = 0;
                                        this.setState((short) 0);
                                    }
                                    else
                                    {
                                        this.setState(comboStates[this.comboIndex]);
                                    }
                                }
                                else
                                {
                                    this.setState((short) 0);
                                }
                            }
                            break;

                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            if (this.isAnimDone())
                            {
                                this.setState((short) 2);
                            }

                            if (this.attrs[15] != this.nextDir)
                            {
                                this.applyFacing();
                                this.applyDirection();
                            }
                            break;

                        case 17:
                            this.setState((short) 3);
                            break;

                        case 18:
                            // Holding the attack adds one to the queue on every tick. At the end
                            // of the animation one is used, and step 5 wraps back to state 5.
                            ++this.queuedAttacks;

                            if (this.isAnimDone())
                            {
                                if (this.queuedAttacks > 0)
                                {
                                    --this.queuedAttacks;
                                    ++this.comboIndex;
                                }
                                else
                                {
                                    this.comboIndex = 0;
                                }

                                if (this.comboIndex >= 5)
                                {
                                    this.comboIndex = 0;
                                    this.setState(comboStates[this.comboIndex]);
                                }
                                else
                                {
                                    this.setState(comboStates[this.comboIndex]);
                                }
                            }
                            break;

                        case 19:
                            this.setState((short) 11);
                            break;

                        case 20:
                            this.setState((short) 12);
                            break;

                        case 21:
                            this.setState((short) 13);
                            break;

                        case 22:
                            this.setState((short) 14);
                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (this.isAnimDone())
                            {
                                this.setState((short) 1);
                            }

                            if (this.attrs[15] != this.nextDir)
                            {
                                this.applyFacing();
                                this.applyDirection();
                            }
                    }

                    break;

                // State 8 follows a combo or skill hit that lacked MP. resolveAttack still runs,
                // but it acts only at a frame end that is also a hit frame.
                case 8:
                    this.isHitFrame();
                    this.resolveAttack();

                    if (this.isAnimDone())
                    {
                        this.setState((short) 0);
                    }

                    break;

                // Actions 18 to 22 finish the attack or, if the skill is unlocked, go to skills 0
                // to 3. Other actions keep it moving, and a landed hit at a frame end goes on to
                // state 10.
                case 9:
                    this.resolveAttack();

                    switch (this.actionState)
                    {
                        case 18:
                            if (this.isAnimDone())
                            {
                                this.setState((short) 0);
                            }
                            break;

                        case 19:
                            if (this.skills[0] != null && this.skills[0].isUnlocked())
                            {
                                this.setState((short) 11);
                            }
                            break;

                        case 20:
                            if (this.skills[1] != null && this.skills[1].isUnlocked())
                            {
                                this.setState((short) 12);
                            }
                            break;

                        case 21:
                            if (this.skills[2] != null && this.skills[2].isUnlocked())
                            {
                                this.setState((short) 13);
                            }
                            break;

                        case 22:
                            if (this.skills[3] != null && this.skills[3].isUnlocked())
                            {
                                this.setState((short) 14);
                            }
                            break;

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            if (this.isAnimDone())
                            {
                                this.setState((short) 0);
                                break;
                            }

                            if (this.atFrameEnd() && this.hitLanded)
                            {
                                this.setState((short) 10);
                            }

                            this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
                    }

                    break;

                case 10:
                    switch (this.actionState)
                    {
                        case 19:
                            if (this.isAnimDone())
                            {
                                this.setState((short) 0);
                            }
                            break;

                        case 20:
                            if (this.isAnimDone())
                            {
                                this.setState((short) 0);
                            }
                            break;

                        case 21:
                            if (this.isAnimDone())
                            {
                                this.setState((short) 0);
                            }
                            break;

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 18:
                            if (this.isAnimDone())
                            {
                                this.setState((short) 0);
                            }

                            this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
                    }

                    break;

                // Skill 11 cannot be turned. States 12 to 14 turn with the direction keys and
                // resolve a hit on each hit frame.
                case 11:
                    ++this.stateFrames;
                    this.resolveAttack();

                    if (this.isAnimDone())
                    {
                        this.setState((short) 0);
                    }

                    break;

                case 12:
                    ++this.stateFrames;

                    switch (this.actionState)
                    {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (this.attrs[15] != this.nextDir)
                            {
                                this.applyFacing();
                                this.applyDirection();
                            }
                            break;
                    }

                    this.resolveAttack();

                    if (this.isAnimDone())
                    {
                        this.setState((short) 0);
                    }

                    break;

                case 13:
                    ++this.stateFrames;

                    switch (this.actionState)
                    {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (this.attrs[15] != this.nextDir)
                            {
                                this.applyFacing();
                                this.applyDirection();
                            }
                            break;
                    }

                    this.resolveAttack();

                    if (this.isAnimDone())
                    {
                        this.setState((short) 0);
                    }

                    break;

                case 14:
                    ++this.stateFrames;

                    switch (this.actionState)
                    {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (this.attrs[15] != this.nextDir)
                            {
                                this.applyFacing();
                                this.applyDirection();
                            }
                            break;
                    }

                    this.resolveAttack();

                    if (this.isAnimDone())
                    {
                        this.setState((short) 0);
                    }

                    break;

                // State 18 leads into state 12 when its animation ends.
                case 18:
                    this.isHitFrame();

                    if (this.isAnimDone())
                    {
                        this.setState((short) 12);
                    }

                    break;

                case 19:
                    if (this.isAnimDone())
                    {
                        this.setState((short) 0);
                    }

                    break;

                case 20:
                    this.resolveAttack();

                    if (this.isAnimDone())
                    {
                        this.setState((short) 0);
                    }

                    break;

                // The rest state holds until any action arrives. updateState regenerates stats[4]
                // by 5 per second while in it.
                case 21:
                    if (this.actionState > 0)
                    {
                        this.setState((short) 0);
                    }

                    break;

                case 22:
                    if (this.isAnimDone())
                    {
                        this.setState((short) 0);
                    }

                    this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
                    break;

                // States 23 to 27 and 31 slide in the current direction and then recover through
                // state 22, which slides until its own animation ends.
                case 23:
                case 24:
                case 25:
                    if (this.isAnimDone())
                    {
                        this.setState((short) 22);
                    }

                    this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
                    break;

                case 26:
                case 27:
                    if (this.isAnimDone())
                    {
                        this.setState((short) 22);
                    }

                    this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
                    break;

                case 31:
                    if (this.isAnimDone())
                    {
                        this.setState((short) 22);
                    }

                    this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
                    break;

                // States 33 and 34 hold regeneration at 0. performAttack switches the game to
                // state 5 when the animation ends.
                case 33:
                case 34:
                    this.performAttack();
                    break;

                case 36:
                    // Overrides attack with 5000 on every tick of this state, until recomputeStats
                    // next writes stats[6].
                    this.stats[6] = 5000;
                    this.resolveAttack();

                    if (this.isAnimDone())
                    {
                        this.setState((short) 0);
                    }

                    break;

                // State 37 moves at speed 12, in a direction chosen from actionState (1 with no
                // input), and resolves hits as it goes.
                case 37:
                    switch (this.actionState)
                    {
                        case 0:
                            this.stats[1] = 12;
                            this.nextDir = 1;
                            this.applyDirection();
                            break;

                        case 1:
                        case 6:
                        case 14:
                        case 9:
                            this.stats[1] = 12;
                            this.nextDir = 5;
                            this.applyDirection();
                            break;

                        case 7:
                        case 15:
                            this.stats[1] = 12;
                            this.nextDir = 7;
                            this.applyDirection();
                            break;

                        case 2:
                        case 8:
                        case 16:
                        case 10:
                            this.stats[1] = 12;
                            this.nextDir = 7;
                            this.applyDirection();
                            break;

                        case 3:
                        case 11:
                            this.stats[1] = 12;
                            this.nextDir = 1;
                            this.applyDirection();
                            break;

                        case 4:
                        case 12:
                            this.stats[1] = 12;
                            this.nextDir = 1;
                            this.applyDirection();
                            break;

                        case 5:
                        case 13:
                            this.stats[1] = 12;
                            this.nextDir = 5;
                            this.applyDirection();
                    }

                    this.resolveAttack();
                    this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
                    break;

                case 38:
                    // State 38 keeps MP full and pins the hero to x cameraX + 200 unless tile
                    // layer 2 there is 1. Its hit frames damage every live, targetable enemy
                    // regardless of range or lane.
                    this.stats[4] = this.stats[5];

                    if (CGame.tileMap.getLayerValue((byte) 2, CGame.cameraX + 200, this.attrs[9]) != 1)
                    {
                        this.attrs[8] = (short) (CGame.cameraX + 200);
                    }

                    if (this.isAnimDone())
                    {
                        this.setState((short) 0);
                    }

                    if (this.atFrameEnd() && this.isHitFrame())
                    {
                        CGame.shakeScreen(1, 400);
                        this.hitLanded = false;

                        for (int i = 0; i < CGame.enemyCount; ++i)
                        {
                            Actor actor = CGame.actors[CGame.enemyIds[i]];

                            if (actor != null && actor.isAlive() && actor.isTargetable())
                            {
                                actor.nextDir = directionTo(actor.attrs[8], this.attrs[8]);
                                actor.setState((short) (this.getHitDirection() + 13));
                                actor.takeHit(this, (CGame.sprites[this.attrs[6]].getHitLevel(this.attrs[7], this.frameInfo[0]) - 1) * 20);
                            }
                        }
                    }
                    break;

                case 39:
                    if (this.isAnimDone())
                    {
                        this.setState((short) 0);
                    }
                    break;

                case 40:
                    if (this.isAnimDone())
                    {
                        this.setState((short) 0);
                    }
                    break;

                case 41:
                    if (this.isAnimDone())
                    {
                        this.setState((short) 0);
                    }
                    break;

                case 100:
                    this.moveToTarget();
                    break;

                default:
                    break;
            }

            // The animation holds on a key frame while a hit has landed and only advances on
            // frames without one. hitLanded is cleared again at the next key and hit frame in
            // resolveAttack, or by the next setState.
            if (this.atFrameEnd() && !this.hitLanded)
            {
                this.frameInfo[1] += this.frameStep();
            }
        }

        return false;
    }

    /**
     * Uses the first bag item that matches the template of kind 1, index 0, and otherwise the
     * first matching index 1. It returns true as soon as one is found, whatever consumeItem
     * returns, and false when neither exists.
     */
    public final boolean tryUseItemOfType(byte type)
    {
        kinds: for (short i = 0; i < 2; ++i)
        {
            Item template = Item.create((short) 1, i);
            Enumeration enumeration = this.bagItems.elements();

            Item candidate;

            do
            {
                if (!enumeration.hasMoreElements())
                {
                    continue kinds;
                }

                candidate = (Item) enumeration.nextElement();
            }
            while (candidate.getTemplateIndex() != template.getTemplateIndex());

            this.consumeItem(candidate);
            return true;
        }

        return false;
    }

    /**
     * Lowers the stack by count and removes the entry when it reaches 0 or less. A missing key
     * prints only the low 12 bits of the key and returns false.
     */
    public final boolean removeItemCount(int key, int count)
    {
        boolean result;
        Item item = (Item) this.bagItems.get(String.valueOf(key));

        if (item == null)
        {
            System.out.println(new StringBuffer().append("\u4e22\u5f03\u7684\u7269\u54c1\u4e0d\u5b58\u5728\uff0cid =  ").append(key & 4095).toString());
            result = false;
        }
        else
        {
            int left = item.data[2] - count;

            if (left > 0)
            {
                item.data[2] = (short) left;
            }
            else
            {
                item.data[2] = (short) left;
                this.bagItems.remove(String.valueOf(key));
            }

            result = true;
        }

        return result;
    }

    /**
     * Flag 8192 makes the hero immune. Damage is the attacker's stats[6] plus amount minus the
     * hero's stats[7]; 30 + 50 - 20 gives 60. A result of 0 or less becomes GameMath.random(6).
     * While CGame.gameVariables[44] is 0, a hit larger than the remaining health leaves 1 instead.
     */
    @Override
    public final boolean takeHit(Actor attacker, int amount)
    {
        boolean result;

        if (this.hasFlag(8192))
        {
            result = false;
        }
        else
        {
            int dmg = attacker.stats[6] + amount - this.stats[7];

            if (dmg <= 0)
            {
                dmg = GameMath.random(6);
            }

            if (CGame.gameVariables[44] == 0 && this.stats[2] < dmg)
            {
                this.stats[2] = 1;
            }
            else
            {
                this.stats[2] -= dmg;
            }

            this.totalDamage += dmg;
            CGame.messages.addElement(new LogEntry(13, dmg));

            // Health of 0 or less enters the death state 33 and sets flag 16384.
            if (this.stats[2] <= 0)
            {
                this.setState((short) 33);
                this.setFlag(16384);
            }

            // A hit releases the actor bound by targetIndex into its state 1.
            if (this.targetIndex != -1)
            {
                CGame.actors[this.targetIndex].setState((short) 1);
                this.targetIndex = -1;
            }

            CGame.hudDirty = true;
            result = true;
        }

        return result;
    }

    /**
     * Refuses null and a seventh pet. The new pet's id becomes both its petId and its table key.
     */
    public final boolean addPet(ObjectList pet)
    {
        boolean result;

        if (pet == null)
        {
            result = false;
        }
        else if (this.petsByKey.size() >= 6)
        {
            result = false;
        }
        else
        {
            pet.petId = this.petSerial + 7;
            this.petsByKey.put(new StringBuffer().append(pet.petId).append("").toString(), pet);
            ++this.petSerial;
            result = true;
        }

        return result;
    }

    /**
     * Equipment that is worn (data[6] is 1), missing or has a negative key cannot be removed and
     * returns false. Otherwise it lowers the count and removes the item at 0 or less.
     */
    public final boolean removeEquipment(Item item, int count)
    {
        boolean result;

        if (item == null)
        {
            result = false;
        }
        else
        {
            short key = item.getKey();

            if (key >= 0)
            {
                Item stored = (Item) this.itemsByKey.get(String.valueOf(key));

                if (stored != null && stored.data[6] != 1)
                {
                    int left = stored.data[2] - count;

                    if (left > 0)
                    {
                        stored.data[2] = (short) left;
                    }
                    else
                    {
                        this.itemsByKey.remove(String.valueOf(key));
                    }

                    return true;
                }
            }

            result = false;
        }

        return result;
    }

    /**
     * Types 2 and 3 go in one new copy at a time through addItem. When shown, an egg (template 46)
     * with all six pet places taken becomes 10 items of template 47 and a notice. Other types
     * merge into the first bag item of the same kind, or store this item with its count raised by
     * count.
     */
    public final boolean addItemStack(Item item, int count, boolean show)
    {
        if (item.getType() != 3 && item.getType() != 2)
        {
            Enumeration enumeration = this.bagItems.keys();

            Item existing;

            do
            {
                if (!enumeration.hasMoreElements())
                {
                    item.data[2] = (short) (item.data[2] + count);
                    this.bagItems.put(String.valueOf(item.getKey()), item);
                    return true;
                }

                String key = (String) enumeration.nextElement();
                existing = (Item) this.bagItems.get(key);
            }
            while (!Item.sameKind(existing, item));

            existing.data[2] = (short) (existing.data[2] + count);
            return true;
        }

        for (int i = 0; i < count; ++i)
        {
            Item copy = Item.create((short) 1, item.data[1]);

            if (show && copy.getTemplateIndex() == 46)
            {
                if (this.petsByKey.size() >= 6)
                {
                    CGame.showNotice = true;
                    CGame.noticeText = "\u7531\u4e8e\u4f60\u7684\u5ba0\u7269\u680f\u5df2\u6ee1,\u9001\u4f6010\u4e2a\u5ba0\u7269\u53e3\u7cae!";
                    this.addItemStack(Item.create((short) 1, (short) 47), 10, false);
                }
                else
                {
                    this.addItem(copy, false);
                }
            }
            else
            {
                this.addItem(copy, false);
            }
        }

        return true;
    }

    /**
     * Gives the item a key above all others of its kind: data[3] becomes the highest key of that
     * kind plus 100 plus its old data[3]. With keys 105 and 230 and a data[3] of 5, that is 335.
     * The count is set to 1.
     */
    public final boolean addEquipment(Item item, boolean show)
    {
        Enumeration enumeration = this.itemsByKey.elements();
        int max = 0;

        while (enumeration.hasMoreElements())
        {
            Item other = (Item) enumeration.nextElement();
            max = other.getKind() == item.getKind()?(other.getKey() > max?other.getKey():max):max;
        }

        short[] data = item.data;
        short slot = data[3];
        max += 100;
        data[3] = (short) (max + slot);
        item.data[2] = 1;
        this.itemsByKey.put(String.valueOf(item.getKey()), item);

        if (show)
        {
            CGame.messages.addElement(new LogEntry(5, item.getName()));
        }

        return true;
    }

    /**
     * Tries the item on CGame.player and copies the resulting 34 stats, then removes it and puts
     * the previous piece back. HudPainter.statDelta gets the change in finalStats[7]. A type
     * outside 0 to 4 returns the live stats array rather than a copy.
     */
    public final short[] simulateStats(Item item)
    {
        short[] simulated;
        int index;

        switch (item.getType())
        {
            case 0:
                index = 22;
                break;

            case 1:
                index = 23;
                break;

            case 2:
                index = 24;
                break;

            case 3:
                index = 25;
                break;

            case 4:
                index = 26;
                break;

            default:
                index = -1;
        }

        if (index != -1)
        {
            Item current = (Item) this.itemsByKey.get(String.valueOf(this.stats[index]));

            if (current == null)
            {
                HudPainter.statDelta = item.getStats()[7];
            }

            short oldSpeed = this.finalStats[7];

            if (current != null)
            {
                CGame.player.unequip(current);
            }

            CGame.player.equipItem(item);
            HudPainter.statDelta = (short) (this.finalStats[7] - oldSpeed);
            simulated = new short[34];

            for (int i = 0; i < simulated.length; ++i)
            {
                simulated[i] = CGame.player.stats[i];
            }

            CGame.player.unequip(item);

            if (current != null)
            {
                CGame.player.equipItem(current);
            }
        }
        else
        {
            simulated = CGame.player.stats;
        }

        return simulated;
    }

    @Override
    public final byte[][] getHitBoxes()
    {
        // The hero has no hit boxes of its own. Its hits are tested with attackBox in
        // resolveAttack.
        return null;
    }

    @Override
    public final void performAttack()
    {
        // Used by the death states 33 and 34.
        if (this.isAnimDone())
        {
            CGame.setState((byte) 5);
        }
    }

    /**
     * Not targetable while stats[2] is exactly -1, while the assist pet is attacking, without
     * flags 16 and 8, with flag 8192, in the listed death, knockdown or special states, or while
     * stateTimer is above 0.
     */
    @Override
    public final boolean isTargetable()
    {
        boolean result;

        if (this.stats != null && this.stats[2] == -1)
        {
            result = false;
        }
        else if (this.assistPet != null && this.assistPet.isAttacking())
        {
            result = false;
        }
        else
        {
            result = this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && this.attrs[3] != 33 && this.attrs[3] != 20 && this.attrs[3] != 34 && this.attrs[3] != 23 && this.attrs[3] != 27 && this.attrs[3] != 11 && this.attrs[3] != 22 && this.attrs[3] != 37 && this.attrs[3] != 39 && this.attrs[3] != 40 && this.attrs[3] != 41 && this.attrs[3] != 38 && stateTimer <= 0;
        }

        return result;
    }

    /**
     * Refuses null and a pet that is already following. The current pet is detached first: it
     * stops following, flags 16 and 8 are cleared and 8192 is set, which undoes attachAssistPet.
     */
    public final boolean assignAssistPet(ObjectList pet)
    {
        boolean result;

        if (pet != null && !pet.following)
        {
            if (this.assistPet != null && this.assistPet != null)
            {
                this.assistPet.following = false;
                this.assistPet.clearFlag(16);
                this.assistPet.clearFlag(8);
                this.assistPet.setFlag(8192);
                this.assistPet = null;
            }

            this.assistPet = pet;
            this.attachAssistPet();
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * Takes the item's key and leaves the work to removeItemCount.
     */
    public final boolean removeItem(Item item, int count)
    {
        return this.removeItemCount(item.getKey(), count);
    }

    /**
     * Three paths. An egg (data[0] is 1 and type 3) hatches a new pet. Type 2 gets its own unique
     * key. All other types stack into a bag item of the same kind.
     */
    public final boolean addItem(Item item, boolean show)
    {
        boolean result;

        if (item.data[0] == 1 && item.getType() == 3)
        {
            ObjectList pet = ObjectList.cloneByKind(-1);
            result = CGame.player.addPet(pet);

            // The hatched pet starts at level 1 (a clone has only its attrs). The first pet
            // becomes the assist pet; out of town it follows at once.
            if (result)
            {
                pet.initState();

                if (this.assistPet == null)
                {
                    this.assistPet = pet;

                    if (!this.inTown)
                    {
                        this.attachAssistPet();
                    }
                }
            }
        }
        else if (item.getType() != 2)
        {
            Enumeration enumeration = this.bagItems.keys();

            Item existing;

            do
            {
                if (!enumeration.hasMoreElements())
                {
                    item.data[2] = (short) (item.data[2] + 1);
                    this.bagItems.put(String.valueOf(item.getKey()), item);

                    if (show)
                    {
                        CGame.messages.addElement(new LogEntry(4, item.getName()));
                    }

                    return true;
                }

                String key = (String) enumeration.nextElement();
                existing = (Item) this.bagItems.get(key);
            }
            while (!Item.sameKind(existing, item));

            existing.data[2] = (short) (existing.data[2] + 1);

            if (show)
            {
                CGame.messages.addElement(new LogEntry(4, item.getName()));
            }

            result = true;
        }
        else
        {
            // find the next free bag key above the item's base slot
            short slot = (short) (item.data[3] + 100);

            do
            {
                ++slot;
            }
            while (this.bagItems.get(String.valueOf(slot)) != null);

            item.data[3] = slot;
            item.data[2] = 1;
            this.bagItems.put(String.valueOf(item.getKey()), item);

            if (show)
            {
                CGame.messages.addElement(new LogEntry(4, item.getName()));
            }

            result = true;
        }

        return result;
    }

    /**
     * Runs in the moving state 1. It picks up touching JumpScenes, drops to idle on an exact
     * reversal (except in scene 0), and otherwise walks, attacks, picks up or casts according to
     * actionState.
     */
    @Override
    public final void chooseAction()
    {
        int i;

        if (ObjectList.items.size() > 0)
        {
            for (i = 0; i < ObjectList.items.size(); ++i)
            {
                GameState2 effect = (GameState2) ObjectList.items.elementAt(i);

                if (effect != null && effect instanceof JumpScene && effect.touches(this))
                {
                    effect.apply(CGame.player);
                    ObjectList.items.removeElementAt(i);
                    break;
                }
            }
        }

        if (CGame.sceneId != 0 && this.reversing)
        {
            this.setState((short) 0);
        }
        else
        {
            switch (this.actionState)
            {
                case 0:
                    this.setState((short) 0);
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                    // In shop scenes the hero always moves in direction 1: at twice the base speed
                    // when not facing 2 or 3, and otherwise at base speed with a second vertical
                    // move in attrs[15].
                    if (isShopScene())
                    {
                        touchContactActors(this);

                        if (this.atFrameEnd())
                        {
                            this.clampStats();
                            this.resolveAttack();
                        }

                        if (this.attrs[15] != 2 && this.attrs[15] != 3)
                        {
                            this.moveInDirection(1, this.getBaseSpeed() << 1, this.verticalSpeed());

                            if (this.nextDir != 0)
                            {
                                this.applyDirection();
                            }
                        }
                        else
                        {
                            this.moveInDirection(1, this.getBaseSpeed(), this.verticalSpeed());
                            this.moveInDirection(this.attrs[15], this.getBaseSpeed(), this.stats[1]);
                        }
                    }
                    else
                    {
                        if (this.attrs[15] != this.nextDir)
                        {
                            this.applyFacing();
                            this.applyDirection();
                        }

                        this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
                    }
                    return;

                case 17:
                    this.setState((short) 3);
                    break;

                case 18:
                    boolean found = false;

                    for (i = 0; i < ObjectList.items.size(); ++i)
                    {
                        GameState2 effect = (GameState2) ObjectList.items.elementAt(i);

                        if (effect != null && effect.touches(this))
                        {
                            effect.apply(CGame.player);
                            ObjectList.items.removeElementAt(i);
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        this.setState((short) 5);
                    }
                    else
                    {
                        this.setState((short) 19);
                    }
                    break;

                case 19:
                    this.setState((short) 11);
                    break;

                case 20:
                    this.setState((short) 12);
                    break;

                case 21:
                    this.setState((short) 13);
                    break;

                case 22:
                    this.setState((short) 14);
                    break;
            }
        }
    }

    @Override
    public final int getHitDirection()
    {
        // The direction comes from the current sprite frame. Targets add 13 to it to choose their
        // hit-reaction state.
        return CGame.sprites[this.attrs[6]].getDirection(this.attrs[7], this.frameInfo[0]);
    }

    @Override
    public final void refreshSprite()
    {
        // State 100 uses animation 1 and state 33 uses 32 instead of the table value.
        if (this.attrs[3] == 100)
        {
            super.setAnimIndex((short) 1);
        }
        else if (this.attrs[3] == 33)
        {
            super.setAnimIndex((short) 32);
        }
        else
        {
            super.setAnimIndex(stateAnimTable[this.attrs[3]][0]);
        }
    }

    /**
     * Moves toward targetX and then targetY, one axis at a time, and snaps to the target once curX
     * or curY has passed it. Reaching the target or being blocked for 4 steps ends the move: the
     * hero returns to idle and homeDir, and clears flag 2048 with one decrement of
     * Actor.pendingCount.
     */
    @Override
    public final void moveToTarget()
    {
        int dir;

        if (this.attrs[8] < this.targetX)
        {
            dir = 1;
        }
        else if (this.attrs[8] > this.targetX)
        {
            dir = 0;
        }
        else if (this.attrs[9] < this.targetY)
        {
            dir = 3;
        }
        else if (this.attrs[9] > this.targetY)
        {
            dir = 2;
        }
        else
        {
            dir = 1;
        }

        if (dir != this.attrs[15])
        {
            this.setDirection((short) dir);
        }

        this.nextFacing = this.facingOf((short) dir);
        this.applyFacing();

        if (!this.moveInDirection(this.attrs[15], 0, 0))
        {
            ++this.blockedSteps;
        }

        switch (this.attrs[15])
        {
            case 0:
                if (this.curX < this.targetX)
                {
                    this.attrs[8] = this.targetX;
                }
                break;

            case 1:
                if (this.curX > this.targetX)
                {
                    this.attrs[8] = this.targetX;
                }
                break;

            case 2:
                if (this.curY < this.targetY)
                {
                    this.attrs[9] = this.targetY;
                }
                break;

            case 3:
                if (this.curY > this.targetY)
                {
                    this.attrs[9] = this.targetY;
                }
        }

        if (this.blockedSteps >= 4 || this.attrs[8] == this.targetX && this.attrs[9] == this.targetY)
        {
            this.setState((short) 0);
            this.setDirection(this.homeDir);
            this.nextFacing = this.facingOf(this.homeDir);
            this.applyFacing();

            if (this.hasFlag(2048))
            {
                this.clearFlag(2048);
                --Actor.pendingCount;
            }
        }
    }

    /**
     * Takes each worn piece off and puts it back on, so stats[27] to stats[31] are refreshed from
     * the current data[4] and the stats are recomputed.
     */
    public final void reequipAll()
    {
        for (int i = 0; i < 5; ++i)
        {
            if (this.stats[i + 22] != -1)
            {
                Item item = (Item) this.itemsByKey.get(String.valueOf(this.stats[i + 22]));
                this.unequip(item);
                this.equipItem(item);
            }
        }
    }

    @Override
    public final void addMoney(int amount)
    {
        // money is raised to stats[10] if lower. stats[10] is capped at 32767, while money
        // may go higher. Past 99, UI 18 opens and the game enters state 17.
        if (this.money < this.stats[10])
        {
            this.money = this.stats[10];
        }

        if ((this.money += amount) < 32767)
        {
            this.stats[10] = (short) this.money;
        }
        else
        {
            this.stats[10] = 32767;
        }

        // Only gains are logged. A negative balance is clamped to 0. For example, 50 money with
        // stats[10] at 80 becomes 80, and adding 30 gives 110, which passes 99.
        if (amount > 0)
        {
            CGame.messages.addElement(new LogEntry(3, amount));
        }

        if (this.money < 0)
        {
            this.money = 0;
            this.stats[10] = 0;
        }

        if (this.money > 99)
        {
            GameUi.setFrame(18);
            CGame.setState((byte) 17);
        }
    }

    public final void addPetName(int serial)
    {
        if (!this.petNames.contains(String.valueOf(serial)))
        {
            this.petNames.addElement(String.valueOf(serial));
        }
    }

    /**
     * States 5 to 17 count as attacking.
     */
    public final boolean isAttacking()
    {
        return this.attrs[3] == 5 || this.attrs[3] == 5 || this.attrs[3] == 6 || this.attrs[3] == 7 || this.attrs[3] == 8 || this.attrs[3] == 9 || this.attrs[3] == 10 || this.attrs[3] == 11 || this.attrs[3] == 12 || this.attrs[3] == 13 || this.attrs[3] == 14 || this.attrs[3] == 15 || this.attrs[3] == 16 || this.attrs[3] == 17;
    }

    /**
     * Unlike takeHit it ignores defense, the health floor and the log, and only flag 8192 stops
     * it.
     */
    public final void takeDamage(int amount)
    {
        if (!this.hasFlag(8192))
        {
            this.stats[2] = (short) (this.stats[2] - amount);

            if (this.stats[2] <= 0)
            {
                this.setState((short) 33);
                this.setFlag(16384);
            }
        }
    }

    /**
     * Raises the maximum and heals by the same amount, so both logs show the gain.
     */
    public final void addMaxHealth(int amount)
    {
        this.stats[3] = (short) (this.stats[3] + amount);
        this.changeHealth(amount);
        CGame.messages.addElement(new LogEntry(6, amount));
    }

    public final void addExperience(int amount)
    {
        // Builds toward nextLevelExperience, and render levels up when it is reached.
        this.experience += amount;

        if (amount > 0)
        {
            CGame.messages.addElement(new LogEntry(2, amount));
        }
    }

    /**
     * Reverts every buff in slots 2 to 6 through clearTimer.
     */
    public final void clearBuffTimers()
    {
        for (int i = 2; i <= 6; ++i)
        {
            this.clearTimer(i);
        }
    }

    public final void attachAssistPet()
    {
        if (this.assistPet != null)
        {
            // The pet must sit in CGame.actors at its own attrs[1] index (a new pet has -1). If it
            // is not there, it takes a free slot, and with none free it stays detached.
            if (this.assistPet.attrs[1] < 0 || this.assistPet.attrs[1] >= CGame.actors.length || CGame.actors[this.assistPet.attrs[1]] != this.assistPet)
            {
                int slot = CGame.freeActorSlot();

                if (slot == -1)
                {
                    return;
                }

                CGame.actors[slot] = this.assistPet;
                this.assistPet.attrs[1] = (short) slot;
            }

            // Makes the pet visible, following and targetable again, and places it 10 units above
            // the hero's y.
            this.assistPet.clearFlag(8192);
            this.assistPet.following = true;
            this.assistPet.setFlag(16);
            this.assistPet.setFlag(8);
            this.assistPet.setState((short) 1);
            this.assistPet.setPosition(this.attrs[8], (short) (this.attrs[9] - 10));
        }
    }

    /** Zeroes the records of the stage result screen: time, best combo and damage taken. */
    public final void resetStageRecords()
    {
        this.stageTicks = 0;
        this.maxCombo = 0;
        this.totalDamage = 0;
    }

    /**
     * Writes the hero's state that the ROL record keeps as strings: the item keys, the worn pieces
     * and each pet's arrays (attrs into packedAttrs, stats into packedStats).
     */
    public final void prepareSave()
    {
        Item.packAll(this.itemsByKey);
        Item.packAll(this.bagItems);

        // Each entry is the worn piece for slot i, or null when stats[i + 22] is -1.
        for (int i = 0; i < this.equips.length; ++i)
        {
            this.equips[i] = this.stats[i + 22] == -1 ? null : (Item) this.itemsByKey.get(String.valueOf(this.stats[i + 22]));
        }

        Enumeration enumeration = this.petsByKey.elements();

        while (enumeration.hasMoreElements())
        {
            ObjectList pet = (ObjectList) enumeration.nextElement();
            pet.packedAttrs = Item.packShorts(pet.attrs);
            pet.packedStats = Item.packShorts(pet.stats);
        }
    }

    /** Rebuilds the pets of a hero read from a ROL record from their saved strings. */
    public final void restoreAfterLoad()
    {
        Enumeration enumeration = this.petsByKey.elements();

        while (enumeration.hasMoreElements())
        {
            ObjectList pet = (ObjectList) enumeration.nextElement();
            short[] attrs = Item.unpackShorts(pet.packedAttrs);

            // An unpack result of null leaves the pet's current arrays unchanged.
            if (attrs != null)
            {
                pet.loadFromArray(attrs);
            }

            short[] stats = Item.unpackShorts(pet.packedStats);

            if (stats != null)
            {
                pet.stats = stats;
            }
        }
    }
}
