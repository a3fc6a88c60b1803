/*
 * Expands a compact table of UI rectangles into per-layer element arrays once, at class load, and
 * draws elements from it in the styles the table names. Every drawing method looks up an element
 * by layer and index, turns its layout position into a screen position by subtracting the shared
 * offsetX and offsetY, and then draws a frame, a button look, a caption or wrapped text in that
 * rect. Popup layers are drawn with an extra shift taken from a parent element. Captions come from
 * the parallel LABEL_AT and LABEL_TEXT tables, except in GameUi frame 0, where layer 0's tabs 6 to
 * 9 take MENU_LABEL_TEXT.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * The UI layout table (not a world camera). Each layer is one UI frame; layouts[layer][elem] is
 * short[]{x, y, w, h, style} in layout space, and screen = layout - (offsetX, offsetY). Element 1
 * of a layer is its panel bounds; unused elements have size 0. Popup layers (8, 9, 10, 13, 20) are
 * relative to the element they are drawn at. Styles: NONE (a text or hit area, nothing drawn),
 * PANEL (translucent fill and border), CELL (a framed box, open so that a highlight drawn before it
 * shows through), BAR (a filled strip), FRAME (a double border), OPTION (a menu option: a faint fill,
 * so that the selected option, which the menus draw a second time, shows brighter).
 */
public final class Camera {
    /**
     * The style codes are stored in slot 4 of each expanded element, and drawElementAt switches on
     * them; any other value draws no frame.
     */
    public static final short NONE = 0;
    public static final short PANEL = 1;
    public static final short CELL = 2;
    public static final short BAR = 3;
    public static final short FRAME = 4;
    public static final short OPTION = 5;

    /**
     * Per layer: {element count}, then rows {elem, x, y, w, h, style} for one element, or
     * {first, x, y, w, h, style, n, cols, dx, dy} for n elements in a grid of cols columns, dx and
     * dy apart, numbered row by row.
     */
    private static final short[][][] ELEMENTS = {
        // 0 pause menu: tab strip (main buttons 2, 5, 17, 7; page tabs 6 bag, 7 skills, 8 assist, 9 map)
        {{18}, {1, 0, 0, 400, 26, BAR}, {2, 4, 2, 52, 22, CELL}, {5, 60, 2, 52, 22, CELL}, {6, 228, 2, 52, 22, CELL},
            {7, 172, 2, 52, 22, CELL}, {8, 284, 2, 52, 22, CELL}, {9, 340, 2, 52, 22, CELL},
            {17, 116, 2, 52, 22, CELL}},
        // 1 status page: 2-7 captions, 23 HP bar, 24 MP bar, 25/26/28/30 numbers, 33 money digits, 35 back
        {{36}, {1, 10, 10, 380, 220, PANEL}, {2, 14, 50, 44, 18, NONE}, {3, 14, 76, 44, 18, NONE},
            {4, 14, 104, 44, 16, NONE}, {5, 14, 124, 44, 16, NONE}, {6, 14, 144, 44, 16, NONE}, {7, 14, 164, 44, 16, NONE},
            {23, 60, 50, 130, 18, NONE}, {24, 60, 76, 130, 18, NONE},
            {25, 60, 104, 90, 16, NONE}, {26, 60, 124, 90, 16, NONE}, {28, 60, 144, 90, 16, NONE},
            {30, 60, 164, 90, 16, NONE}, {33, 220, 50, 120, 16, NONE}, {35, 330, 196, 54, 28, CELL}},
        // 2 bag page: 2-7 captions, 8 grid, 16-19 tabs, 20-35 cell highlights, 36/38 soft keys, 39-44 stats, 45-50 stat changes, 51-55 equipment, 56-71 cells, 72 text, 73 money, 75 scroll bar
        {{76}, {1, 0, 26, 400, 214, PANEL}, {2, 200, 70, 36, 16, NONE, 6, 1, 0, 18}, {8, 10, 52, 172, 92, FRAME},
            {16, 10, 30, 43, 20, CELL, 4, 4, 43, 0},
            {20, 12, 58, 21, 40, NONE, 16, 8, 21, 42}, {36, 0, 214, 60, 26, CELL}, {38, 340, 214, 60, 26, CELL},
            {39, 238, 70, 56, 16, NONE, 6, 1, 0, 18}, {45, 296, 70, 88, 16, NONE, 6, 1, 0, 18},
            {51, 204, 30, 34, 34, CELL, 5, 5, 38, 0}, {56, 12, 58, 21, 40, CELL, 16, 8, 21, 42},
            {72, 10, 150, 180, 60, NONE}, {73, 204, 182, 100, 16, NONE}, {75, 184, 58, 6, 82, FRAME}},
        // 3 unused
        {{2}, {1, 0, 0, 400, 240, NONE}},
        // 4 skills page: 3 back, 4 confirm, 7-10 highlights, 11 text, 12 points, 13-16 skills, 17 preview
        {{18}, {1, 0, 26, 400, 214, PANEL}, {3, 340, 214, 60, 26, CELL}, {4, 0, 214, 60, 26, CELL},
            {7, 20, 40, 40, 40, NONE, 4, 4, 50, 0}, {11, 20, 90, 220, 90, NONE}, {12, 20, 188, 80, 16, NONE},
            {13, 20, 40, 40, 40, CELL, 4, 4, 50, 0}, {17, 260, 40, 120, 140, FRAME}},
        // 5 assist page: 17-38 skills, 40-61 skill cursors, 62 pet, 63 text, 64-68 numbers, 69/70 bar, 71 money
        {{72}, {1, 0, 26, 400, 214, PANEL}, {17, 10, 34, 24, 24, CELL, 22, 8, 26, 26},
            {40, 10, 34, 24, 24, NONE, 22, 8, 26, 26}, {62, 250, 34, 140, 90, FRAME}, {63, 10, 116, 220, 80, NONE},
            {64, 250, 130, 70, 16, NONE}, {65, 320, 130, 70, 16, NONE}, {66, 250, 148, 70, 16, NONE},
            {68, 320, 148, 70, 16, NONE}, {69, 250, 168, 140, 14, NONE}, {70, 250, 180, 140, 16, NONE},
            {71, 250, 204, 100, 16, NONE}},
        // 6 achievement list: 7 confirm, 12-14 row highlights, 15-17 rows, 18 text, 19 reward, 21 scroll bar, 24 back
        {{25}, {1, 10, 10, 380, 220, PANEL}, {7, 10, 204, 60, 26, CELL}, {12, 20, 24, 330, 36, NONE, 3, 1, 0, 40},
            {15, 20, 24, 330, 36, CELL, 3, 1, 0, 40}, {18, 20, 148, 340, 22, NONE}, {19, 20, 172, 340, 22, NONE},
            {21, 356, 24, 6, 116, FRAME}, {24, 330, 204, 60, 26, CELL}},
        // 7 settings, options by settingsCursor: 18/19 combo on/off, 7/8 sound on/off, 9 main menu,
        // 22/24 music on/off, 26 help, 11 stats (not drawn); 10 money, 2 confirm, 6/25 back
        {{27}, {1, 10, 10, 380, 220, PANEL}, {2, 10, 204, 60, 26, CELL}, {6, 330, 204, 60, 26, CELL},
            {7, 30, 56, 150, 26, CELL}, {8, 220, 56, 150, 26, CELL}, {9, 30, 88, 150, 26, CELL},
            {10, 30, 184, 100, 16, NONE}, {11, 220, 152, 150, 26, CELL}, {18, 30, 24, 150, 26, CELL},
            {19, 220, 24, 150, 26, CELL}, {22, 30, 120, 150, 26, CELL}, {24, 220, 120, 150, 26, CELL},
            {25, 356, 14, 30, 22, CELL}, {26, 30, 152, 150, 26, CELL}},
        // 8 bag item menu of tab 1, 3 options (the keys wrap over 3), relative to its anchor cell
        {{6}, {1, 0, 0, 60, 61, PANEL}, {2, 2, 2, 56, 18, OPTION, 3, 1, 0, 19}},
        // 9 bag item menu of tab 0, 3 options (touch reaches 2), relative
        {{5}, {1, 0, 0, 60, 61, PANEL}, {2, 2, 2, 56, 18, OPTION}, {3, 2, 21, 56, 18, OPTION}, {4, 2, 40, 56, 18, OPTION}},
        // 10 skill menu, 3 options, relative
        {{5}, {1, 0, 0, 60, 61, PANEL}, {2, 2, 2, 56, 18, OPTION, 3, 1, 0, 19}},
        // 11 unused
        {{2}, {1, 0, 0, 400, 240, NONE}},
        // 12 unused
        {{2}, {1, 0, 0, 400, 240, NONE}},
        // 13 assist skill menu, 3 options, relative
        {{5}, {1, 0, 0, 60, 61, PANEL}, {2, 2, 2, 56, 18, OPTION, 3, 1, 0, 19}},
        // 14 shop: 9-12 tabs, 13-36 cells, 37 price, 38 text, 39 money, 40 trade name, 41 scroll bar
        {{42}, {1, 0, 0, 400, 240, PANEL}, {9, 10, 8, 48, 20, CELL, 4, 4, 50, 0},
            {13, 10, 34, 28, 28, CELL, 24, 8, 30, 30}, {37, 270, 34, 110, 16, NONE}, {38, 270, 54, 120, 120, NONE},
            {39, 10, 130, 110, 16, NONE}, {40, 216, 8, 80, 20, NONE}, {41, 252, 34, 6, 88, FRAME}},
        // 15 trade count dialog: 4 action, 5 name, 6 count, 7 total
        {{8}, {1, 100, 60, 200, 120, PANEL}, {4, 110, 66, 180, 22, NONE, 4, 1, 0, 26}},
        // 16 exchange: 7-14 row highlights, 15-22 icons, 23-30 names, 31-38 prices, 39 owned, 40 money, 41-48 row marks, 49 scroll bar
        {{50}, {1, 0, 0, 400, 240, PANEL}, {7, 10, 10, 340, 22, NONE, 8, 1, 0, 24},
            {15, 12, 10, 22, 22, CELL, 8, 1, 0, 24}, {23, 40, 10, 190, 20, NONE, 8, 1, 0, 24},
            {31, 236, 10, 90, 20, NONE, 8, 1, 0, 24}, {39, 10, 206, 120, 22, NONE}, {40, 140, 206, 120, 22, NONE},
            {41, 336, 14, 8, 14, CELL, 8, 1, 0, 24}, {49, 380, 10, 6, 190, FRAME}},
        // 17 stage result: 2-5 lines, 7 reward line (tap = confirm)
        {{8}, {1, 60, 20, 280, 200, PANEL}, {2, 74, 36, 120, 22, NONE, 4, 1, 0, 26}, {7, 74, 180, 250, 22, NONE}},
        // 18 level-up bonus: 2-5 choices (2 x 2), 7 note
        {{8}, {1, 20, 40, 360, 160, PANEL}, {2, 40, 60, 150, 50, CELL, 4, 2, 170, 60}, {7, 40, 180, 320, 14, NONE}},
        // 19 box opening: 2 text, 3 icon, 4 bar (the progressBar image's size), 5 name, 6 confirm
        {{7}, {1, 80, 50, 240, 140, PANEL}, {2, 92, 58, 216, 20, NONE}, {3, 92, 84, 32, 32, CELL},
            {4, 92, 124, 100, 6, FRAME}, {5, 130, 90, 178, 20, NONE}, {6, 250, 156, 60, 26, CELL}},
        // 20 bag menu of a box, 3 options, relative
        {{5}, {1, 0, 0, 60, 61, PANEL}, {2, 2, 2, 56, 18, OPTION, 3, 1, 0, 19}},
        // 21 detail popup: 2 back, 3 icon, 4 name, 5 text
        {{6}, {1, 90, 40, 220, 160, PANEL}, {2, 250, 170, 54, 24, CELL}, {3, 100, 50, 32, 32, CELL},
            {4, 140, 56, 160, 20, NONE}, {5, 100, 90, 200, 76, NONE}},
        // 22 shop menu: 2 buy, 3 sell
        {{4}, {1, 130, 70, 140, 100, PANEL}, {2, 145, 85, 110, 30, CELL}, {3, 145, 125, 110, 30, CELL}},
        // 23 storage menu: 2 store, 3 take, 8 confirm, 9 back
        {{10}, {1, 130, 70, 140, 130, PANEL}, {2, 145, 85, 110, 30, CELL}, {3, 145, 125, 110, 30, CELL},
            {8, 130, 204, 60, 26, CELL}, {9, 210, 204, 60, 26, CELL}},
        // 24 role choice (and map page): 2 title, 4 back, 6/8 role tabs, 9 role 1 mark, 7 text, 10/11 roles (10 = map)
        {{12}, {1, 0, 0, 400, 240, FRAME}, {2, 100, 8, 200, 26, CELL}, {4, 340, 200, 54, 32, CELL},
            {6, 52, 44, 130, 26, CELL}, {7, 20, 192, 310, 40, NONE}, {8, 218, 44, 130, 26, CELL},
            {9, 218, 44, 130, 26, NONE}, {10, 52, 78, 130, 110, CELL}, {11, 218, 78, 130, 110, CELL}},
        // 25 reward card: 3 title, 4 text
        {{5}, {1, 80, 60, 240, 120, PANEL}, {3, 90, 68, 220, 20, NONE}, {4, 90, 94, 220, 80, NONE}},
        // 26 unused
        {{2}, {1, 0, 0, 400, 240, NONE}},
        // 27 save slots: 2-4 slots, 6 label, 9 back, 10 delete
        {{11}, {1, 40, 20, 320, 200, PANEL}, {2, 60, 34, 280, 46, CELL, 3, 1, 0, 52}, {6, 120, 194, 170, 20, NONE},
            {9, 300, 190, 54, 26, CELL}, {10, 60, 190, 54, 26, CELL}},
        // 28 assist options: 2 title, 3 options, 4 confirm, 5 back
        {{6}, {1, 100, 30, 200, 180, PANEL}, {2, 110, 36, 180, 22, NONE}, {3, 110, 62, 180, 110, CELL},
            {4, 110, 178, 80, 24, CELL}, {5, 210, 178, 80, 24, CELL}},
        // 29 confirm: 2 yes, 3 no, 4 text, 5 close
        {{6}, {1, 90, 60, 220, 120, PANEL}, {2, 110, 146, 70, 26, CELL}, {3, 220, 146, 70, 26, CELL},
            {4, 100, 70, 200, 70, NONE}, {5, 282, 62, 26, 20, CELL}},
        // 30 unused
        {{2}, {1, 0, 0, 400, 240, NONE}},
        // 31 small confirm: 2 text, 3 yes, 4 no
        {{5}, {1, 100, 70, 200, 100, PANEL}, {2, 110, 78, 180, 40, NONE}, {3, 120, 130, 70, 26, CELL},
            {4, 210, 130, 70, 26, CELL}}
    };

    /** Labels drawn in elements, as the art's captions: LABEL_AT[i] = layer << 8 | elem. */
    private static final short[] LABEL_AT = {
        0 << 8 | 2, 0 << 8 | 5, 0 << 8 | 17, 0 << 8 | 6, 0 << 8 | 8, 0 << 8 | 9, 1 << 8 | 35, 2 << 8 | 36,
        2 << 8 | 38, 4 << 8 | 4, 4 << 8 | 3, 6 << 8 | 7, 6 << 8 | 24, 7 << 8 | 2, 7 << 8 | 6, 19 << 8 | 6,
        21 << 8 | 2, 22 << 8 | 2, 22 << 8 | 3, 23 << 8 | 2, 23 << 8 | 3, 23 << 8 | 8, 23 << 8 | 9, 24 << 8 | 4,
        27 << 8 | 9, 27 << 8 | 10, 29 << 8 | 2, 29 << 8 | 3, 31 << 8 | 3, 31 << 8 | 4, 0 << 8 | 7,
        1 << 8 | 2, 1 << 8 | 3, 1 << 8 | 4, 1 << 8 | 5, 1 << 8 | 6, 1 << 8 | 7,
        2 << 8 | 2, 2 << 8 | 3, 2 << 8 | 4, 2 << 8 | 5, 2 << 8 | 6, 2 << 8 | 7,
        2 << 8 | 16, 2 << 8 | 17, 2 << 8 | 18, 2 << 8 | 19,
        7 << 8 | 18, 7 << 8 | 19, 7 << 8 | 7, 7 << 8 | 8, 7 << 8 | 9, 7 << 8 | 22, 7 << 8 | 24, 7 << 8 | 26,
        8 << 8 | 2, 8 << 8 | 3, 8 << 8 | 4, 9 << 8 | 2, 9 << 8 | 3, 9 << 8 | 4, 10 << 8 | 2, 10 << 8 | 3, 10 << 8 | 4,
        13 << 8 | 2, 13 << 8 | 3, 13 << 8 | 4, 14 << 8 | 9, 14 << 8 | 10, 14 << 8 | 11, 14 << 8 | 12,
        20 << 8 | 2, 20 << 8 | 3, 20 << 8 | 4, 18 << 8 | 2, 18 << 8 | 3, 18 << 8 | 4, 18 << 8 | 5, 18 << 8 | 7};
    /**
     * LABEL_TEXT is parallel to LABEL_AT: the string at index i is the caption of the key at index
     * i, so both arrays must be changed together and kept in the same order. A key is layer << 8 |
     * elem; with at most 32 layers and elements below 256, the largest key is 31 * 256 + 255 =
     * 8191, which fits in a short.
     */
    private static final String[] LABEL_TEXT = {
        "\u72b6\u6001", "\u7edf\u8ba1", "\u6210\u5c31", "\u80cc\u5305", "\u5ba0\u7269", "\u5730\u56fe",
        "\u8fd4\u56de", "\u786e\u5b9a", "\u8fd4\u56de", "\u786e\u5b9a", "\u8fd4\u56de", "\u786e\u5b9a",
        "\u8fd4\u56de", "\u786e\u5b9a", "\u8fd4\u56de", "\u786e\u5b9a", "\u8fd4\u56de", "\u4e70\u5165",
        "\u5356\u51fa", "\u5b58\u5165", "\u53d6\u51fa", "\u786e\u5b9a", "\u8fd4\u56de", "\u8fd4\u56de",
        "\u8fd4\u56de", "\u5220\u9664", "\u786e\u5b9a", "\u53d6\u6d88", "\u786e\u5b9a", "\u53d6\u6d88",
        "\u6280\u80fd", "\u751f\u547d", "\u9b54\u6cd5", "\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb",
        "\u91d1\u94b1", "\u751f\u547d", "\u9b54\u6cd5", "\u653b\u51fb", "\u9632\u5fa1", "\u79fb\u52a8",
        "\u66b4\u51fb", "\u9053\u5177", "\u88c5\u5907", "\u5176\u4ed6", "\u6750\u6599", "\u8fde\u51fb\u5f00",
        "\u8fde\u51fb\u5173", "\u97f3\u6548\u5f00", "\u97f3\u6548\u5173", "\u4e3b\u83dc\u5355", "\u97f3\u4e50\u5f00",
        "\u97f3\u4e50\u5173", "\u5e2e\u52a9", "\u8be6\u60c5", "\u88c5\u5907", "\u4e22\u5f03", "\u8be6\u60c5",
        "\u4f7f\u7528", "\u4e22\u5f03", "\u8be6\u60c5", "\u8bf4\u660e", "\u6d17\u70b9", "\u8be6\u60c5",
        "\u5f00\u542f", "\u5173\u95ed", "\u9053\u5177", "\u6b66\u5668", "\u62a4\u7532", "\u5934\u76d4",
        "\u8be6\u60c5", "\u6253\u5f00", "\u4e22\u5f03", "\u751f\u547d\u4e0a\u9650+25", "\u9b54\u6cd5\u4e0a\u9650+7",
        "\u653b\u51fb+5", "\u9632\u5fa1+4", "\u6bcf\u9879\u6d88\u8017100\u80fd\u91cf\u7ba1"};

    /**
     * The in-game menu (GameUi frame 0) draws layer 0 too, where elements 6 and 7 (the bag and
     * skills tabs elsewhere) return to play and open the system page: their captions there.
     * Elements 8 and 9 (the pet and map tabs) do nothing there and get none.
     */
    private static final String[] MENU_LABEL_TEXT = {"\u8fd4\u56de", "\u7cfb\u7edf", null, null};

    /** The role page's layer and the element of role 0's portrait (role 1's follows). */
    private static final int ROLE_LAYER = 24;
    /**
     * drawElementAt compares elem with ROLE_PORTRAIT + GameUi.roleCursor, so roleCursor 0 frames
     * element 10 and roleCursor 1 frames element 11.
     */
    private static final int ROLE_PORTRAIT = 10;

    /**
     * offsetX and offsetY are shared by every draw and subtracted once from layout coordinates;
     * reset() sets both back to 0.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * layouts is built when the class is first used and is a public mutable array, so callers read
     * it directly and any write to it changes what every later draw and hit test sees.
     */
    public static short[][][] layouts = buildLayouts();

    /** Expands ELEMENTS into layouts. */
    private static short[][][] buildLayouts() {
        // There is one output layer per ELEMENTS entry, and the index of the entry is the layer
        // number the callers use.
        short[][][] t = new short[ELEMENTS.length][][];
        for (int layer = 0; layer < ELEMENTS.length; layer++) {
            short[][] rows = ELEMENTS[layer];
            // rows[0][0] sets the element count of the layer, so it must be larger than the
            // highest element index the rows fill, or the store below fails. Layer 0 declares 18
            // because its highest element is 17.
            short[][] elems = new short[rows[0][0]][];
            for (int r = 1; r < rows.length; r++) {
                short[] row = rows[r];
                // A row of six values is one element; a longer row is a grid whose count and
                // column number sit in slots 6 and 7. Single rows take n = 1 and cols = 1, so the
                // loop runs once with no shift.
                int n = row.length > 6 ? row[6] : 1;
                int cols = row.length > 6 ? row[7] : 1;
                for (int i = 0; i < n; i++) {
                    // Grid elements are numbered row by row: column i % cols and row i / cols. For
                    // layer 2's row {20, 12, 58, 21, 40, NONE, 16, 8, 21, 42}, i = 9 lands in
                    // column 1 and row 1, so element 29 gets x = 12 + 21 = 33 and y = 58 + 42 =
                    // 100.
                    int dx = row.length > 6 ? i % cols * row[8] : 0;
                    int dy = row.length > 6 ? i / cols * row[9] : 0;
                    // Only x and y get the grid shift; width, height and style are shared by every
                    // cell of the grid.
                    elems[row[0] + i] = new short[] {(short) (row[1] + dx), (short) (row[2] + dy), row[3], row[4], row[5]};
                }
            }
            // Elements that no row fills become all-zero arrays, so element() returns null only
            // for out-of-range indexes. Zero-size elements are then skipped by drawElementAt and
            // drawButton.
            for (int e = 0; e < elems.length; e++) {
                if (elems[e] == null) {
                    elems[e] = new short[5];
                }
            }
            t[layer] = elems;
        }
        return t;
    }

    /** A fresh copy of the element's rect {x, y, w, h}; {0, 0, 0, 0} for an unknown element. */
    public static short[] getRect(int layer, int elem) {
        // The copy holds only x, y, w and h in layout coordinates, without the offset, so a caller
        // can change it without touching layouts.
        short[] e = element(layer, elem);
        return e == null ? new short[4] : new short[] {e[0], e[1], e[2], e[3]};
    }

    private static short[] element(int layer, int elem) {
        // Out-of-range layers or elements give null instead of an exception; getRect turns that
        // into a zero rect, and the draw methods skip it.
        if (layer < 0 || layer >= layouts.length || elem < 0 || elem >= layouts[layer].length) {
            return null;
        }
        return layouts[layer][elem];
    }

    /** Back to the plain origin. */
    public static void reset() {
        offsetX = 0;
        offsetY = 0;
    }

    public static void drawElement(Graphics g, int layer, int elem) {
        drawElementAt(g, layer, elem, 0, 0);
    }

    /** Draws the element shifted by (dx, dy). */
    public static void drawElementAt(Graphics g, int layer, int elem, int dx, int dy) {
        short[] e = element(layer, elem);
        // Zero-size entries, which include every element the table leaves unset, draw nothing at
        // all, neither frame nor caption nor role highlight.
        if (e == null || e[2] <= 0 || e[3] <= 0) {
            return;
        }
        // The screen position is the layout position minus the shared offset plus the caller's
        // shift. drawElementRelative passes a parent's layout x and y as the shift, so the offset
        // is still subtracted only once.
        int x = e[0] - offsetX + dx;
        int y = e[1] - offsetY + dy;
        int w = e[2];
        int h = e[3];
        switch (e[4]) {
            case PANEL:
                // PANEL draws a translucent fill with an alpha byte of 0xE0, then an outer border
                // and an inner border inset by 2 px, which need w and h of at least 5 to show as
                // two rects.
                GameMath.fillTranslucentRect(g, x, y, w, h, 0xE0102030);
                g.setColor(0x5A7A9A);
                g.drawRect(x, y, w - 1, h - 1);
                g.setColor(0xB0C8E0);
                g.drawRect(x + 2, y + 2, w - 5, h - 5);
                break;
            case CELL:
                g.setColor(0x6A8098);
                g.drawRect(x, y, w - 1, h - 1);
                break;
            case BAR:
                g.setColor(0x24384C);
                g.fillRect(x, y, w, h);
                g.setColor(0x5A7A9A);
                g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
                break;
            // OPTION uses a weaker alpha (0x70) than PANEL, so the selected option, which the
            // menus draw a second time over it, stacks to a brighter fill.
            case OPTION:
                GameMath.fillTranslucentRect(g, x, y, w, h, 0x7000A0C0);
                g.setColor(0x6A8098);
                g.drawRect(x, y, w - 1, h - 1);
                break;
            case FRAME:
                g.setColor(0x5A7A9A);
                g.drawRect(x, y, w - 1, h - 1);
                // The inner border of FRAME is drawn only when there is room for it; a thin strip
                // such as the 6 px wide scroll bars gets it, and a rect only 4 px across does not.
                if (w > 4 && h > 4) {
                    g.drawRect(x + 2, y + 2, w - 5, h - 5);
                }
                break;
            default:
                break;
        }
        // This highlight is drawn after the style frame, so it stays on top; drawRect(x - 2, y -
        // 2, w + 3, h + 3) spans x - 2 to x + w + 1, a 2 px margin outside the element's own
        // border on every side.
        if (layer == ROLE_LAYER && elem == ROLE_PORTRAIT + GameUi.roleCursor) {
            // The role page frames the portrait of the chosen role.
            g.setColor(0xFCFDCD);
            g.drawRect(x - 2, y - 2, w + 3, h + 3);
        }
        // The caption is centred in the rect, so an element whose rect is moved or resized keeps
        // its caption in the middle.
        String label = labelOf(layer, elem);
        if (label != null) {
            TextRenderer.drawString(g, label, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER, 0xFCFDCD);
        }
    }

    private static String labelOf(int layer, int elem) {
        // In GameUi frame 0 this branch answers for elements 6 to 9 of layer 0 before the table is
        // searched. Elements 8 and 9 map to null there, which also hides the captions the table
        // gives them.
        if (layer == 0 && elem >= 6 && elem <= 9 && GameUi.frameIdx == 0) {
            return MENU_LABEL_TEXT[elem - 6];
        }
        // The lookup is a linear search, and the first match wins, so a key listed twice always
        // gets its earlier caption.
        int key = layer << 8 | elem;
        for (int i = 0; i < LABEL_AT.length; i++) {
            if (LABEL_AT[i] == key) {
                return LABEL_TEXT[i];
            }
        }
        return null;
    }

    /** Draws the element at the top-left corner of another element (a popup beside a cell). */
    public static void drawElementRelative(Graphics g, int layer, int elem, int parentLayer, int parentElem) {
        // A popup whose parent element is out of range is not drawn at all.
        short[] parent = element(parentLayer, parentElem);
        if (parent != null) {
            // Example: the item menu of layer 8, option 3 at (2, 40), drawn at layer 2 cell 56 at
            // (12, 58), lands at layout (14, 98), then minus the offset.
            drawElementAt(g, layer, elem, parent[0], parent[1]);
        }
    }

    /**
     * Draws the element as a button: normal false gives the selected look (a bright fill and a
     * double frame), true the normal look (a plain frame).
     */
    public static void drawButton(Graphics g, int layer, int elem, boolean normal) {
        // drawButton draws no caption; it only draws the highlight or the plain frame. Callers
        // that want the caption also call drawElement, which puts the caption over this look.
        short[] e = element(layer, elem);
        if (e == null || e[2] <= 0 || e[3] <= 0) {
            return;
        }
        // Unlike drawElementAt, there is no extra shift here, so buttons inside relative popups
        // can't be drawn with this method.
        int x = e[0] - offsetX;
        int y = e[1] - offsetY;
        if (normal) {
            g.setColor(0x8098B0);
            g.drawRect(x, y, e[2] - 1, e[3] - 1);
        } else {
            // The selected look is a translucent fill with a bright double border; the inner
            // border appears only when both sides are over 4 px.
            GameMath.fillTranslucentRect(g, x, y, e[2], e[3], 0x6000F2FB);
            g.setColor(0x00F2FB);
            g.drawRect(x, y, e[2] - 1, e[3] - 1);
            if (e[2] > 4 && e[3] > 4) {
                g.drawRect(x + 1, y + 1, e[2] - 3, e[3] - 3);
            }
        }
    }

    /**
     * Lays text into the element's rect: wrapped to its width, '&' starts a line, anchor (0, 17,
     * 20, 33 ...) relative to the rect, gap extra px between lines, outline -1 for none.
     */
    public static void drawText(Graphics g, String s, int layer, int elem, int anchor, int color, int outline, int gap) {
        short[] e = element(layer, elem);
        if (e != null) {
            // The rect is handed to TextBox in screen coordinates, after the shared offset is
            // taken off; an unknown element draws nothing.
            TextBox.drawInRect(g, s, gap, e[0] - offsetX, e[1] - offsetY, e[2], e[3], anchor, color, outline);
        }
    }

    public static void drawLabel(Graphics g, String s, int layer, int elem, int anchor, int color, int outline) {
        // drawLabel is drawText with no extra gap between lines.
        drawText(g, s, layer, elem, anchor, color, outline, 0);
    }
}
