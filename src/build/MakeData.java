import base.GameState;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into the classes folder: the menu m.n, the levels a.l to h.l, their bonus
 * levels i.l to p.l, the empty tile table t.t, the placeholder images /img/a.png to /img/p.png and
 * the silent sounds /s/1 to /s/5. The build runs it after compiling, with the classes and MIDP on
 * its classpath, because GameState's tables give each level's count of movers and items. The format
 * is base.game.Level's: a mode byte, the image letters, seven tables of big-endian offsets, then
 * the entries in table order, so that the frame rows run from table 0 up to table 1's first entry.
 */
public class MakeData {
    static final int MENU = 0;
    static final int GAME = 1;
    static final int NONE = 255;

    /** Placeholder images: letter, width, height, colour. Every image is one plain colour. */
    static final Object[][] IMAGES = {
        {'a', 160, 40, 0x3050a0}, {'b', 140, 14, 0xe0c020}, {'c', 130, 8, 0xffffff}, {'d', 288, 10, 0xf0f0f0},
        {'e', 16, 16, 0x207030}, {'f', 14, 14, 0xe03030}, {'g', 16, 16, 0xf0d000}, {'h', 24, 16, 0xa020c0},
        {'i', 16, 16, 0x20c0e0}, {'j', 16, 16, 0x804010}, {'k', 50, 8, 0xffffff}, {'l', 120, 33, 0xc00000},
        {'m', 79, 29, 0x0040c0}, {'n', 16, 16, 0xff60a0}, {'o', 16, 16, 0x40ff40}, {'p', 16, 16, 0xb07030},
    };

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        new File(out, "img").mkdirs();
        new File(out, "s").mkdirs();
        for (Object[] image : IMAGES) {
            BufferedImage img = new BufferedImage((Integer) image[1], (Integer) image[2], BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < img.getWidth(); x++) {
                for (int y = 0; y < img.getHeight(); y++) {
                    img.setRGB(x, y, (Integer) image[3]);
                }
            }
            ImageIO.write(img, "png", new File(out, "img/" + image[0] + ".png"));
        }
        for (int i = 1; i <= 5; i++) {
            write(new File(out, "s/" + i), silentWav());
        }
        write(new File(out, "m.n"), menu());
        write(new File(out, "t.t"), new byte[0]);
        for (int n = 0; n < 8; n++) {
            write(new File(out, (char) ('a' + n) + ".l"), level(n));
            write(new File(out, (char) ('a' + n + 8) + ".l"), bonusLevel());
        }
    }

    static void write(File file, byte[] data) throws IOException {
        if (data.length > 6000) {
            throw new IOException(file + " is past Level.readResource's 6000 bytes");
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }

    /** 0.1 s of 8-bit mono silence at 8000 Hz. */
    static byte[] silentWav() {
        int samples = 800;
        Bytes b = new Bytes().text("RIFF").int32(36 + samples).text("WAVEfmt ").int32(16).int16(1).int16(1)
                .int32(8000).int32(8000).int16(1).int16(8).text("data").int32(samples);
        for (int i = 0; i < samples; i++) {
            b.b(128);
        }
        return b.get();
    }

    /** Bytes, shorts big-endian as Level reads them, and little-endian fields for the WAV header. */
    static class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes b(int... values) {
            for (int v : values) {
                out.write(v);
            }
            return this;
        }

        Bytes s(int... values) {
            for (int v : values) {
                b(v >> 8, v & 255);
            }
            return this;
        }

        Bytes text(String s) {
            for (char c : s.toCharArray()) {
                b(c);
            }
            return this;
        }

        Bytes int16(int v) {
            return b(v & 255, v >> 8 & 255);
        }

        Bytes int32(int v) {
            return int16(v & 0xffff).int16(v >>> 16);
        }

        Bytes add(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        byte[] get() {
            return out.toByteArray();
        }
    }

    /** One file: the header, then each table's entries. An entry added twice is stored once. */
    static class DataFile {
        final int mode;
        final String letters;
        final List<List<byte[]>> tables = new ArrayList<>();

        DataFile(int mode, String letters) {
            this.mode = mode;
            this.letters = letters;
            for (int i = 0; i < 7; i++) {
                tables.add(new ArrayList<>());
            }
        }

        DataFile add(int table, byte[]... entries) {
            for (byte[] entry : entries) {
                tables.get(table).add(entry);
            }
            return this;
        }

        byte[] bytes() {
            int header = 2 + letters.length();
            for (List<byte[]> table : tables) {
                header += 1 + 2 * table.size();
            }
            Bytes head = new Bytes().b(mode, letters.length());
            for (char c : letters.toCharArray()) {
                head.b(c - 'a');
            }
            Bytes body = new Bytes();
            Map<byte[], Integer> placed = new IdentityHashMap<>();
            for (List<byte[]> table : tables) {
                head.b(table.size());
                for (byte[] entry : table) {
                    if (!placed.containsKey(entry)) {
                        placed.put(entry, header + body.out.size());
                        body.add(entry);
                    }
                    head.s(placed.get(entry));
                }
            }
            return head.add(body.get()).get();
        }
    }

    /** Table 0: the frame rows of image `image`, each {dx, dy, width, height}. */
    static byte[] frames(int image, int[]... rects) {
        Bytes b = new Bytes();
        for (int[] r : rects) {
            b.b(image).s(r);
        }
        return b.get();
    }

    static int[][] repeat(int count, int... rect) {
        int[][] rows = new int[count][];
        for (int i = 0; i < count; i++) {
            rows[i] = rect;
        }
        return rows;
    }

    /** Table 1 (menu): a sprite of parts {frame set, row, x, y}. */
    static byte[] sprite(int[]... parts) {
        Bytes b = new Bytes().b(parts.length);
        for (int[] p : parts) {
            b.b(p[0], p[1]).s(p[2], p[3]);
        }
        return b.get();
    }

    /** Table 2: an animation of the given height; frame f shows part parts[f], or nothing if null. */
    static byte[] anim(int height, int[]... parts) {
        Bytes table = new Bytes().b(parts.length, height);
        Bytes body = new Bytes();
        int count = 0;
        for (int[] p : parts) {
            table.b(p == null ? count : count++, p == null ? 0 : 1);
            if (p != null) {
                body.b(p[0], p[1]).s(p[2], p[3]);
            }
        }
        return table.add(body.get()).get();
    }

    /** An animation of `count` frames, each the first row of frame set `set`. */
    static byte[] anim(int height, int count, int set) {
        return anim(height, repeat(count, set, 0, 0, 0));
    }

    /** Table 3: a font whose glyphs lie side by side on one image. */
    static byte[] font(int image, int height, int gap, int blank, int glyphs, int width) {
        Bytes b = new Bytes().b(image, height, gap, blank);
        for (int i = 0; i < glyphs; i++) {
            b.s(i * width).b(width);
        }
        return b.get();
    }

    /** Glyph indices: A to Z are 0 to 25, the digits 26 to 35, a space is blank. */
    static int[] glyphs(String s) {
        int[] g = new int[s.length()];
        for (int i = 0; i < g.length; i++) {
            char c = s.charAt(i);
            g[i] = c == ' ' ? NONE : c >= 'A' ? c - 'A' : c - '0' + 26;
        }
        return g;
    }

    /** A menu screen record of table 4: sprites, no animations, texts, then the ten timers. */
    static class Screen {
        final Bytes sprites = new Bytes();
        final Bytes texts = new Bytes();
        int spriteCount;
        int textCount;

        Screen sprite(int index, int x, int y) {
            sprites.b(index, 0).s(0, x, y);
            spriteCount++;
            return this;
        }

        /** x 1000 centres the text; anchor 1 counts y up from the screen bottom. */
        Screen text(int font, int anchor, int x, int y, String s) {
            int[] g = glyphs(s);
            texts.b(font, anchor).s(x, y, g.length * (font == 1 ? 6 : 9)).b(g.length).b(g);
            textCount++;
            return this;
        }

        /**
         * Where each action leads: right, left, up, down, fire, left soft key, back, any key, then the
         * timed move and its count of frames.
         */
        byte[] timers(int... timers) {
            return new Bytes().b(spriteCount).add(sprites.get()).b(0, textCount).add(texts.get()).b(timers).get();
        }
    }

    static final int[] MENU_ROWS = {70, 90, 110, 130, 150};

    static byte[] menu() {
        DataFile f = new DataFile(MENU, "abcd");
        f.add(0, frames(0, new int[] {0, 0, 160, 40}), frames(1, new int[] {0, 0, 140, 14}));
        f.add(1, sprite(new int[] {0, 0, 0, 0}), sprite(new int[] {1, 0, 0, 0}));
        byte[] letters = font(3, 10, 1, 8, 36, 8);
        f.add(3, letters, font(2, 8, 1, 3, 26, 5), letters);

        byte[][] screens = new byte[18][];
        screens[0] = title().text(0, 1, 1000, 20, "PRESS A KEY").timers(NONE, NONE, NONE, NONE, NONE, NONE, NONE, 1, 1, 30);
        // The main menu: one screen per entry, the cursor on that entry.
        int[] ids = {1, 3, 4, 5, 6};
        int[] targets = {100, 101, 11, 15, 105};
        for (int k = 0; k < ids.length; k++) {
            Screen s = title().sprite(1, 18, MENU_ROWS[k] - 2);
            String[] entries = {"NEW GAME", "CONTINUE", "OPTIONS", "HIGH SCORES", "QUIT"};
            for (int e = 0; e < entries.length; e++) {
                s.text(0, 0, 1000, MENU_ROWS[e], entries[e]);
            }
            screens[ids[k]] = s.timers(NONE, NONE, k > 0 ? ids[k - 1] : NONE, k < 4 ? ids[k + 1] : NONE,
                    targets[k], targets[k], NONE, NONE, NONE, 0);
        }
        screens[2] = title().text(0, 0, 1000, 100, "GAME SAVED").timers(NONE, NONE, NONE, NONE, NONE, NONE, NONE, 1, NONE, 0);
        // Options: text 4 is the rotate entry, 5 to 10 the on and off labels of the three settings.
        for (int k = 0; k < 3; k++) {
            Screen s = title().sprite(1, 18, MENU_ROWS[k] - 2).text(0, 0, 1000, 50, "OPTIONS")
                    .text(0, 0, 24, 70, "SOUND").text(0, 0, 24, 90, "VIBRATION").text(0, 1, 120, 4, "BACK")
                    .text(0, 0, 24, 110, "ROTATE");
            for (int row = 0; row < 3; row++) {
                s.text(0, 0, 120, MENU_ROWS[row], "ON").text(0, 0, 120, MENU_ROWS[row], "OFF");
            }
            screens[11 + k] = s.timers(NONE, NONE, k > 0 ? 11 + k - 1 : NONE, k < 2 ? 11 + k + 1 : NONE,
                    102 + k, 102 + k, 4, NONE, NONE, 0);
        }
        screens[15] = title().text(0, 0, 1000, 40, "HIGH SCORES").text(0, 1, 120, 4, "BACK")
                .timers(NONE, NONE, NONE, NONE, NONE, NONE, 5, NONE, NONE, 0);
        screens[16] = title().text(0, 0, 1000, 100, "NO SAVED GAME").timers(NONE, NONE, NONE, NONE, NONE, NONE, NONE, 3, NONE, 0);
        // Name entry: GameState handles its keys; the texts label the delete and OK boxes.
        screens[17] = title().text(0, 0, 1000, 50, "ENTER NAME").text(1, 0, 27, 118, "DEL")
                .text(1, 0, 47, 118, "OK").timers(NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, 0);
        for (int i = 0; i < screens.length; i++) {
            f.add(4, screens[i] != null ? screens[i] : screens[1]);
        }
        return f.bytes();
    }

    static Screen title() {
        return new Screen().sprite(0, 8, 4);
    }

    /** Table 6: an area {x, y, width, height} of the given kind. */
    static byte[] area(int kind, int x, int y, int w, int h) {
        return new Bytes().s(x, y).b(w, h, kind).get();
    }

    static byte[] areas(byte[]... areas) {
        Bytes b = new Bytes().b(areas.length);
        for (byte[] a : areas) {
            b.add(a);
        }
        return b.get();
    }

    /** Table 1 entry 0: the layer over the 320 x 320 map, one row of frame set 0 per 16-pixel tile. */
    static byte[] layer(int[][] tiles) {
        Bytes b = new Bytes().b(0, 20, 20);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                b.b(tiles[x][y]);
            }
        }
        return b.get();
    }

    static final int[] TILES = {0, 0, 16, 16};

    /**
     * A normal level: two rooms joined by a corridor on the left. The start is top left and the
     * exit bottom left, the life, the hint and one point item lie on the way down; the movers
     * patrol lanes to the right of that path and the trap lies at the top room's far end.
     */
    static byte[] level(int n) {
        DataFile f = new DataFile(GAME, "efghijklmno");
        f.add(0, frames(0, TILES), frames(1, repeat(27, 0, 0, 14, 14)), frames(2, TILES),
                frames(3, repeat(1, 0, 0, 24, 16)));
        int[][] kinds = new int[5][];
        for (int k = 0; k < 5; k++) {
            kinds[k] = new int[] {0, 0, 8 + 2 * k, 8 + 2 * k};
        }
        f.add(0, frames(4, kinds), frames(5, TILES), new byte[0], frames(7, repeat(1, 0, 0, 120, 33)),
                frames(8, repeat(1, 0, 0, 79, 29)), frames(9, TILES), frames(10, TILES));
        f.add(1, layer(new int[20][20]));

        int[][] points = new int[5][];
        for (int k = 0; k < 5; k++) {
            points[k] = new int[] {4, k, 0, 0};
        }
        int[][] door = new int[8][];
        door[0] = new int[] {5, 0, 0, 0};
        // Animations 0 to 9: mover, life, hint, points, door, and blanks for the other entries.
        f.add(2, anim(16, 9, 3), anim(16, 1, 9), anim(16, 5, 10), anim(16, points), anim(16, door));
        for (int i = 5; i < 10; i++) {
            f.add(2, anim(0, new int[1][]));
        }
        // 10 to 19 the player (walking, idle, the two death banners), 20 the level icon, 21 the
        // end banner.
        for (int i = 10; i < 20; i++) {
            f.add(2, anim(16, 1, 2));
        }
        f.add(2, anim(29, 8, 8), anim(33, 1, 7));
        f.add(3, font(6, 8, 1, 5, 10, 5));

        // Entities: the movers, the items, blanks, and the door at index 25, below the exit.
        Bytes entities = new Bytes().b(26);
        int movers = GameState.levelSpecs[n][0];
        for (int i = 0; i < 26; i++) {
            int item = i - movers;
            if (i < movers) {
                entity(entities, 0, 56, i < 4 ? 52 + 20 * i : 100 + 20 * i, 1);
            } else if (item < 3) {
                entity(entities, item + 1, 24, new int[] {60, 100, 220}[item], 0);
            } else if (item < GameState.itemCounts[n]) {
                entity(entities, 3, 72 + 18 * (item - 3), 284, 0);
            } else if (i == 25) {
                entity(entities, 4, 24, 300, 1);
            } else {
                entity(entities, 5, 0, 0, 0);
            }
        }
        f.add(4, entities.get());
        f.add(5, new Bytes().s(320, 320).get());
        f.add(6, areas(area(0, 16, 16, 144, 128), area(0, 160, 16, 144, 128), area(0, 16, 144, 32, 32),
                area(0, 16, 176, 144, 128), area(0, 160, 176, 144, 128),
                area(1, 272, 20, 16, 16), area(2, 24, 280, 16, 16), area(3, 24, 24, 16, 16),
                area(4, 24, 250, 16, 16)));
        return f.bytes();
    }

    /** Table 4 entry 0: 15 bytes an entity, the animation, x, y and ten layer flags. */
    static void entity(Bytes b, int anim, int x, int y, int shown) {
        b.b(anim).s(x, y).b(shown, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * A bonus level: a room of tiles 2 to 8, the start at tile (3, 4), crates at (5, 4) and (5, 6)
     * and their targets against the right wall at (8, 4) and (8, 6).
     */
    static byte[] bonusLevel() {
        DataFile f = new DataFile(GAME, "epg");
        f.add(0, frames(0, TILES, new int[] {0, 0, 0, 0}, new int[] {0, 0, 8, 8}), frames(1, TILES),
                frames(2, TILES));
        int[][] tiles = new int[20][20];
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                tiles[x][y] = x >= 2 && x <= 8 && y >= 2 && y <= 8 ? 0 : 1;
            }
        }
        tiles[8][4] = 2;
        tiles[8][6] = 2;
        f.add(1, layer(tiles));
        f.add(2, anim(16, 1, 1));
        for (int i = 1; i <= 10; i++) {
            f.add(2, anim(16, 1, 2));
        }
        f.add(4, new byte[] {0});
        f.add(5, new Bytes().s(320, 320).get());
        f.add(6, areas(area(0, 32, 32, 112, 112), area(1, 80, 64, 16, 16), area(1, 80, 96, 16, 16),
                area(2, 128, 64, 16, 16), area(2, 128, 96, 16, 16), area(3, 48, 64, 16, 16)));
        return f.bytes();
    }
}
