/*
 * Drives one actor on the tile map: the player at index 0, same-side helpers, opponents, and the
 * monster types 4 to 7. Each tick, update() first advances the actor's bombs. It then reads keys
 * for the player, or lets a goal-choosing AI steer any other actor, and hands off to
 * updateState(), which moves the actor with tile collision through tryMove, handles pickups and
 * resolves contact with other actors. The AI builds nearby tile lists in updateTargets, turns a
 * goal number into a route with tryAction and the bounded A* search in findPath, and walks the
 * route with followPath. All actors share BombCanvas.mapTiles, whose packed bits mark blocking
 * tiles, codes and bomb owners, and reset must run after loadImages because it reads the loaded
 * image sizes.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc {

    /**
     * Animation columns for paint in states 0 and 5. The row is moveState, and the entry at
     * frameIndex picks one of the three columns of the facing's sprite sheet, so walking cycles 0,
     * 1, 2, 1 and a halted actor shows column 1. frameIndex must stay below the row length, which
     * is why setDirection zeroes it when moveState drops to 0.
     */
    private static byte[][] frameOrder =
            {
                    {1},            // halt
                    {0, 1, 2, 1}    // move
            };
    // per type: maxAmmo, shotRange, moveSpeed, maxShots, attackRange, attackDelay
    public static final byte[][] typeStats = {
            {1, 1, 6, 7, 7, 12},
            {2, 1, 4, 7, 9, 12},
            {1, 2, 4, 9, 8, 12},
            {1, 1, 6, 10, 7, 10},
            {0, 0, 6, 0, 0, 6},
            {0, 0, 6, 0, 0, 6},
            {0, 0, 6, 0, 0, 6},
            {0, 0, 6, 0, 0, 6},
            {3, 3, 8, 10, 10, 12},
    };

    /**
     * Width of one sprite column, a third of the sheet width, except while hiding, when hitByBlast
     * sets 27 by 40. paint, boxX and the hiding shifts all read it.
     */
    int frameWidth;
    int frameHeight;
    byte type;
    private byte imageVariant;
    /**
     * Also indexes frameImages[type], ufoImages, owlImages and owlLegImages in paint.
     */
    private byte facing;    // 0-up, 1-right, 2-down, 3-left
    byte frameIndex;
    private byte moveState;    // 0-halt, 1-move
    byte state;        // 0-ready, 2-flying, 3-hiding, 4-dying, 5-jumping, 6-occurring
    boolean active;
    boolean playerSide;
    public byte maxShots;
    public byte attackRange;
    public byte attackDelay;
    public byte maxAmmo;
    public byte shotRange;
    public byte moveSpeed;
    public byte ammo;
    /**
     * Top-left of the sprite in map pixels. The collision box starts at x + boxX, y + boxY and is
     * 24 by 23 in overlaps and 24 by 24 in tryMove.
     */
    public int x;
    public int y;
    private int spawnX;
    private int spawnY;
    public int tileX;
    public int tileY;
    public int bottomTileY;
    private int offsetX;
    private int offsetY;
    /**
     * Offset from the sprite's top-left to its collision box. reset centres the box horizontally
     * and puts it near the sprite's bottom; hitByBlast and the rescue code move it against x and y
     * so the box stays in place while the sprite changes size.
     */
    public int boxX;
    public int boxY;
    public byte index;
    /**
     * Set each tick for index 0 only: 1 when a tile coded 25 to 27 lies in the player's row left
     * of the view, 2 when one lies right of it, 3 for both. paint turns it into the danger icon
     * and arrows.
     */
    private byte threatLevel;
    /**
     * Nonzero while the actor blinks. paint skips odd values, it counts down only in state 0, and
     * while it is nonzero hitByBlast and monster contact leave the actor alone. Respawn sets 30
     * and a coin-paid rescue sets 5.
     */
    public int hurtTimer = 0;
    public Bomb[] shots;
    BombCanvas world;
    /**
     * For index 0 these mirror BombCanvas.coinCount and gemCount and are written back with
     * saveRecords each time they change; other actors start at 0.
     */
    int gold = 0;
    int ammoStock = 0;
    /**
     * Player-only timed modes: 1 drops a bomb every tick, 2 swaps opposite directions. modeTimer
     * counts them down to 0, and paint shows funnyImg above the player while it is nonzero.
     */
    int aiMode;
    int modeTimer;
    boolean canPush;
    /**
     * Five-entry ring of the item codes 34 to 42 picked up, written at pickedIndex, which wraps to
     * 0. The dying code reads it up to the first 0 to choose how many tiles to drop.
     */
    int[] pickedItems;
    private int pickedIndex;
    /**
     * Slot of the remote bomb that waits to be set off, or -1. key3 and death call expand on it
     * and put this back to -1.
     */
    int shotIndex;
    int frame;
    private int pauseTimer;
    /**
     * Speed kept while hiding slows the actor to 2; it is put back on rescue or on a jump.
     */
    byte savedSpeed;
    private boolean idling;
    /**
     * Offsets are fixed when setDirection runs, so after moveSpeed or state changes this flag
     * makes the next update call setDirection again: from held keys for the player, from facing
     * for the AI.
     */
    boolean needsRedirect;
    /**
     * Free tiles near the actor found by updateTargets, in ring order from its own tile outwards,
     * minus those in line with a bomb in items. While dying it is reused to hold the tiles chosen
     * for dropped items.
     */
    Vector candidates = new Vector();
    /**
     * targets holds tiles with codes 34 to 42, items holds tiles with codes 25 to 27, and threats
     * holds free tiles next to a tile with both 0x80000000 and 0x20000000 set. updateTargets
     * rebuilds all three.
     */
    private Vector targets = new Vector();
    private Vector items = new Vector();
    private Vector threats = new Vector();
    /**
     * One flag per step of the goal loop in update. All are set true before each choice, and a
     * step's flag is cleared when its goal fails, so the loop moves on to the next step.
     */
    private boolean[] goalEnabled =
            {
                    true, true, true, true, true, true
            };
    /**
     * Goal numbers 1 to 9 match the cases of tryAction. Once set, update runs that goal each tick
     * until it goes back to 0.
     */
    private int currentGoal; // 0 - choose a new goal
    /**
     * Goal 5, dropping a bomb, is tried only right after goal 4 has finished.
     */
    private int lastGoal;
    private boolean engaged = false;
    /**
     * Ticks left in goal 2, set by tryAction(2) from the slowest bomb in items.
     */
    private int cooldown;
    private int hideIndex;
    /**
     * 0 means none, 3 an opponent within 4 tiles on both axes, 2 a hiding teammate, 1 a hiding
     * opponent. updateTargets checks them in the order 3, 2, 1, so a later match overrides an
     * earlier one. targetIndex is the actor concerned.
     */
    private int targetMode;
    private int targetIndex;
    /**
     * Working sets of findPath. path holds the result from goal back to start, so its last element
     * is the next tile to reach.
     */
    private Vector openSet = new Vector();
    private Vector closedSet = new Vector();
    private Vector path = new Vector();
    private QuadNode startNode;
    private QuadNode currentNode;
    private QuadNode goalNode;
    /**
     * loadImages must run before reset, since reset takes sizes from world.frameImages[type][0].
     * spawnX and spawnY are kept so reset can put the actor back there on every respawn.
     */
    public Npc(boolean friendly, byte id, int iniX, int iniY, byte kind, byte variant, BombCanvas canvas) {
        this.index = id;
        this.type = kind;
        imageVariant = 0;
        this.world = canvas;
        active = true;
        this.playerSide = friendly;
        this.spawnX = iniX;
        this.spawnY = iniY;
        pickedItems = new int[5];
        pickedIndex = 0;
        loadImages();
        reset();
    }
    /**
     * Puts the actor back to its spawn state: appearing (state 6), facing down, stats from
     * typeStats, a new Bomb array and the spawn position.
     */
    public final void reset() {
        active = true;
        facing = 2;
        frameIndex = 0;
        moveState = 0;
        state = 6;
        // The sheet holds three frame columns side by side.
        frameWidth = world.frameImages[type][0].getWidth() / 3;
        frameHeight = world.frameImages[type][0].getHeight();
        // Subtraction binds before >>, so the box is centred: frameWidth 32 and tileW 24 give (32
        // - 24) >> 1 = 4.
        boxX = frameWidth - world.tileW >> 1;
        // With frameHeight 40 and tileH 24 this gives 21, so the box sits near the sprite's feet.
        boxY = frameHeight - world.tileH + 1 + 4;
        offsetX = 0;
        offsetY = 0;
        frame = 0;
        pauseTimer = 0;
        idling = false;
        needsRedirect = false;
        threatLevel = 0;
        maxAmmo = typeStats[type][0];
        shotRange = typeStats[type][1];
        moveSpeed = typeStats[type][2];
        maxShots = typeStats[type][3];
        attackRange = typeStats[type][4];
        attackDelay = typeStats[type][5];
        modeTimer = 0;
        aiMode = 0;
        canPush = false;
        savedSpeed = moveSpeed;
        ammo = maxAmmo;
        shotIndex = -1;
        // A fresh array on each reset; fire and update use only the first maxAmmo slots.
        shots = new Bomb[maxShots];
        for (int idx = 0; idx < shots.length; idx++) {
            shots[idx] = new Bomb(this, tileX, tileY, shotRange);
        }
        // The player takes its persistent coin and gem counts from BombCanvas; every other actor
        // starts with none.
        if (index == 0) {
            world.ratingShown = false;
            gold = BombCanvas.coinCount;
            ammoStock = BombCanvas.gemCount;
        } else {
            gold = 0;
            ammoStock = 0;
        }
        // Initialize NPC variable
        currentGoal = 0;
        lastGoal = 0;
        engaged = false;
        cooldown = 0;
        hideIndex = 0;
        targetMode = 0;
        targetIndex = 0;
        // Bottom align
        if (type >= 4 && type <= 7) {
            x = spawnX;
            y = spawnY - 1;
        } else {
            x = spawnX - frameWidth / 2;
            y = spawnY - frameHeight - 1;
        }
        // Must come after the position set-up, since tileX and tileY are derived from x and y.
        updateTilePosition();
    }
    private void loadImages() {
        // One image per facing, the four indexes paint reads by facing. Each path joins "/npc_",
        // type, imageVariant and the index. Only null slots are loaded, so the cache in world is
        // shared by every actor of a type. A failed load prints the trace and leaves the slot
        // null.
        for (int idx = 0; idx < 4; idx++) {
            try {
                if (world.frameImages[type][idx] == null) {
                    world.frameImages[type][idx] = Image.createImage(
                            new StringBuffer().append("/npc_").append(type).
                            append(imageVariant).append(idx).append(".png").toString());
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    private void updateTilePosition() {
        // The tile under the centre of the tile-sized square at the box's top-left. For example, x
        // 84, boxX 4 and tileW 24 give (84 + 4 + 12) / 24 = 4. bottomTileY uses the box's bottom
        // edge, 23 pixels down.
        tileX = (x + boxX + world.tileW / 2) / world.tileW;
        tileY = (y + boxY + world.tileH / 2) / world.tileH;
        bottomTileY = (y + boxY + 23) / world.tileH;
    }
    private void moveBy(int dx, int dy) {
        // Clamps so the box stays inside the map: its left edge at least 0 and its right edge at
        // most one tile short of mapPixelW. Each axis is clamped on its own, and hitting a
        // vertical limit returns right after setting y.
        if (x + dx <= -boxX) {
            x = -boxX;
        } else if (x + dx >= world.mapPixelW - world.tileW - boxX) {
            x = world.mapPixelW - world.tileW - boxX;
        } else {
            x += dx;
        }
        if (y + dy <= -boxY) {
            y = -boxY;
            return;
        }
        if (y + dy >= world.mapPixelH - boxY - world.tileH) {
            y = world.mapPixelH - boxY - world.tileH;
            return;
        }
        y += dy;
    }
    /**
     * viewX and viewY are the camera's map position, subtracted to get screen coordinates. In each
     * state the shadow is drawn first, then the body, then overlays.
     */
    public final void paint(Graphics gfx, int viewX, int viewY) {
        if (!active) {
            return;
        }
        // Odd hurtTimer values skip the frame, which makes the actor blink as the timer counts
        // down.
        if (hurtTimer % 2 != 0) {
            return;
        }
        if (index == 0) {
            // The marker above the player is funnyImg while a timed mode runs, the cursor when
            // there is no threat, and the danger icon otherwise. (timeLeft % 2) << 1 bobs it by 0
            // or 2 pixels.
            if (modeTimer != 0) {
                gfx.drawImage(world.funnyImg, x - viewX + frameWidth / 2 - 6, y - viewY - 14 - (world.timeLeft % 2 << 1), 0);
            } else if (threatLevel == 0) {
                gfx.drawImage(world.cursorImg, x - viewX + frameWidth / 2 - 7, y - viewY - 14 - (world.timeLeft % 2 << 1), 0);
            } else {
                gfx.drawImage(world.dangerImg, x - viewX + frameWidth / 2 - 7, y - viewY - 14 - (world.timeLeft % 2 << 1), 0);
                // threatLevel 1 or 3 adds the left arrow; 2 or 3 adds the right one.
                if (threatLevel == 3 || threatLevel == 1) {
                    world.drawTiledImage(gfx, x - viewX + frameWidth / 2 - 7 - 10, y - viewY - 14, 10, 11, 0, world.leftRightImg);
                }
                if (threatLevel == 3 || threatLevel == 2) {
                    world.drawTiledImage(gfx, x - viewX + frameWidth / 2 - 7 + 13, y - viewY - 14, 10, 11, 1, world.leftRightImg);
                }
            }
        }
        switch (state) {
            case 2: // flying
                // type / 8 picks column 1 of the shadow sheet for type 8 and column 0 for types 0
                // to 7.
                world.drawTiledImage(gfx, x - viewX + frameWidth / 2 - 9, y - viewY + frameHeight - 8, 18, 12, type / 8, world.shadowImg);
                // The ufo image is centred over the sprite by half the width difference, and only
                // the top part of the middle sprite column is drawn above it.
                gfx.drawImage(world.ufoImages[facing], x - viewX - (world.ufoImages[facing].getWidth() - frameWidth >> 1), y - viewY + frameHeight - 27, 0);
                if (type != 8) {
                    world.drawClippedImage(gfx, x - viewX, y - viewY, frameWidth, 0, frameWidth, frameHeight - 27 + 4, world.frameImages[type][facing]);
                } else if (facing != 0 && facing != 2) {
                    if (facing == 1) {
                        world.drawClippedImage(gfx, x - viewX - 4, y - viewY + 10, frameWidth, 0, frameWidth, 27, world.frameImages[type][facing]);
                    } else {
                        world.drawClippedImage(gfx, x - viewX + 4, y - viewY + 10, frameWidth, 0, frameWidth, 27, world.frameImages[type][facing]);
                    }
                } else {
                    world.drawClippedImage(gfx, x - viewX + 1, y - viewY + 10, frameWidth, 0, frameWidth, 27, world.frameImages[type][facing]);
                }
                break;
            case 3: // hiding
                world.drawTiledImage(gfx, x - viewX + frameWidth / 2 - 9, y - viewY + frameHeight - 8, 18, 12, type / 8, world.shadowImg);
                // Hiding draws the eye overlay, then two dots on even frameIndex or two dashes on
                // odd, so the eyes blink as updateState cycles frameIndex from 0 to 2.
                gfx.drawImage(world.eyeImg, x - viewX, y - viewY, 0);
                gfx.setColor(0x55000000);
                if (frameIndex % 2 == 0) {
                    gfx.fillRect(x - viewX + 6, y - viewY + 13, 3, 3);
                    gfx.fillRect(x - viewX + 18, y - viewY + 13, 3, 3);
                    break;
                }
                gfx.drawLine(x - viewX + 5, y - viewY + 14, x - viewX + 10, y - viewY + 14);
                gfx.drawLine(x - viewX + 17, y - viewY + 14, x - viewX + 22, y - viewY + 14);
                break;
            case 4: // dying
                // The offset is (frame - 6) * 5 pixels upwards. After monster contact frame starts
                // at 6, so the image starts at offset 0; after hiding frame starts at 0, so it
                // starts lower. The dieImg column is frameIndex.
                world.drawTiledImage(gfx, x - viewX + 3, y - viewY - (frame - 6) * 5, 18, 33, frameIndex, world.dieImg);
                break;
            case 6: // occurring
                if (type >= 4 && type <= 7) {
                    // Monsters grow in: the height frame << 2 adds 4 pixels per tick over the 8
                    // ticks that state 6 lasts.
                    world.drawTiledImage(gfx, x - viewX, y - viewY, frameWidth, frame << 2, 1, world.frameImages[type][facing]);
                    break;
                }
                world.drawTiledImage(gfx, x - viewX + frameWidth / 2 - 9, y - viewY + frameHeight - 8, 18, 12, type / 8, world.shadowImg);
                // Others spin through the facings (frame + 2) % 4, starting at 2, the facing reset
                // sets.
                world.drawTiledImage(gfx, x - viewX, y - viewY, frameWidth, frameHeight, 1, world.frameImages[type][(frame + 2) % 4]);
                break;
            // State 1 draws the body raised 2 pixels, then an owl body and a 4-pixel leg strip
            // whose column is frameIndex, which state 1 keeps at 0 or 1.
            case 1:
                world.drawTiledImage(gfx, x - viewX + frameWidth / 2 - 9, y - viewY + frameHeight - 8, 18, 12, type / 8, world.shadowImg);
                if (type != 8) {
                    world.drawTiledImage(gfx, x - viewX, y - viewY - 2, frameWidth, frameHeight, 1, world.frameImages[type][facing]);
                } else if (facing != 0 && facing != 2) {
                    if (facing == 1) {
                        world.drawTiledImage(gfx, x - viewX + 2 - 4, y - viewY - 2 + 10, frameWidth, frameHeight, 1, world.frameImages[type][facing]);
                    } else {
                        world.drawTiledImage(gfx, x - viewX + 2 + 4, y - viewY - 2 + 10, frameWidth, frameHeight, 1, world.frameImages[type][facing]);
                    }
                } else {
                    world.drawTiledImage(gfx, x - viewX + 2, y - viewY - 2 + 10, frameWidth, frameHeight, 1, world.frameImages[type][facing]);
                }
                gfx.drawImage(world.owlImages[facing], x - viewX - (world.owlImages[facing].getWidth() - frameWidth >> 1), y - viewY + frameHeight - 23, 0);
                world.drawTiledImage(gfx, x - viewX - (world.owlLegImages[facing].getWidth() / 2 - frameWidth >> 1), y - viewY + frameHeight - 4,
                        world.owlLegImages[facing].getWidth() / 2, 4, frameIndex, world.owlLegImages[facing]);
                break;
            case 0:
            case 5:
                // Type 5 is drawn without a shadow.
                if (type != 5) {
                    world.drawTiledImage(gfx, x - viewX + frameWidth / 2 - 9, y - viewY + frameHeight - 8, 18, 12, type / 8, world.shadowImg);
                }
                world.drawTiledImage(gfx, x - viewX, y - viewY, frameWidth, frameHeight, frameOrder[moveState][frameIndex], world.frameImages[type][facing]);
        }
    }
    public final void update() {
        // Bombs advance first, even for an inactive actor, so they outlive their owner; slots in
        // state 1 are skipped here.
        for (int idx = 0; idx < maxAmmo; idx++) {
            if (shots[idx].inUse && shots[idx].state != 1) {
                shots[idx].update();
            }
        }
        if (!active) {
            // Monsters, and same-side helpers other than the player, respawn 51 ticks after going
            // inactive and then blink for 30 ticks. The player and opponents stay inactive.
            if ((type >= 4 && type <= 7) || (index != 0 && playerSide)) {
                frame++;
                if (frame > 50) {
                    frame = 0;
                    reset();
                    hurtTimer = 30;
                }
            }
            return;
        }
        // Monsters walk in bursts. Once idling starts, the first tick picks a random direction,
        // and after 8 ticks they stop and wait for the next random start. They have no goals.
        if (type >= 4 && type <= 7) {
            if (state != 4 && state != 6) {
                if (idling) {
                    if (pauseTimer == 0) {
                        setDirection((byte) world.randomRange(0, 3));
                    }
                    pauseTimer++;
                    if (pauseTimer == 8) {
                        idling = false;
                        setDirection((byte) -1);
                        offsetX = 0;
                        offsetY = 0;
                        pauseTimer = 0;
                    }
                } else if (world.randomRange(0, 5) == 0) {
                    idling = true;
                }
            }
            updateState();
            return;
        }
        if (index == 0) {
            // hazards in the columns off screen to the left and right
            int dist = tileX - (x - world.cameraX + boxX + 12 - 12) / world.tileW;
            threatLevel = 0;
            for (int col = 0; col < dist; col++) {
                if (isHazardTile(col * world.tileW, tileY * world.tileH)) {
                    threatLevel = 1;
                }
            }
            for (int col = dist + 9; col < BombCanvas.mapCols; col++) {
                if (isHazardTile(col * world.tileW, tileY * world.tileH)) {
                    if (threatLevel == 1) {
                        threatLevel = 3;
                        continue;
                    }
                    threatLevel = 2;
                }
            }
            // Input is ignored while dying, jumping or appearing.
            if (state != 4 && state != 5 && state != 6) {
                if (aiMode != 2) {
                    // Mode 1 tries to drop a bomb every tick until modeTimer reaches 0.
                    if (aiMode == 1) {
                        fire(false);
                        modeTimer--;
                        if (modeTimer == 0) {
                            aiMode = 0;
                        }
                    }
                    // needsRedirect reads the held flags, while keyUp and the like are one-press
                    // flags cleared as they are used. Only one direction is taken per tick.
                    if (needsRedirect) {
                        needsRedirect = false;
                        if (world.upHeld == 1) {
                            setDirection((byte) 0);
                        } else if (world.downHeld == 1) {
                            setDirection((byte) 2);
                        } else if (world.leftHeld == 1) {
                            setDirection((byte) 3);
                        } else if (world.rightHeld == 1) {
                            setDirection((byte) 1);
                        } else {
                            setDirection((byte) -1);
                        }
                    } else if (world.keyUp == 1) {
                        world.keyUp = 0;
                        setDirection((byte) 0);
                    } else if (world.keyDown == 1) {
                        world.keyDown = 0;
                        setDirection((byte) 2);
                    } else if (world.keyLeft == 1) {
                        world.keyLeft = 0;
                        setDirection((byte) 3);
                    } else if (world.keyRight == 1) {
                        world.keyRight = 0;
                        setDirection((byte) 1);
                    }
                } else {
                    // Mode 2 maps each key to the opposite direction. When it ends, needsRedirect
                    // is set so the held keys are read the normal way again.
                    if (needsRedirect) {
                        needsRedirect = false;
                        if (world.upHeld == 1) {
                            setDirection((byte) 2);
                        } else if (world.downHeld == 1) {
                            setDirection((byte) 0);
                        } else if (world.leftHeld == 1) {
                            setDirection((byte) 1);
                        } else if (world.rightHeld == 1) {
                            setDirection((byte) 3);
                        } else {
                            setDirection((byte) -1);
                        }
                    } else if (world.keyUp == 1) {
                        world.keyUp = 0;
                        setDirection((byte) 2);
                    } else if (world.keyDown == 1) {
                        world.keyDown = 0;
                        setDirection((byte) 0);
                    } else if (world.keyLeft == 1) {
                        world.keyLeft = 0;
                        setDirection((byte) 1);
                    } else if (world.keyRight == 1) {
                        world.keyRight = 0;
                        setDirection((byte) 3);
                    }
                    modeTimer--;
                    if (modeTimer == 0) {
                        aiMode = 0;
                        needsRedirect = true;
                    }
                }
                // While hiding the player cannot drop bombs; key1 spends one coin to get out, and
                // the count is saved at once.
                if (state != 3) {
                    if (world.keySelect == 1) {
                        fire(false);
                    } else if (world.key3 == 1) {
                        if (shotIndex != -1) {
                            shots[shotIndex].expand();
                            shotIndex = -1;
                        } else if (ammoStock > 0) {
                            fire(true);
                        }
                    }
                } else if (world.key1 == 1 && gold > 0) {
                    gold--;
                    if (index == 0) {
                        BombCanvas.coinCount = gold;
                        world.saveRecords();
                    }
                    // A short blink follows the rescue, and hitByBlast ignores the player until it
                    // ends.
                    hurtTimer = 5;
                    frame = 0;
                    state = 0;
                    frameIndex = 0;
                    frameWidth = world.frameImages[type][0].getWidth() / 3;
                    frameHeight = world.frameImages[type][0].getHeight();
                    // These shifts undo the ones in hitByBlast. x and boxX move by opposite amounts,
                    // so x + boxX stays put while the sprite size goes back.
                    x += 13 - frameWidth / 2;
                    boxX -= 13 - frameWidth / 2;
                    y += 40 - frameHeight;
                    boxY -= 40 - frameHeight;
                    moveSpeed = savedSpeed;
                    needsRedirect = true;
                }
            }
        } else if (state != 4 && state != 5 && state != 6) {
            // AI branch for every non-player actor outside states 4, 5 and 6.
            Npc me = this;
            // frame reaches 5 once per hiding spell, so an AI with coins leaves after five ticks.
            // The steps match the player's rescue and also clear the goals.
            if (me.state == 3 && me.frame == 5 && me.gold != 0) {
                me.gold--;
                me.frame = 0;
                me.state = 0;
                me.frameIndex = 0;
                me.frameWidth = me.world.frameImages[me.type][0].getWidth() / 3;
                me.frameHeight = me.world.frameImages[me.type][0].getHeight();
                me.x += 13 - me.frameWidth / 2;
                me.boxX -= 13 - me.frameWidth / 2;
                me.y += 40 - me.frameHeight;
                me.boxY -= 40 - me.frameHeight;
                me.moveSpeed = me.savedSpeed;
                me.needsRedirect = true;
                me.currentGoal = 0;
                me.lastGoal = 0;
            }
            // Re-applies the current direction so the offsets use the new moveSpeed, or stops the
            // actor.
            if (me.needsRedirect) {
                me.needsRedirect = false;
                if (me.moveState == 1) {
                    me.setDirection(me.facing);
                } else {
                    me.setDirection((byte) -1);
                }
            }
            chooseGoal:
            {
                // A new goal is chosen only when the last one is done, and targetMode is checked
                // first. Mode 1 or 2 tries goal 8 towards a hiding actor. Mode 3 tries goals 1, 2
                // and 9 when the actor is neither flying nor hiding. Flying actors then try 1, 2
                // and 7, and others fall into the priority loop.
                if (me.currentGoal == 0) {
                    me.updateTargets(4);
                    Npc me2 = me;
                    for (int idx = 0; idx < me2.goalEnabled.length; idx++) {
                        me2.goalEnabled[idx] = true;
                    }
                    switch (me2.targetMode) {
                        case 1:
                        case 2:
                            if (me2.tryAction(8)) {
                                me2.currentGoal = 8;
                                break chooseGoal;
                            }
                            break;
                        case 3:
                            if (me2.state != 2 && me2.state != 3) {
                                if (!me2.items.isEmpty() && me2.tryAction(1)) {
                                    me2.currentGoal = 1;
                                    break chooseGoal;
                                }
                                if (!me2.items.isEmpty() && me2.tryAction(2)) {
                                    me2.currentGoal = 2;
                                    break chooseGoal;
                                }
                                if (me2.tryAction(9)) {
                                    me2.currentGoal = 9;
                                    break chooseGoal;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (me2.state == 2) {
                        if (!me2.items.isEmpty() && me2.tryAction(1)) {
                            me2.currentGoal = 1;
                        } else if (!me2.items.isEmpty() && me2.tryAction(2)) {
                            me2.currentGoal = 2;
                        } else if (me2.tryAction(7)) {
                            me2.currentGoal = 7;
                        }
                    } else if (me2.state != 3) {
                        // Loop order: goal 1 walks out of bomb lines and goal 2 waits, both only
                        // when not engaged and bombs are near. Then goal 3 fetches a pickup, goal
                        // 5 drops a bomb right after goal 4, goal 4 goes next to a threats tile,
                        // and goal 6 wanders. A failing step clears its flag and the loop runs
                        // again.
                        while (me2.currentGoal == 0) {
                            if (me2.goalEnabled[0] && !me2.engaged) {
                                if (!me2.items.isEmpty()) {
                                    if (me2.tryAction(1)) {
                                        me2.currentGoal = 1;
                                        continue;
                                    }
                                    me2.goalEnabled[0] = false;
                                    continue;
                                }
                                me2.goalEnabled[0] = false;
                                continue;
                            }
                            if (me2.goalEnabled[1] && !me2.engaged) {
                                if (!me2.items.isEmpty()) {
                                    if (me2.tryAction(2)) {
                                        me2.currentGoal = 2;
                                        continue;
                                    }
                                    me2.goalEnabled[1] = false;
                                    continue;
                                }
                                me2.goalEnabled[1] = false;
                                continue;
                            }
                            if (me2.goalEnabled[2] && !me2.targets.isEmpty()) {
                                if (me2.tryAction(3)) {
                                    me2.currentGoal = 3;
                                    continue;
                                }
                                me2.goalEnabled[2] = false;
                                continue;
                            }
                            if (me2.goalEnabled[3] && me2.lastGoal == 4) {
                                if (me2.tryAction(5)) {
                                    me2.currentGoal = 5;
                                    continue;
                                }
                                me2.goalEnabled[3] = false;
                                continue;
                            }
                            if (me2.goalEnabled[4]) {
                                if (!me2.threats.isEmpty()) {
                                    if (me2.tryAction(4)) {
                                        me2.currentGoal = 4;
                                        continue;
                                    }
                                    me2.goalEnabled[4] = false;
                                    continue;
                                }
                                // With no threats left the actor stops being engaged, which lets
                                // goals 1 and 2 be tried at the next choice.
                                me2.goalEnabled[4] = false;
                                me2.engaged = false;
                                continue;
                            }
                            if (me2.goalEnabled[5] && me2.tryAction(6)) {
                                me2.currentGoal = 6;
                            }
                        }
                    }
                }
            }
            // Path goals follow path until it is empty, then record lastGoal and reset currentGoal
            // to 0 so a new choice happens on the next tick.
            switch (me.currentGoal) {
                case 1:
                    if (!me.path.isEmpty()) {
                        me.followPath();
                        break;
                    }
                    me.lastGoal = me.currentGoal;
                    me.currentGoal = 0;
                    break;
                case 2: // wait for nearby bombs to go off
                    me.cooldown--;
                    if (me.cooldown <= 0) {
                        me.lastGoal = me.currentGoal;
                        me.currentGoal = 0;
                    }

                    // Near an opponent the wait is cut short whenever cooldown is a multiple of 5,
                    // so a new goal is chosen.
                    if (me.targetMode == 3 && me.cooldown % 5 == 0) {
                        me.lastGoal = me.currentGoal;
                        me.currentGoal = 0;
                    }

                    break;
                case 3:
                    if (!me.path.isEmpty()) {
                        me.followPath();
                        break;
                    }
                    me.lastGoal = me.currentGoal;
                    me.currentGoal = 0;
                    break;
                case 4:
                    if (!me.path.isEmpty()) {
                        me.followPath();
                        break;
                    }
                    me.lastGoal = me.currentGoal;
                    me.currentGoal = 0;
                    break;
                case 5: // drop a bomb
                    me.fire(false);
                    me.lastGoal = me.currentGoal;
                    me.currentGoal = 0;
                    break;
                case 6:
                    if (!me.path.isEmpty()) {
                        me.followPath();
                        break;
                    }
                    me.lastGoal = me.currentGoal;
                    me.currentGoal = 0;
                    break;
                case 7:
                case 9:
                    if (!me.path.isEmpty()) {
                        me.followPath();
                        break;
                    }
                    // Goals 7 and 9 end with a bomb on arrival.
                    me.fire(false);
                    me.lastGoal = me.currentGoal;
                    me.currentGoal = 0;
                    break;
                case 8:
                    // Goal 8 follows its path only while the target is still hiding.
                    if (!me.path.isEmpty() && me.world.actors[me.targetIndex].state == 3) {
                        me.followPath();
                        break;
                    }
                    me.lastGoal = me.currentGoal;
                    me.currentGoal = 0;
                    break;

            }
        }
        // Movement, pickups and contact then run for the player and the AI alike.
        updateState();
    }
    private void updateState() {
        int newX = 0;
        int newY = 0;
        // Filled only on the first dying tick; it then takes the place of candidates.
        Vector pickedPowerups = new Vector();
        switch (state) {
            // No break: state 0 counts hurtTimer down and then moves like state 2.
            case 0: // ready
                if (hurtTimer != 0) {
                    // Decrements, then clamps, so the timer never goes below 0.
                    hurtTimer = --hurtTimer <= 0 ? 0 : hurtTimer;
                }
            case 2: // flying
                switch (moveState) {
                    case 1: { // moving
                        // tryMove returns true when it has already placed the actor against or
                        // around a wall; otherwise the whole offset is applied.
                        if (!tryMove(boxX, boxY, 23, 23)) {
                            moveBy(offsetX, offsetY);
                        }
                        if (frameIndex < frameOrder[moveState].length - 1) {
                            frameIndex++;
                        } else {
                            frameIndex = 0;
                        }
                        break;
                    }
                }
                break;
            case 1:
                switch (moveState) {
                    case 1:
                        if (!tryMove(boxX, boxY, 23, 23)) {
                            moveBy(offsetX, offsetY);
                        }
                        // State 1 cycles only frameIndex 0 and 1, the two leg frames paint draws.
                        frameIndex = ++frameIndex > 1 ? 0 : frameIndex;
                        break;
                }
                break;
            case 3: // hiding
                // After 51 hiding ticks the actor dies. frameIndex cycles 0 to 2 for the blinking
                // eyes.
                frame++;
                if (frame > 50) {
                    frame = 0;
                    frameIndex = 0;
                    state = 4;
                }
                frameIndex = ++frameIndex > 2 ? 0 : frameIndex;
                break;
            case 4: // dying
                // On the first dying tick, the codes in pickedItems are handed to random free
                // tiles. candidates is rebuilt from every non-blocking tile, and one tile per
                // remembered code is drawn without repeats, stopping at the first 0 entry. The
                // picked tiles stay in candidates and dropPending[index] is set to 1.
                if (pickedItems[0] != 0 && candidates.isEmpty()) {
                    for (int col = 0; col < BombCanvas.mapCols; col++) {
                        for (int row = 0; row < BombCanvas.mapRows; row++) {
                            QuadNode node = new QuadNode(col, row);
                            if ((BombCanvas.mapTiles[row][col] & 0x80000000) == 0) {
                                candidates.addElement(node);
                            }
                        }
                    }
                    // For example, pickedItems 35, 40, 0, 0, 0 picks two tiles. candidates loses
                    // each pick, so no tile is chosen twice.
                    for (int idx = 0; idx < pickedItems.length && pickedItems[idx] != 0; idx++) {
                        int candidateIndex = world.randomRange(0, candidates.size() - 1);
                        pickedPowerups.addElement(candidates.elementAt(candidateIndex));
                        candidates.removeElementAt(candidateIndex);
                    }
                    candidates.removeAllElements();
                    candidates = pickedPowerups;
                    world.dropPending[index] = 1;
                }
                frame++;
                frameIndex = ++frameIndex > 2 ? 0 : frameIndex;
                // Death takes 6 ticks from either start: frame 0 after hiding reaches 6, and frame
                // 6 after monster contact reaches 12.
                if (frame % 6 == 0) {
                    active = false;
                    candidates.removeAllElements();
                    frame = 0;
                    // A waiting remote bomb is set off when its owner dies.
                    if (shotIndex != -1) {
                        shots[shotIndex].expand();
                        shotIndex = -1;
                    }
                    // For the player every bomb in use is cleared, and those in state 1 are also
                    // taken out of BombCanvas.effects.
                    if (index == 0) {
                        for (int idx = 0; idx < maxAmmo; idx++) {
                            if (shots[idx].inUse) {
                                if (shots[idx].state == 1) {
                                    BombCanvas.effects.removeElement(shots[idx]);
                                }
                                shots[idx].clearBlast(false);
                            }
                        }
                    }
                    // Only opponents of types 0 to 3 and 8 lower pendingCount.
                    if (!playerSide && (type < 4 || type == 8)) {
                        world.pendingCount--;
                    }
                }
                break;
            case 5: // jumping
                frame++;
                y += 2;
                // A jump falls 2 pixels a tick until frame passes 2: 3 ticks from state 1, where
                // hitByBlast lowered boxY by 6, and 6 from state 2, where it lowered boxY by 12 and
                // set frame to -3. Either way y + boxY ends where it started.
                if (frame > 2) {
                    state = 0;
                    frame = 0;
                }
                break;
            case 6: // occurring
                frame++;
                // Appearing lasts 8 ticks, the same count paint uses to grow monsters.
                if (frame >= 8) {
                    frame = 0;
                    state = 0;
                }
                break;
        }
        // The tile position is refreshed after every move, so the pickup test reads the tile now
        // under the actor.
        updateTilePosition();
        int tileItem = BombCanvas.extractBits(17, 24, BombCanvas.mapTiles[tileY][tileX]);
        // Monsters never pick up, and hiding, flying, dying and appearing actors skip the tile
        // too. applyItem runs for whatever code is under the actor, including codes outside 34 to
        // 42.
        if (type < 4 || type > 7) {
            if (state != 2 && state != 3 && state != 4 && state != 6) {
                // Codes 34 to 42 are picked up. The tile keeps only its low byte, and the code
                // goes into the 5-entry ring pickedItems, to be dropped again on death. Code 37
                // adds nothing to the score.
                if (tileItem >= 34 && tileItem <= 42) {
                    BombCanvas.mapTiles[tileY][tileX] &= 255;
                    if (index == 0 && tileItem != 37) {
                        world.score += 20;
                    }
                    pickedItems[pickedIndex] = tileItem;
                    pickedIndex = ++pickedIndex >= pickedItems.length ? 0 : pickedIndex;
                }
                world.applyItem(this, tileItem);
            }
        }
        Npc other;
        if (state == 3) {
            for (int idx = 0; idx < world.actors.length; idx++) {
                other = world.actors[idx];
                // This runs only in state 3. An overlapping actor of the same side frees this one;
                // an opponent ends it with state 4. If that opponent is index 0 the score gains 50
                // when this actor is a monster. Otherwise it is 100 per block of 3 levels: 100 for
                // levels 0 to 2, 200 for 3 to 5.
                if (idx == index || !other.active || other.state == 3 || other.state == 4 || !overlaps(other)) {
                    continue;
                }
                // The shifts reverse those hitByBlast applied, so the box keeps its place while
                // the sprite returns to its normal size.
                if (other.playerSide == playerSide) {
                    frame = 0;
                    state = 0;
                    frameIndex = 0;
                    frameWidth = world.frameImages[type][0].getWidth() / 3;
                    frameHeight = world.frameImages[type][0].getHeight();
                    x += 13 - frameWidth / 2;
                    boxX -= 13 - frameWidth / 2;
                    y += 40 - frameHeight;
                    boxY -= 40 - frameHeight;
                    moveSpeed = savedSpeed;
                    needsRedirect = true;
                    currentGoal = 0;
                    lastGoal = 0;
                    continue;
                }
                // Score changes only when the opponent touching is index 0. For example,
                // levelIndex 4 gives 100 * (4 / 3 + 1) = 200.
                if (other.index == 0 && type >= 4 && type <= 7) {
                    world.score += 50;
                } else if (other.index == 0) {
                    world.score += 100 * (world.levelIndex / 3 + 1);
                }
                state = 4;
                frameIndex = 0;
                frame = 0;
            }
        } else if (playerSide && state != 4 && state != 6 && hurtTimer == 0) {
            for (int idx = 0; idx < world.actors.length; idx++) {
                other = world.actors[idx];
                if (idx == index || other.type < 4 || other.type > 7 || !other.active || other.state == 3 || other.state == 4 || other.state == 6 || other.hurtTimer != 0 || !overlaps(other)) {
                    continue;
                }
                state = 4;
                frameIndex = 0;
                frame = 6;
            }
        }
    }
    /**
     * Returns true when the goal can start, leaving its plan in path, cooldown or engaged. A goal
     * number with no case, such as 0, returns false.
     */
    private boolean tryAction(int goal) {
        switch (goal) {
            case 1: // reach the first reachable free tile
                // Tries candidates in ring order and stops at the first one findPath reaches.
                // findPath gives up after 20 expanded tiles, so far tiles fail.
                for (int idx = 0; idx < candidates.size(); idx++) {
                    if (findPath(tileX, tileY, ((QuadNode) candidates.elementAt(idx)).col, ((QuadNode) candidates.elementAt(idx)).row)) {
                        break;
                    }
                }
                if (!path.isEmpty()) {
                    return true;
                }
                break;
            case 2: // wait for bomb detonation
                // The wait is the longest among nearby bombs, 30 - tick + 4 for each, with the
                // owner and slot read from the tile. For example, ticks 10 and 20 give 24 and 14,
                // so cooldown is 24. It returns true even when items is empty, leaving cooldown as
                // it was.
                for (int idx = 0; idx < items.size(); idx++) {
                    int col = ((QuadNode) items.elementAt(idx)).col;
                    int row = ((QuadNode) items.elementAt(idx)).row;
                    if (idx == 0) {
                        cooldown = 30 - world.actors[BombCanvas.extractBits(6, 10, BombCanvas.mapTiles[row][col])].shots[BombCanvas.extractBits(11, 16, BombCanvas.mapTiles[row][col])].tick + 4;
                        continue;
                    }
                    if (cooldown < 30 - world.actors[BombCanvas.extractBits(6, 10, BombCanvas.mapTiles[row][col])].shots[BombCanvas.extractBits(11, 16, BombCanvas.mapTiles[row][col])].tick + 4) {
                        cooldown = 30 - world.actors[BombCanvas.extractBits(6, 10, BombCanvas.mapTiles[row][col])].shots[BombCanvas.extractBits(11, 16, BombCanvas.mapTiles[row][col])].tick + 4;
                    }
                }
                return true;
            case 3:
                // targets is in ring order, so its first entry is one of the nearest pickups.
                findPath(tileX, tileY, ((QuadNode) targets.firstElement()).col, ((QuadNode) targets.firstElement()).row);
                if (!path.isEmpty()) {
                    return true;
                }
                break;
            case 4:
                // Engages only with at least one bomb left and fewer than three out. For example,
                // maxAmmo 3 and ammo 1 means two out, so it goes ahead.
                if (maxAmmo - ammo < 3 && ammo != 0) {
                    for (int idx = 0; idx < threats.size(); idx++) {
                        if (findPath(tileX, tileY, ((QuadNode) threats.elementAt(idx)).col, ((QuadNode) threats.elementAt(idx)).row)) {
                            engaged = true;
                            return true;
                        }
                    }
                }
                engaged = false;
                break;
            case 6:
                if (!engaged) {
                    if (items.isEmpty()) {
                        // Wandering is tried only when not engaged and no bomb is near. It starts
                        // from the outermost ring, so the actor moves as far as it can.
                        for (int idx = candidates.size() - 1; idx >= 0; idx--) {
                            if (findPath(tileX, tileY, ((QuadNode) candidates.elementAt(idx)).col, ((QuadNode) candidates.elementAt(idx)).row)) {
                                return true;
                            }
                        }
                    }
                    break;
                }
                break;
            case 5:
                // Rebuilt from the current tile, so the escape check sees the tiles around where
                // the bomb will go.
                updateTargets(4);
                // A bomb is dropped only if some reachable safe tile lies off the actor's own row
                // and column. The path is discarded because the next choice plans the escape
                // itself. If no such tile exists, the first threats tile, if any is left, is
                // dropped so the next choice tries another.
                for (int idx = 0; idx < candidates.size(); idx++) {
                    if (((QuadNode) candidates.elementAt(idx)).col == tileX || ((QuadNode) candidates.elementAt(idx)).row == tileY) {
                        continue;
                    }
                    if (findPath(tileX, tileY, ((QuadNode) candidates.elementAt(idx)).col, ((QuadNode) candidates.elementAt(idx)).row)) {
                        path.removeAllElements();
                        return true;
                    }
                }
                if (!threats.isEmpty()) {
                    threats.removeElementAt(0);
                }
                engaged = false;
                break;
            case 7:
                // Flying actors head to the actor chosen in hideIndex.
                if (findPath(tileX, tileY, world.actors[hideIndex].tileX, world.actors[hideIndex].tileY)) {
                    return true;
                }
                break;
            case 8:
                if (findPath(tileX, tileY, world.actors[targetIndex].tileX, world.actors[targetIndex].tileY)) {
                    return true;
                }
                break;
            case 9:
                // Goals 8 and 9 both walk to targetIndex; they differ only in what update does on
                // arrival.
                if (findPath(tileX, tileY, world.actors[targetIndex].tileX, world.actors[targetIndex].tileY)) {
                    return true;
                }
                break;
        }
        return false;
    }
    private void updateTargets(int range) {
        candidates.removeAllElements();
        targets.removeAllElements();
        items.removeAllElements();
        threats.removeAllElements();
        // where is the other actor?
        targetMode = 0;
        targetIndex = 0;
        if (playerSide) {
            // Friendly actors look at the opponents, which sit right after them in actors from
            // index + 1. The last one within 4 tiles on both axes wins.
            for (int idx = 0; idx < world.opponentCount; idx++) {
                if (!world.actors[index + 1 + idx].active || Math.abs(world.actors[index + 1 + idx].tileX - tileX) > 4 || Math.abs(world.actors[index + 1 + idx].tileY - tileY) > 4) {
                    continue;
                }
                targetMode = 3;
                targetIndex = index + 1 + idx;
            }
        } else {
            // Opponents look at the friendly slots, the first actorCount - opponentCount -
            // monsterCount entries.
            for (int idx = 0; idx < world.actorCount - world.opponentCount - world.monsterCount; idx++) {
                if (!world.actors[idx].active || Math.abs(world.actors[idx].tileX - tileX) > 4 || Math.abs(world.actors[idx].tileY - tileY) > 4) {
                    continue;
                }
                targetMode = 3;
                targetIndex = idx;
            }
        }
        if (playerSide) {
            if (world.actors[0].state == 3) {
                targetMode = 2;
                targetIndex = 0;
            }
        } else if (world.opponentCount == 2) {
            // With two opponents, one whose left neighbour is friendly is the first, so its
            // partner is index + 1; otherwise the partner is index - 1.
            if (world.actors[index - 1].playerSide) {
                if (world.actors[index + 1].state == 3) {
                    targetMode = 2;
                    targetIndex = index + 1;
                }
            } else if (world.actors[index - 1].state == 3) {
                targetMode = 2;
                targetIndex = index - 1;
            }
        }
        // A hiding opponent outranks a hiding teammate, which outranks a nearby opponent, because
        // each later check overwrites targetMode.
        if (playerSide) {
            if (world.opponentCount == 2) {
                if (world.actors[index + 1].state == 3) {
                    targetMode = 1;
                    targetIndex = index + 1;
                } else if (world.actors[index + 2].state == 3) {
                    targetMode = 1;
                    targetIndex = index + 2;
                }
            } else if (world.actors[index + 1].state == 3) {
                targetMode = 1;
                targetIndex = index + 1;
            }
        } else if (world.actors[0].state == 3) {
            targetMode = 1;
            targetIndex = 0;
        }
        if (state != 3) {
            // Builds rings around the actor. Ring 0 is its own tile, and ring r adds two columns
            // of 2r + 1 tiles and two row pieces of 2r - 1, 8r tiles in all. Rings 0 to 3 cover a
            // 7 by 7 square of 49 tiles. For example, ring 1 is three tiles each in columns tileX
            // - 1 and tileX + 1, plus the tiles just above and below.
            for (int idx = 0; idx < 4; idx++) {
                if (idx == 0) {
                    addCandidate(tileX, tileY);
                    continue;
                }
                int j;
                for (j = 0; j < 1 + (idx << 1); j++) {
                    addCandidate(tileX - idx, tileY - idx + j);
                    addCandidate(tileX + idx, tileY - idx + j);
                }
                for (j = 0; j < 1 + (idx - 1 << 1); j++) {
                    addCandidate(tileX - idx + 1 + j, tileY - idx);
                    addCandidate(tileX - idx + 1 + j, tileY + idx);
                }
            }
            int col;
            int row;
            // threats are free candidates with a neighbour that has both 0x80000000 and 0x20000000
            // set; flying actors collect none.
            if (state != 2) {
                for (int idx = 0; idx < candidates.size(); idx++) {
                    col = ((QuadNode) candidates.elementAt(idx)).col;
                    row = ((QuadNode) candidates.elementAt(idx)).row;
                    if (row - 1 >= 0 && (BombCanvas.mapTiles[row - 1][col] & 0x80000000) != 0 && (BombCanvas.mapTiles[row - 1][col] & 0x20000000) != 0) {
                        threats.addElement(candidates.elementAt(idx));
                        continue;
                    }
                    if (col + 1 < BombCanvas.mapCols && (BombCanvas.mapTiles[row][col + 1] & 0x80000000) != 0 && (BombCanvas.mapTiles[row][col + 1] & 0x20000000) != 0) {
                        threats.addElement(candidates.elementAt(idx));
                        continue;
                    }
                    if (row + 1 < BombCanvas.mapRows && (BombCanvas.mapTiles[row + 1][col] & 0x80000000) != 0 && (BombCanvas.mapTiles[row + 1][col] & 0x20000000) != 0) {
                        threats.addElement(candidates.elementAt(idx));
                        continue;
                    }
                    if (col - 1 >= 0 && (BombCanvas.mapTiles[row][col - 1] & 0x80000000) != 0 && (BombCanvas.mapTiles[row][col - 1] & 0x20000000) != 0) {
                        threats.addElement(candidates.elementAt(idx));
                    }
                }
                for (int idx = 0; idx < threats.size(); idx++) {
                    col = ((QuadNode) threats.elementAt(idx)).col;
                    row = ((QuadNode) threats.elementAt(idx)).row;
                    // drop tiles that are closed in on every side
                    if ((row - 1 < 0 || (BombCanvas.mapTiles[row - 1][col] & 0x80000000) != 0) && (col + 1 >= BombCanvas.mapCols || (BombCanvas.mapTiles[row][col + 1] & 0x80000000) != 0) && (row + 1 >= BombCanvas.mapRows || (BombCanvas.mapTiles[row + 1][col] & 0x80000000) != 0) && (col - 1 < 0 || (BombCanvas.mapTiles[row][col - 1] & 0x80000000) != 0)) {
                        threats.removeElementAt(idx);
                        // The index steps back after a removal so the next entry is not skipped.
                        idx--;
                    }
                }
            }
            // Each candidate in the same row or column as a bomb in items, and within that bomb's
            // range, is removed; walls between them are not checked. For example, range 2 at (5,
            // 5) removes columns 3 to 7 of row 5 and rows 3 to 7 of column 5.
            for (int idx = 0; idx < items.size(); idx++) {
                col = ((QuadNode) items.elementAt(idx)).col;
                row = ((QuadNode) items.elementAt(idx)).row;
                for (int j = 0; j < candidates.size(); j++) {
                    int col2 = ((QuadNode) candidates.elementAt(j)).col;
                    int row2 = ((QuadNode) candidates.elementAt(j)).row;
                    if (col2 == col && Math.abs(row2 - row) <= world.actors[BombCanvas.extractBits(6, 10, BombCanvas.mapTiles[row][col])].shots[BombCanvas.extractBits(11, 16, BombCanvas.mapTiles[row][col])].range || row2 == row && Math.abs(col2 - col) <= world.actors[BombCanvas.extractBits(6, 10, BombCanvas.mapTiles[row][col])].shots[BombCanvas.extractBits(11, 16, BombCanvas.mapTiles[row][col])].range) {
                        candidates.removeElementAt(j);
                        j--;
                    }
                }
            }
        }
        // While flying, the actor to head for is set. The player side goes to 2 when actor 1 is
        // active, else to 3; the other side goes to 0.
        if (state == 2) {
            if (playerSide) {
                if (world.actors[1].active) {
                    hideIndex = 2;
                } else {
                    hideIndex = 3;
                }
            } else {
                hideIndex = 0;
            }
        }
    }
    private void addCandidate(int col, int row) {
        QuadNode node = new QuadNode(col, row);
        // Off-map tiles are ignored. Flying: free tiles are candidates, blocking tiles with codes
        // 25 to 27 go to items, and blocking tiles with 0x20000000 set also become candidates,
        // since isSolid lets flying actors cross them. Walking: a blocking tile goes only to
        // items, and only when coded 25 to 27; free tiles are candidates, and also targets when
        // coded 34 to 42.
        if (col >= 0 && col < BombCanvas.mapCols && row >= 0 && row < BombCanvas.mapRows) {
            int tile;
            if (state == 2) {
                tile = BombCanvas.mapTiles[row][col];
                if ((tile & 0x80000000) == 0) {
                    candidates.addElement(node);
                    return;
                }
                if (BombCanvas.extractBits(17, 24, tile) >= 25 && BombCanvas.extractBits(17, 24, tile) <= 27) {
                    items.addElement(node);
                }
                if ((tile & 0x20000000) == 0) {
                    return;
                }
            } else {
                tile = BombCanvas.mapTiles[row][col];
                if ((tile & 0x80000000) != 0) {
                    if (BombCanvas.extractBits(17, 24, tile) >= 25 && BombCanvas.extractBits(17, 24, tile) <= 27) {
                        items.addElement(node);
                        return;
                    }
                    return;
                }
                if (BombCanvas.extractBits(17, 24, tile) >= 34 && BombCanvas.extractBits(17, 24, tile) <= 42) {
                    targets.addElement(node);
                }
            }
            candidates.addElement(node);
        }
    }
    private void followPath() {
        if (path.isEmpty()) {
            setDirection((byte) -1);
            return;
        }
        QuadNode curr;
        QuadNode prev;
        // The last element is the next tile. Only when the actor's tile reaches it is it removed
        // and a direction set towards the new last element; between tiles the current direction
        // carries on. If that tile has become blocking, the goal is dropped so a new one is
        // chosen.
        if ((curr = (QuadNode) path.lastElement()).col == tileX && curr.row == tileY) {
            path.removeElement(path.lastElement());
            if (path.isEmpty()) {
                // Arriving at the final tile stops the actor.
                setDirection((byte) -1);
                return;
            }
            if ((prev = (QuadNode) path.lastElement()).col > tileX) {
                setDirection((byte) 1);
                return;
            }
            if (prev.col < tileX) {
                setDirection((byte) 3);
                return;
            }
            if (prev.row > tileY) {
                setDirection((byte) 2);
                return;
            }
            if (prev.row < tileY) {
                setDirection((byte) 0);
                return;
            }
        } else if ((BombCanvas.mapTiles[curr.row][curr.col] & 0x80000000) != 0) {
            currentGoal = 0;
        }
    }
    private void fire(boolean special) {
        if ((BombCanvas.mapTiles[tileY][tileX] & 0x80000000) == 0 && (BombCanvas.extractBits(17, 24, BombCanvas.mapTiles[tileY][tileX]) < 34 || BombCanvas.extractBits(17, 24, BombCanvas.mapTiles[tileY][tileX]) > 42)) {
            // The first slot within maxAmmo whose inUse flag is clear is used, and the flag
            // then marks it as in use. At most maxAmmo bombs are out at once.
            for (int idx = 0; idx < maxAmmo; idx++) {
                if (shots[idx].inUse) {
                    continue;
                }
                shots[idx].inUse = true;
                ammo--;
                shots[idx].col = tileX;
                shots[idx].row = tileY;
                shots[idx].range = shotRange;
                shots[idx].remote = special;
                int kind;
                // The word packs the owner index shifted left 22 and the slot shifted left 16 over
                // a fixed base; a tile coded 11 gets a different base. Remote bombs add 0x8000000.
                if (BombCanvas.extractBits(17, 24, BombCanvas.mapTiles[tileY][tileX]) != 11) {
                    kind = 0x90001900 | index << 22 | idx << 16;
                } else {
                    kind = 0x90000B00 | index << 22 | idx << 16;
                }
                if (special) {
                    kind |= 0x8000000;
                    shotIndex = idx;
                    // Each remote bomb uses one stock, saved at once for the player.
                    ammoStock--;
                    if (index == 0) {
                        BombCanvas.gemCount = ammoStock;
                        world.saveRecords();
                    }
                }
                // The base has its top bit set, so the arithmetic shift keeps kind negative.
                shots[idx].kind = kind >> 8;
                BombCanvas.setTileBits(tileX, tileY, kind);
                return;
            }
        }
    }
    private void setDirection(byte dir) {
        // Turning resets the animation to its first frame; -1 keeps the facing but stops.
        if (facing != dir && dir != -1) {
            facing = dir;
            frameIndex = 0;
        }
        if (dir != -1) {
            moveState = 1;
        } else {
            moveState = 0;
            frameIndex = 0;
        }
        // Offsets take the current moveSpeed: speed 6 facing left gives offsetX -6.
        switch (dir) {
            case -1:
                offsetY = 0;
                offsetX = 0;
                return;
            case 0: // upward
                offsetX = 0;
                offsetY = -moveSpeed;
                return;
            case 1: // rightward
                offsetY = 0;
                offsetX = moveSpeed;
                return;
            case 2: // downward
                offsetX = 0;
                offsetY = moveSpeed;
                return;
            case 3: // leftward
                offsetY = 0;
                offsetX = -moveSpeed;
                return;
        }
    }

    // Whether the tile under a pixel position blocks movement
    private boolean isSolidAt(int px, int py) {
        int cellX = px / world.tileW;
        int cellY = py / world.tileH;
        int tile = BombCanvas.mapTiles[cellY][cellX];
        // A tile with 0x80000000 set blocks, but while flying one that also has 0x20000000 set
        // does not.
        if (state == 2) {
            if ((tile & 0x80000000) != 0 && (tile & 0x20000000) == 0) {
                return true;
            }
        } else if ((tile & 0x80000000) != 0) {
            return true;
        }
        return false;
    }
    private boolean isHazardTile(int px, int py) {
        int cellX = px / world.tileW;
        int cellY = py / world.tileH;
        // Codes 25 to 27, the codes updateTargets puts in items and tryAction reads bombs from.
        int item = BombCanvas.extractBits(17, 24, BombCanvas.mapTiles[cellY][cellX]);
        return item >= 25 && item <= 27;
    }
    private boolean overlaps(Npc other) {
        int left = x + boxX;
        int top = y + boxY;
        int otherLeft = other.x + other.boxX;
        int otherTop = other.y + other.boxY;
        // Strict comparisons: 24 by 23 boxes that only touch do not overlap. For example, lefts 0
        // and 24 give 0 + 24 > 24, which is false.
        return left + 24 > otherLeft && top + 23 > otherTop && otherLeft + 24 > left && otherTop + 23 > top;
    }
    /**
     * Runs only on blast tiles, items 28 to 33. In state 1 or 2 it drops into a short jump (state 5),
     * and boxY decreases by 6 or 12. In state 0 with no hurtTimer it enters state 3 with a 27 by
     * 40 sprite and speed 2, keeping the old speed in savedSpeed.
     */
    public final void hitByBlast() {
        int item = BombCanvas.extractBits(17, 24, BombCanvas.mapTiles[tileY][tileX]);
        if (item < 28 || item > 33) {
            return;
        }
        if (state == 1 || state == 2) {
            if (state == 2) {
                boxY -= 12;
                frameHeight -= 12;
                frame = -3;
            } else {
                boxY -= 6;
                frameHeight -= 6;
            }
            state = 5;
            moveState = 0;
            frameIndex = 0;
            moveSpeed = savedSpeed;
            // The next tick re-applies the direction with the restored speed.
            needsRedirect = true;
            return;
        }
        if (state != 0 || hurtTimer != 0) {
            return;
        }
        aiMode = 0;
        modeTimer = 0;
        frame = 0;
        state = 3;
        frameIndex = 0;
        // For example, with frameWidth 32, 13 - 16 = -3, so x gains 3 and boxX loses 3. The box
        // stays put and the 27-wide sprite is centred where the 32-wide one was. With frameHeight
        // 40, y does not move.
        x -= 13 - frameWidth / 2;
        boxX += 13 - frameWidth / 2;
        y -= 40 - frameHeight;
        boxY += 40 - frameHeight;
        frameHeight = 40;
        frameWidth = 27;
        savedSpeed = moveSpeed;
        moveSpeed = 2;
        needsRedirect = true;
        // Clears the AI's goal so it chooses again while hiding.
        currentGoal = 0;
    }
    private void pushBlock(int px, int py) {
        int cellY = py / world.tileH;
        int cellX = px / world.tileW;
        // nextDir is facing + 1, wrapped. With Java's signed remainder, (nextDir - 2) % 2 and
        // (nextDir - 1) % 2 give the cell one step in the facing direction: facing 0 gives row -
        // 1, 1 gives col + 1, 2 gives row + 1 and 3 gives col - 1.
        int nextDir = facing + 1 >= 4 ? 0 : facing + 1;
        if (type < 4 || type > 7) {
            // Only non-monsters push, only a tile without 0x8000000 set, and only when
            // world.isBlocked reports the next cell free.
            if ((BombCanvas.mapTiles[cellY][cellX] & 0x8000000) == 0 && !world.isBlocked(cellY + (nextDir - 2) % 2, cellX + (nextDir - 1) % 2)) {
                if (nextDir == 0 || nextDir == 1) {
                    // 0xF00FFFFF clears bits 20 to 27 before the new code shifted left 22 is
                    // written. nextDir 0 and 1 use 0x24 and give the next cell the source word
                    // minus 0x1000000; nextDir 2 and 3 use 0x20 with plus 0x4000000. Both drop the
                    // low byte.
                    BombCanvas.mapTiles[cellY][cellX] &= 0xF00FFFFF;
                    BombCanvas.mapTiles[cellY][cellX] |= (0x24 | nextDir) << 22;
                    BombCanvas.mapTiles[cellY + (nextDir - 2) % 2][cellX + (nextDir - 1) % 2] |= BombCanvas.mapTiles[cellY][cellX] - 0x1000000 & 0xFFFFFF00;
                    return;
                }
                BombCanvas.mapTiles[cellY][cellX] &= 0xF00FFFFF;
                BombCanvas.mapTiles[cellY][cellX] |= (0x20 | nextDir) << 22;
                BombCanvas.mapTiles[cellY + (nextDir - 2) % 2][cellX + (nextDir - 1) % 2] |= BombCanvas.mapTiles[cellY][cellX] + 0x4000000 & 0xFFFFFF00;
            }
        }
    }
    /**
     * Passes facing to the Bomb whose owner and slot are packed in this tile. If that Bomb reports
     * the next cell as not blocked, its state becomes 3.
     */
    private void kickBomb(int px, int py) {
        int cellX = px / world.tileW;
        int cellY = py / world.tileH;
        int tile = BombCanvas.mapTiles[cellY][cellX];
        world.actors[BombCanvas.extractBits(6, 10, tile)].shots[BombCanvas.extractBits(11, 16, tile)].dir = facing;
        // The cell ahead in (row, column) order: (facing - 1) % 2 and (2 - facing) % 2 give up,
        // right, down and left for facing 0 to 3.
        if (!world.actors[BombCanvas.extractBits(6, 10, tile)].shots[BombCanvas.extractBits(11, 16, tile)].isBlocked(py / world.tileH + (facing - 1) % 2, px / world.tileW + (2 - facing) % 2)) {
            world.actors[BombCanvas.extractBits(6, 10, tile)].shots[BombCanvas.extractBits(11, 16, tile)].state = 3;
        }
    }

    private boolean tryMove(int dx, int dy, int width, int height) {
        int cellX;
        int cellY;
        // Tests the 24 by 24 box at its next position, with dx and dy the box offsets. Returns
        // true when it placed the actor itself, flush against a wall or sliding around a corner
        // when only one leading corner is blocked; false lets updateState apply the whole offset.
        int left = x + dx + offsetX;
        int right2 = x + dx + 24 - 1 + offsetX;
        int top = y + dy + offsetY;
        int bottom2 = y + dy + 24 - 1 + offsetY;
        int adv1 = 0;
        int adv2 = 0;
        // The probe is held inside the map, so the tile reads stay in range.
        if (left < 0) {
            left = 0;
        } else if (right2 >= world.mapPixelW) {
            right2 = world.mapPixelW - 1;
        }
        if (top < 0) {
            top = 0;
        } else if (bottom2 >= world.mapPixelH) {
            bottom2 = world.mapPixelH - 1;
        }
        switch (facing) {
            case 0: // up
                // If the leading edge enters tiles coded 25 to 27 that it already touched, in the
                // same tile row, the test is skipped. An actor can walk off a bomb it stands on
                // but not into a new one.
                if ((isHazardTile(left, top) || isHazardTile(right2, top)) && (isHazardTile(left, top - offsetY) || isHazardTile(right2, top - offsetY)) && top / world.tileH == (top - offsetY) / world.tileH) {
                    break;
                }
                if (isSolidAt(left, top) && isSolidAt(right2, top)) {
                    // Both corners blocked: the box top is set to the bottom of the blocking row.
                    // For example, tileH 24 and top 47 give row 1, and the box top goes to 48.
                    adv2 = (top / world.tileH + 1) * world.tileH;
                    moveBy(0, adv2 - (y + dy));
                    // A 0x40000000 flag on the blocked tile triggers pushBlock. A bomb directly
                    // ahead, with both corners in one cell, goes to kickBomb only when canPush
                    // is set and the state is 0.
                    if ((BombCanvas.mapTiles[top / world.tileH][left / world.tileW] & 0x40000000) != 0) {
                        pushBlock(left, top);
                    }
                    if (canPush && state == 0 && isHazardTile(left, top) && isHazardTile(right2, top) && left / world.tileW == right2 / world.tileW) {
                        kickBomb(left, top);
                    }
                    return true;
                }
                // Only the left corner blocked: the actor slides right towards the free column by
                // up to moveSpeed and spends the rest moving up. For example, tileW 24, left 44
                // and speed 6 give 48 - 44 = 4, so it moves 4 right, then 2 up.
                if (isSolidAt(left, top) && !isSolidAt(right2, top)) {
                    cellX = left / world.tileW;
                    cellY = top / world.tileH;
                    if ((cellX + 1) * world.tileW - left >= moveSpeed) {
                        adv1 = moveSpeed;
                    } else {
                        adv1 = (cellX + 1) * world.tileW - left;
                    }
                    adv2 = (cellY + 1) * world.tileH;
                    moveBy(adv1, adv2 - (y + dy));
                    moveBy(0, -moveSpeed + adv1);
                    return true;
                }
                if (!isSolidAt(left, top) && isSolidAt(right2, top)) {
                    cellX = right2 / world.tileW;
                    cellY = top / world.tileH;
                    // Only the right corner blocked: slides left by moveSpeed when right2 is at
                    // least that deep into the cell, else just enough to clear it, cellX * tileW -
                    // right2 - 1.
                    if (cellX * world.tileW - right2 <= -moveSpeed) {
                        adv1 = -moveSpeed;
                    } else {
                        adv1 = cellX * world.tileW - right2 - 1;
                    }
                    adv2 = (cellY + 1) * world.tileH;
                    moveBy(adv1, adv2 - (y + dy));
                    moveBy(0, -moveSpeed - adv1);
                    return true;
                }
                break;
            case 1: // right
                // The same pattern to the right: stop flush left of the blocking column, or slide
                // down or up around a single blocked corner.
                if ((isHazardTile(right2, top) || isHazardTile(right2, bottom2)) && (isHazardTile(right2 - offsetX, top) || isHazardTile(right2 - offsetX, bottom2)) && right2 / world.tileW == (right2 - offsetX) / world.tileW) {
                    break;
                }
                if (isSolidAt(right2, top) && isSolidAt(right2, bottom2)) {
                    adv2 = right2 / world.tileW * world.tileW;
                    // Places the box's right edge on the pixel before the blocking column.
                    moveBy(adv2 - (x + dx + 24 - 1) - 1, 0);
                    if ((BombCanvas.mapTiles[bottom2 / world.tileH][right2 / world.tileW] & 0x40000000) != 0) {
                        pushBlock(right2, bottom2);
                    }
                    if (canPush && state == 0 && isHazardTile(right2, bottom2) && isHazardTile(right2, top) && top / world.tileH == bottom2 / world.tileH) {
                        kickBomb(right2, bottom2);
                    }
                    return true;
                }
                if (isSolidAt(right2, top) && !isSolidAt(right2, bottom2)) {
                    cellX = right2 / world.tileW;
                    cellY = top / world.tileH;
                    if ((cellY + 1) * world.tileH - top >= moveSpeed) {
                        adv1 = moveSpeed;
                    } else {
                        adv1 = (cellY + 1) * world.tileH - top;
                    }
                    adv2 = cellX * world.tileW;
                    moveBy(adv2 - (x + dx + 24 - 1) - 1, adv1);
                    moveBy(moveSpeed - adv1, 0);
                    return true;
                }
                if (!isSolidAt(right2, top) && isSolidAt(right2, bottom2)) {
                    cellX = right2 / world.tileW;
                    cellY = bottom2 / world.tileH;
                    if (cellY * world.tileH - bottom2 <= -moveSpeed) {
                        adv1 = -moveSpeed;
                    } else {
                        adv1 = cellY * world.tileH - bottom2 - 1;
                    }
                    adv2 = cellX * world.tileW;
                    moveBy(adv2 - (x + dx + 24 - 1) - 1, adv1);
                    moveBy(moveSpeed + adv1, 0);
                    return true;
                }
                break;
            case 2: // down
                // The downward form of the up case, stopping the box bottom just above the
                // blocking row.
                if ((isHazardTile(left, bottom2) || isHazardTile(right2, bottom2)) && (isHazardTile(left, bottom2 - offsetY) || isHazardTile(right2, bottom2 - offsetY)) && bottom2 / world.tileH == (bottom2 - offsetY) / world.tileH) {
                    break;
                }
                if (isSolidAt(left, bottom2) && isSolidAt(right2, bottom2)) {
                    adv2 = bottom2 / world.tileH * world.tileH;
                    moveBy(0, adv2 - (y + dy + 24 - 1) - 1);
                    if ((BombCanvas.mapTiles[bottom2 / world.tileH][left / world.tileW] & 0x40000000) != 0) {
                        pushBlock(left, bottom2);
                    }
                    if (canPush && state == 0 && isHazardTile(left, bottom2) && isHazardTile(right2, bottom2) && left / world.tileW == right2 / world.tileW) {
                        kickBomb(left, bottom2);
                    }
                    return true;
                }
                if (isSolidAt(left, bottom2) && !isSolidAt(right2, bottom2)) {
                    cellX = left / world.tileW;
                    cellY = bottom2 / world.tileH;
                    if ((cellX + 1) * world.tileW - left >= moveSpeed) {
                        adv1 = moveSpeed;
                    } else {
                        adv1 = (cellX + 1) * world.tileW - left;
                    }
                    adv2 = cellY * world.tileH;
                    moveBy(adv1, adv2 - (y + dy + 24 - 1) - 1);
                    moveBy(0, moveSpeed - adv1);
                    return true;
                }
                if (!isSolidAt(left, bottom2) && isSolidAt(right2, bottom2)) {
                    cellX = right2 / world.tileW;
                    cellY = bottom2 / world.tileH;
                    if (cellX * world.tileW - right2 <= -moveSpeed) {
                        adv1 = -moveSpeed;
                    } else {
                        adv1 = cellX * world.tileW - right2 - 1;
                    }
                    adv2 = cellY * world.tileH;
                    moveBy(adv1, adv2 - (y + dy + 24 - 1) - 1);
                    moveBy(0, moveSpeed + adv1);
                    return true;
                }
                break;
            case 3: // left
                // The leftward form, stopping the box left at the right edge of the blocking
                // column.
                if ((isHazardTile(left, top) || isHazardTile(left, bottom2)) && (isHazardTile(left - offsetX, top) || isHazardTile(left - offsetX, bottom2)) && left / world.tileW == (left - offsetX) / world.tileW) {
                    break;
                }
                if (isSolidAt(left, top) && isSolidAt(left, bottom2)) {
                    adv2 = (left / world.tileW + 1) * world.tileW;
                    moveBy(adv2 - (x + dx), 0);
                    if ((BombCanvas.mapTiles[top / world.tileH][left / world.tileW] & 0x40000000) != 0) {
                        pushBlock(left, top);
                    }
                    if (canPush && state == 0 && isHazardTile(left, top) && isHazardTile(left, bottom2) && top / world.tileH == bottom2 / world.tileH) {
                        kickBomb(left, top);
                    }
                    return true;
                }
                if (isSolidAt(left, top) && !isSolidAt(left, bottom2)) {
                    cellX = left / world.tileW;
                    cellY = top / world.tileH;
                    if ((cellY + 1) * world.tileH - top >= moveSpeed) {
                        adv1 = moveSpeed;
                    } else {
                        adv1 = (cellY + 1) * world.tileH - top;
                    }
                    adv2 = (cellX + 1) * world.tileW;
                    moveBy(adv2 - (x + dx), adv1);
                    moveBy(-moveSpeed + adv1, 0);
                    return true;
                }
                if (!isSolidAt(left, top) && isSolidAt(left, bottom2)) {
                    cellX = left / world.tileW;
                    cellY = bottom2 / world.tileH;
                    if (cellY * world.tileH - bottom2 <= -moveSpeed) {
                        adv1 = -moveSpeed;
                    } else {
                        adv1 = cellY * world.tileH - bottom2 - 1;
                    }
                    adv2 = (cellX + 1) * world.tileW;
                    moveBy(adv2 - (x + dx), adv1);
                    moveBy(-moveSpeed - adv1, 0);
                    return true;
                }
                break;
        }
        // No collision: the caller moves by the full offset.
        return false;
    }
    private boolean findPath(int startCol, int startRow, int goalCol, int goalRow) {
        // A* on tiles with 4 neighbours: count is the step cost, weight the Manhattan distance to
        // the goal, depth their sum. It stops after 20 expansions, so only short routes are found.
        // On success path holds the tiles from goal back to start, the start included.
        int processed = 0;
        // Start equal to goal returns true at once without touching path.
        if (startCol == goalCol && startRow == goalRow) {
            return true;
        }
        path.removeAllElements();
        openSet.removeAllElements();
        closedSet.removeAllElements();
        startNode = new QuadNode(startCol, startRow);
        goalNode = new QuadNode(goalCol, goalRow);
        startNode.count = 0;
        startNode.weight = Math.abs(goalCol - startCol) + Math.abs(goalRow - startRow);
        startNode.depth = startNode.count + startNode.weight;
        openSet.addElement(startNode);
        while (openSet.size() != 0) {
            currentNode = (QuadNode) openSet.firstElement();
            closedSet.addElement(currentNode);
            openSet.removeElementAt(0);
            if (currentNode.col == goalCol && currentNode.row == goalRow) {
                while (currentNode.parent != null) {
                    path.addElement(currentNode);
                    currentNode = currentNode.parent;
                }
                path.addElement(currentNode);
                return true;
            }
            // After 20 expansions without reaching the goal the search gives up.
            if (++processed >= 20) {
                return false;
            }
            // Neighbours are tested with isSolid, so in state 2 tiles with 0x20000000 set are
            // crossable.
            if (currentNode.row - 1 >= 0 && !isSolid(currentNode.col, currentNode.row - 1)) {
                addOpenNode(currentNode.col, currentNode.row - 1);
            }
            if (currentNode.row + 1 < BombCanvas.mapRows && !isSolid(currentNode.col, currentNode.row + 1)) {
                addOpenNode(currentNode.col, currentNode.row + 1);
            }
            if (currentNode.col - 1 >= 0 && !isSolid(currentNode.col - 1, currentNode.row)) {
                addOpenNode(currentNode.col - 1, currentNode.row);
            }
            if (currentNode.col + 1 < BombCanvas.mapCols && !isSolid(currentNode.col + 1, currentNode.row)) {
                addOpenNode(currentNode.col + 1, currentNode.row);
            }
            // Sorts openSet by depth, ascending, with a swap sort, so the next firstElement is the
            // lowest.
            for (int idx = 0; idx < openSet.size(); idx++) {
                for (int idx2 = idx; idx2 < openSet.size(); idx2++) {
                    if (((QuadNode) openSet.elementAt(idx)).depth > ((QuadNode) openSet.elementAt(idx2)).depth) {
                        QuadNode swap = (QuadNode) openSet.elementAt(idx);
                        openSet.setElementAt(openSet.elementAt(idx2), idx);
                        openSet.setElementAt(swap, idx2);
                    }
                }
            }
        }
        return false;
    }
    private void addOpenNode(int col, int row) {
        QuadNode test;
        QuadNode child;
        // One more step than the node being expanded.
        int cost = currentNode.count + 1;
        QuadNode match = null;
        for (int idx = 0; idx < openSet.size(); idx++) {
            test = (QuadNode) openSet.elementAt(idx);
            if (col == test.col && row == test.row) {
                match = test;
                break;
            }
        }
        int i;
        // Already open: linked as a child, and re-parented if this route is shorter.
        if (match != null) {
            for (i = 0; i < 4; i++) {
                if (currentNode.children[i] == null) {
                    currentNode.children[i] = match;
                    break;
                }
            }
            if (cost < match.count) {
                match.count = cost;
                match.depth = cost + match.weight;
                match.parent = currentNode;
            }
            return;
        }
        for (i = 0; i < closedSet.size(); i++) {
            test = (QuadNode) closedSet.elementAt(i);
            if (col == test.col && row == test.row) {
                match = test;
                break;
            }
        }
        // Already closed: a shorter route moves it back into openSet.
        if (match != null) {
            for (i = 0; i < 4; i++) {
                if (currentNode.children[i] == null) {
                    currentNode.children[i] = match;
                    break;
                }
            }
            if (cost < match.count) {
                match.count = cost;
                match.depth = cost + match.weight;
                match.parent = currentNode;
                closedSet.removeElement(match);
                openSet.addElement(match);
            }
        } else {
            // A new tile gets the current node as parent and a Manhattan estimate to goalNode;
            // children holds up to four links.
            child = new QuadNode(col, row);
            child.parent = currentNode;
            child.count = cost;
            child.weight = Math.abs(goalNode.col - col) + Math.abs(goalNode.row - row);
            child.depth = cost + child.weight;
            openSet.addElement(child);
            for (i = 0; i < 4; i++) {
                if (currentNode.children[i] == null) {
                    currentNode.children[i] = child;
                    return;
                }

            }
        }
    }
    /**
     * The same test as isSolidAt but in tile coordinates. In state 2 a blocking tile that also
     * has 0x20000000 set can be crossed.
     */
    private boolean isSolid(int col, int row) {
        int tile = BombCanvas.mapTiles[row][col];
        if (state == 2) {
            if ((tile & 0x80000000) != 0 && (tile & 0x20000000) == 0) {
                return true;
            }
        } else if ((tile & 0x80000000) != 0) {
            return true;
        }
        return false;
    }
}
