/*
 * Generates every data file and placeholder asset the game loads, under BIN relative to the
 * working directory, so it must run from the project root. main writes, in order, the activation
 * config, the billing table, small logo images and a logo sound, the menu and sound page images,
 * and the two sprite packs with their sheet images. It ends with the named placeholder images and
 * 13 silent music tracks. Each sprite is first built in memory as a Sprite by a template method,
 * frames first and then animations naming frame indices. Sprite.bytes turns it into one record,
 * and pack lays the records out behind count and offset tables.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files and blank placeholder art into src/main/resources/bin.
 * Run from the project root: java tools/MakeData.java
 */
public class MakeData {
    /**
     * Ends with '/' because every file name is appended directly; write and png create any missing
     * folders below it.
     */
    static final String BIN = "src/main/resources/bin/";

    public static void main(String[] args) throws IOException {
        activeBin();
        l1Bin();
        // Each name becomes a 16 x 16 opaque black PNG under bin/sp.
        String[] sp = {"gameLogo", "star", "soundAsk", "logo0", "logo1", "logo2", "logo3", "logo4", "logo5", "bg",
                "logo51", "logo52", "moreGame"};
        for (String name : sp) {
            png("sp/" + name, 16, 16, 0xFF000000);
        }
        silentWav("sp/logo_soud.wav");
        // Menu and sound page images (CGame.loadMenuImages).
        png("menuBackground", 400, 240, 0xFF1A2A3A);
        png("soundTitle", 160, 40, 0xFF406080);
        png("soundOnSelected", 70, 40, 0xFFE0A020);
        png("soundOnNormal", 70, 40, 0xFF605040);
        png("soundOffSelected", 70, 40, 0xFFE0A020);
        png("soundOffNormal", 70, 40, 0xFF605040);
        png("backIcon", 40, 40, 0xFF803030);
        // spritePacks writes its PNGs straight into BIN without creating the folder, so it relies
        // on the files above having created it.
        spritePacks();
        placeholderImages();
        // 0 to 12 inclusive: music0.wav to music12.wav, 13 files.
        for (int id = 0; id <= 12; id++) {
            silentWav("music" + id + ".wav");
        }
    }

    /** ActivationScreen.readConfig: 8 UTF strings, then a boolean. */
    static void activeBin() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The strings must stay in readConfig's order; each writeUTF puts a two-byte length before
        // the modified UTF-8 bytes, three bytes for each Chinese character.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("本游戏");                       // game name
        out.writeUTF("本地服务");                     // provider
        out.writeUTF("4");                            // fee in yuan
        out.writeUTF("激活成功！");                   // message when hRet is 0
        out.writeUTF("本游戏已激活，无需重复激活！"); // message when the status is 1301
        out.writeUTF("激活失败");                     // message prefix on failure
        out.writeUTF("");                             // extra info
        out.writeUTF("http://127.0.0.1:18080/activate"); // the activation stand-in
        out.writeBoolean(false);                      // send the user agent
        write("active.bin", bytes.toByteArray());
    }

    /** SaveManager.loadData's blocks in their plainest form: no hidden strings. */
    static void l1Bin() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Every block but the last is a count followed by that many entries, so an empty block is
        // a single 0 int.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0); // keys
        out.writeInt(0); // hidden strings
        out.writeInt(0); // prefixes
        out.writeInt(0); // SMS messages
        // One unit size: the count 1, then the entry 2.
        out.writeInt(1); // unit sizes: yuan per SMS
        out.writeInt(2);
        // Products 0 to 8 by index: product 6 costs 4 and the rest 2.
        int[] prices = {2, 2, 2, 2, 2, 2, 4, 2, 2}; // yuan
        out.writeInt(prices.length);
        for (int price : prices) {
            out.writeInt(price);
        }
        out.writeInt(0); // levels
        // The literal 9 equals prices.length, and the price texts below use prices.length; prices,
        // flags and texts stay the same length only while this 9 follows the prices.
        out.writeInt(9); // unlockable
        for (int i = 0; i < 9; i++) {
            out.writeBoolean(true);
        }
        out.writeInt(0); // parameter table
        out.writeInt(1); // suffixes
        out.writeUTF("（不含通信费）");
        out.writeInt(0); // extras
        out.writeInt(prices.length); // price texts: S price, N messages, P yuan per message
        for (int i = 0; i < prices.length; i++) {
            out.writeUTF("资费S元，发送N条短信，每条P元");
        }
        out.writeInt(1); // optional strings: the name of product 2
        out.writeUTF("开启素材兑换");
        // A value, not a count, and the last field of the file.
        out.writeInt(2); // channel flag: plain prefix
        write("l1.bin", bytes.toByteArray());
    }

    static void png(String name, int w, int h, int argb) throws IOException {
        // TYPE_INT_ARGB keeps the alpha byte, so 0x80000000 gives dialogCover its half-transparent
        // black.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        File file = new File(BIN + name + ".png");
        // Creates sub-folders such as sp/ taken from the name.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    /** A short silent 8 kHz 8-bit mono WAV. */
    static void silentWav(String name) throws IOException {
        // 800 samples at 8000 a second is 0.1 s of sound behind a 44-byte header.
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // DataOutputStream writes big-endian and WAV fields are little-endian, hence reverseBytes
        // on every number. The RIFF size is the file length minus 8: 44 + 800 - 8 = 836 = 36 +
        // 800.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        // A 16-byte fmt chunk: format 1 (PCM), 1 channel, 8000 samples a second, 8000 bytes a
        // second (8000 x 1 byte), 1 byte per block and 8 bits per sample.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // In unsigned 8-bit PCM the middle value, 128, is silence.
            out.writeByte(128);
        }
        write(name, bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        // Overwrites any file of that name.
        File file = new File(BIN + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    // ---- Sprite packs (/bin/res.bin, /bin/sprites.bin): read by MainMenu.loadResources; record formats in SlotData and ItemData ----

    /** Colours of the blocks of spr_sheet (64 x 96 each, side by side). */
    static final int[] SHEET = {0xFF4060C0, 0xFFC04040, 0xFF40A040, 0xFFE0C040, 0xFFF0F0F0, 0xFFE08030, 0xFF9050C0,
            0xFF40C0C0};
    /**
     * Indices into SHEET; part() turns one into its block's x, c * 64, so YELLOW (3) starts at x
     * 192.
     */
    static final int BLUE = 0, RED = 1, GREEN = 2, YELLOW = 3, WHITE = 4, ORANGE = 5, PURPLE = 6, CYAN = 7;
    /** Image table shared by both packs: 0 the menu parts, 1 the colour sheet. */
    static final String[] IMAGES = {"spr_menu", "spr_sheet"};
    /**
     * sprites.bin holds ids 0 to 75; ids with no template below keep the placeholder.
     */
    static final int SPRITE_COUNT = 76;

    static void spritePacks() throws IOException {
        // spr_menu: 0 normal button, 1 lit button, 2 dim button (80 x 40 each), title strip below (240 x 40).
        BufferedImage menu = new BufferedImage(240, 80, BufferedImage.TYPE_INT_ARGB);
        // Button cells: normal at x 0, lit at x 80, dim at x 160. menuParts cuts buttons only from
        // x 0 or 80.
        fill(menu, 0, 0, 80, 40, 0xFF406080);
        fill(menu, 80, 0, 80, 40, 0xFFE0A020);
        fill(menu, 160, 0, 80, 40, 0xFF304050);
        fill(menu, 0, 40, 240, 40, 0xFF803030);
        ImageIO.write(menu, "png", new File(BIN + "spr_menu.png"));
        // Eight 64 x 96 blocks side by side in SHEET's order: 512 x 96 px.
        BufferedImage sheet = new BufferedImage(64 * SHEET.length, 96, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < SHEET.length; i++) {
            fill(sheet, i * 64, 0, 64, 96, SHEET[i]);
        }
        ImageIO.write(sheet, "png", new File(BIN + "spr_sheet.png"));

        // res.bin's image table holds only spr_menu, which is image 0 for its one sprite.
        pack("res.bin", new byte[][] {menuSprite().bytes()}, new String[] {IMAGES[0]});
        byte[][] sprites = new byte[SPRITE_COUNT][];
        // Every id starts as a readable placeholder so that no record is empty; the calls below
        // replace the ids the game uses.
        for (int id = 0; id < SPRITE_COUNT; id++) {
            sprites[id] = placeholder().bytes();
        }
        sprites[0] = hero(BLUE, false).bytes();
        sprites[1] = hero(RED, false).bytes();
        sprites[2] = hero(CYAN, true).bytes();
        // Ids 68 and 75 reuse the templates of 0 and 1 as separate records.
        sprites[68] = hero(BLUE, false).bytes();
        sprites[75] = hero(RED, false).bytes();
        sprites[3] = pet().bytes();
        sprites[4] = enemy(GREEN, 30, 52, false).bytes();
        sprites[5] = enemy(PURPLE, 34, 58, false).bytes();
        sprites[6] = enemy(ORANGE, 48, 80, false).bytes();
        sprites[7] = enemy(GREEN, 24, 32, true).bytes();
        sprites[8] = projectiles().bytes();
        sprites[9] = effects().bytes();
        sprites[10] = icons().bytes();
        sprites[11] = props(YELLOW, 8, 16, 16).bytes();
        sprites[12] = summoner().bytes();
        sprites[13] = props(WHITE, 4, 24, 48).bytes();
        sprites[32] = badges().bytes();
        sprites[33] = props(CYAN, 4, 28, 56).bytes();
        pack("sprites.bin", sprites, IMAGES);
    }

    static void fill(BufferedImage image, int x, int y, int w, int h, int argb) {
        // Nothing here clips the rectangle; callers keep it inside the image.
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                image.setRGB(i, j, argb);
            }
        }
    }

    /** MainMenu.loadResources' layout: counts, offsets, sprite records, offsets, image records. */
    static void pack(String name, byte[][] sprites, String[] images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Only the low 16 bits of each count are written.
        out.writeShort(sprites.length);
        out.writeShort(images.length);
        int offset = 0;
        // Offsets count from the first record, and there is one more offset than records, the last
        // being the total size: records of 10 and 20 bytes give 0, 10, 30.
        for (byte[] record : sprites) {
            out.writeInt(offset);
            offset += record.length;
        }
        out.writeInt(offset);
        for (byte[] record : sprites) {
            out.write(record);
        }
        // Image records are just the image names as UTF strings, laid out with the same offset
        // scheme.
        byte[][] imageRecords = new byte[images.length][];
        for (int i = 0; i < images.length; i++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            new DataOutputStream(b).writeUTF(images[i]);
            imageRecords[i] = b.toByteArray();
        }
        offset = 0;
        for (byte[] record : imageRecords) {
            out.writeInt(offset);
            offset += record.length;
        }
        out.writeInt(offset);
        for (byte[] record : imageRecords) {
            out.write(record);
        }
        write(name, bytes.toByteArray());
    }

    /** A sprite under construction: frames and animations, written as one SlotData record. */
    static final class Sprite {
        /**
         * Index into the pack's image table: 1 (spr_sheet) for sprites.bin's templates, 0 for the
         * menu sprite.
         */
        final int image;
        /**
         * Each frame is kept flat as frame() lays it out; its place in the list is the index that
         * animations use.
         */
        final List<int[]> frames = new ArrayList<>();
        /**
         * Slot a is animation a: element 0 holds {speedX, speedY} and each later element {frame
         * index, ticks}. A null slot has not been set yet.
         */
        final List<int[][]> anims = new ArrayList<>();

        Sprite(int image) {
            this.image = image;
        }

        /**
         * A frame: parts {block or sx, sy, w, h, dx, dy} cut from the image, a hit level and
         * direction, boxes {type, l, t, r, b}. Stored flat: nParts, parts..., hit, dir, nBoxes, boxes...
         */
        int frame(int[][] parts, int hit, int dir, int[][] boxes) {
            // One part and one box make 1 + 6 + 2 + 1 + 5 = 15 ints. Array lengths are not
            // checked, so a part or box of the wrong length puts the values bytes() reads out of
            // place.
            List<Integer> f = new ArrayList<>();
            f.add(parts.length);
            for (int[] p : parts) {
                for (int v : p) {
                    f.add(v);
                }
            }
            f.add(hit);
            f.add(dir);
            f.add(boxes.length);
            for (int[] b : boxes) {
                for (int v : b) {
                    f.add(v);
                }
            }
            frames.add(f.stream().mapToInt(Integer::intValue).toArray());
            // Frame indices are handed out in creation order, from 0 for each Sprite.
            return frames.size() - 1;
        }

        /** Sets animation a (filling the ones before with the idle animation 0). */
        void anim(int a, int speedX, int speedY, int[] steps, int[] ticks) {
            // Slots below a are padded with null, not with anim 0. Only fillTo fills them, and
            // bytes() needs every slot set, so a template that leaves gaps must end with fillTo.
            while (anims.size() <= a) {
                anims.add(null);
            }
            // Setting a slot again replaces it, which templates use to override a default. ticks
            // must be at least as long as steps; extra ticks are ignored.
            int[][] anim = new int[steps.length + 1][];
            anim[0] = new int[] {speedX, speedY};
            for (int i = 0; i < steps.length; i++) {
                anim[i + 1] = new int[] {steps[i], ticks[i]};
            }
            anims.set(a, anim);
        }

        void fillTo(int count) {
            // Pads up to count, then replaces every null, earlier gaps included, with the same
            // anim-0 array, so anim 0 must already be set. The hero's last anim is 43, so
            // fillTo(48) adds 44 to 47 as idle.
            while (anims.size() < count) {
                anims.add(null);
            }
            for (int a = 0; a < anims.size(); a++) {
                if (anims.get(a) == null) {
                    anims.set(a, anims.get(0));
                }
            }
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeShort(1);
            out.writeShort(image);
            out.writeShort(frames.size());
            for (int[] f : frames) {
                int i = 0;
                int parts = f[i++];
                // Part, box and step counts, hit level, direction and speeds are written as single
                // bytes (low 8 bits). Coordinates, frame indices and the frame and anim counts are
                // written as shorts.
                out.writeByte(parts);
                for (int p = 0; p < parts; p++) {
                    // Each part's six shorts sit between a zero byte before and after.
                    out.writeByte(0);
                    for (int k = 0; k < 6; k++) {
                        out.writeShort(f[i++]);
                    }
                    out.writeByte(0);
                }
                // Worked size: a frame with one part and one box takes 1 + 14 + 2 + 1 + 9 = 27
                // bytes.
                out.writeByte(f[i++]);
                out.writeByte(f[i++]);
                int boxes = f[i++];
                out.writeByte(boxes);
                for (int k = 0; k < boxes; k++) {
                    out.writeByte(f[i++]);
                    for (int j = 0; j < 4; j++) {
                        out.writeShort(f[i++]);
                    }
                }
            }
            out.writeShort(anims.size());
            for (int[][] anim : anims) {
                out.writeByte(anim[0][0]);
                out.writeByte(anim[0][1]);
                // Step count, then each step as a short frame index and a byte of ticks, so a
                // four-step walk anim is 3 + 4 x 3 = 15 bytes.
                out.writeByte(anim.length - 1);
                for (int i = 1; i < anim.length; i++) {
                    out.writeShort(anim[i][0]);
                    out.writeByte(anim[i][1]);
                }
            }
            return b.toByteArray();
        }
    }

    /** A part: a w x h piece of colour block c of spr_sheet, its top-left at (dx, dy) from the origin. */
    static int[] part(int c, int w, int h, int dx, int dy) {
        // A piece wider than 64 or taller than 96 would reach into the next colour block or past
        // the sheet, so it is refused.
        if (w > 64 || h > 96) {
            throw new IllegalArgumentException("a part is larger than its colour block: " + w + "x" + h);
        }
        // sx = c * 64 and sy = 0: every piece is cut from the top-left of its block.
        return new int[] {c * 64, 0, w, h, dx, dy};
    }

    /** A box of a body w x h standing on the origin. */
    static int[] body(int w, int h) {
        // A type-1 box; the templates use type 2 for reach. body(28, 56) gives {1, -14, -56, 14,
        // 0}.
        return new int[] {1, -w / 2, -h, w / 2, 0};
    }

    static int[] repeat(int value, int n) {
        int[] a = new int[n];
        java.util.Arrays.fill(a, value);
        return a;
    }

    /** Frames shared by the character templates: index names in the order they are made. */
    static final class Body {
        /**
         * Indices returned by Sprite.frame for the shared character frames.
         */
        int idle0, idle1, walk0, walk1, walk2, walk3, wind, hit1, hit2, recover, hurt0, hurt1, down, skill0, skill1, skill2;
    }

    /**
     * Builds the sixteen shared frames, in field order, for a w x h body standing on the origin.
     * reach1 and reach2 are the {l, t, r, b} attack boxes of the two hit frames and skillBox that
     * of the skill frames; hitLevel goes on both hit frames.
     */
    static Body bodyFrames(Sprite s, int c, int w, int h, int[] reach1, int[] reach2, int[] skillBox, int hitLevel) {
        Body b = new Body();
        int[][] box = {body(w, h)};
        b.idle0 = s.frame(new int[][] {part(c, w, h, -w / 2, -h)}, 0, 0, box);
        // The second idle frame is 2 px shorter and 2 px lower at the top, so idle bobs.
        b.idle1 = s.frame(new int[][] {part(c, w, h - 2, -w / 2, -h + 2)}, 0, 0, box);
        b.walk0 = s.frame(new int[][] {part(c, w, h, -w / 2, -h)}, 0, 0, box);
        // Walk frames 1 and 3 shift 2 px right and left and rise 2 px, between two frames at rest.
        b.walk1 = s.frame(new int[][] {part(c, w, h, -w / 2 + 2, -h - 2)}, 0, 0, box);
        b.walk2 = s.frame(new int[][] {part(c, w, h, -w / 2, -h)}, 0, 0, box);
        b.walk3 = s.frame(new int[][] {part(c, w, h, -w / 2 - 2, -h - 2)}, 0, 0, box);
        b.wind = s.frame(new int[][] {part(c, w, h, -w / 2 - 4, -h)}, 0, 0, box);
        // Each hit frame draws a yellow piece exactly over its type-2 reach box: the hero's reach1
        // {8, -44, 44, -16} gives a 36 x 28 piece at (8, -44).
        b.hit1 = s.frame(new int[][] {part(c, w, h, -w / 2 + 2, -h), part(YELLOW, reach1[2] - reach1[0], reach1[3] - reach1[1],
                reach1[0], reach1[1])}, hitLevel, 0, new int[][] {box[0], {2, reach1[0], reach1[1], reach1[2], reach1[3]}});
        b.hit2 = s.frame(new int[][] {part(c, w, h, -w / 2 + 4, -h), part(YELLOW, reach2[2] - reach2[0], reach2[3] - reach2[1],
                reach2[0], reach2[1])}, hitLevel, 0, new int[][] {box[0], {2, reach2[0], reach2[1], reach2[2], reach2[3]}});
        b.recover = s.frame(new int[][] {part(c, w, h, -w / 2 + 2, -h)}, 0, 0, box);
        // The small white piece above the head marks the hit.
        b.hurt0 = s.frame(new int[][] {part(c, w, h, -w / 2 - 3, -h), part(WHITE, 6, 6, -3, -h - 8)}, 0, 0, box);
        b.hurt1 = s.frame(new int[][] {part(c, w, h - 4, -w / 2 - 5, -h + 4)}, 0, 0, box);
        // Lying down swaps width and height. The drawn width is capped at 64 for part(), but the
        // box keeps the full h, so a 48 x 80 enemy lies in a 64-wide piece with an 80-wide box.
        b.down = s.frame(new int[][] {part(c, Math.min(h, 64), w, -h / 2, -w)}, 0, 0, new int[][] {{1, -h / 2, -w, h / 2, 0}});
        b.skill0 = s.frame(new int[][] {part(c, w, h, -w / 2, -h), part(WHITE, 12, 12, -6, -h - 14)}, 0, 0, box);
        // Skill pieces are capped at 64 x 96 and drawn w / 2 right of the box's left edge, so they
        // only mark the area: the hero's box {0, -60, 80, 0} is drawn 64 x 60 from x 14.
        int sw = skillBox[2] - skillBox[0];
        int sh = skillBox[3] - skillBox[1];
        // Skill frames carry direction 2, with hit level 3 here and 5 on skill2.
        b.skill1 = s.frame(new int[][] {part(c, w, h, -w / 2 + 4, -h), part(WHITE, Math.min(sw, 64), Math.min(sh, 96),
                skillBox[0] + w / 2, skillBox[1])}, 3, 2, new int[][] {box[0], {2, skillBox[0], skillBox[1], skillBox[2], skillBox[3]}});
        b.skill2 = s.frame(new int[][] {part(c, w, h, -w / 2 + 4, -h), part(YELLOW, Math.min(sw, 64), Math.min(sh, 96),
                skillBox[0] + w / 2, skillBox[1])}, 5, 2, new int[][] {box[0], {2, skillBox[0], skillBox[1], skillBox[2], skillBox[3]}});
        return b;
    }

    /**
     * Alternates the two idle frames, 6 ticks each: a 12-tick loop.
     */
    static void idle(Sprite s, int a, Body b) {
        s.anim(a, 0, 0, new int[] {b.idle0, b.idle1}, new int[] {6, 6});
    }

    /**
     * Four walk frames of 3 ticks each; vx and vy become the anim's speed bytes.
     */
    static void walk(Sprite s, int a, Body b, int vx, int vy) {
        s.anim(a, vx, vy, new int[] {b.walk0, b.walk1, b.walk2, b.walk3}, new int[] {3, 3, 3, 3});
    }

    /**
     * Wind-up, two hit frames and recovery: 2 + 2 + 2 + 3 = 9 ticks.
     */
    static void attack(Sprite s, int a, Body b) {
        s.anim(a, 0, 0, new int[] {b.wind, b.hit1, b.hit2, b.recover}, new int[] {2, 2, 2, 3});
    }

    static void hurt(Sprite s, int a, Body b, int vx, int vy) {
        s.anim(a, vx, vy, new int[] {b.hurt0, b.hurt1}, new int[] {4, 4});
    }

    /**
     * Hero template: GameState.stateAnimTable's animations (ids 0, 1, 2, 68, 75). Walks move 3 px a
     * tick (GameState halves the speed), the double-tap dash (anim 2) 5 and the dash attack (9) 4.
     * runner: the running scenes' hero (id 2), whose idle and walk (anims 0, 1) run right.
     */
    static Sprite hero(int c, boolean runner) {
        Sprite s = new Sprite(1);
        Body b = bodyFrames(s, c, 28, 56, new int[] {8, -44, 44, -16}, new int[] {8, -48, 56, -12}, new int[] {0, -60, 80, 0}, 2);
        int[][] box = {body(28, 56)};
        // A finishing blow: hit level 5 (screen shake), direction 1.
        int finish = s.frame(new int[][] {part(c, 28, 56, -10, -56), part(ORANGE, 48, 36, 8, -48)}, 5, 1,
                new int[][] {box[0], {2, 8, -48, 56, -12}});
        idle(s, 0, b);
        // Walks 1 to 4 are stored at 6, 3, which GameState halves to 3 px a tick.
        for (int a = 1; a <= 4; a++) {
            walk(s, a, b, 6, 3);
        }
        // Replaces the loop's anim 2 with the dash: 10, halved to 5.
        walk(s, 2, b, 10, 4);
        // The runner's anim 0 is a walk too, so it never stands still; anims 0 and 1 both move at
        // 4, 3.
        if (runner) {
            walk(s, 0, b, 4, 3);
            walk(s, 1, b, 4, 3);
        }
        walk(s, 21, b, 6, 4);
        for (int a : new int[] {5, 6, 40, 41}) {
            attack(s, a, b);
        }
        // The dash attack: the attack steps with speed 8, halved to 4.
        s.anim(9, 8, 0, new int[] {b.wind, b.hit1, b.hit2, b.recover}, new int[] {2, 2, 2, 3});
        // The combo's third step is the finishing frame, held 3 ticks, followed by 4 ticks of
        // recovery.
        s.anim(7, 0, 0, new int[] {b.wind, b.hit1, finish, b.recover}, new int[] {2, 2, 3, 4});
        // Skills 11 to 14: two charge frames, then skill frames, 13 ticks in all; only anim 14 has
        // skill2 (level 5), as its fourth step.
        for (int a = 11; a <= 14; a++) {
            s.anim(a, 0, 0, new int[] {b.skill0, b.skill0, b.skill1, a == 14 ? b.skill2 : b.skill1, b.skill1, b.recover},
                    new int[] {2, 2, 2, 2, 2, 3});
        }
        for (int a = 23; a <= 27; a++) {
            hurt(s, a, b, 2, 0);
        }
        s.anim(28, 0, 0, new int[] {b.down}, new int[] {8});
        // The walk frames with zero speed.
        walk(s, 32, b, 0, 0);
        // The walk frames at 4 ticks each with no speed; the test reads its four frames.
        s.anim(43, 0, 0, new int[] {b.walk0, b.walk1, b.walk2, b.walk3}, new int[] {4, 4, 4, 4});
        // Gaps such as 8, 10, 15 to 20 and 44 to 47 become idle copies; the test's anim 47 is one
        // of them.
        s.fillTo(48);
        return s;
    }

    /**
     * Enemy template: Attacker.stateAnim and MobActor.stateAnimMap (ids 4..7). Anims 3 and 4 are
     * attacks that step forward (Attacker states 4, 5; anim 3 is MobActor's lunge); anim 13
     * (Attacker state 14) launches the actor upwards. mob: the MobActor's sprite, whose lunge is
     * longer and whose anim 6 (state 7) walks it off the screen.
     */
    static Sprite enemy(int c, int w, int h, boolean mob) {
        Sprite s = new Sprite(1);
        // For w 30, h 52: reachTop is -39, reachBottom is -13, and w / 4 = 7 gives reach1 {7, -39,
        // 39, -13}.
        int reachTop = -h * 3 / 4;
        int reachBottom = -h / 4;
        Body b = bodyFrames(s, c, w, h, new int[] {w / 4, reachTop, w / 4 + 32, reachBottom},
                new int[] {w / 4, reachTop, w / 4 + 36, reachBottom}, new int[] {0, -h, w + 40, 0}, 2);
        idle(s, 0, b);
        for (int a = 1; a <= 2; a++) {
            walk(s, a, b, 2, 2);
        }
        // Anim 3 lunges forward at 6 for the mob and at 3 otherwise.
        s.anim(3, mob ? 6 : 3, 0, new int[] {b.wind, b.hit1, b.hit2, b.recover}, new int[] {2, 2, 2, 3});
        s.anim(4, 5, 0, new int[] {b.wind, b.hit1, b.hit2, b.recover}, new int[] {2, 2, 2, 3});
        for (int a = 5; a <= 8; a++) {
            attack(s, a, b);
        }
        if (mob) {
            // Replaces the mob's attack anim 6 with a walk at 4, 2.
            walk(s, 6, b, 4, 2);
        }
        hurt(s, 12, b, 3, 2);
        // A vy of -8 is stored as the single byte 0xF8.
        hurt(s, 13, b, 3, -8);
        // Anim 22 (Attacker state 24) shoots: Projectile.spawn takes the muzzle from the attack box.
        int[] muzzle = {w / 4, -h * 3 / 4, w / 4 + 8, -h * 3 / 4 + 8};
        // The shot frame's type-2 box is the 8 x 8 muzzle, with the white piece drawn over it.
        int shoot = s.frame(new int[][] {part(c, w, h, -w / 2, -h), part(WHITE, 8, 8, muzzle[0], muzzle[1])}, 0, 0,
                new int[][] {body(w, h), {2, muzzle[0], muzzle[1], muzzle[2], muzzle[3]}});
        s.anim(22, 0, 0, new int[] {shoot}, new int[] {6});
        s.anim(14, 4, 0, new int[] {b.hurt0, b.hurt1, b.hurt0}, new int[] {3, 3, 3});
        for (int a = 15; a <= 18; a++) {
            s.anim(a, 0, 0, new int[] {b.down, b.hurt1}, new int[] {8, 4});
        }
        // Pads to 28 anims, so indices up to 27, including the 24 the test reads, exist as idle
        // copies.
        s.fillTo(28);
        return s;
    }

    /** Pet template: ObjectList.stateAnims (id 3). */
    static Sprite pet() {
        Sprite s = new Sprite(1);
        Body b = bodyFrames(s, YELLOW, 24, 32, new int[] {6, -28, 34, -6}, new int[] {6, -28, 38, -6}, new int[] {0, -40, 60, 0}, 2);
        idle(s, 0, b);
        walk(s, 2, b, 4, 3);
        for (int a : new int[] {5, 6, 7, 11, 12, 13, 14, 15}) {
            attack(s, a, b);
        }
        hurt(s, 22, b, 2, 0);
        // Pads to 48 anims, so the anim 45 that the test reads exists.
        s.fillTo(48);
        return s;
    }

    /** Projectiles (id 8): anims 0..9, every frame an attack box. */
    static Sprite projectiles() {
        Sprite s = new Sprite(1);
        int[][] box = {{2, -8, -4, 8, 4}};
        for (int a = 0; a < 10; a++) {
            // The colour changes every two anims: 0 and 1 yellow, 2 and 3 orange, 4 and 5 yellow
            // again.
            int c = a / 2 % 2 == 0 ? YELLOW : ORANGE;
            // Each anim builds its own two frames, 20 in all, both with the same type-2 box and
            // hit level 2.
            int f0 = s.frame(new int[][] {part(c, 16, 8, -8, -4)}, 2, 0, box);
            int f1 = s.frame(new int[][] {part(WHITE, 12, 6, -6, -3)}, 2, 0, box);
            s.anim(a, 0, 0, new int[] {f0, f1}, new int[] {2, 2});
        }
        return s;
    }

    /** A box of size w x h centred on the origin. */
    static int[] centred(int c, int w, int h) {
        // Returns a drawing part {sx, sy, w, h, dx, dy}, not a box.
        return part(c, w, h, -w / 2, -h / 2);
    }

    /** Effect sheet (id 9). */
    static Sprite effects() {
        Sprite s = new Sprite(1);
        int[][] none = {};
        // small[c] is an 8 x 8 piece of colour c, one for each SHEET block.
        int[] small = new int[8];
        for (int c = 0; c < 8; c++) {
            small[c] = s.frame(new int[][] {centred(c, 8, 8)}, 0, 0, none);
        }
        int[] grow = new int[8];
        for (int k = 0; k < 8; k++) {
            // Grow frame k is 8 + 6k px square, up to 50 px at k = 7, inside the 64-px limit;
            // white and yellow alternate.
            grow[k] = s.frame(new int[][] {centred(k % 2 == 0 ? WHITE : YELLOW, 8 + k * 6, 8 + k * 6)}, 0, 0, none);
        }
        int digit = s.frame(new int[][] {centred(WHITE, 12, 16)}, 0, 0, none);
        int damage = s.frame(new int[][] {centred(RED, 10, 14)}, 0, 0, none);
        int crit = s.frame(new int[][] {centred(YELLOW, 14, 18)}, 0, 0, none);
        // Default: a 3-step flash; anim 0's 4 frames set SpawnSequence's icon timing.
        for (int a = 0; a < 120; a++) {
            // All 120 anims first get this flash, and the calls below overwrite the ones the game
            // uses; with 0 to 119 all set, no fillTo is needed.
            s.anim(a, 0, 0, new int[] {grow[0], grow[1], grow[2]}, new int[] {2, 2, 2});
        }
        // Four steps of 3 ticks, the same count as the icon anims 102 to 119.
        s.anim(0, 0, 0, new int[] {grow[0], grow[1], grow[2], grow[3]}, new int[] {3, 3, 3, 3});
        // Anims 10 to 19 and 32 show one digit frame for 20 ticks.
        for (int a = 10; a <= 19; a++) {
            s.anim(a, 0, 0, new int[] {digit}, new int[] {20});
        }
        s.anim(32, 0, 0, new int[] {digit}, new int[] {20});
        for (int a = 33; a <= 38; a++) {
            s.anim(a, 0, 0, new int[] {grow[1], grow[3], grow[5]}, new int[] {2, 2, 2});
        }
        s.anim(39, 0, 0, new int[] {grow[2], grow[5], grow[7], grow[5]}, new int[] {2, 2, 2, 2});
        s.anim(40, 0, 0, new int[] {grow[2], grow[5], grow[7], grow[5]}, new int[] {2, 2, 2, 2});
        // 41 to 50 use the damage frame and 51 to 60 the crit frame, 16 ticks each.
        for (int a = 41; a <= 60; a++) {
            s.anim(a, 0, 0, new int[] {a <= 50 ? damage : crit}, new int[] {16});
        }
        for (int a : new int[] {61, 62, 66, 74}) {
            s.anim(a, 0, 0, new int[] {grow[0], grow[1], grow[2], grow[3], grow[4], grow[5]}, repeat(3, 6));
        }
        int[] colours = {PURPLE, CYAN, RED, ORANGE};
        // Anims 68 to 71 pulse between two frames in PURPLE, CYAN, RED and ORANGE, in that order.
        for (int a = 68; a <= 71; a++) {
            int c = colours[a - 68];
            int f0 = s.frame(new int[][] {part(c, 32, 40, -16, -40)}, 0, 0, none);
            int f1 = s.frame(new int[][] {part(c, 36, 44, -18, -44)}, 0, 0, none);
            s.anim(a, 0, 0, new int[] {f0, f1, f0, f1}, repeat(3, 4));
        }
        // All eight grow frames, 2 ticks each.
        s.anim(76, 0, 0, grow, repeat(2, 8));
        // Flickers through small pieces of RED, YELLOW, RED and WHITE.
        s.anim(95, 0, 0, new int[] {small[RED], small[YELLOW], small[RED], small[WHITE]}, repeat(4, 4));
        for (int a = 102; a < 120; a++) {
            // The icon colour is a % 8: anim 102 gets block 6 (PURPLE) and 119 block 7 (CYAN).
            int icon = s.frame(new int[][] {centred(a % 8, 20, 20)}, 0, 0, none);
            s.anim(a, 0, 0, new int[] {icon, icon, icon, icon}, repeat(3, 4));
        }
        return s;
    }

    /** Item and skill icons (id 10): anim = icon id, one 24 x 24 frame. */
    static Sprite icons() {
        Sprite s = new Sprite(1);
        // Anims 0 to 47, in colour a % 8, one frame each for 10 ticks.
        for (int a = 0; a < 48; a++) {
            int c = a % 8;
            // A 24 x 24 square with an 8 x 8 dot, white unless the square is white, then blue.
            int f = s.frame(new int[][] {centred(c, 24, 24), centred(c == WHITE ? BLUE : WHITE, 8, 8)}, 0, 0, new int[][] {});
            s.anim(a, 0, 0, new int[] {f}, new int[] {10});
        }
        return s;
    }

    /** Pickups and props: n anims of 2 frames, a w x h body standing on the origin. */
    static Sprite props(int c, int n, int w, int h) {
        Sprite s = new Sprite(1);
        int[][] box = {body(w, h)};
        for (int a = 0; a < n; a++) {
            // Colours cycle from c, so props(YELLOW, 8, ...) uses blocks 3, 4, 5, 6, 7, 0, 1, 2.
            int colour = (c + a) % 8;
            int f0 = s.frame(new int[][] {part(colour, w, h, -w / 2, -h)}, 0, 0, box);
            // The second frame lifts the prop 2 px, so each anim bobs every 6 ticks.
            int f1 = s.frame(new int[][] {part(colour, w, h, -w / 2, -h - 2)}, 0, 0, box);
            s.anim(a, 0, 0, new int[] {f0, f1}, new int[] {6, 6});
        }
        return s;
    }

    /**
     * SummonerUnit (id 12): anims 0..9, attacks on 1..5; anim 6 is the explosion (state 6): a
     * blinking fuse of 16 ticks, then a blast that hits everything within 48 px of the prop.
     */
    static Sprite summoner() {
        Sprite s = new Sprite(1);
        Body b = bodyFrames(s, PURPLE, 28, 40, new int[] {6, -32, 40, -8}, new int[] {6, -32, 44, -8}, new int[] {0, -40, 60, 0}, 2);
        // Anims 0 to 9 all get an anim, attacks on 1 to 5 and idle otherwise, so no fillTo is
        // needed; anim 6 is overwritten below.
        for (int a = 0; a < 10; a++) {
            if (a >= 1 && a <= 5) {
                attack(s, a, b);
            } else {
                idle(s, a, b);
            }
        }
        int[][] box = {body(28, 40)};
        int flash = s.frame(new int[][] {part(PURPLE, 28, 40, -14, -40), part(WHITE, 40, 40, -20, -44)}, 0, 0, box);
        // The blast's type-2 box spans x -48 to 48 and 64 px up, with hit level 2.
        int blast = s.frame(new int[][] {part(ORANGE, 64, 64, -32, -64), part(YELLOW, 32, 32, -16, -48)}, 2, 0,
                new int[][] {box[0], {2, -48, -64, 48, 0}});
        int smoke = s.frame(new int[][] {part(WHITE, 48, 24, -24, -24)}, 0, 0, new int[][] {});
        int fuse = s.frame(new int[][] {part(PURPLE, 28, 40, -14, -40)}, 0, 0, box);
        // The fuse is 4 x 4 = 16 ticks of flash and body in turn, then 3 ticks of blast and 6 of
        // smoke: 25 ticks.
        s.anim(6, 0, 0, new int[] {flash, fuse, flash, fuse, blast, smoke}, new int[] {4, 4, 4, 4, 3, 6});
        return s;
    }

    /** Rank badges (id 32): anims 0..2, 4 frames, 40 x 40 centred. */
    static Sprite badges() {
        Sprite s = new Sprite(1);
        int[] colours = {YELLOW, WHITE, ORANGE};
        // Three colours (YELLOW, WHITE, ORANGE), each pulsing between 40 and 36 px over 16 ticks.
        for (int a = 0; a < 3; a++) {
            int f0 = s.frame(new int[][] {centred(colours[a], 40, 40)}, 0, 0, new int[][] {});
            int f1 = s.frame(new int[][] {centred(colours[a], 36, 36)}, 0, 0, new int[][] {});
            s.anim(a, 0, 0, new int[] {f0, f1, f0, f1}, repeat(4, 4));
        }
        return s;
    }

    /** A free id: one grey box with a body box. */
    static Sprite placeholder() {
        Sprite s = new Sprite(1);
        // One 16 x 16 WHITE piece with its body box, shown for 10 ticks as anim 0.
        int f = s.frame(new int[][] {part(WHITE, 16, 16, -8, -16)}, 0, 0, new int[][] {body(16, 16)});
        s.anim(0, 0, 0, new int[] {f}, new int[] {10});
        return s;
    }

    /**
     * The menu sprite (res.bin record 0), drawn at (200, 120): a title strip and the seven buttons at
     * MainMenu.handlePress's touch boxes. Anims 0 and 2 bring the buttons in (6 frames), 1 and 3 loop.
     */
    static Sprite menuSprite() {
        // Image 0 is spr_menu in res.bin's table.
        Sprite s = new Sprite(0);
        // Each button is {x, y, w, h} in screen pixels, none larger than 80 x 40, the size of one
        // spr_menu cell.
        int[][] buttons = {{0, 190, 76, 39}, {81, 205, 69, 32}, {148, 179, 79, 30}, {224, 207, 47, 32}, {264, 178, 45, 30},
                {305, 203, 50, 34}, {350, 170, 50, 36}};
        // A 200 x 40 title cut from the strip at y 40 and drawn at (-100, -100), which is screen
        // (100, 20) with the sprite at (200, 120).
        int[] title = {0, 40, 200, 40, -100, -100};
        int[] intro = new int[6];
        int[] outro = new int[6];
        for (int k = 0; k < 6; k++) {
            // Frame k shows k + 2 buttons, from 2 to 7; intro adds them from the left and outro
            // from the right.
            intro[k] = s.frame(menuParts(title, buttons, k + 2, -1, false), 0, 0, new int[][] {});
            outro[k] = s.frame(menuParts(title, buttons, k + 2, -1, true), 0, 0, new int[][] {});
        }
        int[] lit = new int[buttons.length];
        for (int k = 0; k < buttons.length; k++) {
            // One frame for each button, with that button lit and all seven shown.
            lit[k] = s.frame(menuParts(title, buttons, buttons.length, k, false), 0, 0, new int[][] {});
        }
        int still = s.frame(menuParts(title, buttons, buttons.length, -1, false), 0, 0, new int[][] {});
        // Intro and outro run six frames of 2 ticks. Anim 1 moves the lit button every 5 ticks,
        // and anim 3 alternates all-unlit with the last button lit, 8 ticks each.
        s.anim(0, 0, 0, intro, repeat(2, 6));
        s.anim(1, 0, 0, lit, repeat(5, lit.length));
        s.anim(2, 0, 0, outro, repeat(2, 6));
        s.anim(3, 0, 0, new int[] {still, lit[6]}, new int[] {8, 8});
        return s;
    }

    /** Title plus the first n buttons (or the last n when fromRight); button lit is drawn lit. */
    static int[][] menuParts(int[] title, int[][] buttons, int n, int lit, boolean fromRight) {
        // Caps n at the seven buttons; part 0 is always the title.
        n = Math.min(n, buttons.length);
        int[][] parts = new int[n + 1][];
        parts[0] = title;
        for (int k = 0; k < n; k++) {
            // fromRight takes buttons from the end: n = 2 gives buttons 6 and 5.
            int i = fromRight ? buttons.length - 1 - k : k;
            int[] b = buttons[i];
            // The lit button is cut from x 80 and the others from x 0. Subtracting (200, 120)
            // makes positions relative to the sprite, so button 0 at (0, 190) becomes (-200, 70).
            parts[k + 1] = new int[] {i == lit ? 80 : 0, 0, b[2], b[3], b[0] - 200, b[1] - 120};
        }
        return parts;
    }

    // ---- Placeholder images loaded by name (GameMath.loadImage: /bin/<name>.png) ----

    static void placeholderImages() throws IOException {
        // Names must match those GameMath.loadImage asks for; the sizes only set each
        // placeholder's extent.
        png("MMchar", 120, 160, 0xFF305070);
        png("fengmian", 400, 240, 0xFF203040);
        png("story_1", 360, 100, 0xFF304860);
        // Alpha 0x80 makes it half-transparent black.
        png("dialogCover", 400, 16, 0x80000000);
        png("wonder1", 300, 180, 0xFF405060);
        png("wonder2", 300, 180, 0xFF506070);
        png("map", 130, 110, 0xFF3A5A3A);
        // 7-px digit glyphs '0'..'9', then the sign at x = 70.
        png("UI_shuzired", 77, 7, 0xFFE03030);
        // Ten 7-px digits make 70 px, plus 7 px for the sign: 77.
        png("UI_shuzigreen", 77, 7, 0xFF30D030);
        // Four 12 x 12 cursor frames side by side.
        png("mouse", 48, 12, 0xC0FFE060);
        // CGame's images, named after its fields.
        png("helpImage", 400, 240, 0xFF1A2A3A);
        png("loadingImage", 400, 240, 0xFF101820);
        png("cursorImage", 16, 16, 0xFFFFE060);
        png("skyImage", 240, 120, 0xFF6090C0);
        png("gaugeImage", 76, 8, 0xFF404040);
        png("buffIcons", 80, 16, 0xFF60A0E0);
        png("levelIcon", 24, 16, 0xFFE0C040);
        // Alpha 0xC0 leaves the lock icon partly transparent.
        png("lockIcon", 14, 14, 0xC0808080);
        png("equippedIcon", 10, 10, 0xFF40E040);
        png("progressBar", 100, 6, 0xFFE0A020);
        // 7-px digits '0'..'9', then '/' at x = 70 (5 px).
        png("digitSheet", 75, 7, 0xFFFFFFFF);
    }
}
