/*
 * Runs a tile-based J2ME game on a canvas: a repaint thread paces frames, and drawGame holds the
 * per-frame logic, switching on Level.mode. Load mode reads /cfg.d once and starts the loop. Game
 * mode moves the player, collects items, counts down hazard banners and lives, and runs the
 * block-pushing bonus stages. Menu mode draws the screen named by screenId. Key presses go through
 * handleKey, which maps codes to actions via keyMap and then edits menu, name-entry or game state.
 * Most state is static and shared: level, lives, score, items, movers and options. Resume data and
 * the eight-rank score table persist as SaveStore records 1 and 2.
 */
package base;

import base.game.ConfigReader;
import base.game.GameCanvas;
import base.game.Level;
import base.game.SaveStore;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameState extends GameCanvas implements Runnable {
    /**
     * Loaded layout and drawing helper; created in loadSettings and reloaded with a new file on
     * each level or menu change.
     */
    public Level map;

    private gameMIDlet midlet;
    /**
     * The run loop keeps going only while this equals its own thread, so stopThread ends a loop by
     * nulling it and startThread replaces it.
     */
    private volatile Thread thread;
    private ConfigReader reader;
    private static Random random;

    /**
     * Mode constants compared against Level.mode in drawGame and handleKey.
     */
    public static byte MODE_MENU = 0;
    public static byte MODE_GAME = 1;
    public static byte MODE_LOAD = 2;
    /**
     * drawGame returns at once while this is false; startThread and stopThread set it.
     */
    public static boolean running;
    public static boolean mapLoaded;
    /**
     * Target milliseconds per frame in run; 100 allows at most 10 frames per second.
     */
    public static int frameDelay;
    /**
     * Read from the GAME key of /cfg.d and used to index bgColors, so it must stay in 0..2.
     */
    public static int bgIndex;
    public static final int[] bgColors = {0x64, 0x6400, 0x9b6400};
    public static final int[] nameBoxColors = {0x86, 0x8600, 0xeedb800};
    /**
     * Element 0 turns sound on, element 1 turns vibration on, and element 2 selects the rotated
     * layout; menu actions 102 to 104 flip them between 0 and 1.
     */
    public static int[] options = {1, 1, 0};
    /**
     * From ISROTATE in /cfg.d; while 0, action 3 on menu screen 12 is ignored.
     */
    public static int rotateEnabled;
    /**
     * Item count for each of levels 0..7; sizes the items array and the saved record.
     */
    public static int[] itemCounts = {11, 11, 12, 14, 12, 13, 14, 12};
    /**
     * Element 0 of a row indexes scoreValues, element 1 is 0 while the item can be collected and
     * is set to 5 on pickup, and elements 2 and 3 are coordinates swapped for the rotated layout.
     */
    public static int[][] items;
    /**
     * Element 0 and element 1 of a row are coordinates, swapped with the player's when the layout
     * is rotated.
     */
    public static int[][] movers;
    /**
     * Cursor on the name-entry grid, clamped to 0..27; up and down move it by 13, position 26
     * deletes and 27 confirms.
     */
    public static int inputCursor;
    /**
     * These four layout arrays are indexed by options[2]: 0 gives the upright placement, 1 the
     * rotated one.
     */
    public int[] iconPosX = {screenWidth - 79 >> 1, screenWidth - 29 >> 1};
    public int[] iconPosY = {screenHeight - 29 >> 1, screenHeight - 79 >> 1};
    public int[] menuPos = {screenHeight - 33 >> 1, screenHeight - 120 >> 1};
    public int[] statusPos = {screenWidth - 120 >> 1, screenWidth >> 1};
    public static final int[] letterGridY = {0, 63, 63, 89, 89};
    public static final int[] letterGridX = {0, 2, 2, 27, 43};
    /**
     * Tile coordinates of the block moved by the last push; -1 when none, and reset at the start
     * of each slide step.
     */
    public static int pushTileX;
    public static int pushTileY;
    /**
     * Stays at -1 when idle; canPush sets it to 20 once all markers are placed, and at 0 the next
     * level loads.
     */
    public static int transitionTimer;
    public int[] indicatorPos = {26, 3};
    /**
     * Levels 0..7 are normal and 8..15 are their bonus stages; the file loaded is the letter 'a' +
     * level followed by ".l", so level 0 loads a.l.
     */
    public static int level;
    public static int lives;
    public static int score;
    /**
     * Set by picking up item 1; together with stageStep it gates the trigger-2 action in
     * handleKey.
     */
    public static int hintFlag;
    public static int stageStep;
    /**
     * Indexed by level 0..7; element 0 is the mover count.
     */
    public static int[][] levelSpecs = {{3, 0xa0, 0x46, 0x78},
        {4, 0x42, 0x30, 0xa4, 0x52},
        {5, 0x34, 0x58, 0x88, 0x44, 0x30},
        {7, 0x70, 0x54, 0x34, 0x36, 0x4e, 0x54, 0x80},
        {6, 0x52, 0x42, 0x52, 0x42, 0x9e, 0x24},
        {8, 0x3e, 0x50, 0x36, 0x5e, 0x52, 0x30, 0x24, 0x50},
        {9, 0x60, 0x34, 0x52, 0x60, 0x4a, 0xde, 0x60, 0x24, 0x24},
        {7, 0x26, 0x6a, 0x4c, 0x42, 0x24, 0x24, 0x30}};
    /**
     * Points for each item kind, indexed by items[hit][0].
     */
    public static int[] scoreValues = {50, 100, 150, 200, 500};
    /**
     * Points earned but not yet shown; drawGame moves them into score at most scoreStep per frame.
     */
    public static int pendingScore;
    public static int[] pointLimits = {10, 10, 10, 7, 5, 3};
    public static int[] animFrames = {8, 8, 4, 6, 6, 6, 4, 4, 10};
    /**
     * Row chosen by options[2] maps playerDir 0..9 to an animation frame; row 1 swaps directions
     * for the rotated layout.
     */
    public static int[][] animSequences = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {2, 3, 1, 0, 6, 7, 5, 4, 8, 9}};
    public static int scoreStep;
    /**
     * Frames left in the hit or finish banner: 20 after a hit, 40 after finishing level 7;
     * movement is paused while it runs.
     */
    public static int bannerTimer;
    /**
     * 0 for a trigger-1 hit, 1 for a mover collision, 2 for the finish.
     */
    public static int exitKind;
    /**
     * Menu screen drawn in MODE_MENU; the code switches to 17 for name entry, 15 after it, 16 when
     * no save exists, 1 after a game over, and 2 after quitting a game.
     */
    public static int screenId;
    /**
     * Flips between 0 and 1 on each frame that reaches the end of drawGame.
     */
    public static int frameToggle;
    /**
     * Set to 30 at level start; the level icon shows while above 20 and then blinks on odd values
     * down to 1.
     */
    public static int hintTimer;
    /**
     * Rank row of the latest score entry, or -1 for none; action 6 on screen 15 clears it.
     */
    public static int lastSavedSlot;
    public int viewX;
    public int viewY;
    public int playerX;
    public int playerY;
    /**
     * Values 0..3 are walking left, right, down and up as set by movePlayer, 4..7 are the same
     * facings standing still, and 8 and 9 are the two hit frames.
     */
    public int playerDir;
    /**
     * Action of the key held down, or -1 for none; keyReleased clears it.
     */
    public int pendingDir;
    /**
     * Frame counter passed into drawAnimFrame and replaced by the value it returns.
     */
    private int animCounter;
    /**
     * Serialized game for SaveStore record 1; nulled after a game ends so that nothing is written.
     */
    public byte[] stateData;
    /**
     * Serialized score table for SaveStore record 2, built by serializeSlots.
     */
    public byte[] slotData;
    /**
     * Up to 8 grid indices of the name being typed; 255 marks an empty place, and null means entry
     * has not yet begun.
     */
    public static int[] nameBuffer;
    public static int nameLength;
    /**
     * Copied into every rank row by initSlotGrid before any saved table is read.
     */
    public static byte[] defaultTiles = {4, 12, 15, 19, 24, -1, -1, -1};
    /**
     * Eight rank rows of eight name indices, paired with slotScores, which findFreeSlot treats as
     * sorted highest first.
     */
    public static int[][] slotGrid;
    public static int[] slotScores;
    public int[] cheatCode;
    public int cheatIndex;
    public boolean cheatUnlocked;
    /**
     * Set on finishing level 7; the banner then ends the game just as the loss of the last life
     * does.
     */
    public boolean forceFinish;
    /**
     * Row 0 adds and row 1 subtracts 5, 6 and 5 pixels over three frames, 16 in all, which is one
     * tile.
     */
    public static int[][] slideOffsets;
    public static int slideCounter;
    /**
     * Row index into slideOffsets for each axis, or -1 when that axis does not move.
     */
    public static int slideDirX;
    public static int slideDirY;
    /**
     * Rows of {key code, action}; the last matching row wins in handleKey.
     */
    public static int[][] keyMap;

    static {
        random = new Random();
        frameDelay = 100;
        bgIndex = 0;
        rotateEnabled = 0;
        inputCursor = 0;
        pushTileX = -1;
        pushTileY = -1;
        transitionTimer = -1;
        level = 0;
        lives = 3;
        score = 0;
        hintFlag = 0;
        stageStep = 0;
        pendingScore = 0;
        scoreStep = 10;
        bannerTimer = 0;
        exitKind = 0;
        screenId = 0;
        frameToggle = 0;
        hintTimer = 0;
        lastSavedSlot = -1;
        nameBuffer = null;
        nameLength = 0;
        slideOffsets = new int[][]{{5, 6, 5}, {-5, -6, -5}};
        slideCounter = 0;
        slideDirX = -1;
        slideDirY = -1;
        // Each entry maps a key code to a game action
        int[][] table = new int[12][];
        int[] entry = new int[2];
        entry[0] = 54;
        entry[1] = 0;
        table[0] = entry;
        entry = new int[2];
        entry[0] = 52;
        entry[1] = 1;
        table[1] = entry;
        entry = new int[2];
        entry[0] = 50;
        entry[1] = 2;
        table[2] = entry;
        entry = new int[2];
        entry[0] = 56;
        entry[1] = 3;
        table[3] = entry;
        entry = new int[2];
        // Rows holding code 0 are filled from /cfg.d in loadSettings; action 4 appears twice, so
        // both the fixed code in row 8 and SOFT3 in row 10 fire it.
        entry[0] = 0;
        entry[1] = 0;
        table[4] = entry;
        entry = new int[2];
        entry[0] = 0;
        entry[1] = 1;
        table[5] = entry;
        entry = new int[2];
        entry[0] = 0;
        entry[1] = 2;
        table[6] = entry;
        entry = new int[2];
        entry[0] = 0;
        entry[1] = 3;
        table[7] = entry;
        entry = new int[2];
        entry[0] = 53;
        entry[1] = 4;
        table[8] = entry;
        entry = new int[2];
        entry[0] = 0;
        entry[1] = 5;
        table[9] = entry;
        entry = new int[2];
        entry[0] = 0;
        entry[1] = 4;
        table[10] = entry;
        entry = new int[2];
        entry[0] = 0;
        entry[1] = 6;
        table[11] = entry;
        keyMap = table;
    }

    /**
     * Builds the default score table and then overwrites it with record 2 when one is stored.
     */
    public GameState(gameMIDlet midlet) {
        this.viewX = 0;
        this.viewY = 0;
        this.playerX = 0;
        this.playerY = 0;
        this.playerDir = 2;
        this.pendingDir = -1;
        this.animCounter = 0;
        this.stateData = null;
        this.slotData = null;
        this.cheatCode = new int[]{0x31, 0x30, 0x33, 0x36, 0x39, 0x39};
        this.cheatIndex = 0;
        this.cheatUnlocked = false;
        this.forceFinish = false;
        this.thread = null;
        this.midlet = midlet;
        initSlotGrid();
        loadSlots(false);
    }

    /**
     * Runs from drawGame while in load mode; each key has a default, but an exception skips the
     * keys after it, leaving their earlier values.
     */
    private void loadSettings() {
        try {
            reader = new ConfigReader("/cfg.d", false);
            bgIndex = reader.getInt("GAME", 0);
            rotateEnabled = reader.getInt("ISROTATE", 0);
            loadSoundSetting("SOUND_PRIORITY");
            keyMap[9][0] = reader.getInt("SOFT1", -6);
            keyMap[11][0] = reader.getInt("SOFT2", -7);
            keyMap[10][0] = reader.getInt("SOFT3", -5);
            keyMap[6][0] = reader.getInt("KEYARROWUP", -1);
            keyMap[7][0] = reader.getInt("KEYARROWDOWN", -2);
            keyMap[5][0] = reader.getInt("KEYARROWLEFT", -3);
            keyMap[4][0] = reader.getInt("KEYARROWRIGHT", -4);
            GameCanvas.scale = reader.getInt("STAGE", 0);
            // -1 means no override, so the canvas keeps its measured height.
            int height = reader.getInt("HEIGHT", -1);
            if (height != -1) {
                GameCanvas.screenHeight = height;
            }
        } catch (Exception ignored) {
        }
        reader = null;
        // Loads the menu layout, centers the view and starts the frame loop, which then repaints
        // on its own.
        this.map = new Level("m.n");
        this.clampView();
        this.setSoundPlaying(SOUND_INTRO, options[0] == 1);
        this.startThread();
    }

    /**
     * Starts sound with the file type that /cfg.d gives under key, such as audio/x-wav.
     */
    private void loadSoundSetting(String key) {
        this.startSound(this.reader.getString(key));
    }

    /**
     * Every rank starts with the defaultTiles name and a score of 0, so any positive score
     * qualifies for the table.
     */
    public void initSlotGrid() {
        slotGrid = new int[8][];
        slotScores = new int[8];
        for (int i = 0; i < slotGrid.length; i++) {
            slotGrid[i] = new int[8];
            for (int j = 0; j < slotGrid[i].length; j++) {
                slotGrid[i][j] = defaultTiles[j];
            }
        }
        for (int i = 0; i < slotScores.length; i++) {
            slotScores[i] = 0;
        }
    }

    /**
     * Per-frame logic and drawing; any exception is swallowed, so a failing frame is skipped
     * rather than ending the loop.
     */
    public void drawGame(Graphics graphics) {
        try {
            if (Level.mode == MODE_LOAD) {
                this.loadSettings();
                return;
            } else if (!running) {
                return;
            } else if (Level.mode == MODE_GAME) {
                // Bonus stages draw their own layer and map, then run tile sliding; the timer
                // reaching 0 loads the next normal level, for example level 10 (bonus of level 2)
                // loads level 3.
                if (this.isBonusLevel()) {
                    graphics.setColor(bgColors[bgIndex]);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    this.map.drawLayer(graphics, 0, -this.viewX, -this.viewY);
                    this.map.drawMap(graphics, -this.viewX, -this.viewY);
                    // Bonus sprites use frame index + 1 and normal levels use + 10, picking
                    // different sprite sets from the same sequence.
                    this.animCounter = this.map.drawAnimFrame(
                            graphics,
                            animSequences[options[2]][this.playerDir] + 1,
                            this.animCounter,
                            this.playerX - this.viewX,
                            this.playerY - this.viewY);
                    if (transitionTimer > -1) {
                        transitionTimer--;
                    }
                    if (transitionTimer == 0) {
                        stageStep = 0;
                        hintFlag = 0;
                        this.loadLevel(level - 8 + 1);
                        transitionTimer = -1;
                        return;
                    }
                    this.slidePlayer();
                    this.clampView();
                    return;
                }
                this.map.drawHud(graphics, 0, -this.viewX, -this.viewY);
                // An item whose element 1 is 0 is collected once: index 0 gives a life, index 1
                // sets hintFlag, and indices 2 and above add points, for example kind 2 adds 150.
                int hit = this.map.findHit(this.playerX, this.playerY);
                if (hit != -1) {
                    if (items[hit][1] == 0) {
                        items[hit][1] = 5;
                        if (hit == 0) {
                            lives++;
                            this.setSoundPlaying(SOUND_CLICK, options[0] == 1);
                        }
                        if (hit == 1) {
                            hintFlag = 1;
                            this.setSoundPlaying(SOUND_CLICK, options[0] == 1);
                        }
                        if (hit >= 2 && hit <= itemCounts[level]) {
                            pendingScore += scoreValues[items[hit][0]];
                            this.setSoundPlaying(SOUND_WIN, options[0] == 1);
                        }
                    }
                }
                if (bannerTimer > 0 && exitKind == 0) {
                    this.playerDir = 8;
                }
                if (bannerTimer > 0 && exitKind == 1) {
                    this.playerDir = 9;
                }
                this.animCounter = this.map.drawAnimFrame(
                        graphics,
                        animSequences[options[2]][this.playerDir] + 10,
                        this.animCounter,
                        this.playerX - this.viewX,
                        this.playerY - this.viewY);
                // At most three life icons are drawn; during the banner the last icon is hidden on
                // even frames, so it blinks.
                boolean showLife = true;
                int count = lives;
                if (lives > 3) {
                    count = 3;
                }
                int i = 0;
                while (i < count) {
                    if (i == lives - 1 && bannerTimer > 0 && bannerTimer % 2 == 0) {
                        showLife = false;
                    }
                    if (showLife || this.forceFinish) {
                        if (options[2] == 0) {
                            this.map.drawFrame(graphics, 1, this.indicatorPos[0], i * 17 + 2, 2);
                        } else {
                            this.map.drawFrame(graphics, 1, this.indicatorPos[0], (screenWidth - 18), i * 17 + 2);
                        }
                    }
                    i++;
                }
                // On the last banner frame the game either ends (no lives, or the finish) or takes
                // a life. Game over goes to name entry, screen 17, only if the score beats a rank.
                if (bannerTimer == 1) {
                    if (lives == 0 || this.forceFinish) {
                        if (this.findFreeSlot(score) != -1) {
                            screenId = 17;
                            this.restartLevel();
                            this.stateData = null;
                        } else {
                            screenId = 1;
                            this.restartLevel();
                            this.stateData = null;
                        }
                        this.setSoundPlaying(SOUND_INTRO, options[0] == 1);
                        this.saveState();
                        return;
                    }
                    // After a trigger hit the player is pushed back 15 pixels, down when upright
                    // and left when rotated, and stands facing direction 6.
                    lives--;
                    bannerTimer = 0;
                    if (exitKind == 0) {
                        if (options[2] == 0) {
                            this.playerY += 15;
                        } else {
                            this.playerX -= 15;
                        }
                    }
                    this.playerDir = 6;
                }
                if (hintFlag == 1) {
                    if (options[2] == 0) {
                        this.map.drawFrame(graphics, 1, this.indicatorPos[1], screenWidth - 10 >> 1, 2);
                    } else {
                        this.map.drawFrame(graphics, 1, this.indicatorPos[1], (screenWidth - 18),
                                screenHeight - 10 >> 1);
                    }
                }
                // Rolls the score up gradually: 150 pending with a step of 10 adds 10 a frame over
                // 15 frames.
                if (pendingScore > scoreStep) {
                    score += scoreStep;
                    pendingScore -= scoreStep;
                } else {
                    score += pendingScore;
                    pendingScore = 0;
                }
                if (options[2] == 0) {
                    this.map.drawNumber(graphics, 0, 5, score, screenWidth - 49, 2, 0, 0);
                } else {
                    this.map.drawNumber(graphics, 0, 5, score, screenHeight - 49, (screenWidth - 18),
                            0, 0);
                }
                // A trigger-1 tile or a mover hit starts a 20-frame banner only when none is
                // already running, so overlapping hits cost a single life.
                if (this.map.findTrigger(this.playerX, this.playerY) == 1 && bannerTimer == 0) {
                    bannerTimer = 20;
                    exitKind = 0;
                    this.animCounter = 0;
                    this.setSoundPlaying(SOUND_LOSE, options[0] == 1);
                    if (options[1] == 1) {
                        vibrate(this.midlet);
                    }
                }
                if (this.map.findPlayerHit(this.playerX, this.playerY) >= 0 && bannerTimer == 0) {
                    bannerTimer = 20;
                    exitKind = 1;
                    this.animCounter = 0;
                    this.setSoundPlaying(SOUND_LOSE, options[0] == 1);
                    if (options[1] == 1) {
                        vibrate(this.midlet);
                    }
                }
                // While the banner runs, the player cannot move; the end-of-game graphic is drawn
                // only when the game is about to end.
                if (bannerTimer > 0) {
                    if (lives == 0 || this.forceFinish) {
                        this.map.drawAnimFrame(graphics, 21, 0, this.statusPos[options[2]],
                                this.menuPos[options[2]]);
                    }
                    bannerTimer--;
                    return;
                } else {
                    // With hintTimer starting at 30, the icon shows solid from 30 to 21 and then
                    // on odd values only.
                    if ((hintTimer > 0 && hintTimer % 2 == 1) || hintTimer > 20) {
                        this.map.drawAnimFrame(graphics, 20, level, this.iconPosX[options[2]],
                                this.iconPosY[options[2]]);
                    }
                    if (hintTimer > 0) {
                        hintTimer--;
                    }
                    this.movePlayer();
                    this.clampView();
                }
            } else if (Level.mode == MODE_MENU) {
                graphics.setColor(bgColors[bgIndex]);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.map.drawScreen(graphics, screenId);
            }
            frameToggle = 1 - frameToggle;
        } catch (Exception ex) {
        }

    }

    public boolean isBonusLevel() {
        return level >= 8;
    }

    @Override
    public void keyPressed(int key_code) {
        this.handleKey(key_code);
    }

    @Override
    public void keyReleased(int key) {
        // A walking direction 0..3 becomes its standing form 4..7 unless the action key (4) was
        // held.
        if (this.playerDir < 4 && this.pendingDir != 4) {
            this.playerDir += 4;
        }
        this.pendingDir = -1;
        this.animCounter = 0;
    }

    public void handleKey(int key) {
        // Typing the cheat sequence lets the 0 key skip through levels
        if (!this.cheatUnlocked && this.cheatCode[this.cheatIndex++] == key) {
            if (this.cheatIndex == 6) {
                this.cheatUnlocked = true;
            }
        } else {
            this.cheatIndex = 0;
        }
        // Cycles through levels 0..7 and marks the stage as already advanced, so the bonus
        // entrance is open at once.
        if (this.cheatUnlocked && key == 0x30) {
            ++level;
            if (level > 7) {
                level = 0;
            }
            this.loadLevel(level);
            stageStep = 1;
            hintFlag = 1;
            return;
        }
        int action = -1;
        // The loop does not break, so a later row with the same code overrides an earlier one.
        for (int i = 0; i < keyMap.length; ++i) {
            if (keyMap[i][0] == key) {
                action = keyMap[i][1];
            }
        }
        if (Level.mode == MODE_GAME) {
            // Action 6 in game: on a bonus stage it returns to the base level at spawn point 4;
            // otherwise it saves and goes back to menu screen 2.
            if (action == 6) {
                if (this.isBonusLevel()) {
                    level -= 8;
                    this.map.load((char) (level + 97) + ".l");
                    int[] spawn = this.map.getSpawnPoints(4);
                    this.playerX = spawn[0];
                    this.playerY = spawn[1];
                    this.playerDir = 6;
                    this.clampView();
                    this.movePlayer();
                    this.startThread();
                } else {
                    running = false;
                    score += pendingScore;
                    pendingScore = 0;
                    // Undoes the rotation before saving, so the record always holds upright
                    // coordinates; with mapWidth 240, rotated (204, 10) becomes (10, 20), which
                    // startLevel turns back into (204, 10).
                    if (options[2] == 1) {
                        int tmp = this.playerY;
                        this.playerY = Level.mapWidth - this.playerX - 16;
                        this.playerX = tmp;
                        for (int i = 0; i < levelSpecs[level][0]; ++i) {
                            tmp = movers[i][1];
                            movers[i][1] = Level.mapWidth - movers[i][0] - 16;
                            movers[i][0] = tmp;
                        }
                        for (int i = 0; i < itemCounts[level]; ++i) {
                            tmp = items[i][3];
                            items[i][3] = Level.mapWidth - items[i][2] - 16;
                            items[i][2] = tmp;
                        }
                    }
                    this.serializeState();
                    this.saveState();
                    this.setSoundPlaying(SOUND_INTRO, options[0] == 1);
                    screenId = 2;
                    this.restartLevel();
                }
            }
            // Unmapped keys give -1 here, which stops movement until a direction key is pressed.
            this.pendingDir = action;
            if (action == 4) {
                // Order on trigger-2 tiles: collect item 1 (hintFlag 1), act once to set stageStep
                // 1, then act again to enter the bonus stage, or to finish the game on level 7.
                if (stageStep == 1 && this.map.findTrigger(this.playerX, this.playerY) == 2) {
                    if (level == 7) {
                        this.forceFinish = true;
                        exitKind = 2;
                        bannerTimer = 40;
                        this.setSoundPlaying(SOUND_OVER, options[0] == 1);
                    } else {
                        this.jumpToLevel(level + 8);
                        this.map.loadCollision();
                        int[] spawn = this.map.getSpawnPoints(3);
                        this.playerX = spawn[0];
                        this.playerY = spawn[1];
                        this.playerDir = 6;
                        this.clampView();
                    }
                }
                else if (hintFlag == 1 && stageStep == 0
                        && this.map.findTrigger(this.playerX, this.playerY) == 2) {
                    stageStep = 1;
                    hintFlag = 0;
                }
            }
        } else if (Level.mode == MODE_MENU) {
            if (screenId == 15 && action == 6) {
                lastSavedSlot = -1;
            }
            if (screenId == 17) {
                // The buffer is created on the first key of the name screen, so that key also
                // counts as input.
                if (nameBuffer == null) {
                    nameBuffer = new int[8];
                    for (int i = 0; i < nameBuffer.length; ++i) {
                        nameBuffer[i] = 255;
                    }
                    inputCursor = 0;
                }
                if (action == 0) {
                    ++inputCursor;
                }
                if (action == 1) {
                    --inputCursor;
                }
                // The grid is 13 wide, so up and down move a full row; from 20, down gives 33,
                // which is clamped to 27, the confirm position.
                if (action == 2) {
                    inputCursor -= 13;
                }
                if (action == 3) {
                    inputCursor += 13;
                }
                if (action == 4) {
                    if (inputCursor == 27) {
                        this.insertSlot(nameBuffer, score);
                        nameBuffer = null;
                        nameLength = 0;
                        screenId = 15;
                    } else if (inputCursor == 26) {
                        if (nameLength > 0) {
                            nameBuffer[--nameLength] = 255;
                        }
                    } else if (nameLength < 8) {
                        nameBuffer[nameLength++] = inputCursor;
                    }
                }
                if (inputCursor > 27) {
                    inputCursor = 27;
                }
                if (inputCursor < 0) {
                    inputCursor = 0;
                }
            }
            else
            if (
                (
                action != -1
                && map.timers[action] != 0xff
                ) || map.timers[7] != 0xff
            ) {
                if (map.timers[7] != 255) {
                    screenId = map.timers[7];
                } else if (map.timers[action] == 100) {
                    level = 0;
                    this.stopThread();
                    this.startLevel(true, level);
                    return;
                } else if (map.timers[action] == 101) {
                    // A check-only load tests that a resume record exists before a full load;
                    // otherwise screen 16 is shown.
                    if (!this.loadState(true)) {
                        screenId = 16;
                    } else {
                        this.stopThread();
                        this.startLevel(false, level);
                    }
                    return;
                } else if (rotateEnabled == 0 && screenId == 12 && action == 3) {
                    return;
                } else if (map.timers[action] == 102 || map.timers[action] == 103 || map.timers[action] == 104) {
                    // Maps 102..104 to options 0..2, so 103 flips vibration.
                    options[map.timers[action] - 102] = 1 - options[map.timers[action] - 102];
                    this.setSoundPlaying(SOUND_INTRO, options[0] == 1);
                } else if (map.timers[action] == 105) {
                    this.quitGame();
                } else if (map.timers[action] < 100) {
                    screenId = map.timers[action];
                }
            }
        }
    }

    /**
     * Returns the first rank whose score is strictly lower; a tie does not displace anyone. With
     * scores 500, 300 and 0s, 400 gives rank 1; -1 means no rank qualifies.
     */
    private int findFreeSlot(int newScore) {
        for (int i = 0; i < 8; ++i) {
            if (slotScores[i] < newScore) {
                return i;
            }
        }
        return -1;
    }

    private void insertSlot(int[] nameIndices, int newScore) {
        int slot = this.findFreeSlot(newScore);
        if (slot == -1) {
            return;
        }
        // Shifts ranks slot..6 down by one from the bottom up, dropping rank 7, and then writes
        // the new entry and saves the table.
        for (int i = 6; i >= slot; --i) {
            slotScores[i + 1] = slotScores[i];
            for (int j = 0; j < 8; ++j) {
                slotGrid[i + 1][j] = slotGrid[i][j];
            }
        }
        for (int j = 0; j < 8; ++j) {
            slotGrid[slot][j] = nameIndices[j];
        }
        lastSavedSlot = slot;
        slotScores[slot] = newScore;
        this.serializeSlots();
        this.saveSlots();
    }

    /**
     * Centers on the player's 10-pixel sprite and clamps to the map edges; a map narrower than the
     * screen gets a negative offset that centers it, for example widths 200 and 240 give -20.
     */
    private void clampView() {
        int width = Level.mapWidth;
        int height = Level.mapHeight;
        this.viewX = this.playerX - (screenWidth - 10 >> 1);
        if (this.viewX < 0) {
            this.viewX = 0;
        }
        if (this.viewX > width - screenWidth) {
            this.viewX = width - screenWidth;
        }
        this.viewY = this.playerY - (screenHeight - 10 >> 1);
        if (this.viewY < 0) {
            this.viewY = 0;
        }
        if (this.viewY > height - screenHeight) {
            this.viewY = height - screenHeight;
        }
        if (Level.mapWidth < screenWidth) {
            this.viewX = Level.mapWidth - screenWidth >> 1;
        }
        if (Level.mapHeight < screenHeight) {
            this.viewY = Level.mapHeight - screenHeight >> 1;
        }
    }

    public void movePlayer() {
        int px = this.playerX;
        int py = this.playerY;
        // The first frame of a press from standing only turns the sprite; later frames step 5
        // pixels.
        if (this.pendingDir != -1 && this.pendingDir != 4 && this.playerDir > 3) {
            this.playerDir -= 4;
        } else if (this.pendingDir == 0) {
            px += 5;
            this.playerDir = 1;
        } else if (this.pendingDir == 1) {
            px -= 5;
            this.playerDir = 0;
        } else if (this.pendingDir == 2) {
            py -= 5;
            this.playerDir = 3;
        } else if (this.pendingDir == 3) {
            py += 5;
            this.playerDir = 2;
        }
        // The step is kept only when map.collides returns true for the feet box, 10 by 4 upright
        // or 4 by 10 rotated.
        if (options[2] == 0) {
            if (this.map.collides(new int[]{px + 5, py + 12, 10, 4})) {
                this.playerX = px;
                this.playerY = py;
            }
        } else if (options[2] == 1 && this.map.collides(new int[]{px + 2, py + 5, 4, 10})) {
            this.playerX = px;
            this.playerY = py;
        }
    }

    public void slidePlayer() {
        int oldDir = this.playerDir;
        // A new tile step starts only once the previous three-frame slide has finished.
        if (slideCounter == 0) {
            slideDirY = slideDirX = -1;
            int px = this.playerX;
            int py = this.playerY;
            pushTileY = pushTileX = -1;
            Level.scrollX = Level.scrollY = 0;
            if (this.pendingDir != -1 && this.pendingDir != 4 && this.playerDir > 3) {
                this.playerDir -= 4;
            } else if (this.pendingDir == 0) {
                px += 16;
                slideDirX = 0;
                slideDirY = -1;
                this.playerDir = 1;
            } else if (this.pendingDir == 1) {
                px -= 16;
                slideDirX = 1;
                slideDirY = -1;
                this.playerDir = 0;
            } else if (this.pendingDir == 2) {
                py -= 16;
                slideDirX = -1;
                slideDirY = 1;
                this.playerDir = 3;
            } else if (this.pendingDir == 3) {
                py += 16;
                slideDirX = -1;
                slideDirY = 0;
                this.playerDir = 2;
            }
            // Moves only when the facing did not change, so the first press turns without moving;
            // canPush returning false lets the 16-pixel slide run.
            if (oldDir == this.playerDir) {
                if (slideDirY != -1 || slideDirX != -1) {
                    if (this.map.collides(new int[]{px + 1, py + 1, 14, 14})) {
                        if (!this.canPush(this.playerDir)) {
                            slideCounter = 3;
                        }
                    }
                }
            }
        }
        // Counts 2, 1 and 0, applying offsets 5, 6 and 5 along the chosen axis.
        if (slideCounter > 0) {
            --slideCounter;
            if (slideDirY != -1) {
                this.playerY += slideOffsets[slideDirY][slideCounter];
            }
            if (slideDirX != -1) {
                this.playerX += slideOffsets[slideDirX][slideCounter];
            }
        }
    }

    /**
     * Stops the loop, reloads the menu layout and restarts the loop.
     */
    private void restartLevel() {
        this.stopThread();
        this.map.load("m.n");
        this.startThread();
    }

    /**
     * For a new game, initLevelState sizes the movers from the static level, so the caller sets
     * level first; arg only picks the file. On resume, loadState must run before map.load because
     * it sets level, which names the file.
     */
    private void startLevel(boolean newState, int arg) {
        this.forceFinish = false;
        if (newState) {
            this.map.load((char) (arg + 97) + ".l");
            this.initLevelState();
            // Resets the run after loading; only the new-game path reaches here, with level
            // already 0.
            level = 0;
            lives = 3;
            score = 0;
            hintFlag = 0;
            stageStep = 0;
            bannerTimer = 0;
        } else {
            this.loadState(false);
            this.map.load((char) (level + 97) + ".l");
            // Swap coordinates for the rotated layout
            if (options[2] == 1) {
                int tmp = this.playerX;
                this.playerX = Level.mapWidth - this.playerY - 16;
                this.playerY = tmp;
                for (int i = 0; i < levelSpecs[level][0]; ++i) {
                    tmp = movers[i][0];
                    movers[i][0] = Level.mapWidth - movers[i][1] - 16;
                    movers[i][1] = tmp;
                }
                for (int i = 0; i < itemCounts[level]; ++i) {
                    tmp = items[i][2];
                    items[i][2] = Level.mapWidth - items[i][3] - 16;
                    items[i][3] = tmp;
                }
            }
        }
        this.clampView();
        this.movePlayer();
        // Turns the menu sound off for play.
        this.setSoundPlaying(SOUND_INTRO, false);
        this.startThread();
    }

    /**
     * Reads the static level. Movers start at speed 2 and the player at spawn point 3.
     */
    private void initLevelState() {
        this.map.dirs = new int[levelSpecs[level][0]];
        this.map.speedX = new int[levelSpecs[level][0]];
        this.map.frames = new int[levelSpecs[level][0]];
        this.map.offsetX = new int[levelSpecs[level][0]];
        for (int i = 0; i < levelSpecs[level][0]; ++i) {
            this.map.speedX[i] = 2;
        }
        this.map.loadTables();
        int[] spawn = this.map.getSpawnPoints(3);
        this.playerX = spawn[0];
        this.playerY = spawn[1];
        this.playerDir = 6;
        // 30 frames of level-icon display, as traced in drawGame.
        hintTimer = 0x1e;
    }

    private void quitGame() {
        this.midlet.notifyDestroyed();
    }

    /**
     * Each call creates a fresh thread; an older loop stops on its next check because the thread
     * field has changed.
     */
    private synchronized void startThread() {
        running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    private synchronized void stopThread() {
        running = false;
        this.thread = null;
    }

    @Override
    public void run() {
        Thread current = Thread.currentThread();
        try {
            // Waits only for the part of frameDelay left over: a 30 ms paint with a delay of 100
            // waits 70 ms.
            while (current == this.thread) {
                long start = System.currentTimeMillis();
                this.repaint(0, 0, screenWidth, screenHeight);
                this.serviceRepaints();
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed < frameDelay) {
                    synchronized (this) {
                        this.wait(frameDelay - elapsed);
                    }
                }
            }
        } catch (InterruptedException ex) {
        }
    }

    /**
     * 64 name bytes and then 16 score bytes, 80 of the 100 allocated; 1250 is stored as 250, that
     * is bytes 0 and 250.
     */
    private void serializeSlots() {
        byte[] raw = new byte[100];
        int idx = 0;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                raw[idx++] = (byte) slotGrid[i][j];
            }
        }
        // Scores are stored divided by 5, in two bytes
        for (int i = 0; i < 8; ++i) {
            raw[idx++] = (byte) (slotScores[i] / 5 / 256);
            raw[idx++] = (byte) (slotScores[i] / 5 % 256);
        }
        this.slotData = raw;
    }

    /**
     * With checkOnly it only reports whether a record longer than one byte exists; any failure
     * reading the store counts as absent.
     */
    private boolean loadSlots(boolean checkOnly) {
        byte[] bytes = null;
        try {
            SaveStore store = SaveStore.getInstance();
            SaveStore.openStore();
            String record = store.readRecord(2);
            SaveStore.closeStore();
            bytes = record.getBytes();
        } catch (Exception ignored) {
        }
        if (bytes == null || bytes.length <= 1) {
            return false;
        }
        if (checkOnly) return true;
        int idx = 0;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                slotGrid[i][j] = bytes[idx++];
            }
        }
        for (int i = 0; i < 8; ++i) {
            // The high byte is read signed and the low byte masked: bytes 0 and 250 give 250 × 5 =
            // 1250.
            slotScores[i] = (bytes[idx++] * 256 + (bytes[idx++] & 255)) * 5;
        }
        return true;
    }

    /**
     * Writes nothing but still opens and closes the store when slotData was never built.
     */
    private void saveSlots() {
        try {
            SaveStore store = SaveStore.getInstance();
            SaveStore.openStore();
            if (this.slotData != null) {
                store.writeRecord(2, new String(this.slotData));
            }
            SaveStore.closeStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Record layout: 10 header bytes (level, playerX, playerY, lives, score / 5, hintFlag,
     * stageStep), then 4 position bytes and 4 state bytes per mover, then 8 bytes per item. Level
     * 0 with 3 movers and 11 items takes 10 + 24 + 88 = 122 bytes. Sizes come from levelSpecs and
     * itemCounts, which cover levels 0 to 7 only; the one caller is outside bonus levels.
     */
    private void serializeState() {
        int idx = 0;
        int size = 10 + levelSpecs[level][0] * 8 + itemCounts[level] * 8;
        byte[] raw = new byte[size];
        raw[idx++] = (byte) level;
        raw[idx++] = (byte) (this.playerX / 256);
        raw[idx++] = (byte) (this.playerX % 256);
        raw[idx++] = (byte) (this.playerY / 256);
        raw[idx++] = (byte) (this.playerY % 256);
        raw[idx++] = (byte) lives;
        raw[idx++] = (byte) (score / 5 / 256);
        raw[idx++] = (byte) (score / 5 % 256);
        raw[idx++] = (byte) hintFlag;
        raw[idx++] = (byte) stageStep;
        for (int i = 0; i < levelSpecs[level][0]; ++i) {
            raw[idx++] = (byte) (movers[i][0] / 256);
            raw[idx++] = (byte) (movers[i][0] % 256);
            raw[idx++] = (byte) (movers[i][1] / 256);
            raw[idx++] = (byte) (movers[i][1] % 256);
        }
        for (int i = 0; i < levelSpecs[level][0]; ++i) {
            raw[idx++] = (byte) this.map.dirs[i];
            // Speed is stored plus 20, so -2 becomes 18 and loadState's unsigned read minus 20
            // restores -2.
            raw[idx++] = (byte) (this.map.speedX[i] + 20);
            raw[idx++] = (byte) this.map.frames[i];
            raw[idx++] = (byte) this.map.offsetX[i];
        }
        for (int i = 0; i < itemCounts[level]; ++i) {
            for (int j = 0; j < 4; ++j) {
                raw[idx++] = (byte) (items[i][j] / 256);
                raw[idx++] = (byte) (items[i][j] % 256);
            }
        }
        this.stateData = raw;
    }

    private void saveState() {
        try {
            SaveStore store = SaveStore.getInstance();
            SaveStore.openStore();
            if (this.stateData != null) {
                store.writeRecord(1, new String(this.stateData));
            }
            SaveStore.closeStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Needs more than the 10 header bytes; level is read first because it sizes every array and
     * must be set before loadTables runs.
     */
    private boolean loadState(boolean checkOnly) {
        byte[] bytes = null;
        try {
            SaveStore store = SaveStore.getInstance();
            SaveStore.openStore();
            String record = store.readRecord(1);
            SaveStore.closeStore();
            bytes = record.getBytes();
        } catch (Exception ignored) {
        }
        if (bytes == null || bytes.length <= 10) {
            return false;
        }
        if (checkOnly) return true;
        int idx = 0;
        level = bytes[idx++];
        this.map.dirs = new int[levelSpecs[level][0]];
        this.map.speedX = new int[levelSpecs[level][0]];
        this.map.frames = new int[levelSpecs[level][0]];
        this.map.offsetX = new int[levelSpecs[level][0]];
        movers = new int[levelSpecs[level][0]][];
        items = new int[itemCounts[level]][];
        this.map.loadTables();
        // Coordinates are rebuilt from a signed high byte and an unsigned low byte, so bytes 1 and
        // 44 give 300.
        this.playerX = bytes[idx++] * 256 + (bytes[idx++] & 255);
        this.playerY = bytes[idx++] * 256 + (bytes[idx++] & 255);
        lives = bytes[idx++];
        score = (bytes[idx++] * 256 + (bytes[idx++] & 255)) * 5;
        hintFlag = bytes[idx++];
        stageStep = bytes[idx++];
        for (int i = 0; i < movers.length; ++i) {
            movers[i] = new int[2];
            movers[i][0] = bytes[idx++] * 256 + (bytes[idx++] & 255);
            movers[i][1] = bytes[idx++] * 256 + (bytes[idx++] & 255);
        }
        for (int i = 0; i < levelSpecs[level][0]; ++i) {
            this.map.dirs[i] = bytes[idx++] & 255;
            this.map.speedX[i] = (bytes[idx++] & 255) - 20;
            this.map.frames[i] = bytes[idx++] & 255;
            this.map.offsetX[i] = bytes[idx++] & 255;
        }
        for (int i = 0; i < itemCounts[level]; ++i) {
            for (int j = 0; j < 4; ++j) {
                items[i][j] = bytes[idx++] * 256 + (bytes[idx++] & 255);
            }
        }
        return true;
    }

    /**
     * Starts a level from scratch: initLevelState resets movers, speeds and the spawn point.
     */
    private void loadLevel(int arg) {
        this.stopThread();
        level = arg;
        this.map.load((char) (level + 97) + ".l");
        this.initLevelState();
        this.clampView();
        this.movePlayer();
        this.startThread();
    }

    /**
     * Enters a bonus stage without initLevelState, so the caller places the player afterwards.
     */
    private void jumpToLevel(int arg) {
        this.stopThread();
        level = arg;
        this.map.load((char) (level + 97) + ".l");
        this.clampView();
        this.slidePlayer();
        this.startThread();
    }

    /**
     * Remainder of a non-negative value: 17 with max 5 gives 17 - 15 = 2; max 0 throws
     * ArithmeticException.
     */
    public static int randomInt(int max) {
        int val = random.nextInt();
        if (val < 0) {
            val *= -1;
        }
        return val - val / max * max;
    }

    /**
     * True means the step is refused; false allows the slide, and pushes a block when the next
     * tile is solid.
     */
    public boolean canPush(int direction) {
        int ox = 0;
        int oy = 0;
        if (direction == 0) {
            ox -= 16;
        } else if (direction == 1) {
            ox = 16;
        } else if (direction == 2) {
            oy = 16;
        } else if (direction == 3) {
            oy -= 16;
        }
        // Checks the tile next to the player and the one beyond it, 16 and 32 pixels away.
        boolean blocked = this.map.isSolid(this.playerX + ox, this.playerY + oy);
        boolean blocked2 = this.map.isSolid(this.playerX + (ox << 1), this.playerY + (oy << 1));
        if (blocked && blocked2) {
            return true;
        }
        if (blocked) {
            if (!this.map.collides(new int[]{this.playerX + (ox << 1) + 1, this.playerY + (oy << 1) + 1, 14, 14})) {
                return true;
            }
        }
        if (!blocked) {
            return false;
        }
        // Moves the block one tile on a 16-pixel grid: at playerX 48 moving right, tile 4 is
        // cleared and tile 5 is filled.
        pushTileX = this.playerX + (ox << 1) >> 4;
        pushTileY = this.playerY + (oy << 1) >> 4;
        Level.scrollX = -ox;
        Level.scrollY = -oy;
        this.map.grid[this.playerX + ox >> 4][this.playerY + oy >> 4] = 0;
        this.map.grid[pushTileX][pushTileY] = 1;
        if (this.map.allMarkersPlaced()) {
            transitionTimer = 20;
            this.setSoundPlaying(SOUND_OVER, options[0] == 1);
        }
        return false;
    }
}
