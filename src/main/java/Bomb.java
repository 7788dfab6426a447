/**
 * A bomb on the shared BombCanvas.mapTiles grid, run as a small state machine by update: state 0
 * counts the fuse and animates the bomb tile, 3 slides one cell per call until isBlocked stops it,
 * 1 keeps the blast on screen until the third update after expand, and 2 does nothing. expand
 * grows four arms from the bomb cell and writes blast tiles above each cell's low byte. Where an
 * arm is stopped by a flagged cell, expand may call setRandomTile and add score, or set off
 * another actor's shot. clearBlast then wipes those tiles, resets the fields so the object can be
 * placed again, and returns one ammo to the owner.
 */
public final class Bomb {

    /**
     * Grid position; mapTiles is indexed [row][col], so map accesses below put row first.
     */
    int col;
    int row;
    /**
     * 0 while the fuse runs, 1 while the blast is shown, 3 while sliding; 2 and any other value
     * make update do nothing.
     */
    int state;
    boolean inUse;
    /**
     * When true the fuse in update never calls expand, so only a direct call to expand sets the
     * bomb off.
     */
    boolean remote;

    /**
     * Owner actor
     */
    private Npc owner;
    /**
     * In state 0 the fuse frame, cycling 0, 1, 2; in state 1 the number of updates the blast has
     * been shown.
     */
    private int timer;
    /**
     * Longest reach of each arm; expand makes exactly this many growth passes.
     */
    int range;
    /**
     * Base fuse tile: update paints kind, kind + 1 and kind + 2 (shifted left 8) in turn, and a
     * slide paints kind.
     */
    int kind;
    /**
     * Slide direction for state 3: 0 up, 1 right, 2 down, 3 left, a different order from the
     * spread arms.
     */
    int dir;
    /**
     * Blast tiles, each a multiple of 256 so it sits above the low byte kept by & 255: entries 0
     * to 3 are the tips of the left, up, right and down arms, 4 fills horizontal cells behind a
     * tip and 5 vertical ones.
     */
    private static int[] tileIds = {7168, 7424, 7680, 7936, 8192, 8448};
    /**
     * Fuse counter for state 0; reset by expand and when a slide stops.
     */
    int tick = 0;
    /**
     * Cells reached by each arm, in the order left, up, right, down; clearBlast walks exactly
     * these cells.
     */
    private int[] spread = new int[]{0, 0, 0, 0};
    /**
     * Set once an arm hits the map edge or a flagged cell, so later passes skip that arm.
     */
    private boolean[] done = new boolean[]{false, false, false, false};

    /**
     * state and timer are not set here and start at zero, so a new bomb begins in state 0 with an
     * empty fuse.
     */
    public Bomb(Npc owner, int col, int row, int range) {
        this.owner = owner;
        this.row = row;
        this.col = col;
        this.range = range;
        this.inUse = false;
        this.remote = false;
        this.dir = 0;
    }

    public final void clearBlast(boolean removeCount) {   // Clears the blast from the map and resets the bomb.
        for (int i = 0; i < this.spread.length; i++) {
            for (int j = 1; j <= this.spread[i]; j++) {
                // Java's % keeps the sign, so (i - 2) % 2 and (i - 1) % 2 give the steps: i = 0
                // moves col by -j, i = 1 row by -j, i = 2 col by +j, i = 3 row by +j, the same arm
                // order expand uses. & 255 keeps only the cell's low byte.
                BombCanvas.mapTiles[this.row + (((i - 2) % 2) * j)][this.col + (((i - 1) % 2) * j)] &= 255;
            }
        }
        BombCanvas.mapTiles[this.row][this.col] &= 255;
        // removeCount is raised only when asked; the blast timeout in update passes true.
        if (removeCount) {
            BombCanvas.removeCount++;
        }
        this.state = 0;
        this.timer = 0;
        this.inUse = false;
        this.remote = false;
        // New arrays let the same object be placed and expanded again; tick and dir keep their old
        // values.
        this.spread = new int[]{0, 0, 0, 0};
        this.done = new boolean[]{false, false, false, false};
        // Each cleared bomb gives its owner back one ammo.
        this.owner.ammo++;
    }

    /**
     * Grows every open arm by one cell per pass, for range passes, so an arm reaches at most range
     * cells, and a stopped arm keeps the length it had before the blocked cell. Each break below
     * leaves only the switch, so the loop goes on with the next arm.
     */
    public final void expand() {
        for (int i = 0; i < this.range; i++) {
            for (int dir = 0; dir < this.spread.length; dir++) {
                if (!this.done[dir]) {
                    // Tentative step; the branches below undo it when the new cell is off the map
                    // or flagged.
                    this.spread[dir] = this.spread[dir] + 1;
                    switch (dir) {
                        case 0:
                            if (this.col - this.spread[0] < 0) {
                                this.spread[0] = this.spread[0] - 1;
                                this.done[0] = true;
                                // Arm stopped right at the bomb: the bomb cell itself gets the
                                // horizontal middle piece.
                                if (this.spread[0] == 0) {
                                    BombCanvas.mapTiles[this.row][this.col] &= 255;
                                    BombCanvas.mapTiles[this.row][this.col] |= tileIds[4];
                                }
                                break;
                            }
                            int side = BombCanvas.mapTiles[this.row][this.col - this.spread[0]];// Left side
                            // A set sign bit stops the arm before this cell; the bits tested next
                            // decide what else happens to it.
                            if ((side & Integer.MIN_VALUE) != 0) {
                                this.spread[0] = this.spread[0] - 1;
                                this.done[0] = true;
                                if (this.spread[0] == 0) {
                                    BombCanvas.mapTiles[this.row][this.col] &= 255;
                                    BombCanvas.mapTiles[this.row][this.col] |= tileIds[4];
                                }
                                // With bit 29 set the cell goes to setRandomTile and, for actor 0,
                                // scores, unless bit 30 is also set and the field at bits 6 to 8
                                // is non-zero, in which case nothing happens.
                                if ((side & 536870912) != 0) {
                                    if ((side & 1073741824) != 0) {
                                        if (BombCanvas.extractBits(6, 8, side) != 0) {
                                            break;
                                        }
                                    }
                                    // spread[0] was already stepped back, so col - spread[0] - 1
                                    // is the blocked cell: bomb at col 5, col 4 free, flagged cell
                                    // at col 3, spread goes 1, 2, back to 1, and 5 - 1 - 1 = 3.
                                    this.owner.world.setRandomTile(this.row, (this.col - this.spread[0]) - 1);
                                    // Only the actor at index 0 adds to the score.
                                    if (this.owner.index == 0) {
                                        this.owner.world.score += 20;
                                    }
                                    break;
                                } else if ((BombCanvas.extractBits(17, 24, side) >= 25) && (BombCanvas.extractBits(17, 24, side) <= 27)
                                        || (BombCanvas.extractBits(17, 24, side) == 11)) {
                                    // Type field 25 to 27 or 11: the fields at bits 6 to 10 and 11
                                    // to 16 pick an actor and one of its shots, whose expand runs
                                    // now, so one blast sets off the next.
                                    this.owner.world.actors[(BombCanvas.extractBits(6, 10, side))].shots[BombCanvas.extractBits(11, 16, side)].expand();
                                    // If that shot is the actor's current shotIndex, the index is
                                    // cleared to -1.
                                    if (BombCanvas.extractBits(11, 16, side) == this.owner.world.actors[(BombCanvas.extractBits(6, 10, side))].shotIndex) {
                                        this.owner.world.actors[(BombCanvas.extractBits(6, 10, side))].shotIndex = -1;
                                        break;
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            } else {
                                // Free cell: paint the left tip here and turn the previous tip,
                                // which is the bomb cell when spread is 1, into a horizontal
                                // middle piece. Range 2: pass 1 paints col - 1 as tip and col as
                                // middle, pass 2 paints col - 2 as tip and col - 1 as middle.
                                BombCanvas.mapTiles[this.row][this.col - this.spread[0]] &= 255;
                                BombCanvas.mapTiles[this.row][this.col - this.spread[0]] |= tileIds[0];
                                BombCanvas.mapTiles[this.row][(this.col - this.spread[0]) + 1] &= 255;
                                BombCanvas.mapTiles[this.row][(this.col - this.spread[0]) + 1] |= tileIds[4];
                                break;
                            }
                        // Up arm: same steps as the left arm along rows, with tile 1 at the tip
                        // and 5 behind it.
                        case 1:
                            if (this.row - this.spread[1] < 0) {
                                this.spread[1] = this.spread[1] - 1;
                                this.done[1] = true;
                                if (this.spread[1] == 0) {
                                    BombCanvas.mapTiles[this.row][this.col] &= 255;
                                    BombCanvas.mapTiles[this.row][this.col] |= tileIds[5];
                                }
                                break;
                            }
                            int side2 = BombCanvas.mapTiles[this.row - this.spread[1]][this.col];// Up side
                            if ((side2 & Integer.MIN_VALUE) != 0) {
                                this.spread[1] = this.spread[1] - 1;
                                this.done[1] = true;
                                if (this.spread[1] == 0) {
                                    BombCanvas.mapTiles[this.row][this.col] &= 255;
                                    BombCanvas.mapTiles[this.row][this.col] |= tileIds[5];
                                }
                                if ((side2 & 536870912) != 0) {
                                    if ((side2 & 1073741824) != 0) {
                                        if (BombCanvas.extractBits(6, 8, side2) != 0) {
                                            break;
                                        }
                                    }
                                    this.owner.world.setRandomTile((this.row - this.spread[1]) - 1, this.col);
                                    if (this.owner.index == 0) {
                                        this.owner.world.score += 20;
                                    }
                                    break;
                                } else if ((BombCanvas.extractBits(17, 24, side2) >= 25) && (BombCanvas.extractBits(17, 24, side2) <= 27)
                                        || (BombCanvas.extractBits(17, 24, side2) == 11)) {
                                    this.owner.world.actors[(BombCanvas.extractBits(6, 10, side2))].shots[BombCanvas.extractBits(11, 16, side2)].expand();
                                    if (BombCanvas.extractBits(11, 16, side2) == this.owner.world.actors[(BombCanvas.extractBits(6, 10, side2))].shotIndex) {
                                        this.owner.world.actors[(BombCanvas.extractBits(6, 10, side2))].shotIndex = -1;
                                        break;
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            } else {
                                BombCanvas.mapTiles[this.row - this.spread[1]][this.col] &= 255;
                                BombCanvas.mapTiles[this.row - this.spread[1]][this.col] |= tileIds[1];
                                BombCanvas.mapTiles[(this.row - this.spread[1]) + 1][this.col] &= 255;
                                BombCanvas.mapTiles[(this.row - this.spread[1]) + 1][this.col] |= tileIds[5];
                                break;
                            }
                        // Right arm: mirror of the left arm, bounded by BombCanvas.mapCols; the
                        // blocked cell is col + spread[2] + 1.
                        case 2:
                            if (this.col + this.spread[2] >= BombCanvas.mapCols) {
                                this.spread[2] = this.spread[2] - 1;
                                this.done[2] = true;
                                if (this.spread[2] == 0) {
                                    BombCanvas.mapTiles[this.row][this.col] &= 255;
                                    BombCanvas.mapTiles[this.row][this.col] |= tileIds[4];
                                }
                                break;
                            }
                            int side3 = BombCanvas.mapTiles[this.row][this.col + this.spread[2]];//Right side
                            if ((side3 & Integer.MIN_VALUE) != 0) {
                                this.spread[2] = this.spread[2] - 1;
                                this.done[2] = true;
                                if (this.spread[2] == 0) {
                                    BombCanvas.mapTiles[this.row][this.col] &= 255;
                                    BombCanvas.mapTiles[this.row][this.col] |= tileIds[4];
                                }
                                if ((side3 & 536870912) != 0) {
                                    if ((side3 & 1073741824) != 0) {
                                        if (BombCanvas.extractBits(6, 8, side3) != 0) {
                                            break;
                                        }
                                    }
                                    this.owner.world.setRandomTile(this.row, (this.col + this.spread[2]) + 1);
                                    if (this.owner.index == 0) {
                                        this.owner.world.score += 20;
                                    }
                                    break;
                                } else if ((BombCanvas.extractBits(17, 24, side3) >= 25) && (BombCanvas.extractBits(17, 24, side3) <= 27)
                                        || (BombCanvas.extractBits(17, 24, side3) == 11)) {
                                    this.owner.world.actors[(BombCanvas.extractBits(6, 10, side3))].shots[BombCanvas.extractBits(11, 16, side3)].expand();
                                    if (BombCanvas.extractBits(11, 16, side3) == this.owner.world.actors[(BombCanvas.extractBits(6, 10, side3))].shotIndex) {
                                        this.owner.world.actors[(BombCanvas.extractBits(6, 10, side3))].shotIndex = -1;
                                        break;
                                    }
                                    break;
                                }
                                break;
                            } else {
                                BombCanvas.mapTiles[this.row][this.col + this.spread[2]] &= 255;
                                BombCanvas.mapTiles[this.row][this.col + this.spread[2]] |= tileIds[2];
                                BombCanvas.mapTiles[this.row][(this.col + this.spread[2]) - 1] &= 255;
                                BombCanvas.mapTiles[this.row][(this.col + this.spread[2]) - 1] |= tileIds[4];
                                break;
                            }
                        // Down arm: mirror of the up arm, bounded by BombCanvas.mapRows.
                        case 3:
                            if (this.row + this.spread[3] >= BombCanvas.mapRows) {
                                this.spread[3] = this.spread[3] - 1;
                                this.done[3] = true;
                                if (this.spread[3] == 0) {
                                    BombCanvas.mapTiles[this.row][this.col] &= 255;
                                    BombCanvas.mapTiles[this.row][this.col] |= tileIds[5];
                                }
                                break;
                            }
                            int side4 = BombCanvas.mapTiles[this.row + this.spread[3]][this.col];//Down side
                            if ((side4 & Integer.MIN_VALUE) != 0) {
                                this.spread[3] = this.spread[3] - 1;
                                this.done[3] = true;
                                if (this.spread[3] == 0) {
                                    BombCanvas.mapTiles[this.row][this.col] &= 255;
                                    BombCanvas.mapTiles[this.row][this.col] |= tileIds[5];
                                }
                                if ((side4 & 536870912) != 0) {
                                    if ((side4 & 1073741824) != 0) {
                                        if (BombCanvas.extractBits(6, 8, side4) != 0) {
                                            break;
                                        }
                                    }
                                    this.owner.world.setRandomTile((this.row + this.spread[3]) + 1, this.col);
                                    if (this.owner.index == 0) {
                                        this.owner.world.score += 20;
                                    }
                                    break;
                                } else if ((BombCanvas.extractBits(17, 24, side4) >= 25) && (BombCanvas.extractBits(17, 24, side4) <= 27)
                                        || (BombCanvas.extractBits(17, 24, side4) == 11)) {
                                    this.owner.world.actors[(BombCanvas.extractBits(6, 10, side4))].shots[BombCanvas.extractBits(11, 16, side4)].expand();
                                    if (BombCanvas.extractBits(11, 16, side4) == this.owner.world.actors[(BombCanvas.extractBits(6, 10, side4))].shotIndex) {
                                        this.owner.world.actors[(BombCanvas.extractBits(6, 10, side4))].shotIndex = -1;
                                        break;
                                    }
                                    break;
                                }
                                break;
                            } else {
                                BombCanvas.mapTiles[this.row + this.spread[3]][this.col] &= 255;
                                BombCanvas.mapTiles[this.row + this.spread[3]][this.col] |= tileIds[3];
                                BombCanvas.mapTiles[(this.row + this.spread[3]) - 1][this.col] &= 255;
                                BombCanvas.mapTiles[(this.row + this.spread[3]) - 1][this.col] |= tileIds[5];
                                break;
                            }
                    }
                }
            }
        }
        // timer and tick start over so state 1 in update counts the blast from zero.
        this.state = 1;
        this.timer = 0;
        this.tick = 0;
        BombCanvas.effects.addElement(this);// Register the blast in the effects list
    }

    /**
     * Advances the bomb one step in its current state; expand and clearBlast are reached from here
     * when the fuse runs out or the blast has been shown long enough.
     */
    public final void update() {
        switch (this.state) {
            case 0:
                this.tick++;
                // The fuse is 30 ticks. A remote bomb does not go off from the fuse.
                if (this.tick >= 30 && !this.remote) {
                    expand();
                    return;
                }
                // timer cycles 0, 1, 2, 0 and picks the fuse frame.
                if (this.timer >= 2) {
                    this.timer = 0;
                } else {
                    this.timer = this.timer + 1;
                }
                // The fuse frame is painted only when the cell's type field is not 11; otherwise
                // the tile is left as it is.
                if (BombCanvas.extractBits(17, 24, BombCanvas.mapTiles[this.row][this.col]) != 11) {
                    BombCanvas.mapTiles[this.row][this.col] &= 255;
                    BombCanvas.mapTiles[this.row][this.col] |= (this.kind + this.timer) << 8;
                    return;
                }
                return;
            case 1:
                // expand leaves timer at 0, so two calls raise it to 1 and 2 and the third clears
                // the blast.
                if (this.timer < 2) {
                    this.timer++;
                    return;
                } else {
                    clearBlast(true);//Take out bomb from map
                    return;
                }
            case 2:
            default:
                return;
            case 3:
                // (dir - 1) % 2 and (2 - dir) % 2 turn dir into a step: dir 0 gives row -1, 1
                // gives col +1, 2 gives row +1, 3 gives col -1, since Java gives -1 % 2 as -1.
                if (isBlocked(this.row + ((this.dir - 1) % 2), this.col + ((2 - this.dir) % 2))) {
                    // A blocked slide drops back to state 0 with the fuse restarted from zero.
                    this.tick = 0;
                    this.state = 0;
                    return;
                }
                // The old cell keeps only its low byte before the bomb tile is written at the new
                // one; setTileBits takes column before row.
                BombCanvas.mapTiles[this.row][this.col] &= 255;
                this.row += (this.dir - 1) % 2;
                this.col += (2 - this.dir) % 2;
                BombCanvas.setTileBits(this.col, this.row, this.kind << 8);
                return;
        }
    }

    public final boolean isBlocked(int row, int col) {// True where a sliding bomb has to stop
        // Starts true so any cell off the map counts as blocked.
        boolean blocked = true;
        if (row >= 0 && row < BombCanvas.mapRows && col >= 0 && col < BombCanvas.mapCols) {
            int tileToCheck = BombCanvas.extractBits(17, 24, BombCanvas.mapTiles[row][col]);
            // A free cell needs a clear sign bit and a type field outside 34 to 42 and not 11.
            if ((BombCanvas.mapTiles[row][col] & Integer.MIN_VALUE) == 0 && (tileToCheck < 34 || tileToCheck > 42) && tileToCheck != 11) {
                // An active actor on the cell blocks it at once; otherwise the first active actor
                // seen turns the result false, so when no actor is active the cell stays blocked.
                for (int i = 0; i < this.owner.world.actors.length; i++) {
                    if (this.owner.world.actors[i].active) {
                        if (this.owner.world.actors[i].tileY == row && this.owner.world.actors[i].tileX == col) {
                            return true;
                        }
                        blocked = false;
                    }
                }
            }
        }
        return blocked;
    }
}
