/*
 * Static scene content as short arrays: builder methods assemble each actor's spawn entry, ACTORS
 * lists them per scene index, INFO and MAPS give the start point, music and blocking tiles, and
 * SCRIPTS holds trigger programs whose commands argCount sizes. An entry's first short is its
 * spawn flags and the rest is the spawn array, so spawn attribute n sits at entry index n + 1.
 * Scripts branch by skipping a counted number of shorts, and SCENE ends a script, so scripts chain
 * scenes through start coordinates that match INFO.
 */
package game;

/**
 * The scene table: per scene the map, the start point, the actors with their spawn arrays and
 * the scripts of its trigger zones; also the hero's and the pets' spawn arrays and the texts of
 * the scripts and of the key-sequence challenge (CGame.texts).
 * Scenes: 0 the first stage, 1 the coin run, 4 the inn town.
 */
final class SceneData {
    // Actor kinds (attrs[0]) and their classes, see CGame.createActor.
    static final short KIND_HERO = 0;
    /**
     * Kind is spawn attribute 0, the first short after the flags; HERO and PETS start with the
     * kind at index 0, with no flags short in front.
     */
    static final short KIND_ATTACKER = 1;
    static final short KIND_MOB = 2;
    static final short KIND_SUMMONER = 3;
    /**
     * Kinds 4 and 5 mark both the clone templates DROP and COIN, which carry attrs[17] == 1, and
     * the coins placed in the run, which carry 0 there.
     */
    static final short KIND_DROP = 4;
    static final short KIND_COIN = 5;
    static final short KIND_TRIGGER = 6;
    static final short KIND_STAGE = 7;
    static final short KIND_SCENERY = 8;
    static final short KIND_PET = 9;
    /**
     * The challenge kind is placed only in the town scene, with flags 0, next to the trigger whose
     * script 5 starts it.
     */
    static final short KIND_CHALLENGE = 10;

    // Columns of INFO.
    static final int INFO_X = 0;
    /**
     * INFO_X and INFO_Y are pixels: scene 0 starts at (64, 184), inside tile row 11 of the open
     * rows 7..13 of its map, with 16 px tiles.
     */
    static final int INFO_Y = 1;
    static final int INFO_DIR = 2;
    /**
     * INFO_TOWN is 1 only for scene 4; scenes 2 and 3 are null in INFO, MAPS and ACTORS alike.
     */
    static final int INFO_TOWN = 3;
    static final int INFO_MUSIC = 4;

    /**
     * An entry of ACTORS starts with its flags, then the spawn array: 8 active and 16 visible at
     * once, 512 counts for the stage quota, TRACKED: the scene's stage activates it. A drop
     * (KIND_DROP) or coin (KIND_COIN) with attrs[17] == 1 is the template that droppers clone.
     */
    static final int TRACKED = 1;
    /**
     * Index of the flags inside an ACTORS entry; the spawn array follows from index 1.
     */
    static final int SPAWN_FLAGS = 0;
    /** attrs index of a trigger zone's script (an index into SCRIPTS). */
    static final int TRIGGER_SCRIPT = 17;

    // Script commands and their arguments.
    /** End of the script. */
    static final short END = 0;
    /** SAY text: shows CGame.texts[text] in the dialog window; OK turns the pages. */
    static final short SAY = 1;
    /** SET var value. */
    static final short SET = 2;
    /** IF var value skip: unless gameVariables[var] == value, skips the next skip shorts. */
    static final short IF = 3;
    /** IF_BOUGHT product skip: unless SaveManager.purchased[product], skips the next skip shorts. */
    static final short IF_BOUGHT = 4;
    /** GOTO skip: skips the next skip shorts. */
    static final short GOTO = 5;
    /** SCENE id x y direction: goes to another scene (and ends the script). */
    static final short SCENE = 6;
    /** SHOP shopId: the shop's store menu (GameUi frame 22, storeMode 0). */
    static final short SHOP = 7;
    /** WAREHOUSE: the store menu in warehouse mode (frame 22, storeMode 1). */
    static final short WAREHOUSE = 8;
    /** EXCHANGE: the material exchange (frame 16). */
    static final short EXCHANGE = 9;
    /** DRAW boxType: the treasure draw (frame 60). */
    static final short DRAW = 10;
    /** ASSIST: the assist menu (frame 28). */
    static final short ASSIST = 11;
    /** BUY product: offers a product (SaveManager.buyItem). */
    static final short BUY = 12;
    /** PLAYBACK n, then n groups of key, key state, hold frames, repeats: plays keys back (state 8 waits). */
    static final short PLAYBACK = 13;
    /** CHALLENGE var: the scene's key-sequence challenge (SpawnSequence); var gets 1 passed or 2 failed. */
    static final short CHALLENGE = 14;
    /** WALK x y direction: the hero walks there (scripted walk). */
    static final short WALK = 15;

    /** Number of argument shorts after a command (PLAYBACK's key groups come on top). */
    static int argCount(short op) {
        // Stepping past a command takes 1 + argCount shorts; commands without arguments, such as
        // END, WAREHOUSE, EXCHANGE and ASSIST, fall to the default 0. PLAYBACK counts only its n
        // here; its n groups of four shorts follow on top.
        switch (op) {
        case SAY:
        // CHALLENGE's one argument is the variable that receives the result: script 5 passes 60,
        // then tests it with IF 60 1.
        case CHALLENGE:
        // GOTO skip: in script 5, after a pass, GOTO 2 jumps over SAY 9 to END, so only the
        // success text shows.
        case GOTO:
        case SHOP:
        case DRAW:
        case BUY:
        case PLAYBACK:
            return 1;
        case SET:
        // IF_BOUGHT takes product and skip; in script 1, {IF_BOUGHT, 1, 4, ...}, an unbought
        // warehouse skips SAY 1, WAREHOUSE, END and lands on SAY 2, BUY 1.
        case IF_BOUGHT:
            return 2;
        // IF takes variable, value and skip; in script 9, IF 52 1 7 skips the seven shorts SAY 18
        // SCENE 4 160 152 1 unless variable 52 is 1, reaching SAY 17 and BUY 6.
        case IF:
        case WALK:
            return 3;
        // SCENE takes scene, x, y and direction and ends the script, so script 7 needs no END;
        // scripts 6, 8 and 9 enter at the same start point INFO lists for scenes 0, 1 and 4.
        case SCENE:
            return 4;
        default:
            return 0;
        }
    }

    /** The hero's spawn array: kind, id, ..., [15] direction right, [16] facing right, [26] MP cost of a combo step. */
    static final short[] HERO = {KIND_HERO, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 1, 0};

    /** Pet templates (ObjectList.templates): sprite 3; [17] the pet kind (WaveData.kindLinks row). */
    static final short[][] PETS = {
        {KIND_PET, -1, 0, 0, 0, -1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 4, 0, 0, 0},
        {KIND_PET, -1, 0, 0, 0, -1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 5, 0, 0, 0},
    };

    /** Per scene: start x, y, direction, town (1), music. */
    static final short[][] INFO = {
        {64, 184, 1, 0, 3},
        {48, 184, 1, 0, 4},
        null,
        null,
        {160, 152, 1, 1, 5},
    };

    /** Per scene: the blocking layer, one string per row of 16 px tiles ('#' blocks). */
    static final String[][] MAPS = {
        {
            "############################################################",
            "############################################################",
            "############################################################",
            "############################################################",
            "############################################################",
            "############################################################",
            "############################################################",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "############################################################",
        },
        {
            "##################################################",
            "##################################################",
            "##################################################",
            "##################################################",
            "##################################################",
            "##################################################",
            "##################################################",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "##################################################",
        },
        null,
        null,
        {
            "##############################",
            "##############################",
            "##############################",
            "##############################",
            "##############################",
            "#............................#",
            "#............................#",
            "#............................#",
            "#............................#",
            "#............................#",
            "#............................#",
            "#............................#",
            "#............................#",
            "#............................#",
            "##############################",
        },
    };

    // Spawn arrays of the scenes' actors. Attacker: [14] status (16 boss: the spotlight bar),
    // [17] stage trigger (0 at the start, 1 when the view reaches it, 2 when actor [19] is gone),
    // [21] path (-1 none), [22] bullet (Projectile template, -1 none), [23] dodge %, [25..36] the
    // width and height of its strike, dash, leap, ranged, spell and burst zones (centred on it;
    // the hero inside one may start that move), [37..43] the chances of strike, ranged, spell,
    // dash, leap, burst and of an attack after a dodge, [44] first state, [45] growth row, [46]
    // level, [47]/[48] item drop and chance, [49]/[50] equipment drop and chance, [55]/[56] coins
    // and their chance. Strike walks up to the hero and hits from 16 px, leap lunges from further,
    // spell walks in from anywhere in view, burst shoots along the hero's row; no dash (it backs
    // off) and no ranged strike.
    private static short[] attacker(int x, int y, int sprite, int level, int growth, int bullet, int item, int equip) {
        // A bullet template id of 0 or more makes a shooter: a 220 x 12 burst zone, burst chance
        // 25 and spell chance 4; otherwise no burst zone, burst chance 0 and spell chance 15.
        boolean shooter = bullet >= 0;
        // Flags 512 | TRACKED = 513 put every attacker in the stage quota and under activation by
        // the scene's stage. Entry index is attribute + 1, so entry[23] is attrs[22], the bullet;
        // zones are strike 100 x 40, dash 0 x 0, leap 160 x 24, spell 800 x 240; chances are
        // strike 60, leap 10, after a dodge 50; item chance 50, equipment chance 30, 2 coins at
        // 80.
        return new short[] {512 | TRACKED, KIND_ATTACKER, 0, 0, 0, 0, -1, (short) sprite, 0, (short) x, (short) y, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, -1, (short) bullet, 10, 0, 100, 40, 0, 0, 160, 24, 0, 0, 800, 240,
                (short) (shooter ? 220 : 0), 12, 60, 0, (short) (shooter ? 4 : 15), 0, 10, (short) (shooter ? 25 : 0), 50,
                0, (short) growth, (short) level, (short) item, 50, (short) equip, 30, 0, 0, 0, 0, 2, 80};
    }

    /** Sets spawn value attr of an entry (attr + 1: the entry starts with its flags). */
    private static short[] set(short[] entry, int attr, int value) {
        // Example: set(e, 19, 4) writes e[20] = 4; on the third grunt, together with set(e, 17,
        // 2), it waits for actor 4, the first grunt, because ids count the hero as 0 and then DROP
        // 1, COIN 2, the stage 3. Likewise the mob's [19] = 6 waits for the third grunt.
        entry[attr + 1] = (short) value;
        // Returns the same array it changed, so calls nest.
        return entry;
    }

    /** Trigger zone over {l, t, r, b} running script; its sprite marks it (-1 none). */
    private static short[] trigger(int l, int t, int r, int b, int sprite, int script) {
        // Flags 8 make the zone active but not visible; it stands at the bottom centre of its box,
        // e.g. trigger(16, 112, 40, 224, 13, 7) sits at (28, 224); attrs[16] is 1 and attrs[17]
        // (TRIGGER_SCRIPT) the script index.
        return new short[] {8, KIND_TRIGGER, 0, 0, 0, 0, -1, (short) sprite, 0, (short) ((l + r) / 2), (short) b,
                (short) l, (short) t, (short) r, (short) b, 0, 0, 1, (short) script};
    }

    /**
     * Stage controller over the map's columns l..r: [10..13] its area (the camera keeps to it),
     * [16] 1 the hero can't leave it while the stage runs, [17] 1 the tracked enemies die at the
     * end, [21] 1 s from the quota to the end.
     */
    private static short[] stage(int l, int r, int hold) {
        // Flags 0: the stage is placed neither active nor visible; its area spans l..r across
        // 0..240, hold goes to attrs[16], and attrs[17] and attrs[21] are 1. Scene 0 holds the
        // hero (hold 1) over 48..912, while the coin run uses 0..800 with hold 0.
        return new short[] {0, KIND_STAGE, 0, 0, 0, 0, -1, -1, 0, 0, 0, (short) l, 0, (short) r, 240, 0, 0, (short) hold,
                1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Explosive prop: [15] HP, [16] debris group (SpawnData; 2 none), [17]/[18] item drop and its
     * chance on top of the hero's luck, [19]/[20] equipment drop and chance, [25]/[26] coins and chance.
     */
    private static short[] summoner(int flags, int x, int y) {
        // Every prop has 40 HP, no debris (group 2), item drop 0 at chance 20, no equipment (-1)
        // and 3 coins at chance 100; flags come from the caller: TRACKED in scene 0, active and
        // visible (8 | 16) but untracked in the coin run.
        return new short[] {(short) flags, KIND_SUMMONER, 0, 0, 0, 0, -1, 12, 0, (short) x, (short) y, 0, 0, 0, 0, 0,
                40, 2, 0, 20, -1, 0, 0, 0, 0, 0, 3, 100};
    }

    /** A coin lying in the run, worth value. */
    private static short[] coin(int x, int y, int value) {
        // Flags 8 | 16 make the coin active and visible; attrs[17] stays 0, so it is never taken
        // as the clone template.
        return new short[] {8 | 16, KIND_COIN, 0, 0, 0, 0, -1, 11, 1, (short) x, (short) y, 0, 0, 0, 0, 0,
                (short) value, 1, 0};
    }

    /** The drop templates: an item drop with the icon sprite (GameState2.dropTemplateId) and a coin worth 5 (GameState2.coinTemplateId). */
    private static final short[] DROP = {0, KIND_DROP, 0, 0, 0, 0, -1, 10, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1};
    /**
     * Templates carry flags 0 and attrs[17] == 1, so they are never shown themselves; COIN is
     * worth 5 like the placed coins. Both open scenes 0 and 1, where they take actor ids 1 and 2.
     */
    private static final short[] COIN = {0, KIND_COIN, 0, 0, 0, 0, -1, 11, 1, 0, 0, 0, 0, 0, 0, 0, 5, 1, 1};

    /**
     * Per scene: the actors, each {flags, spawn array...}. Actor ids follow the order (the hero is
     * 0): in scene 0 the first grunt is 4, which the third one's trigger names.
     */
    static final short[][][] ACTORS = {
        {
            DROP,
            COIN,
            stage(48, 912, 1),
            attacker(300, 168, 4, 1, 2, -1, 7, -1),
            attacker(470, 200, 4, 1, 2, 1, 1, -1),
            set(set(attacker(640, 150, 4, 2, 2, -1, 0, -1), 17, 2), 19, 4),
            set(set(attacker(820, 180, 5, 2, 3, -1, 0, 6), 17, 1), 14, 16),
            summoner(TRACKED, 230, 140),
            // A roaming mob, out once the third grunt is gone: [21] HP, [22] attack, [23] dodge %,
            // [24] 0 = it roams at once.
            {TRACKED, KIND_MOB, 0, 0, 0, 0, -1, 7, 0, 880, 190, 0, 0, 0, 0, 0, 0, 0, 2, 0, 6, 0, 60, 10, 10, 0},
            trigger(16, 112, 40, 224, 13, 7),
            trigger(920, 112, 944, 224, 13, 8),
        },
        {
            DROP,
            COIN,
            stage(0, 800, 0),
            coin(120, 184, 5),
            coin(150, 184, 5),
            coin(180, 184, 5),
            coin(230, 150, 5),
            coin(260, 150, 5),
            summoner(8 | 16, 320, 184),
            coin(380, 200, 5),
            coin(410, 200, 5),
            coin(440, 200, 5),
            summoner(8 | 16, 500, 150),
            coin(560, 184, 5),
            coin(590, 184, 5),
            coin(620, 184, 5),
            coin(680, 150, 5),
            coin(710, 150, 5),
            trigger(760, 112, 784, 224, 13, 9),
        },
        null,
        null,
        {
            trigger(40, 80, 80, 130, 13, 0),
            trigger(120, 80, 160, 130, 13, 1),
            trigger(200, 80, 240, 130, 13, 2),
            trigger(280, 80, 320, 130, 13, 3),
            trigger(360, 80, 400, 130, 13, 4),
            trigger(80, 180, 120, 224, 13, 5),
            trigger(440, 80, 464, 224, -1, 6),
            // The trainer's key-sequence challenge: [15] banner shown, [16] strict, [17] two steps,
            // [18] final text, then per step the banner text, the key text and the icon (-1 none).
            {0, KIND_CHALLENGE, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 14, 10, 11, -1, 12, 13, -1},
        },
    };

    /** Scripts of the trigger zones (attrs[17] of a trigger). */
    static final short[][] SCRIPTS = {
        // 0 the shop keeper.
        {SAY, 0, SHOP, 0, END},
        // 1 the warehouse, a paid product (1).
        {IF_BOUGHT, 1, 4, SAY, 1, WAREHOUSE, END, SAY, 2, BUY, 1, END},
        // 2 the material exchange, a paid product (2).
        {IF_BOUGHT, 2, 4, SAY, 3, EXCHANGE, END, SAY, 4, BUY, 2, END},
        // 3 the treasure draw.
        {SAY, 5, DRAW, 9, END},
        // 4 the assist menu.
        {SAY, 19, ASSIST, END},
        // 5 the trainer: the key-sequence challenge.
        {SAY, 7, CHALLENGE, 60, IF, 60, 1, 4, SAY, 8, GOTO, 2, SAY, 9, END},
        // 6 the town's way out to the first stage; from then on a blow can kill the hero (variable
        // 44; until then one that would leaves him 1 HP).
        {SET, 44, 1, SCENE, 0, 64, 184, 1},
        // 7 the first stage's way back to the town.
        {SCENE, 4, 420, 152, 0},
        // 8 the first stage's way on to the coin run.
        {SAY, 16, SCENE, 1, 48, 184, 1},
        // 9 the end of the free part: going on needs the activated game (variable 52).
        {IF, 52, 1, 7, SAY, 18, SCENE, 4, 160, 152, 1, SAY, 17, BUY, 6, END},
    };

    /** Texts of the scripts and of the key-sequence challenge. */
    static final String[] TEXTS = {
        "欢迎光临！看看需要些什么吧。",
        "仓库：存放的物品所有存档通用。",
        "仓库尚未开启，需要购买“开启仓库”。",
        "素材兑换：十个素材可以换成金钱。",
        "素材兑换尚未开启，需要购买“开启素材兑换”。",
        "试试手气吧！宝箱里可能有好东西。",
        "",
        "练功：按照提示依次按键，按错就失败。",
        "很好，你通过了考验！",
        "按错了，下次再来吧。",
        "依次按下：上 下 确定",
        "285",
        "依次按下：左 右",
        "46",
        "考验完成！",
        "",
        "前方是金币之路，冲过去收集金币吧！",
        "试玩到此结束。激活正版游戏后，可以继续后续的关卡。",
        "现在可以继续后续的关卡了！",
        "游戏辅助：可以在这里购买各种辅助功能。",
    };
}
