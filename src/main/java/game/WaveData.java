/*
 * Holds the game's design tables as public arrays, filled once by static initializers. These run
 * in textual order, so each array must be declared above the block or helper call that writes it.
 * PET_CURVE must also stay above growthCurves, whose rows 4 and 5 hold that same array object.
 * Rows are indexed by id and read by column through the IT_, EQ_ and SK_ constants. Item and skill
 * rows are written through helpers that also store the matching name and description pair, keeping
 * the data and text arrays aligned by id.
 */
package game;

/**
 * The game's static tables: items, equipment, skills, growth curves, shops, pet links. Only the
 * columns the code reads. A null row is an id with no template.
 */
public final class WaveData {
    // itemData columns (kind 1 items)
    public static final int IT_TYPE = 1;      // 0 instant, 1 timed buff, 2 one entry per piece, 3 pet egg, 4 stacked other
    public static final int IT_LEVEL = 2;     // level requirement (getAttr(2))
    public static final int IT_CATEGORY = 3;  // bag tab: 0 usable, 1 material, 2 box, 4 other
    public static final int IT_PRICE = 4;
    public static final int IT_GROUP = 5;     // pool of listByGroup; a box's group is the pool it opens
    public static final int IT_DURATION = 6;  // seconds of a timed buff
    /**
     * Item rows are 19 shorts long: columns 0..6, then stats 0..11 in columns 7..18.
     */
    public static final int IT_STATS = 7;     // 12 stat values
    // equipData columns (kind 0 equipment); [5]/[6] are read by Attacker
    public static final int EQ_PRICE = 1;
    public static final int EQ_LEVEL = 2;     // level requirement (getAttr(2))
    /**
     * The slot picks which of the five equipment places a piece fills; equipData rows 0..3 are
     * weapons, 4 and 5 armour.
     */
    public static final int EQ_SLOT = 3;      // 0 weapon, 1 armour, 2 helmet, 3 boots, 4 ring
    public static final int EQ_GROUP = 4;
    public static final int EQ_CHANCE = 5;    // effect chance % of a weapon
    /**
     * Rows 0, 1 and 4..8 carry -1; only weapons 2 and 3 use effects 0 and 1.
     */
    public static final int EQ_EFFECT = 6;    // effect type (skillData row 0..2), -1 none
    /**
     * For example, code 3300 gives the digits 3 and 3, and code 1100 gives 1 and 1.
     */
    public static final int EQ_CODE = 7;      // weapon sprite code: thousands and hundreds digits
    public static final int EQ_VALUE = 8;     // data[4] of a new piece
    public static final int EQ_RARE = 9;      // data[7] of a new piece
    /**
     * Equipment rows are 22 shorts long, with stats 0..11 in columns 10..21; row 0's 8 in column
     * 14 is stat 4.
     */
    public static final int EQ_STATS = 10;    // 12 stat values
    // skillData columns
    public static final int SK_ICON = 0;
    /**
     * Set only in effect rows 0..2: row 0 ticks 5 for 3 seconds.
     */
    public static final int SK_TICK = 1;      // effect rows: damage per tick / drain %
    public static final int SK_PASSIVE = 2;   // 1 passive
    public static final int SK_SECONDS = 3;   // effect rows: duration
    public static final int SK_MP = 4;        // MP cost per cast
    public static final int SK_DAMAGE = 5;    // flat damage per level (stat 4)
    public static final int SK_POINTS = 6;    // skill/potential points to learn one level
    public static final int SK_PERCENT = 7;   // damage % per level (stat 9)
    public static final int SK_LEVEL = 8;     // hero level that unlocks the skill
    public static final int SK_INFO = 9;      // index into SkillInfo.descriptions
    public static final int SK_CHANCE = 10;   // pet skills: effect chance %
    public static final int SK_STAT = 11;     // passive: stat index raised
    /**
     * Skill 13, for example, is passive with stat 5 and amount 3, so each level adds 3 to stat 5.
     */
    public static final int SK_STAT_AMOUNT = 12; // passive: amount per level

    /** Names of the 12 stat values, for item descriptions (null: not shown). */
    public static final String[] statNames = {"\u751f\u547d", "\u751f\u547d\u4e0a\u9650", "\u9b54\u6cd5", "\u9b54\u6cd5\u4e0a\u9650",
            "\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb", "\u79fb\u52a8", "\u5e78\u8fd0", "\u653b\u51fb%", "\u9632\u5fa1%", "\u6bcf\u79d2\u56de\u9b54"};

    //                           icon type lvl cat price grp dur  HP  mHP  MP mMP atk def crt spd lck at% df% reg
    public static final short[][] itemData = new short[48][];
    /**
     * Both arrays have 48 slots; ids 17..45 are never written here and stay null, meaning no
     * template.
     */
    public static final String[][] itemTexts = new String[48][];

    static {
        // Item 0 reads: icon 0, type 0 (instant), level 1, tab 0, price 10, group 9, no duration,
        // and stat 0 raised by 100.
        item(0, new short[]{0, 0, 1, 0, 10, 9, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, "\u56de\u6625\u4e39", "\u6062\u590d100\u70b9\u751f\u547d");
        item(1, new short[]{1, 0, 1, 0, 15, 9, 0, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0}, "\u805a\u7075\u6563", "\u6062\u590d50\u70b9\u9b54\u6cd5");
        // As a timed buff, item 2 lasts 60 seconds and adds 20 to stat 4 and 2 to stat 7 (columns
        // 11 and 14).
        item(2, new short[]{2, 1, 1, 0, 30, 0, 60, 0, 0, 0, 0, 20, 0, 0, 2, 0, 0, 0, 0}, "\u72c2\u6012\u836f\u6c34", "\u653b\u51fb\u548c\u79fb\u52a8\u63d0\u5347");
        item(3, new short[]{3, 1, 1, 0, 30, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0}, "\u94c1\u58c1\u836f\u6c34", "\u9632\u5fa1\u63d0\u534720%");
        item(4, new short[]{4, 1, 1, 0, 40, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, "\u51dd\u795e\u9999", "\u6301\u7eed\u6062\u590d\u9b54\u6cd5");
        item(5, new short[]{5, 1, 1, 0, 50, 0, 20, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0}, "\u7075\u52a8\u7b26", "\u6280\u80fd\u65e0\u51b7\u5374,\u9632\u5fa1\u63d0\u5347");
        item(6, new short[]{6, 1, 1, 0, 40, 0, 60, 0, 0, 0, 0, 0, 10, 5, 0, 0, 0, 0, 0}, "\u864e\u5a01\u7b26", "\u9632\u5fa1\u548c\u66b4\u51fb\u63d0\u5347");
        // Materials: exchange group 7 (GameUi's exchange needs 9 of them).
        item(7, material(7, 5), "\u72fc\u7259", "\u6750\u6599,\u53ef\u5151\u6362\u91d1\u94b1");
        // material(8, 5) gives icon 8 and price 5, and shares type 4, category 1 and group 7 with
        // every other material.
        item(8, material(8, 5), "\u517d\u76ae", "\u6750\u6599,\u53ef\u5151\u6362\u91d1\u94b1");
        item(9, material(9, 10), "\u7384\u94c1", "\u6750\u6599,\u53ef\u5151\u6362\u91d1\u94b1");
        item(10, material(10, 8), "\u9e70\u7fbd", "\u6750\u6599,\u53ef\u5151\u6362\u91d1\u94b1");
        item(11, material(11, 8), "\u86c7\u80c6", "\u6750\u6599,\u53ef\u5151\u6362\u91d1\u94b1");
        item(12, material(12, 12), "\u7070\u7389", "\u6750\u6599,\u53ef\u5151\u6362\u91d1\u94b1");
        item(13, material(13, 12), "\u7ea2\u73ca\u745a", "\u6750\u6599,\u53ef\u5151\u6362\u91d1\u94b1");
        item(14, material(14, 9), "\u9f9f\u7532", "\u6750\u6599,\u53ef\u5151\u6362\u91d1\u94b1");
        item(15, material(15, 9), "\u7075\u8349", "\u6750\u6599,\u53ef\u5151\u6362\u91d1\u94b1");
        // A treasure box opens a piece of pool 8.
        item(16, new short[]{16, 2, 1, 2, 30, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, "\u5b9d\u7bb1", "\u6253\u5f00\u53ef\u83b7\u5f97\u4e00\u4ef6\u88c5\u5907");
        // The pet egg (46) and the pet food given instead when the pet list is full (47).
        item(46, new short[]{17, 3, 1, 4, 90, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, "\u5ba0\u7269\u86cb", "\u53ef\u5b75\u5316\u51fa\u4e00\u53ea\u5ba0\u7269");
        // The egg (type 3, price 90, group 9) and the food (type 4, price 5, group 0) both sit in
        // bag tab 4.
        item(47, new short[]{18, 4, 1, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, "\u5ba0\u7269\u53e3\u7cae", "\u5ba0\u7269\u7684\u98df\u7269");
    }

    //                                  icon price lvl slot grp chance effect code value rare HP mHP MP mMP atk def crt spd lck at% df% reg
    public static final short[][] equipData = {
            /* 0 */ {20, 40, 1, 0, 0, 0, -1, 1100, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0},
            /* 1 */ {21, 40, 1, 0, 0, 0, -1, 2200, 0, 0, 0, 0, 0, 0, 7, 0, 1, 0, 0, 0, 0, 0},
            /* 2 */ {22, 80, 5, 0, 8, 10, 0, 3300, 0, 1, 0, 0, 0, 0, 18, 0, 3, 0, 0, 0, 0, 0},
            /* 3 */ {23, 80, 5, 0, 8, 10, 1, 4400, 0, 1, 0, 0, 0, 0, 16, 0, 4, 0, 0, 0, 0, 0},
            /* 4 */ {24, 50, 1, 1, 0, 0, -1, 0, 0, 0, 0, 30, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0},
            /* 5 */ {25, 50, 1, 1, 0, 0, -1, 0, 0, 0, 0, 20, 0, 10, 0, 5, 0, 0, 0, 0, 0, 0},
            /* 6 */ {26, 45, 3, 2, 8, 0, -1, 0, 0, 0, 0, 20, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0},
            /* 7 */ {27, 45, 3, 3, 8, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0},
            /* 8 */ {28, 70, 5, 4, 8, 0, -1, 0, 0, 1, 0, 0, 0, 20, 0, 0, 2, 0, 5, 0, 0, 0},
    };
    /**
     * These rows run parallel to equipData: a {name, description} pair for pieces 0..8. Only
     * pieces 2 and 3 have an effect, a 10 % chance of effect 0 or 1.
     */
    public static final String[][] equipTexts = {
            {"\u94c1\u9762\u5200", "\u94c1\u9762\u7684\u5165\u95e8\u5175\u5668"},
            {"\u94a2\u53c9", "\u94a2\u53c9\u7684\u5165\u95e8\u5175\u5668"},
            {"\u5bd2\u51b0\u5200", "\u51fb\u4e2d\u6709\u51e0\u7387\u51bb\u7ed3\u654c\u4eba"},
            {"\u5438\u8840\u53c9", "\u51fb\u4e2d\u6709\u51e0\u7387\u5438\u53d6\u751f\u547d"},
            {"\u7d20\u5e03\u8863", "\u94c1\u9762\u7684\u5165\u95e8\u62a4\u7532"},
            {"\u9053\u888d", "\u94a2\u53c9\u7684\u5165\u95e8\u62a4\u7532"},
            {"\u94c1\u76d4", "\u7b80\u5355\u7684\u5934\u76d4"},
            {"\u5feb\u9774", "\u8f7b\u4fbf\u7684\u9774\u5b50"},
            {"\u7fe1\u7fe0\u6212", "\u63d0\u5347\u9b54\u6cd5\u548c\u5e78\u8fd0"},
    };

    /**
     * Rows 0..2: status effects of weapons and pet skills (Attacker: 0 freeze, 1 drain, 2 aura).
     * 10..17: hero skills (classSkills). 40..61: the 22 pet skills.
     */
    public static final short[][] skillData = new short[62][];
    /** [40 + i][0]: effect type of pet skill i (-1 none). */
    public static final short[][] skillTypes = new short[62][];
    /** [id] = {name, description}. */
    public static final String[][] skillTexts = new String[62][];

    static {
        //                              icon tick pas sec mp dmg pts pct lvl info chance stat amount
        skillData[0] = new short[]{0, 5, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Row 1 (drain) ticks 4 for 3 seconds and row 2 ticks 3 for 4 seconds; their other columns
        // are 0 and they get no text.
        skillData[1] = new short[]{0, 4, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        skillData[2] = new short[]{0, 3, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Skill 10 reads: icon 30, 10 MP per cast, 20 flat damage and 10 % per level, 1 point per
        // level, unlocked at hero level 1, description 0.
        skill(10, new short[]{30, 0, 0, 0, 10, 20, 1, 10, 1, 0, 0, 0, 0}, "\u65cb\u98ce\u65a9", "\u5411\u524d\u65cb\u8f6c\u65a9\u51fb");
        skill(11, new short[]{31, 0, 0, 0, 15, 30, 1, 15, 3, 1, 0, 0, 0}, "\u5d29\u5c71\u51fb", "\u91cd\u51fb\u5730\u9762\u9707\u98de\u654c\u4eba");
        skill(12, new short[]{32, 0, 0, 0, 20, 40, 2, 20, 6, 2, 0, 0, 0}, "\u70c8\u7130\u5200", "\u5e26\u706b\u7684\u8fde\u7eed\u5288\u780d");
        // As a passive, skill 13 costs no MP and deals no damage; it raises stat 5 by 3 per level,
        // is unlocked at level 10 and costs 2 points per level.
        skill(13, new short[]{33, 0, 1, 0, 0, 0, 2, 0, 10, 3, 0, 5, 3}, "\u94c1\u5e03\u886b", "\u88ab\u52a8:\u9632\u5fa1\u63d0\u5347");
        skill(14, new short[]{34, 0, 0, 0, 10, 18, 1, 10, 1, 0, 0, 0, 0}, "\u7a81\u523a", "\u5411\u524d\u7a81\u523a");
        skill(15, new short[]{35, 0, 0, 0, 15, 28, 1, 15, 3, 1, 0, 0, 0}, "\u6a2a\u626b", "\u6a2a\u626b\u5468\u56f4\u654c\u4eba");
        skill(16, new short[]{36, 0, 0, 0, 20, 38, 2, 20, 6, 2, 0, 0, 0}, "\u96f7\u9706\u53c9", "\u53ec\u5524\u96f7\u7535\u653b\u51fb");
        skill(17, new short[]{37, 0, 1, 0, 0, 0, 2, 0, 10, 3, 0, 4, 3}, "\u6218\u610f", "\u88ab\u52a8:\u653b\u51fb\u63d0\u5347");
        String[] petNames = {"\u6495\u54ac", "\u51b0\u722a", "\u5438\u8840", "\u6012\u543c", "\u75be\u98ce", "\u5b88\u62a4", "\u8fde\u51fb", "\u72c2\u66b4",
                "\u575a\u76ae", "\u611f\u77e5", "\u51b0\u5c01", "\u8840\u7259", "\u70c8\u98ce", "\u5de8\u529b", "\u795e\u884c", "\u5e7b\u5f71",
                "\u94c1\u9aa8", "\u7075\u77f3", "\u738b\u8005", "\u5929\u8d4b", "\u5171\u9e23", "\u89c9\u9192"};
        // Only the group-8 pet skills (16..21, levels 0..5) carry an effect: type and chance.
        short[] petTypes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 2, 0, 2, 1, 1};
        // Pet skill i gets id 40 + i, icon 40 + i % 8 and points 1 + i / 8, so ids 40..47 cost 1,
        // 48..55 cost 2 and 56..61 cost 3.
        for (int i = 0; i < 22; i++) {
            // The chance climbs by 3 from 10: i = 16 gives 10 and i = 21 gives 25.
            short chance = (short) (i < 16 ? 0 : 10 + (i - 16) * 3);
            skill(40 + i, new short[]{(short) (40 + i % 8), 0, 0, 0, 0, 0, (short) (1 + i / 8), 0, 0, 0, chance, 0, 0},
                    petNames[i], "\u5ba0\u7269\u6280\u80fd");
            // Rows 0..39 of skillTypes stay null; only pet skill ids get an entry.
            skillTypes[40 + i] = new short[]{petTypes[i]};
        }
    }

    /** [class] = {skill id, 0, ...} for the 4 skill slots; skill ids at even indexes. */
    public static final short[][] classSkills = {
            {10, 0, 11, 0, 12, 0, 13, 0},
            {14, 0, 15, 0, 16, 0, 17, 0},
    };

    /** Growth of a pet kind (rows 4, 5 of growthCurves). */
    private static final short[][] PET_CURVE = {{0, 0, 0, 0}, {0, 50, 800, 8000}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 5, 100, 600},
            {0, 3, 60, 300}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 50, 1000, 3000}};

    /**
     * [row][stat 0..11][4] cubic coefficients (x100) of level: c3*L^3/100 + c2*L^2/100 + c1*L/100
     * + c0/100. Rows 0, 1: the hero classes (stat 11 = experience needed for the next level);
     * 2 weak enemy, 3 strong enemy (Attacker attrs[45]; stat 11 = kill reward); 4, 5 pets (pet kind;
     * stat 11 = exp needed for the next level).
     */
    public static final short[][][] growthCurves = {
            {{0, 0, 0, 0}, {0, 100, 1500, 18000}, {0, 0, 0, 0}, {0, 20, 400, 6000}, {0, 10, 200, 1500}, {0, 5, 150, 500},
                    {0, 0, 10, 500}, {0, 0, 0, 400}, {0, 0, 10, 500}, {0, 0, 0, 0}, {0, 0, 0, 0}, {5, 100, 2000, 8000}},
            {{0, 0, 0, 0}, {0, 80, 1300, 15000}, {0, 0, 0, 0}, {0, 30, 500, 8000}, {0, 12, 220, 1400}, {0, 4, 120, 400},
                    {0, 0, 15, 800}, {0, 0, 0, 400}, {0, 0, 10, 500}, {0, 0, 0, 0}, {0, 0, 0, 0}, {5, 100, 2000, 8000}},
            {{0, 0, 0, 0}, {0, 20, 400, 3000}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 5, 100, 800}, {0, 2, 50, 200},
                    {0, 0, 0, 0}, {0, 0, 0, 300}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 300, 1500}},
            {{0, 0, 0, 0}, {0, 60, 1200, 9000}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 15, 300, 2400}, {0, 6, 150, 600},
                    {0, 0, 0, 500}, {0, 0, 0, 300}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 900, 4500}},
            PET_CURVE,
            PET_CURVE,
    };

    /**
     * [pet kind] links (ObjectList): empty (stats[17] = -1, the hatched pet that cloneByKind(-1) finds),
     * 5 entries (stats[17] = 5, the pet drawn by ObjectList.drawIcon), or a single linked kind.
     */
    public static final short[][] kindLinks = {{}, {}, {}, {}, {}, {1, 2, 3, 4, 5}};

    /** [shop] item ids, equipment ids and price rate in tenths (12 = 120 %). */
    public static final short[][] shopStock = {{0, 1, 2, 3, 4, 5, 6, 16}};
    /**
     * Shop 0 sells equipment 0, 1 and 4..8, which leaves out the effect weapons 2 and 3. Its items
     * (shopStock) are 0..6 and the box 16.
     */
    public static final short[][] shopEquips = {{0, 1, 4, 5, 6, 7, 8}};
    /**
     * The three shop arrays share the shop index; shop 0's rate of 10 is 100 %, so list prices
     * stand.
     */
    public static final short[][] shopRates = {{10}};

    private static short[] material(int icon, int price) {
        // The fixed columns are type 4, level 1, category 1 and group 7, with no duration and all
        // 12 stats at 0; only the icon and price vary.
        return new short[]{(short) icon, 4, 1, 1, (short) price, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Writes the data row and a fresh {name, text} pair at the same id, keeping itemData and
     * itemTexts aligned.
     */
    private static void item(int id, short[] row, String name, String text) {
        itemData[id] = row;
        itemTexts[id] = new String[]{name, text};
    }

    /**
     * Does the same pairing for skills; skillData rows 0..2 are assigned directly and so have no
     * skillTexts entry.
     */
    private static void skill(int id, short[] row, String name, String text) {
        skillData[id] = row;
        skillTexts[id] = new String[]{name, text};
    }

    /**
     * No instances; every member is static.
     */
    private WaveData() {
    }
}
