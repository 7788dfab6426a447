/*
 * Runs the game's screens on one canvas. keyPressed and keyReleased turn key events into flags.
 * updateMenu, updateSelection and updateGame read those flags to step the current screen. paint
 * draws the screen that screenState names, then the transition curtain and the pause box on top.
 * Coin and gem counts live in a record store: the constructor reads them once, and saveRecords
 * rewrites them whenever the player picks one up. startLevel turns a level's text rows into
 * mapTiles, a grid of packed ints, and builds the actor array; updateGame then steps actors and
 * bombs, places dropped items, slides pushed blocks and decides whether the stage is won or lost.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

/**
 * The game's screen, world and rules. GameLoop drives it: screenState picks the screen (-1 splash,
 * 0 loading, 1 menu, 2 selection, 3 level, 99 exit) and drawMode the transition between screens.
 */
public final class BombCanvas extends Canvas {

    private Display display;
    private BnbMIDlet midlet;
    SoundManager sound;
    /**
     * One generator serves randomRange, so item drops and the spell item's mode all draw from it.
     */
    private Random random = new Random();
    /**
     * The same small font draws all text, and setMessage measures line widths with it, so wrapping
     * matches what paint shows.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Screens and transitions
    int screenState;
    /**
     * Set once showCanvas has started the game loop; hideNotify pauses only after that.
     */
    boolean shown;
    boolean paused;
    int splashTick;
    /**
     * soundToggle is what the menu label shows; soundOn is the static copy endLevel checks before
     * playing a jingle, and the menu sets both together.
     */
    boolean soundToggle;
    static boolean soundOn;
    /**
     * 0 draws no curtain; startTransition sets 3 and zeroes transitionStep, and paint sizes the
     * curtain from transitionStep in sixteenths of half the height.
     */
    int drawMode;
    int transitionStep;
    int transitionTarget;
    /**
     * Rises by one per menu update up to 8; paintMenu shifts the menu right by (8 - slideSpeed)
     * eighths of the width, so the menu slides in from the right.
     */
    int slideSpeed;

    // Text pages
    private Vector lines = new Vector();
    /**
     * The text last given to setMessage; pause copies it into savedText before replacing it with
     * its own.
     */
    private String message = "";
    String savedText = "";
    int lineCount;
    int linesPerPage = 1;
    int pageIndex;
    /**
     * dialogY is the top of the first text line and menuSpacing the pixels between lines; only
     * setMessage sets them.
     */
    int dialogY;
    int menuSpacing;
    int pageDir;

    // Keys: 1 while pressed this pass; the held flags stay 1 until the key is released
    int keyUp;
    int keyDown;
    int keyLeft;
    int keyRight;
    int keySelect;
    int key1;
    int key3;
    int keySoftLeft;
    int keySoftRight;
    int upHeld;
    int downHeld;
    int leftHeld;
    int rightHeld;

    // Menu and selection
    private static final String[] MENU = {"Start", "Sound", "Help", "About", "Exit"};
    /**
     * Wraps over the five MENU entries in both directions.
     */
    private int menuIndex;
    /**
     * While true, the menu shows the help or about text and the keys page through it instead of
     * moving the cursor.
     */
    private boolean textShown;
    /**
     * The player's character type, 0 to 3; startLevel derives the ally and opponent types from it.
     */
    private int selectedType;
    private int animTick;

    // Records, and the coins and gems that blocks may still drop
    static int coinCount;
    static int gemCount;
    /**
     * setRandomTile spends one of these per coin or gem it places; at zero or below, that roll
     * leaves no item at all.
     */
    static int coinsLeft;
    static int gemsLeft;

    // Level
    static int[] levelCodes = {11, 12, 13, 21, 22, 23, 31, 32, 33};
    /**
     * Eight rows of 15 symbols per level: . floor, # wall, b block, p pushable block, g bush, P
     * player, A ally, E opponent, B boss opponent, 4 to 7 a monster of that type.
     */
    static final String[][] levelData = {
            {"P..bbb.b.bgg...", ".#b#.#b#.#.#b#.", ".b..p..b...b..4", ".#.#b#.#g#.#.#.",
                    "bb.....b..p..bb", ".#g#.#b#.#.#b#.", "5..b...p..b....", ".#.#b#g#.#b#..E"},
            {"P.b..bg..b...4.", ".#.#b#.#b#p#.#.", "b.p.....g...b..", ".#b#.#b#.#.#b#.",
                    "..b.4..b..p.b..", "g#.#b#.#b#.#.#.", "..b...5...b.g..", ".#.#b#.#.#b#.E."},
            {"P..b.g.b..b.5..", ".#b#.#.#b#p#.#.", "..b..b..g..b.b.", "b#.#p#b#.#.#.#b",
                    "..4..b...b..g..", ".#b#.#g#.#b#.#.", "b...p..b..5..b.", ".#.#b#.#b#.#.#E"},
            {"P..bb.g.b..b..E", ".#.#b#.#b#p#.#.", "b..p..b...g..b.", ".#b#.#.#b#.#b#.",
                    "..b.6..b..6.b..", "g#.#b#p#.#.#.#.", "..b..b...b..g..", ".#b#.#.#b#.#b#E"},
            {"P.b..g..b.b...E", ".#.#b#p#.#.#b#.", "b..b...6..b..g.", ".#p#.#b#.#b#.#.",
                    "..b..g..b...6..", "b#.#b#.#p#.#b#.", "..g..b...b..b..", ".#.#.#b#.#g#..E"},
            {"P..g.b..b..6..E", ".#b#.#p#b#.#.#.", "..b..b...g..b..", "b#.#.#b#.#p#b#.",
                    "..6..b..b...b..", ".#b#g#.#b#.#.#.", "b...b..p..b..6.", ".#.#.#b#.#b#g#E"},
            {"PA.b..g..b...7E", ".#.#b#.#p#.#b#.", "b..b...b...g...", ".#p#.#b#.#b#.#b",
                    "..b..7..b..p...", "g#.#b#.#.#b#.#.", "..b...b..g...b.", ".#.#b#.#b#.#..E"},
            {"PA..b.g..b..7.E", ".#b#.#p#.#b#.#.", "..b..b...b..g..", "b#.#g#.#b#.#p#.",
                    "..7..b..b...b..", ".#b#.#p#.#g#.#.", "b..g..b...b..7.", ".#.#b#.#b#.#..E"},
            {"PA.b..g.b...7.E", ".#.#b#p#.#b#.#.", "b..b..b...g..b.", ".#p#.#.#b#.#b#.",
                    "..b..7..b..p...", "g#.#b#.#g#.#.#.", "..b...b...b.7..", ".#.#b#.#b#.#..B"}
    };
    /**
     * Index into both levelCodes and levelData, 0 to 8; selection wraps it, and clearing the last
     * stage keeps it at 8.
     */
    int levelIndex;
    /**
     * 1 is play, 2 (cleared) and 3 (failed) wait 20 passes, counted in phaseTick, before the
     * dialog, and 5 is the dialog, where phaseTick then holds 0 for a clear and 1 for a failure.
     */
    int phase;
    int phaseTick;
    int timeLeft;
    int score;
    boolean ratingShown;
    /**
     * Starts as the opponent count; the stage is cleared when it reaches 0, and the HUD shows it
     * after "E".
     */
    int pendingCount;
    /**
     * Index 0 is the player, then allies, opponents and monsters, each group in the map's reading
     * order.
     */
    Npc[] actors;
    int actorCount;
    int opponentCount;
    int monsterCount;
    /**
     * One flag per actor; a 1 makes updateGame place that actor's pickedItems on the map in its
     * drop step and reset the flag to 0.
     */
    int[] dropPending;
    int passCount;
    /**
     * The 24-pixel tile matches moveBlocks, whose four steps of the 6-pixel shift in paintLevel
     * cover exactly one tile.
     */
    int tileW = 24;
    int tileH = 24;
    int mapPixelW;
    int mapPixelH;
    int cameraX;
    /**
     * The map is drawn this many pixels down, under the status bar at the top.
     */
    private int hudHeight = 14;
    static int mapCols;
    static int mapRows;
    /**
     * Each cell packs: low byte the floor frame; second byte the item-strip code (1 wall, 2 block,
     * 3 pushable block, 11 bush, 34 to 42 items); bit 31 stops pushed blocks; bit 30 marks a
     * pushable block; bit 29 is set on both kinds of block; bits 22 to 27 hold a slide, as
     * moveBlocks describes.
     */
    static int[][] mapTiles;
    /**
     * Holds Bomb objects updated every pass; finished ones leave from the front, removeCount of
     * them at a time.
     */
    static Vector effects = new Vector();
    static int removeCount;

    // Images
    Image[][] frameImages = new Image[9][4];
    Image funnyImg;
    Image cursorImg;
    Image dangerImg;
    Image leftRightImg;
    Image shadowImg;
    Image eyeImg;
    Image dieImg;
    Image[] ufoImages = new Image[4];
    Image[] owlImages = new Image[4];
    Image[] owlLegImages = new Image[4];
    private Image logoImg;
    private Image menuImg;
    private Image tileImg;
    private Image itemImg;

    /**
     * Texts: 0 help, 1 about, 2 stage clear, 3 stage failed.
     */
    private static final String[] TEXTS = {
            "Walk the maze with the direction keys and drop a bomb with FIRE. A blast runs along "
                    + "the rows and columns as far as the bomb's range and breaks the blocks it meets. "
                    + "An actor caught in a blast is trapped in a bubble: touch a trapped opponent to "
                    + "finish it, and wait for a friend to free you, or press 1 to pay one coin and "
                    + "get out yourself. Blocks drop items: an extra bomb, a longer blast, more speed, "
                    + "a strange spell, coins, gems, an owl or a UFO to ride, and a glove that kicks "
                    + "bombs. Walk into a pushable block to slide it along. Key 3 drops a remote bomb "
                    + "for one gem and sets it off. Beat every opponent before the time runs out to "
                    + "clear the stage. The right soft key pauses the game and goes on again.",
            "Bomb maze for MIDP 2.0 phones. Nine stages in three scenes, four characters to "
                    + "choose from, monsters, mounts and bosses.",
            "Stage clear! Score: ",
            "Stage failed. Try again?"
    };

    public BombCanvas(Display display, BnbMIDlet midlet) {
        this.display = display;
        this.midlet = midlet;
        setFullScreenMode(true);
        sound = new SoundManager();
        try {
            // Record 1 holds two ints, coins then gems, the same layout saveRecords writes; any
            // failure is printed and the static counts keep their current values.
            RecordStore rs = RecordStore.openRecordStore("bnb", true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                coinCount = in.readInt();
                gemCount = in.readInt();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the logo is loaded here, because the splash screen (-1) is the first one painted.
        logoImg = loadImage("/logo.png");
        screenState = -1;
        splashTick = 0;
    }

    final void showCanvas() {
        display.setCurrent(this);
        // Repeated calls only bring the canvas to the front and never start a second GameLoop.
        if (!shown) {
            shown = true;
            new GameLoop(this, midlet).start();
        }
    }

    private Image loadImage(String name) {
        try {
            // Returns null on IOException; drawClippedImage skips null images, so a missing
            // picture simply draws nothing.
            return Image.createImage(name);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---------------------------------------------------------------- keys

    protected final void keyPressed(int keyCode) {
        // Codes -6 and -7 are taken as the left and right soft keys and, like 1 and 3, are checked
        // before getGameAction, so they never count as directions. Only the four directions also
        // set a held flag; every pressed flag stays 1 until resetKeys.
        if (keyCode == -6) {
            keySoftLeft = 1;
        } else if (keyCode == -7) {
            keySoftRight = 1;
        } else if (keyCode == KEY_NUM1) {
            key1 = 1;
        } else if (keyCode == KEY_NUM3) {
            key3 = 1;
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    keyUp = 1;
                    upHeld = 1;
                    break;
                case DOWN:
                    keyDown = 1;
                    downHeld = 1;
                    break;
                case LEFT:
                    keyLeft = 1;
                    leftHeld = 1;
                    break;
                case RIGHT:
                    keyRight = 1;
                    rightHeld = 1;
                    break;
                case FIRE:
                    keySelect = 1;
                    break;
                default:
                    break;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        // Soft keys and keys 1 and 3 have no held flag, so their release changes nothing; any
        // other key that is not a direction returns in the switch before the player is redirected.
        if (keyCode == -6 || keyCode == -7 || keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
            return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                upHeld = 0;
                break;
            case DOWN:
                downHeld = 0;
                break;
            case LEFT:
                leftHeld = 0;
                break;
            case RIGHT:
                rightHeld = 0;
                break;
            default:
                return;
        }
        // The player stops or turns by working out its movement again from the held keys.
        if (screenState == 3 && actors != null) {
            actors[0].needsRedirect = true;
        }
    }

    final void resetKeys() {
        // Only the pressed flags are cleared; the held flags survive, so a direction held across
        // passes still counts as held.
        keyUp = 0;
        keyDown = 0;
        keyLeft = 0;
        keyRight = 0;
        keySelect = 0;
        key1 = 0;
        key3 = 0;
        keySoftLeft = 0;
        keySoftRight = 0;
    }

    protected final void hideNotify() {
        // Pausing only after the loop has started, and not when already paused, keeps savedText
        // from being overwritten with "Paused".
        if (shown && !paused) {
            pause();
        }
    }

    private void pause() {
        paused = true;
        savedText = message;
        sound.stopAll();
        setMessage("Paused", getHeight() / 2 - 10, 16);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Bits from..to of v, counted from 1 at the most significant bit.
     */
    static int extractBits(int from, int to, int v) {
        // Shifts the wanted bits down to the bottom and masks their count. Example:
        // extractBits(17, 24, 0x80000201) shifts by 32 - 24 = 8 to 0x800002 and masks 8 bits,
        // giving 2.
        return (v >>> (32 - to)) & ((1 << (to - from + 1)) - 1);
    }

    static void setTileBits(int col, int row, int bits) {
        // Only adds bits; code that must clear bits writes mapTiles directly.
        mapTiles[row][col] |= bits;
    }

    final int randomRange(int min, int max) {
        // Both ends are included: (34, 42) gives 34 + nextInt(9), so 34 to 42. max below min makes
        // nextInt throw.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Draws frame number frame of a strip of w-wide frames, clipped to (x, y, w, h).
     */
    final void drawTiledImage(Graphics g, int x, int y, int w, int h, int frame, Image img) {
        // The frame's offset in the strip is frame * w; frame 3 of a 24-wide strip starts at pixel
        // 72.
        drawClippedImage(g, x, y, frame * w, 0, w, h, img);
    }

    /**
     * Draws the region (srcX, srcY, w, h) of img at (x, y).
     */
    final void drawClippedImage(Graphics g, int x, int y, int srcX, int srcY, int w, int h, Image img) {
        if (img == null) {
            return;
        }
        g.setClip(x, y, w, h);
        // The whole image is drawn shifted so the wanted region lands at (x, y); the clip hides
        // the rest.
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        // The clip goes back to the full screen so later drawing is not cut to this region.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    final void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(coinCount);
            out.writeInt(gemCount);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("bnb", true);
            // On an empty store addRecord creates the first record, which a fresh store numbers 1;
            // later saves overwrite it. Exceptions are printed and ignored, so a failed save
            // leaves the old record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps text to the screen width. The page shown is pageIndex, linesPerPage lines from y, one
     * every spacing pixels.
     */
    final synchronized void setMessage(String text, int y, int spacing) {
        // Key events (hideNotify) and the game loop both set messages.
        String s = text == null ? "" : text;
        // Builds the lines from scratch. Each line takes as many characters as fit in the width
        // less a 16-pixel margin, then backs up to the last space if text remains.
        lines.removeAllElements();
        int width = getWidth() - 16;
        int start = 0;
        while (start < s.length()) {
            int end = start;
            int lastSpace = -1;
            // Grows the line one character at a time while start..end still fits, remembering the
            // last space seen.
            while (end < s.length() && font.substringWidth(s, start, end - start + 1) <= width) {
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // A line breaks at its last space only if more text follows and the space is past the
            // line's start; a character too wide for the width alone is still taken, so the loop
            // always advances.
            if (end < s.length() && lastSpace > start) {
                end = lastSpace;
            } else if (end == start) {
                end++;
            }
            lines.addElement(s.substring(start, end));
            start = end;
            // Spaces at a break are skipped, so no line starts with one.
            while (start < s.length() && s.charAt(start) == ' ') {
                start++;
            }
        }
        message = s;
        lineCount = lines.size();
        dialogY = y;
        menuSpacing = spacing;
        // Leaves 20 pixels at the bottom for the soft keys. Example: height 208, y 30, spacing 16
        // gives (208 - 30 - 20) / 16 = 9 lines per page, and never fewer than 1.
        linesPerPage = Math.max(1, (getHeight() - y - 20) / spacing);
        pageIndex = 0;
    }

    final void releaseMenuImages() {
        // Drops the logo reference once the splash screen is done with it.
        logoImg = null;
    }

    final void loadPhaseImages(int step) {
        // Only step 1 does anything, and only the first time.
        if (step == 1 && menuImg == null) {
            menuImg = loadImage("/menu.png");
        }
    }

    final void loadNpcImages(int step) {
        // Steps 1 to 4 load the four frames of types 0 to 3; frames already loaded are kept, so
        // repeated calls cost nothing.
        if (step >= 1 && step <= 4) {
            for (int f = 0; f < 4; f++) {
                if (frameImages[step - 1][f] == null) {
                    frameImages[step - 1][f] = loadImage("/npc_" + (step - 1) + "0" + f + ".png");
                }
            }
        }
    }

    final void resetAnimState() {
        // Restarts the selection screen on the first character with its animation at frame 0.
        selectedType = 0;
        animTick = 0;
    }

    final void loadStateImages(int step) {
        // Each step loads one group, so the loading is spread over several calls; other steps do
        // nothing.
        switch (step) {
            case 1:
                tileImg = loadImage("/tile.png");
                itemImg = loadImage("/item.png");
                break;
            case 2:
                shadowImg = loadImage("/shadow.png");
                dieImg = loadImage("/die.png");
                eyeImg = loadImage("/eye.png");
                break;
            case 3:
                cursorImg = loadImage("/cursor.png");
                dangerImg = loadImage("/danger.png");
                funnyImg = loadImage("/funny.png");
                leftRightImg = loadImage("/arrow.png");
                break;
            case 4:
                for (int f = 0; f < 4; f++) {
                    ufoImages[f] = loadImage("/ufo" + f + ".png");
                    owlImages[f] = loadImage("/owl" + f + ".png");
                    owlLegImages[f] = loadImage("/leg" + f + ".png");
                }
                break;
            default:
                break;
        }
    }

    private void startTransition(int target) {
        // Starts the closing curtain towards screen target.
        drawMode = 3;
        transitionTarget = target;
        transitionStep = 0;
    }

    // ---------------------------------------------------------------- menu and selection

    final void updateMenu() {
        // Runs before the text check, so the slide-in continues while help or about is open.
        if (slideSpeed < 8) {
            slideSpeed++;
        }
        // The else-if chains take at most one key per pass, checked in order: up first, then down,
        // then the selecting keys.
        if (textShown) {
            // pageDir: 3 a single page, 2 the first, 1 the last, 0 a middle page
            if (keyUp == 1 && (pageDir == 0 || pageDir == 1)) {
                pageIndex--;
            } else if (keyDown == 1 && (pageDir == 0 || pageDir == 2)) {
                pageIndex++;
            } else if (keySoftRight == 1) {
                textShown = false;
            }
            return;
        }
        if (keyUp == 1) {
            // Adding MENU.length - 1 steps back without going negative: up from 0 gives (0 + 4) %
            // 5 = 4, the last entry.
            menuIndex = (menuIndex + MENU.length - 1) % MENU.length;
        } else if (keyDown == 1) {
            menuIndex = (menuIndex + 1) % MENU.length;
        } else if (keySelect == 1 || keySoftLeft == 1) {
            switch (menuIndex) {
                case 0:
                    startTransition(2);
                    break;
                case 1:
                    soundToggle = !soundToggle;
                    soundOn = soundToggle;
                    if (soundOn) {
                        sound.startBgm();
                    } else {
                        sound.stopAll();
                    }
                    break;
                case 2:
                case 3:
                    // Menu entries 2 and 3 line up with TEXTS 0 (help) and 1 (about).
                    setMessage(TEXTS[menuIndex - 2], 30, 16);
                    textShown = true;
                    break;
                default:
                    screenState = 99;
                    break;
            }
        }
    }

    final void updateSelection() {
        animTick++;
        if (keyLeft == 1) {
            // Adding 3 steps back on four types: from 0 left gives 3.
            selectedType = (selectedType + 3) % 4;
        } else if (keyRight == 1) {
            selectedType = (selectedType + 1) % 4;
        } else if (keyUp == 1) {
            levelIndex = (levelIndex + levelCodes.length - 1) % levelCodes.length;
        } else if (keyDown == 1) {
            levelIndex = (levelIndex + 1) % levelCodes.length;
        } else if (keySelect == 1 || keySoftLeft == 1) {
            // Screen 3 starts the level; the right soft key returns to the menu (screen 1).
            startTransition(3);
        } else if (keySoftRight == 1) {
            startTransition(1);
        }
    }

    // ---------------------------------------------------------------- level

    final void startLevel() {
        String[] rows = levelData[levelIndex];
        // The tens digit of the level code is the scene: code 23 gives scene 2, whose floor frame
        // index is 1.
        int scene = levelCodes[levelIndex] / 10;
        mapRows = rows.length;
        mapCols = rows[0].length();
        mapTiles = new int[mapRows][mapCols];
        mapPixelW = mapCols * tileW;
        mapPixelH = mapRows * tileH;
        Vector allies = new Vector();
        Vector opponents = new Vector();
        Vector monsters = new Vector();
        int playerCol = 0;
        int playerRow = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                char c = rows[row].charAt(col);
                // Every cell starts as the scene's floor frame, so actor letters and '.' leave
                // plain floor.
                int tile = scene - 1;
                // Actor spots keep column, row and the letter itself, which picks the boss and the
                // monster type later.
                int[] spot = {col, row, c};
                switch (c) {
                    case '#':
                        // Walls carry only the stopping bit 31 and code 1.
                        tile |= 0x80000000 | 1 << 8;
                        break;
                    case 'b':
                        // Breakable blocks set bits 31 and 29 with code 2.
                        tile |= 0xA0000000 | 2 << 8;
                        break;
                    case 'p':
                        // Pushable blocks also set bit 30, which moveBlocks and paintLevel test,
                        // with code 3.
                        tile |= 0xE0000000 | 3 << 8;
                        break;
                    case 'g':
                        // A bush has no high bits, only code 11, which isBlocked checks for pushed
                        // blocks.
                        tile |= 11 << 8;
                        break;
                    case 'P':
                        playerCol = col;
                        playerRow = row;
                        break;
                    case 'A':
                        allies.addElement(spot);
                        break;
                    case 'E':
                    case 'B':
                        opponents.addElement(spot);
                        break;
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                        monsters.addElement(spot);
                        break;
                    default:
                        break;
                }
                mapTiles[row][col] = tile;
            }
        }
        // For the first level: one opponent and two monsters give 1 + 0 + 1 + 2 = 4 actors.
        opponentCount = opponents.size();
        monsterCount = monsters.size();
        actorCount = 1 + allies.size() + opponentCount + monsterCount;
        actors = new Npc[actorCount];
        dropPending = new int[actorCount];
        byte id = 0;
        // Characters stand at pixel (col * 24 + 12, row * 24 + 20) of their tile; monsters below
        // take the tile's corner.
        actors[id] = new Npc(true, id, playerCol * tileW + 12, playerRow * tileH + 20, (byte) selectedType, (byte) 0, this);
        for (int i = 0; i < allies.size(); i++) {
            int[] spot = (int[]) allies.elementAt(i);
            id++;
            // Allies take the type before the player's: player type 0 gives allies type 3.
            actors[id] = new Npc(true, id, spot[0] * tileW + 12, spot[1] * tileH + 20, (byte) ((selectedType + 3) % 4), (byte) 0, this);
        }
        for (int i = 0; i < opponents.size(); i++) {
            int[] spot = (int[]) opponents.elementAt(i);
            // 'B' makes the boss type 8; other opponents count on from the player's type: player 2
            // gives opponents 3, 0, 1 and so on.
            int type = spot[2] == 'B' ? 8 : (selectedType + 1 + i) % 4;
            id++;
            actors[id] = new Npc(false, id, spot[0] * tileW + 12, spot[1] * tileH + 20, (byte) type, (byte) 0, this);
        }
        for (int i = 0; i < monsters.size(); i++) {
            int[] spot = (int[]) monsters.elementAt(i);
            id++;
            // The digit '4' to '7' becomes type 4 to 7.
            actors[id] = new Npc(false, id, spot[0] * tileW, spot[1] * tileH, (byte) (spot[2] - '0'), (byte) 0, this);
        }
        pendingCount = opponentCount;
        effects.removeAllElements();
        removeCount = 0;
        score = 0;
        // The clock starts at 180, and updateGame takes one off every 10 passes, so it lasts 1800
        // passes.
        timeLeft = 180;
        passCount = 0;
        phase = 1;
        phaseTick = 0;
        // The camera is set before the first paint so the level opens on the player.
        followPlayer();
        sound.loadBgm(scene);
        sound.startBgm();
    }

    private void followPlayer() {
        // Centres the player horizontally. Example: width 176, map 15 * 24 = 360, player x 300,
        // frameWidth 24: 300 + 12 - 88 = 224, clamped to 360 - 176 = 184.
        cameraX = actors[0].x + actors[0].frameWidth / 2 - getWidth() / 2;
        // Math.max runs last, so a screen wider than the map gives 0 rather than a negative
        // offset.
        cameraX = Math.max(0, Math.min(cameraX, mapPixelW - getWidth()));
    }

    final void updateGame() {
        if (phase == 1) {
            for (int i = 0; i < actors.length; i++) {
                Npc a = actors[i];
                a.update();
                if (a.active) {
                    a.hitByBlast();
                }
            }
            // Bombs update after all actors in the same pass.
            for (int i = 0; i < effects.size(); i++) {
                ((Bomb) effects.elementAt(i)).update();
            }
            // Removal waits until every bomb has updated, so indices do not shift during that
            // loop, and it always takes from index 0, so the entries counted in removeCount must
            // be the oldest ones.
            for (; removeCount > 0; removeCount--) {
                effects.removeElementAt(0);
            }
            // Items of a dying actor land on the tiles it picked, one each.
            for (int i = 0; i < dropPending.length; i++) {
                if (dropPending[i] == 1) {
                    Npc a = actors[i];
                    for (int k = 0; k < a.pickedItems.length; k++) {
                        // An item is placed only where a candidate tile exists for its slot; every
                        // slot is cleared either way.
                        if (a.pickedItems[k] != 0 && k < a.candidates.size()) {
                            QuadNode n = (QuadNode) a.candidates.elementAt(k);
                            // The tile keeps its floor byte and loses all other bits, including
                            // any blocking bits, before taking the item code.
                            mapTiles[n.row][n.col] = (mapTiles[n.row][n.col] & 255) | a.pickedItems[k] << 8;
                        }
                        a.pickedItems[k] = 0;
                    }
                    dropPending[i] = 0;
                }
            }
            // Blocks slide one step per pass, after actors and bombs have moved.
            moveBlocks();
            followPlayer();
            passCount++;
            // The timer stops at 0 rather than going negative, which the loss check below relies
            // on.
            if (passCount % 10 == 0 && timeLeft > 0) {
                timeLeft--;
            }
            // A clear wins over a loss in the same pass; pausing is only checked when neither
            // happened.
            if (pendingCount == 0) {
                endLevel(2, 0);
            } else if (!actors[0].active || timeLeft == 0) {
                endLevel(3, 1);
            } else if (keySoftRight == 1) {
                pause();
            }
        } else if (phase == 2 || phase == 3) {
            // The clear or failed state shows for 20 passes before the dialog opens.
            phaseTick++;
            if (phaseTick >= 20) {
                showDialog(phase);
            }
        } else if (phase == 5) {
            if (keySoftLeft == 1) {
                // phaseTick 0 means the stage was cleared, so the next stage follows; after a
                // failure the same levelIndex is kept and the stage is replayed.
                if (phaseTick == 0) {
                    levelIndex++;
                    // After the last stage there is no next one, so the index stays at the last
                    // level and play returns to selection.
                    if (levelIndex == levelCodes.length) {
                        levelIndex = levelCodes.length - 1;
                        toSelection();
                        return;
                    }
                }
                startTransition(3);
            } else if (keySoftRight == 1) {
                toSelection();
            }
        }
    }

    private void toSelection() {
        // The selection screen plays background music 0 again before its transition starts.
        sound.loadBgm(0);
        sound.startBgm();
        startTransition(2);
    }

    private void endLevel(int newPhase, int jingle) {
        // phaseTick restarts so phases 2 and 3 count their 20 passes from here.
        phase = newPhase;
        phaseTick = 0;
        sound.stopAll();
        sound.loadJingle(jingle);
        // The jingle is always loaded but played only when sound is on.
        if (soundOn) {
            try {
                sound.jinglePlayer.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A moving block spans two tiles that both carry bit 27 and the direction (bits 22 and 23);
     * the lower-right one holds the progress f (bits 24 to 26).
     */
    private void moveBlocks() {
        // Scans every cell; only the lower-right tile of a sliding block carries a nonzero f, so
        // the other tile is skipped.
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                int v = mapTiles[row][col];
                int f = extractBits(6, 8, v);
                // Needs both bit 30 (pushable) and bit 27 (sliding), plus a step count.
                if ((v & 0x48000000) != 0x48000000 || f == 0) {
                    continue;
                }
                int dir = extractBits(9, 10, v);
                // Even directions move along the row, so the partner tile is one to the left; odd
                // ones are one row up.
                int otherRow = dir % 2 == 0 ? row : row - 1;
                int otherCol = dir % 2 == 0 ? col - 1 : col;
                if (dir < 2) {
                    // Left or up: this tile is the one left, f counts 1 to 4.
                    f++;
                    if (f == 4) {
                        // The mask clears bits 22 to 27, ending the slide on the partner tile,
                        // which keeps its block bits; this tile drops back to its floor byte.
                        mapTiles[otherRow][otherCol] &= 0xF03FFFFF;
                        mapTiles[row][col] &= 255;
                        continue;
                    }
                } else {
                    // Right or down: this tile is the one arrived on, f counts 4 to 0.
                    f--;
                    if (f == 0) {
                        mapTiles[row][col] &= 0xF03FFFFF;
                        mapTiles[otherRow][otherCol] &= 255;
                        continue;
                    }
                }
                // Stores the new step in bits 24 to 26. Example: sliding right from f 4, passes
                // store 3, 2 and 1, and the fourth pass clears the slide.
                mapTiles[row][col] = (v & 0xF8FFFFFF) | f << 24;
            }
        }
    }

    /**
     * True where a pushed block must stop: off the map, a blocking tile, a bush, an item, or an
     * active actor on it.
     */
    final boolean isBlocked(int row, int col) {
        // Everything off the map counts as blocked.
        if (row < 0 || row >= mapRows || col < 0 || col >= mapCols) {
            return true;
        }
        // The code byte holds the bush (11) and the item codes (34 to 42).
        int code = extractBits(17, 24, mapTiles[row][col]);
        if ((mapTiles[row][col] & 0x80000000) != 0 || code == 11 || (code >= 34 && code <= 42)) {
            return true;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].active && actors[i].tileY == row && actors[i].tileX == col) {
                return true;
            }
        }
        return false;
    }

    final void applyItem(Npc who, int code) {
        // Codes 28 to 33 act on the actor as a blast does.
        if (code >= 28 && code <= 33) {
            who.hitByBlast();
            return;
        }
        switch (code) {
            case 34:
                // Extra bombs stop at maxShots; ammo rises with the limit, so the new bomb can be
                // used at once.
                if (who.maxAmmo < who.maxShots) {
                    who.maxAmmo++;
                    who.ammo++;
                }
                break;
            case 35:
                who.shotRange++;
                break;
            case 36:
                who.moveSpeed++;
                who.savedSpeed++;
                who.needsRedirect = true;
                break;
            case 37:
                // The spell picks mode 1 or 2 at random for 50 in modeTimer.
                who.aiMode = randomRange(1, 2);
                who.modeTimer = 50;
                break;
            case 38:
                who.gold++;
                // Only the player's (index 0) coins are copied to the record and saved.
                if (who.index == 0) {
                    coinCount = who.gold;
                    saveRecords();
                }
                break;
            case 39:
                who.ammoStock++;
                if (who.index == 0) {
                    gemCount = who.ammoStock;
                    saveRecords();
                }
                break;
            case 40:
                // The two mounts differ in state, how far the sprite rises and the fixed speed
                // they give.
                mount(who, 1, 6, 8);
                break;
            case 41:
                mount(who, 2, 12, 4);
                break;
            case 42:
                who.canPush = true;
                break;
            default:
                break;
        }
    }

    private void mount(Npc who, int state, int rise, int speed) {
        // An actor already mounted ignores a second mount.
        if (who.state != 0) {
            return;
        }
        who.state = (byte) state;
        // The sprite rises by rise pixels while boxY and frameHeight grow by the same amount, so
        // the frame's lower edge stays where it was. The old speed is kept in savedSpeed.
        who.y -= rise;
        who.boxY += rise;
        who.frameHeight += rise;
        who.savedSpeed = who.moveSpeed;
        who.moveSpeed = (byte) speed;
        who.needsRedirect = true;
    }

    /**
     * A destroyed block keeps its floor and, one time in two, leaves an item.
     */
    final void setRandomTile(int row, int col) {
        // Keeps only the floor byte, which also clears the blocking bits.
        mapTiles[row][col] &= 255;
        if (randomRange(0, 1) == 0) {
            // Picks evenly among the nine item codes 34 to 42; coins and gems are limited by
            // coinsLeft and gemsLeft.
            int item = randomRange(34, 42);
            if (item == 38) {
                if (coinsLeft <= 0) {
                    return;
                }
                coinsLeft--;
            } else if (item == 39) {
                if (gemsLeft <= 0) {
                    return;
                }
                gemsLeft--;
            }
            mapTiles[row][col] |= item << 8;
        }
    }

    /**
     * Opens level dialog id (2 stage clear, 3 stage failed). The time left is added to the score
     * the first time the stage clear dialog opens.
     */
    final void showDialog(int id) {
        // phaseTick becomes 0 for a clear and 1 for a failure, which picks "Next" or "Retry" in
        // paintLevel and the right action in updateGame.
        phase = 5;
        phaseTick = id - 2;
        String text = TEXTS[id];
        if (id == 2) {
            // ratingShown makes the time bonus count once, even if the dialog is opened again.
            if (!ratingShown) {
                score += timeLeft;
                ratingShown = true;
            }
            text += score;
        }
        setMessage(text, getHeight() / 2 - 20, 14);
    }

    // ---------------------------------------------------------------- painting

    protected final void paint(Graphics g) {
        // Each paint starts from a full black screen, so every screen redraws everything it shows.
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        switch (screenState) {
            case -1:
                if (logoImg != null) {
                    g.drawImage(logoImg, w / 2, h / 2 - 20, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The sound prompt appears only after 45 splash ticks.
                if (splashTick >= 45) {
                    g.setColor(0xFFFFFF);
                    g.drawString("Sound?", w / 2, h - 50, Graphics.HCENTER | Graphics.TOP);
                    drawSoftKeys(g, "On", "Off");
                }
                break;
            case 0:
                g.setColor(0xFFFFFF);
                g.drawString("Loading", w / 2, h / 2 - 20, Graphics.HCENTER | Graphics.TOP);
                g.drawRect(20, h / 2, w - 41, 8);
                // The bar is full when splashTick reaches 30.
                g.fillRect(20, h / 2, (w - 40) * splashTick / 30, 9);
                break;
            case 1:
                paintMenu(g, w, h);
                break;
            case 2:
                paintSelection(g, w, h);
                break;
            case 3:
                paintLevel(g, w, h);
                break;
            default:
                break;
        }
        if (drawMode != 0) {
            // The curtain closes (3), stays shut while loading (2), and opens (1).
            int cover = drawMode == 2 ? h / 2 : drawMode == 3 ? h / 2 * transitionStep / 16 : h / 2 * (16 - transitionStep) / 16;
            g.setColor(0x102040);
            g.fillRect(0, 0, w, cover);
            g.fillRect(0, h - cover, w, cover);
            if (drawMode == 2) {
                g.setColor(0xFFFFFF);
                g.drawString("Loading", w / 2, h / 2 - 20, Graphics.HCENTER | Graphics.TOP);
                // The loading bar is full when transitionStep reaches 20.
                g.fillRect(20, h / 2, (w - 40) * transitionStep / 20, 6);
            }
        }
        // The pause box is drawn last, over every screen and the curtain.
        if (paused) {
            paintText(g, w);
            drawSoftKeys(g, null, "Resume");
        }
    }

    private void paintMenu(Graphics g, int w, int h) {
        if (menuImg != null) {
            g.drawImage(menuImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (textShown) {
            paintText(g, w);
            drawSoftKeys(g, null, "Back");
            return;
        }
        // Example: width 176 with slideSpeed 6 shifts every label and the cursor 44 pixels right.
        int slide = (8 - slideSpeed) * w / 8;
        for (int i = 0; i < MENU.length; i++) {
            String label = i == 1 ? (soundToggle ? "Sound: On" : "Sound: Off") : MENU[i];
            int y = 90 + i * 20;
            if (i == menuIndex) {
                g.setColor(0xE0A020);
                // The cursor bar is half the width, starting a quarter in, and 18 pixels tall
                // around the label.
                g.fillRect(w / 4 + slide, y - 2, w / 2, 18);
            }
            g.setColor(0xFFFFFF);
            g.drawString(label, w / 2 + slide, y, Graphics.HCENTER | Graphics.TOP);
        }
        drawSoftKeys(g, "Select", null);
    }

    /**
     * The page pageIndex of the message in a box, with arrows for the pages before and after.
     */
    private synchronized void paintText(Graphics g, int w) {
        // Shares the lock with setMessage, so the lines vector is never drawn while it is being
        // rebuilt.
        int top = dialogY - 6;
        // Lines on this page, at least 1, set the box height. Example: 11 lines, 9 per page, page
        // 1 gives min(9, max(1, 2)) = 2 lines and a 2 * 16 + 12 = 44 pixel box.
        int shownLines = Math.min(linesPerPage, Math.max(1, lineCount - pageIndex * linesPerPage));
        g.setColor(0x203060);
        g.fillRect(4, top, w - 8, shownLines * menuSpacing + 12);
        g.setColor(0xFFFFFF);
        g.drawRect(4, top, w - 9, shownLines * menuSpacing + 11);
        for (int i = 0; i < linesPerPage; i++) {
            int n = pageIndex * linesPerPage + i;
            if (n < lineCount) {
                g.drawString((String) lines.elementAt(n), 8, dialogY + i * menuSpacing, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The up arrow shows when a page comes before this one, the down arrow when one follows.
        if (pageDir == 0 || pageDir == 1) {
            g.fillTriangle(w - 14, top + 10, w - 8, top + 10, w - 11, top + 4);
        }
        if (pageDir == 0 || pageDir == 2) {
            int bottom = top + shownLines * menuSpacing + 8;
            g.fillTriangle(w - 14, bottom - 6, w - 8, bottom - 6, w - 11, bottom);
        }
    }

    private void paintSelection(Graphics g, int w, int h) {
        g.setColor(0xFFFFFF);
        g.drawString("Choose your character", w / 2, 4, Graphics.HCENTER | Graphics.TOP);
        // Each character gets a quarter of the width, with its 30-pixel frame centred in it.
        int cell = w / 4;
        for (int t = 0; t < 4; t++) {
            Image img = frameImages[t][2];
            int x = t * cell + (cell - 30) / 2;
            if (t == selectedType) {
                g.setColor(0xE0A020);
                g.drawRect(t * cell + 2, 26, cell - 5, 44);
            }
            // Only the selected character animates: (animTick / 2) % 4 runs 0 to 3, and 3 is drawn
            // as 1, so the frames go 0, 1, 2, 1. The others show frame 1.
            int frame = t == selectedType ? (animTick / 2) % 4 : 1;
            drawTiledImage(g, x, 30, 30, 36, frame == 3 ? 1 : frame, img);
        }
        g.setColor(0xFFFFFF);
        // The selected type's stats row gives the bombs, range and speed shown.
        byte[] stats = Npc.typeStats[selectedType];
        g.drawString("Bombs " + stats[0] + "  Range " + stats[1] + "  Speed " + stats[2], w / 2, 80, Graphics.HCENTER | Graphics.TOP);
        int code = levelCodes[levelIndex];
        // The code's two digits read as scene and stage: 23 shows "Stage 2-3"; the triangles above
        // and below mark the up and down keys that change it.
        g.drawString("Stage " + code / 10 + "-" + code % 10, w / 2, 110, Graphics.HCENTER | Graphics.TOP);
        g.fillTriangle(w / 2 - 5, 104, w / 2 + 5, 104, w / 2, 99);
        g.fillTriangle(w / 2 - 5, 130, w / 2 + 5, 130, w / 2, 135);
        drawSoftKeys(g, "Start", "Back");
    }

    private void paintLevel(Graphics g, int w, int h) {
        if (actors == null) {
            return;
        }
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                int x = col * tileW - cameraX;
                int y = row * tileH + hudHeight;
                // Columns wholly off screen are skipped; a partly visible one is still drawn and
                // clipped.
                if (x <= -tileW || x >= w) {
                    continue;
                }
                int v = mapTiles[row][col];
                // The floor byte picks the frame in the tile strip; the code byte picks the frame
                // in the item strip.
                drawTiledImage(g, x, y, tileW, tileH, v & 255, tileImg);
                int code = extractBits(17, 24, v);
                if ((v & 0x48000000) == 0x48000000) {
                    // A moving block: drawn from the lower-right tile, shifted f * 6 pixels.
                    int f = extractBits(6, 8, v);
                    if (f != 0) {
                        // f steps of 6 pixels: f 4 puts the block a full 24-pixel tile back, on
                        // the partner tile, and f 1 puts it 6 pixels short of this one.
                        int shift = f * 6;
                        if (extractBits(9, 10, v) % 2 == 0) {
                            drawTiledImage(g, x - shift, y, tileW, tileH, 3, itemImg);
                        } else {
                            drawTiledImage(g, x, y - shift, tileW, tileH, 3, itemImg);
                        }
                    }
                } else if (code != 0) {
                    // Walls, blocks, pushable blocks, bushes and items are all frames of the same
                    // item strip, indexed by their code.
                    drawTiledImage(g, x, y, tileW, tileH, code, itemImg);
                }
            }
        }
        for (int i = 0; i < actors.length; i++) {
            // Actors are drawn after the whole map, so they appear over every tile.
            actors[i].paint(g, cameraX, -hudHeight);
        }
        g.setClip(0, 0, w, h);
        g.setColor(0);
        // The status bar is filled after the map and actors, so anything scrolled under it is
        // covered.
        g.fillRect(0, 0, w, hudHeight);
        g.setColor(0xFFFFFF);
        g.drawString("T" + timeLeft + " S" + score, 2, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString("$" + actors[0].gold + " G" + actors[0].ammoStock + " E" + pendingCount, w - 2, 0, Graphics.TOP | Graphics.RIGHT);
        // The end dialog shows only in phase 5 and the Pause key only in play; while paused, paint
        // draws the pause box instead.
        if (phase == 5 && !paused) {
            paintText(g, w);
            drawSoftKeys(g, phaseTick == 0 ? "Next" : "Retry", "Back");
        } else if (phase == 1 && !paused) {
            drawSoftKeys(g, null, "Pause");
        }
    }

    private void drawSoftKeys(Graphics g, String left, String right) {
        int h = getHeight();
        g.setColor(0);
        // Clears a 14-pixel strip at the bottom; the labels sit on the screen's bottom edge, and a
        // null label is left out.
        g.fillRect(0, h - 14, getWidth(), 14);
        g.setColor(0xFFFFFF);
        if (left != null) {
            g.drawString(left, 2, h, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, getWidth() - 2, h, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
