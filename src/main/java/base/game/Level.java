/*
 * Loads one binary level or menu resource into a static byte array and serves it as seven
 * sections, whose start positions are read into offsets: frame clips, sprite and background
 * records, animations, glyph strips, screen and entity records, map size, and rectangles. A single
 * cursor, readPos, walks that array for both reading and in-place writing. The drawing methods
 * that move it save it first and put it back, so a nested call such as drawSprite into drawFrame
 * resumes its caller's record. A second array from "t.t" holds text runs, read through extraPos.
 * loadCollision and loadTables build the grid and the GameState item and mover tables that the map
 * and hit methods read, and in rotated mode load rewrites coordinates once so that every later
 * read sees turned values.
 */
package base.game;

import base.GameState;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {

    /**
     * Static, so every Level shares one loaded resource, and a new load replaces it for all of
     * them.
     */
    private static byte[] data;
    /**
     * Text-run table from "t.t", loaded for every mode except the menu mode and read only through
     * extraPos.
     */
    private static byte[] extraData;
    /**
     * Byte cursor into data for both the read and the write helpers; drawBackground and
     * drawAnimFrame also index data directly from it.
     */
    private int readPos;
    private int extraPos;

    public Image[] images;
    public static byte mode = GameState.MODE_LOAD;

    /**
     * Seven section tables filled by load, each entry a byte position in data; index 5 holds the
     * map size and index 6 the rectangle records.
     */
    public int[][] offsets = new int[7][];
    /**
     * Next frame for each animation placed on the current screen, or for each entity in drawHud;
     * drawScreen zeroes it when the screen changes.
     */
    public int[] states = new int[100];
    public int currentScreen = -1;
    public boolean needInit = true;
    /**
     * The ten bytes at the end of a screen record, read once per screen change by drawScreen.
     */
    public int[] timers = new int[10];

    public static int mapWidth;
    public static int mapHeight;
    public static int spare;

    public static byte[] buffer;

    /**
     * offsetX, speedX, dirs and frames are indexed by mover number in drawHud and findPlayerHit,
     * so they need at least levelSpecs[level][0] entries before those run.
     */
    public int[] offsetX;
    public int[] speedX;
    public int[] dirs;
    public int[] frames;
    /**
     * 20 by 20 cells of 16 pixels each, where 1 marks a filled cell; built by loadCollision and
     * read by drawMap, isSolid and allMarkersPlaced.
     */
    public int[][] grid;

    /**
     * Running pixel offset of the pushed tile; drawMap adds one slide step to it on each call
     * rather than setting it.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;

    public Level(String name) {
        load(name);
    }

    /**
     * Order matters: the old arrays are dropped and gc is requested before the new resource is
     * read. Header layout: a mode byte, an image count byte, one letter-code byte per image, then
     * for each of the seven sections a count byte followed by that many big-endian shorts.
     */
    public void load(String path) {
        images = null;
        data = null;
        extraData = null;
        System.gc();
        GameState.mapLoaded = false;
        // readResource never returns null, so when nothing could be read the header reads below
        // see zeros.
        data = readResource(path);
        readPos = 0;
        extraPos = 0;
        mode = (byte) readByte();
        if (mode == GameState.MODE_MENU) {
            extraData = null;
        } else if (extraData == null) {
            extraData = readResource("t.t");
        }
        images = new Image[readByte()];
        for (int i = 0; i < images.length; i++) {
            try {
                // Image byte b names the file by letter: 0 gives "/img/a.png" and 2 gives
                // "/img/c.png". A failed load leaves that slot null, which drawFrame skips.
                String s1 = "/img/" + (char) (readByte() + 97) + ".png";
                images[i] = Image.createImage(s1);
                if (GameState.options[2] == 1 && mode != GameState.MODE_MENU) {
                    // Transform 5 is Sprite.TRANS_ROT90, a quarter turn of the whole image,
                    // applied when options[2] is 1 outside the menu.
                    images[i] = Image.createImage(images[i], 0, 0, images[i].getWidth(), images[i].getHeight(), 5);
                }
            } catch (Exception ex) {
            }
        }
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = new int[readByte()];
            for (int j = 0; j < offsets[i].length; j++) {
                offsets[i][j] = readShort();
            }
        }
        // Only game-mode data carries a map size, at offsets[5][0]; in rotated mode the stored
        // width and height are swapped so mapWidth holds the turned width.
        if (mode == GameState.MODE_GAME) {
            readPos = offsets[5][0];
            if (GameState.options[2] == 0) {
                mapWidth = readShort();
                mapHeight = readShort();
            } else {
                mapHeight = readShort();
                mapWidth = readShort();
            }
            GameState.mapLoaded = true;
        }
        for (int i = 0; i < states.length; i++) {
            states[i] = 0;
        }
        // Runs after the images and mapWidth are set, since the rewrite reads both; it needs
        // rotateEnabled as well as options[2].
        if (GameState.rotateEnabled == 1 && GameState.options[2] == 1 && mode != GameState.MODE_MENU) {
            rebuildImages();
        }
    }

    /**
     * Reads the named class-path resource into a fixed 6000-byte buffer and returns that buffer
     * even when opening or reading fails. Reading stops once 6000 bytes are held, and bytes past
     * what was read stay zero.
     */
    private byte[] readResource(String name) {
        byte[] bs = new byte[6000];
        InputStream stream = null;
        done: {
            try {
                try {
                    stream = getClass().getResourceAsStream("/" + name);
                    // One read may return only part of the stream, so reading goes on to its end.
                    int n = 0;
                    int got;
                    while (n < bs.length && (got = stream.read(bs, n, bs.length - n)) > 0) {
                        n += got;
                    }
                } catch (Exception ex) {
                    // Any Exception, including a null stream for a missing resource, jumps past
                    // the normal close path to the block after done, which closes the stream if
                    // open and returns the partly filled buffer.
                    break done;
                }
            } catch (Throwable ex) {
                // Throwables that are not Exceptions close the stream and then propagate.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e2) {
                    }
                }
                throw ex;
            }
            if (stream != null) {
                try {
                    stream.close();
                    return bs;
                } catch (IOException ex) {
                    return bs;
                }
            }
            return bs;
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
            }
        }
        return bs;
    }

    /**
     * Unsigned: a stored byte of -1 reads as 255.
     */
    private int readByte() {
        return data[readPos++] & 0xFF;
    }

    /**
     * Big-endian and unsigned: bytes 0x01 0x2C give 256 + 44 = 300.
     */
    private int readShort() {
        return (readByte() << 8) + readByte();
    }

    /**
     * Same as readByte but on extraData with its own cursor, so text lookups never disturb
     * readPos.
     */
    private int readExtraByte() {
        return extraData[extraPos++] & 0xFF;
    }

    private int readExtraShort() {
        return (readExtraByte() << 8) + readExtraByte();
    }

    /**
     * Frame records for image i start at offsets[0][i] and are 9 bytes each: an image byte
     * (skipped here, since i picks both the table and the image), dx, dy, width and height. The
     * clip keeps only the width by height window at (x, y), and the image is drawn shifted by (dx,
     * dy) so that sub-rectangle lands there; anchor 20 is TOP|LEFT. Example: row 2 starts at
     * offsets[0][i] + 18.
     */
    public void drawFrame(Graphics graphics, int i, int row, int x, int y) {
        int savedPos = readPos;
        readPos = offsets[0][i] + row * 9;
        readByte();
        int dx = readShort();
        int dy = readShort();
        graphics.setClip(x, y, readShort(), readShort());
        if (images[i] != null) {
            graphics.drawImage(images[i], x - dx, y - dy, 20);
        }
        readPos = savedPos;
    }

    /**
     * Sprite record: a part count byte, then per part an image byte, a frame-row byte and x, y
     * shorts relative to (offX, offY). Java evaluates arguments left to right, so the four reads
     * take the fields in stored order, and drawFrame restores readPos so the next part follows.
     */
    public void drawSprite(Graphics graphics, int i, int offX, int offY) {
        int savedPos = readPos;
        readPos = offsets[1][i];
        int count = readByte();
        for (int k = 0; k < count; k++) {
            drawFrame(graphics, readByte(), readByte(), readShort() + offX, readShort() + offY);
        }
        readPos = savedPos;
    }

    /**
     * Walks all 400 cells in 16-pixel steps. Each filled cell except the pushed one draws frame 0
     * of animation 0. The pushed cell (pushTileX, pushTileY) is drawn whether filled or not,
     * shifted by scrollX and scrollY. Example: cell (3, 2) draws at (48 + offX, 32 + offY).
     */
    public void drawMap(Graphics graphics, int offX, int offY) {
        for (int col = 0; col < 20; col++) {
            for (int row = 0; row < 20; row++) {
                if (grid[col][row] == 1 && (GameState.pushTileX != col || GameState.pushTileY != row)) {
                    drawAnimFrame(graphics, 0, 0, (col << 4) + offX, (row << 4) + offY);
                }
                if (GameState.pushTileX == col && GameState.pushTileY == row) {
                    // A slide direction of -1 means no motion on that axis; otherwise the step for
                    // slideCounter is added to the running offset.
                    if (GameState.slideDirX != -1) {
                        scrollX += GameState.slideOffsets[GameState.slideDirX][GameState.slideCounter];
                    }
                    if (GameState.slideDirY != -1) {
                        scrollY += GameState.slideOffsets[GameState.slideDirY][GameState.slideCounter];
                    }
                    drawAnimFrame(graphics, 0, 0, (col << 4) + offX + scrollX, (row << 4) + offY + scrollY);
                }
            }
        }
    }

    /**
     * Converts pixels to a cell by dividing by 16, so (35, 18) is cell (2, 1). Coordinates outside
     * 0..319 index past the grid and throw.
     */
    public boolean isSolid(int x, int y) {
        return grid[x >> 4][y >> 4] == 1;
    }

    /**
     * Background record at offsets[1][layer]: a frame-image byte (count), the row stride in cells,
     * a skipped byte holding the row count, then one frame-row byte per cell, row by row. Only
     * cells near the view are drawn: from one cell before the left and top edges, clamped at 0, to
     * screenWidth/16 + 2 columns and screenHeight/16 + 3 rows further, clamped to the map size.
     * Example: offX -40 gives startRow (40 >> 4) - 1 = 1, and with screenWidth 176, endRow 11 + 1
     * + 2 = 14.
     */
    public void drawBackground(Graphics graphics, int layer, int offX, int offY) {
        int savedPos = readPos;
        readPos = offsets[1][layer];
        int count = readByte();
        int stride = readByte();
        readByte();
        int startRow = (-offX >> 4) - 1;
        int startCol = (-offY >> 4) - 1;
        if (startRow < 0) {
            startRow = 0;
        }
        if (startCol < 0) {
            startCol = 0;
        }
        int endRow = (GameCanvas.screenWidth >> 4) + startRow + 2;
        int endCol = (GameCanvas.screenHeight >> 4) + startCol + 3;
        if (endRow << 4 > mapWidth) {
            endRow = mapWidth >> 4;
        }
        if (endCol << 4 > mapHeight) {
            endCol = mapHeight >> 4;
        }
        for (int r = startCol; r < endCol; r++) {
            for (int c = startRow; c < endRow; c++) {
                // startRow and endRow bound the column index c, while startCol and endCol bound r;
                // readPos here is the first cell byte, left there by the three header reads.
                drawFrame(graphics, count, data[r * stride + c + this.readPos], (c << 4) + offX, (r << 4) + offY);
            }
        }
        readPos = savedPos;
    }

    /**
     * Returns 0 without drawing when (x, y) lies outside the screen, with 50 pixels of slack to
     * the left and 59 above. Record at offsets[2][animIndex]: a frame count, a size byte, two
     * bytes per frame (first part index, part count), then 6-byte parts laid out as in drawSprite.
     * Returns the next frame and wraps after the last: with 4 frames, frame 1 returns 2 and frame
     * 3 returns 0. An out-of-range frame is treated as 0.
     */
    public int drawAnimFrame(Graphics graphics, int animIndex, int frame, int x, int y) {
        if (x < -50 || y < -59 || x > GameCanvas.screenWidth || y > GameCanvas.screenHeight) {
            return 0;
        }
        int savedPos = readPos;
        readPos = offsets[2][animIndex];
        int count = readByte();
        if (frame >= count) {
            frame = 0;
        }
        // readPos is one past the count byte here, so the extra 1 skips the size byte to reach
        // this frame's two-byte entry.
        int pos = readPos + (frame << 1) + 1;
        byte b1 = data[pos + 1];
        // The parts of every frame follow the frame table, 6 bytes each, so part p sits at 2 + 2 *
        // count + 6 * p past the record start.
        readPos = offsets[2][animIndex] + 2 + (count << 1) + (data[pos] & 0xFF) * 6;
        for (int j = 0; j < b1; j++) {
            drawFrame(graphics, readByte(), readByte(), readShort() + x, readShort() + y);
        }
        readPos = savedPos;
        if (--count <= frame) {
            return 0;
        }
        return frame + 1;
    }

    /**
     * Draws every glyph in the array.
     */
    public void drawRow(Graphics graphics, int i, int[] is, int x, int y) {
        drawTiles(graphics, i, is, is.length, x, y);
    }

    /**
     * Glyph strip record at offsets[3][i]: an image index, the strip height (tileW), the gap after
     * each glyph, the width of a blank, then 3 bytes per glyph (x offset in the image as a short,
     * then glyph width). Glyph 255 only advances by the blank width. Example: glyph widths 5 and 4
     * with gap 1 put the second glyph at x + 6 and the next at x + 11.
     */
    public void drawTiles(Graphics graphics, int i, int[] is, int count, int x, int y) {
        int savedPos = readPos;
        readPos = offsets[3][i];
        int image = readByte();
        int tileW = readByte();
        int gap = readByte();
        int blank = readByte();
        int offset = 0;
        int rowStart = readPos;
        for (int j = 0; j < count; j++) {
            int drawX = x + offset;
            if (is[j] != 255) {
                readPos = rowStart + is[j] * 3;
                int imgOff = readShort();
                int len = readByte();
                offset += len + gap;
                // The image was turned a quarter in this mode, so clip and draw swap axes: the
                // given y becomes the screen x and the advance runs down the screen.
                if (GameState.options[2] == 1 && mode != GameState.MODE_MENU) {
                    graphics.setClip(y, drawX, tileW, len);
                    graphics.drawImage(images[image], y, drawX - imgOff, 20);
                } else {
                    graphics.setClip(drawX, y, len, tileW);
                    graphics.drawImage(images[image], drawX - imgOff, y, 20);
                }
            } else {
                offset += blank;
            }
        }
        readPos = savedPos;
    }

    /**
     * Screen record at offsets[4][screen]: sprite placements, animation placements, text entries,
     * then ten timer bytes. Every entry is read even when hidden, because the fields are consumed
     * in stored order.
     */
    public void drawScreen(Graphics graphics, int screen) {
        int savedPos = readPos;
        readPos = offsets[4][screen];
        int spriteCount = readByte();
        for (int i = 0; i < spriteCount; i++) {
            int[] is = readPlacement();
            drawSprite(graphics, is[0], is[1], is[2]);
        }
        int animCount = readByte();
        // The reset comes after the sprites are read but before any animation draws, so a new
        // screen starts each animation at frame 0; needInit then makes the timer bytes load below.
        if (currentScreen != screen) {
            for (int i = 0; i < states.length; i++) {
                states[i] = 0;
            }
            currentScreen = screen;
            needInit = true;
        }
        for (int i = 0; i < animCount; i++) {
            int[] is = readPlacement();
            states[i] = drawAnimFrame(graphics, is[0], states[i], is[1], is[2]);
        }
        int textCount = readByte();
        for (int i = 0; i < textCount; i++) {
            int visible = 1;
            // Option screens show one of two labels per setting
            if (screen == 11 || screen == 12 || screen == 13) {
                if (i == 5) {
                    visible = GameState.options[0] == 1 ? 1 : 0;
                } else if (i == 6) {
                    visible = GameState.options[0] == 0 ? 1 : 0;
                }
                if (i == 7) {
                    visible = GameState.options[1] == 1 ? 1 : 0;
                } else if (i == 8) {
                    visible = GameState.options[1] == 0 ? 1 : 0;
                }
                if (i == 9) {
                    visible = GameState.options[2] == 1 ? 1 : 0;
                } else if (i == 10) {
                    visible = GameState.options[2] == 0 ? 1 : 0;
                }
            }
            // Text entry: a font byte, an anchor byte, x, y and width shorts, a glyph count, then
            // the glyph bytes.
            int font = readByte();
            int anchor = readByte();
            int x = readShort();
            int y = readShort();
            int width = readShort();
            // x of 1000 centres the text: screenWidth 176 and width 60 give (116 >> 1) + 1 = 59.
            if (x == 1000) {
                x = (GameCanvas.screenWidth - width >> 1) + 1;
            }
            // Anchor 1 measures y up from the bottom, using the font's strip height stored one
            // byte into its record.
            if (anchor == 1) {
                y = GameCanvas.screenHeight - data[offsets[3][font] + 1] - y;
            }
            int len = readByte();
            int[] is = new int[len];
            for (int k = 0; k < len; k++) {
                is[k] = readByte();
            }
            // Without rotation support, entries 4, 9 and 10 of screens 11 and 12 are hidden; 9 and
            // 10 are the options[2] labels chosen above.
            if (GameState.rotateEnabled == 0 && (screen == 11 || screen == 12) && (i == 4 || i == 9 || i == 10)) {
                visible = 0;
            }
            if (visible != 0) {
                drawRow(graphics, font, is, x, y);
            }
        }
        // The 10 timer bytes close the screen record and are loaded only after a screen change.
        // timers[8] is the next screen (255 for none), and timers[9] counts calls down. Once it
        // reaches 0, screenId is set on every call.
        if (needInit) {
            for (int i = 0; i < 10; i++) {
                timers[i] = readByte();
            }
            needInit = false;
        }
        if (timers[8] != 255 && --timers[9] <= 0) {
            GameState.screenId = timers[8];
        }
        // Screen 15 lists one slotGrid row per slot, laid out for GameCanvas.scale values 1 to 4,
        // and skips the last saved slot on calls where frameToggle is 0. Scores take 5 slots
        // zero-padded with glyph 26. Slot numbers, shown only at scales 3 and 4, take 2 slots
        // padded with blanks (255).
        if (screen == 15) {
            for (int i = 0; i < GameState.slotGrid.length; i++) {
                int visible = 1;
                if (GameState.lastSavedSlot == i && GameState.frameToggle == 0) {
                    visible = 0;
                }
                if (visible != 0) {
                    if (GameCanvas.scale == 1) {
                        // Centres a 96-pixel block: subtraction binds before the shift, so a
                        // screen height of 208 gives top 56.
                        int top = GameCanvas.screenHeight - 96 >> 1;
                        drawRow(graphics, 2, GameState.slotGrid[i], 15, top + i * 12);
                        drawNumber(graphics, 2, 5, GameState.slotScores[i], 80, top + i * 12, 26, 26);
                    }
                    if (GameCanvas.scale == 2) {
                        int top = GameCanvas.screenHeight - 36 - 96 >> 1;
                        drawRow(graphics, 2, GameState.slotGrid[i], 15, 30 + top + i * 12);
                        drawNumber(graphics, 2, 5, GameState.slotScores[i], 80, 30 + top + i * 12, 26, 26);
                    }
                    if (GameCanvas.scale == 3) {
                        drawNumber(graphics, 2, 2, i + 1, 5, 55 + i * 14, 26, 255);
                        drawRow(graphics, 2, GameState.slotGrid[i], 40, 55 + i * 14);
                        drawNumber(graphics, 2, 5, GameState.slotScores[i], 125, 55 + i * 14, 26, 26);
                    }
                    if (GameCanvas.scale == 4) {
                        drawNumber(graphics, 2, 2, i + 1, 21, 55 + i * 14, 26, 255);
                        drawRow(graphics, 2, GameState.slotGrid[i], 56, 55 + i * 14);
                        drawNumber(graphics, 2, 5, GameState.slotScores[i], 141, 55 + i * 14, 26, 26);
                    }
                }
            }
        }
        if (screen == 17) {
            // Screen 17 adds the letter grid, placed for the current scale from the letterGridX
            // and letterGridY tables.
            drawCharGrid(graphics, GameState.letterGridX[GameCanvas.scale], GameState.letterGridY[GameCanvas.scale], GameState.inputCursor);
        }
        readPos = savedPos;
    }

    /**
     * Resets the clip to the full screen first, since drawFrame and drawTiles leave it on their
     * last glyph; colour 16777215 is white (0xFFFFFF).
     */
    private void drawBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(16777215);
        graphics.drawRect(x, y, w, h);
    }

    /**
     * Draws glyphs 0 to 25 of strip 1 in 2 rows of 13, spaced 10 pixels across and 14 down, and
     * boxes the one equal to selected. Selections 26 and 27 box two fields under the grid at y +
     * 27. Above the grid a box is filled with nameBoxColors[bgIndex], and the current nameBuffer
     * glyphs are drawn in it.
     */
    private void drawCharGrid(Graphics graphics, int x, int y, int selected) {
        int index = 0;
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 13; c++) {
                if (index == selected) {
                    drawBox(graphics, c * 10 + x - 2, r * 14 + y, 7, 9);
                }
                drawRow(graphics, 1, new int[]{index++}, c * 10 + x, r * 14 + y);
            }
        }
        if (selected == 26) {
            drawBox(graphics, x - 2, 28 + y - 1, 17, 9);
        }
        if (selected == 27) {
            drawBox(graphics, x + 18, 28 + y - 1, 22, 9);
        }
        drawBox(graphics, x + 38, y - 22, 47, 14);
        graphics.setColor(GameState.nameBoxColors[GameState.bgIndex]);
        graphics.fillRect(x + 39, y - 21, 46, 13);
        if (GameState.nameBuffer != null) {
            drawRow(graphics, 1, GameState.nameBuffer, x + 42, y - 20);
        }
    }

    /**
     * Placement record of 8 bytes: an index byte, an anchor byte, a height short, then x and y
     * shorts; returns {index, x, y}. Anchor 1 turns y into a distance up from the bottom: screen
     * height 208, height 20 and y 10 give 178.
     */
    private int[] readPlacement() {
        int[] is = new int[3];
        is[0] = readByte();
        int anchor = readByte();
        int height = readShort();
        is[1] = readShort();
        is[2] = readShort();
        if (anchor == 1) {
            is[2] = GameCanvas.screenHeight - height - is[2];
        }
        return is;
    }

    /**
     * Always draws background layer 0 at (x, y); layer is not used.
     */
    public void drawLayer(Graphics graphics, int layer, int x, int y) {
        drawBackground(graphics, 0, x, y);
    }

    /**
     * Draws background layer 0, then the entity records at offsets[4][0]: a count byte, then 15
     * bytes per entity (animation, x, y, and ten flag bytes, one per layer). Each entity is then
     * handled as a mover, an item entry or a plain entity.
     */
    public void drawHud(Graphics graphics, int layer, int offX, int offY) {
        int savedPos = readPos;
        drawBackground(graphics, 0, offX, offY);
        readPos = offsets[4][0];
        int count = readByte();
        for (int i3 = 0; i3 < count; i3++) {
            int anim = readByte();
            int x = readShort();
            int y = readShort();
            // Picks this layer's flag from the ten bytes before skipping them; a flag of 1 draws
            // the entity in the final step.
            byte b1 = data[readPos + layer];
            readPos += 10;
            // Plain entities animate from their own states entry; for movers i4 is replaced below.
            int i4 = states[i3];
            // The first levelSpecs[..][0] records patrol. Their offset moves by speedX on each
            // call, along x, or along y when options[2] is 1. Frames cycle 0..3, or 4..7 when
            // facing 1. Leaving 0..limit reverses direction and shows frame 8.
            if (i3 < GameState.levelSpecs[GameState.level][0]) {
                offsetX[i3] += speedX[i3];
                frames[i3]++;
                if (frames[i3] > 3) {
                    frames[i3] = 0;
                }
                if (dirs[i3] == 1) {
                    i4 = frames[i3] + 4;
                } else {
                    i4 = frames[i3];
                }
                if (GameState.options[2] == 0) {
                    x += offsetX[i3];
                } else {
                    y += offsetX[i3];
                }
                if (offsetX[i3] > GameState.levelSpecs[GameState.level][i3 + 1] || offsetX[i3] < 0) {
                    speedX[i3] = -speedX[i3];
                    dirs[i3] = 1 - dirs[i3];
                    i4 = 8;
                }
            }
            if (isInRange(i3)) {
                int i5 = i3 - GameState.levelSpecs[GameState.level][0];
                // Clearing b1 keeps item entries out of the final draw, since this block draws
                // them itself.
                b1 = 0;
                // Countdown 1 hides an entry. Larger values count down by one per call, lifting
                // the frame by pointLimits. Entry 0 draws only at countdown 0 and keeps its own
                // animation state.
                if (i5 != 0 && GameState.items[i5][1] != 1) {
                    int i6 = 0;
                    if (GameState.items[i5][1] != 0) {
                        GameState.items[i5][1]--;
                        i6 = GameState.pointLimits[GameState.items[i5][1]];
                    }
                    if (GameState.options[2] == 0) {
                        drawAnimFrame(graphics, anim, GameState.items[i5][0], x + offX, y + offY - i6);
                    } else {
                        drawAnimFrame(graphics, anim, GameState.items[i5][0], x + offX + i6, y + offY);
                    }
                }
                if (i5 == 0 && GameState.items[i5][1] == 0) {
                    states[i3] = drawAnimFrame(graphics, anim, states[i3], x + offX, y + offY);
                }
            }
            // Entry 25 shows frame 0 while stageStep is 0.
            if (i3 == 25 && GameState.stageStep == 0) {
                i4 = 0;
            }
            // Only entities flagged for this layer draw here, with frame i4, and the returned next
            // frame is kept in states.
            if (b1 == 1) {
                states[i3] = drawAnimFrame(graphics, anim, i4, x + offX, y + offY);
            }
        }
        readPos = savedPos;
    }

    private static boolean isInRange(int i) {
        // Covers levelSpecs[..][0] up to that plus itemCounts, exclusive. Example: 3 and 5 give
        // 3..7.
        int i1 = GameState.itemCounts[GameState.level];
        int i2 = GameState.levelSpecs[GameState.level][0];
        return i >= i2 && i < i1 + i2;
    }

    /**
     * extraData starts with one big-endian short per run; entry i at byte 2i points to the run's
     * record, whose first byte (the row count) is returned. Example: i of 3 reads bytes 6 and 7.
     */
    public int getTileEntry(int i) {
        extraPos = i << 1;
        extraPos = readExtraShort();
        return readExtraByte();
    }

    /**
     * Draws run i1 of extraData with glyph strip i, rows spaced by the strip's height byte; each
     * row is a length byte and that many glyph bytes. Blanks (255) are counted, and once more than
     * limit have been seen, drawing stops after the glyph that crossed, with the partial row
     * included. Returns limit + 1 when it stopped early and limit when the whole run fit, so a
     * larger limit shows more of the run.
     */
    public int drawTileRun(Graphics graphics, int i, int i1, int x, int y, int limit) {
        extraPos = i1 << 1;
        extraPos = readExtraShort();
        int count = 0;
        int drawn = 0;
        byte b1 = data[offsets[3][i] + 1];
        int rows = readExtraByte();
        for (int r = 0; r < rows; r++) {
            int len = readExtraByte();
            int[] is = new int[len];
            int n = 0;
            for (int c = 0; c < len; c++) {
                is[c] = readExtraByte();
                if (is[c] == 255) {
                    count++;
                }
                n++;
                if (count > limit) {
                    break;
                }
            }
            // n passes only the glyphs read so far, so the unfilled end of the array is not drawn.
            drawTiles(graphics, i, is, n, x, y + r * b1);
            if (count > limit) {
                break;
            }
        }
        if (count > limit) {
            return limit + 1;
        }
        return limit;
    }

    /**
     * Rectangles are {x, y, width, height}. They overlap when, on both axes, the distance between
     * centres is less than the sum of the half sizes; rectangles that only touch do not overlap.
     * Example: x 0 with width 16 (centre 8) against x 20 with width 8 (centre 24) gives distance
     * 16 against half sums of 12, so false.
     */
    private boolean overlaps(int[] is, int[] is1) {
        int i = is[0] + (is[2] >> 1) - (is1[0] + (is1[2] >> 1));
        if (i < 0) {
            i = -i;
        }
        if ((is[2] >> 1) + (is1[2] >> 1) <= i) {
            return false;
        }
        int i1 = is[1] + (is[3] >> 1) - (is1[1] + (is1[3] >> 1));
        if (i1 < 0) {
            i1 = -i1;
        }
        if ((is[3] >> 1) + (is1[3] >> 1) <= i1) {
            return false;
        }
        return true;
    }

    /**
     * Tests an 8 by 8 box at (x + 4, y + 4) against 16 by 16 boxes at each item's position
     * (items[i][2], items[i][3]), and returns the first overlapping index, or -1.
     */
    public int findHit(int x, int y) {
        int result = -1;
        int[] is = new int[4];
        int[] is1 = new int[4];
        is1[0] = x + 4;
        is1[1] = y + 4;
        is1[2] = 8;
        is1[3] = 8;
        is[2] = 16;
        is[3] = 16;
        for (int i3 = 0; i3 < GameState.items.length; i3++) {
            is[0] = GameState.items[i3][2];
            is[1] = GameState.items[i3][3];
            if (overlaps(is, is1)) {
                return i3;
            }
        }
        return result;
    }

    /**
     * Tests an 8 by 4 box at (x + 4, y + 8) against 24 by 16 boxes at each mover's start plus its
     * current patrol offset, and returns the first mover index, or -1.
     */
    public int findPlayerHit(int x, int y) {
        int result = -1;
        int[] is = new int[4];
        int[] is1 = new int[4];
        is1[0] = x + 4;
        is1[1] = y + 8;
        is1[2] = 8;
        is1[3] = 4;
        is[2] = 24;
        is[3] = 16;
        for (int i3 = 0; i3 < GameState.levelSpecs[GameState.level][0]; i3++) {
            is[0] = GameState.movers[i3][0];
            is[1] = GameState.movers[i3][1];
            // options[2] picks the axis the patrol offset moves along, so it must be 0 or 1.
            is[GameState.options[2]] += offsetX[i3];
            if (overlaps(is, is1)) {
                return i3;
            }
        }
        return result;
    }

    /**
     * Rectangle records at offsets[6][0]: a count byte, then 7 bytes each (x and y shorts, width
     * and height bytes, an id byte). Returns the id of the first record, in stored order, that
     * overlaps an 8 by 4 probe at (x + 4, y + 8), ignoring id 0; returns -1 if none does. The loop
     * counts down only to repeat count times.
     */
    public int findTrigger(int x, int y) {
        int savedPos = readPos;
        readPos = offsets[6][0];
        int result = -1;
        int count = readByte();
        int[] is = new int[4];
        int[] is1 = new int[4];
        is1[0] = x + 4;
        is1[1] = y + 8;
        is1[2] = 8;
        is1[3] = 4;
        for (int i3 = count; i3 > 0; i3--) {
            is[0] = readShort();
            is[1] = readShort();
            is[2] = readByte();
            is[3] = readByte();
            int id = readByte();
            if (id != 0 && overlaps(is, is1)) {
                result = id;
                break;
            }
        }
        readPos = savedPos;
        return result;
    }

    /**
     * Returns the position of the first rectangle whose id equals i. With no match it holds the
     * last record's position, and {0, 0} when there are no records. Unlike the draw methods, it
     * leaves readPos where the scan stopped.
     */
    public int[] getSpawnPoints(int i) {
        readPos = offsets[6][0];
        int count = readByte();
        int[] is = new int[2];
        for (int i1 = 0; i1 < count; i1++) {
            is[0] = readShort();
            is[1] = readShort();
            // Skips the width and height bytes.
            readPos += 2;
            if (readByte() == i) {
                break;
            }
        }
        return is;
    }

    /**
     * Collects the cells of every id 2 rectangle, then counts each filled grid cell once per
     * marker on it. Returns true when that count equals the number of markers, so also when there
     * are none. Example: markers at (32, 16) and (48, 16) need cells (2, 1) and (3, 1) filled.
     * Needs grid from loadCollision.
     */
    public boolean allMarkersPlaced() {
        readPos = offsets[6][0];
        int count = readByte();
        int[][] is = new int[count][2];
        int n = 0;
        for (int i1 = 0; i1 < count; i1++) {
            int x = readShort();
            int y = readShort();
            readPos += 2;
            if (readByte() == 2) {
                is[n][0] = x >> 4;
                is[n][1] = y >> 4;
                n++;
            }
        }
        int placed = 0;
        for (int i2 = 0; i2 < 20; i2++) {
            for (int i3 = 0; i3 < 20; i3++) {
                if (grid[i2][i3] == 1) {
                    for (int i4 = 0; i4 < n; i4++) {
                        if (is[i4][0] == i2 && is[i4][1] == i3) {
                            placed++;
                        }
                    }
                }
            }
        }
        return placed == n;
    }

    /**
     * Replaces grid with a fresh empty one and fills the cell holding the top-left corner of each
     * id 1 rectangle. Must run before drawMap, isSolid or allMarkersPlaced, which all read grid.
     */
    public void loadCollision() {
        readPos = offsets[6][0];
        int count = readByte();
        grid = new int[20][20];
        for (int i = 0; i < count; i++) {
            int x = readShort();
            int y = readShort();
            readPos += 2;
            if (readByte() == 1) {
                grid[x >> 4][y >> 4] = 1;
            }
        }
    }

    /**
     * Item rows are {start frame from randomInt(5), countdown 0, x, y}, and mover rows are {x, y}.
     * Positions come from the entity records, so after rebuildImages they are the turned ones.
     */
    public void loadTables() {
        int savedPos = readPos;
        GameState.items = new int[GameState.itemCounts[GameState.level]][];
        for (int i = 0; i < GameState.items.length; i++) {
            GameState.items[i] = new int[4];
            GameState.items[i][0] = GameState.randomInt(5);
            GameState.items[i][1] = 0;
            // Entity records under offsets[4][0] are 15 bytes: anim byte, x short, y short, then
            // 10 per-layer bytes. The two +1s skip the count byte and the anim byte. Range entries
            // follow the first levelSpecs[..][0] mover records.
            readPos = offsets[4][0] + (i + GameState.levelSpecs[GameState.level][0]) * 15 + 1 + 1;
            GameState.items[i][2] = readShort();
            GameState.items[i][3] = readShort();
        }
        GameState.movers = new int[GameState.levelSpecs[GameState.level][0]][];
        for (int i = 0; i < GameState.movers.length; i++) {
            GameState.movers[i] = new int[2];
            readPos = offsets[4][0] + i * 15 + 1 + 1;
            GameState.movers[i][0] = readShort();
            GameState.movers[i][1] = readShort();
        }
        readPos = savedPos;
    }

    /**
     * Returns true only when each of the four corners of is, given as {x, y, width, height}, lies
     * inside some id 0 rectangle; the corners may fall in different rectangles. Example: {10, 10,
     * 4, 4} inside a 20 by 20 rectangle at (0, 0) gives true.
     */
    public boolean collides(int[] is) {
        int savedPos = readPos;
        readPos = offsets[6][0];
        boolean z = false;
        boolean z1 = false;
        boolean z2 = false;
        boolean z3 = false;
        int count = readByte();
        int[] is1 = new int[4];
        for (int i = 0; i < count; i++) {
            is1[0] = readShort();
            is1[1] = readShort();
            is1[2] = readByte();
            is1[3] = readByte();
            if (readByte() == 0) {
                if (pointInRect(is[0], is[1], is1)) {
                    z = true;
                }
                if (pointInRect(is[0] + is[2], is[1], is1)) {
                    z1 = true;
                }
                if (pointInRect(is[0], is[1] + is[3], is1)) {
                    z2 = true;
                }
                if (pointInRect(is[0] + is[2], is[1] + is[3], is1)) {
                    z3 = true;
                }
            }
        }
        readPos = savedPos;
        return z & z1 & z2 & z3;
    }

    /**
     * Edges are inclusive: a rectangle at x 0 with width 16 contains x 0 through 16.
     */
    private boolean pointInRect(int x, int y, int[] is) {
        return x >= is[0] && x <= is[0] + is[2] && y >= is[1] && y <= is[1] + is[3];
    }

    /**
     * Writes value right-aligned into digits glyph slots. Digit d becomes glyph d + digitBase (48
     * is the code of '0'), and unused leading slots get blankTile. Example: 42 with digits 5, base
     * 26 and blank 26 gives {26, 26, 26, 30, 28}. value must be non-negative and fit in digits; a
     * longer number makes start negative, and the first store goes out of range.
     */
    public void drawNumber(Graphics graphics, int i, int digits, int value, int x, int y, int digitBase, int blankTile) {
        char[] cs = Integer.toString(value).toCharArray();
        int[] is = new int[digits];
        int start = digits - cs.length;
        int k = 0;
        for (int j = 0; j < digits; j++) {
            is[j] = blankTile;
        }
        for (int j = start; j < digits; j++) {
            is[j] = cs[k++] - 48 + digitBase;
        }
        drawRow(graphics, i, is, x, y);
    }

    /**
     * Returns {dx, dy, width, height} of frame row row for image i, skipping the image byte,
     * without moving readPos.
     */
    public int[] getFrameRect(int i, int row) {
        int savedPos = readPos;
        readPos = offsets[0][i] + row * 9 + 1;
        int[] is = new int[4];
        for (int k = 0; k < 4; k++) {
            is[k] = readShort();
        }
        readPos = savedPos;
        return is;
    }

    // Rewrites the loaded level data in place for the rotated screen orientation.
    public void rebuildImages() {
        int[] is = new int[4];
        int[] is1 = new int[4];
        int length = offsets[0].length;
        // Section 0 is treated as one run of 9-byte rows ending where section 1 begins. Each row
        // becomes dx = image width - (dy + height) and dy = old dx, with width and height swapped;
        // the image width is already the turned one. Example: width 100, dx 10, dy 20 and size 30
        // by 40 give dx 40, dy 10 and size 40 by 30.
        int rowCount = (offsets[1][0] - offsets[0][0]) / 9;
        for (int row = 0; row < rowCount; row++) {
            readPos = offsets[0][0] + row * 9;
            int image = readByte();
            for (int k = 0; k < 4; k++) {
                is[k] = readShort();
            }
            is1[0] = images[image].getWidth() - (is[1] + is[3]);
            is1[1] = is[0];
            is1[2] = is[3];
            is1[3] = is[2];
            readPos = offsets[0][0] + row * 9;
            writeByte((byte) image);
            for (int k = 0; k < 4; k++) {
                writeShort(is1[k]);
            }
        }
        // Background 0: swaps its column and row counts, then writes the cell grid back turned, so
        // new row col, position row, takes old cell (h - 1 - row, col).
        readPos = offsets[1][0];
        readByte();
        int savedPos = readPos;
        int w = readByte();
        int h = readByte();
        readPos = savedPos;
        writeByte((byte) h);
        writeByte((byte) w);
        byte[][] bs = new byte[h][w];
        int dataPos = readPos;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                bs[row][col] = (byte) readByte();
            }
        }
        readPos = dataPos;
        for (int col = 0; col < w; col++) {
            for (int row = 0; row < h; row++) {
                writeByte(bs[h - row - 1][col]);
            }
        }
        // Runs after the frame rows are turned, because each part's new x uses the turned frame
        // width from getFrameRect. Reading at start + 2 * frameCount lands on the last frame's
        // entry, whose first-part index plus part count gives the total number of parts.
        int length1 = offsets[2].length;
        for (int i1 = 0; i1 < length1; i1++) {
            readPos = offsets[2][i1];
            int frameCount = readByte();
            int animSize = readByte();
            readPos = offsets[2][i1] + (frameCount << 1);
            int i2 = readByte() + readByte();
            for (int i3 = 0; i3 < i2; i3++) {
                is[0] = readByte();
                is[1] = readByte();
                int entryPos = readPos;
                is[2] = readShort();
                is[3] = readShort();
                int[] is2 = getFrameRect(is[0], is[1]);
                // New x = size byte - (old y + turned frame width), and new y = old x.
                is1[2] = animSize - (is[3] + is2[2]);
                is1[3] = is[2];
                int nextPos = readPos;
                readPos = entryPos;
                writeShort(is1[2]);
                writeShort(is1[3]);
                readPos = nextPos;
            }
        }
        // Entity positions: x = mapWidth - (animation size byte + old y), and y = old x; mapWidth
        // is already the swapped width set in load.
        readPos = offsets[4][0];
        int entityCount = readByte();
        for (int i1 = 0; i1 < entityCount; i1++) {
            int anim = readByte();
            int entryPos = readPos;
            readPos = offsets[2][anim];
            readPos++;
            int animHeight = readByte();
            readPos = entryPos;
            is[0] = readShort();
            is[1] = readShort();
            readPos += 10;
            is1[0] = mapWidth - (animHeight + is[1]);
            is1[1] = is[0];
            int nextPos = readPos;
            readPos = entryPos;
            writeShort(is1[0]);
            writeShort(is1[1]);
            readPos = nextPos;
        }
        // Rectangles: x = mapWidth - (old y + height), y = old x, with width and height swapped;
        // the final readPos++ passes over the id byte.
        readPos = offsets[6][0];
        int rectCount = readByte();
        for (int i1 = 0; i1 < rectCount; i1++) {
            int entryPos = readPos;
            is[0] = readShort();
            is[1] = readShort();
            is[2] = readByte();
            is[3] = readByte();
            is1[0] = mapWidth - (is[1] + is[3]);
            is1[1] = is[0];
            is1[2] = is[3];
            is1[3] = is[2];
            readPos = entryPos;
            writeShort(is1[0]);
            writeShort(is1[1]);
            writeByte((byte) is1[2]);
            writeByte((byte) is1[3]);
            readPos++;
        }
    }

    /**
     * Writes through the shared readPos cursor, so callers set readPos first.
     */
    private void writeByte(byte b1) {
        data[readPos++] = b1;
    }

    /**
     * Big-endian like readShort, for values 0 to 65535; 300 is written as 1 and then 44.
     */
    private void writeShort(int i) {
        writeByte((byte) (i / 256));
        writeByte((byte) (i % 256));
    }
}
