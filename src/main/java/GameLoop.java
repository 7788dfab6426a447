/**
 * Runs the game's frame loop on its own thread while game.shown holds, sleeping 100 ms per frame.
 * Each frame it sets the page indicator and makes a periodic System.gc call. It then either waits
 * for the right soft key to leave a pause, advances a screen transition through drawMode 3, 2 and
 * 1, or hands the frame to the current screen's update method. resetKeys runs after every frame,
 * so a key press is seen for one frame only, and the canvas is then repainted and serviceRepaints
 * waits for that paint.
 */
public final class GameLoop extends Thread {

    private BombCanvas game;
    private int frameCounter = 0;
    BnbMIDlet midlet;

    public GameLoop(BombCanvas c, BnbMIDlet midlet) {
        this.game = c;
        this.midlet = midlet;
    }

    public final void run() {
        // The loop ends once shown goes false, which state 99 does before exiting.
        while (game.shown) {
            game.pageDir = 0;
            if (game.screenState == 1 || game.screenState == 2 || game.screenState == 3) {
                // pageDir marks where pageIndex sits among lineCount / linesPerPage + 1 pages: 3
                // if it is the only page, 2 on the first, 1 on the last, 0 in between. 12 lines at
                // 5 per page gives last index 2, so page 0 yields 2 and page 2 yields 1.
                if (game.pageIndex == 0 && game.pageIndex == game.lineCount / game.linesPerPage) {
                    game.pageDir = 3;
                } else if (game.pageIndex == 0) {
                    game.pageDir = 2;
                } else if (game.pageIndex == game.lineCount / game.linesPerPage) {
                    game.pageDir = 1;
                } else {
                    game.pageDir = 0;
                }
            }

            // Garbage collection
            frameCounter++;
            // frameCounter wraps after 9999; until then every 30th frame, at least 3 s apart at
            // 100 ms per frame, requests garbage collection.
            if (frameCounter > 9999) {
                frameCounter = 0;
            } else if (frameCounter % 30 == 0) {
                System.gc();
            }

            // Sleep
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // An interrupt only cuts this frame's sleep short; the loop goes on.
                e.printStackTrace();
            }

            // If paused, check if the soft key was pressed to continue
            if (game.paused) {
                // Only the right soft key ends a pause; other presses are dropped by resetKeys.
                if (game.keySoftRight == 1) {

                    game.paused = false;

                    if (game.screenState != 3) {
                        // Outside a level, music track 0 restarts only on screens other than 6, 5,
                        // -1 and 0, and only while drawMode is 0 or 1 or the screen or target is 1
                        // or 2; the saved message is then shown again.
                        if (game.screenState != 6 && game.screenState != 5 && game.screenState != -1 && game.screenState != 0) {
                            if ((game.drawMode == 0 || game.drawMode == 1) || ((game.screenState == 1) || (game.transitionTarget == 1) || (game.screenState == 2))) {
                                game.sound.loadBgm(0);
                                game.sound.startBgm();
                            }
                        }
                        game.setMessage(game.savedText, game.dialogY, game.menuSpacing);
                    } else {
                        // In a level, phases 2 and 3 leave the music off; otherwise
                        // levelCodes[levelIndex] / 10 picks the loadBgm track, so a code of 23
                        // gives track 2.
                        if (game.phase != 2 && game.phase != 3) {
                            game.sound.loadBgm(BombCanvas.levelCodes[game.levelIndex] / 10);
                            game.sound.restartBgm();
                        }

                        if (game.phase == 5) {
                            game.showDialog(game.phaseTick + 2);
                        }
                    }
                }
            } else {
                // State machine
                if (game.drawMode != 0) {
                    // Only index 0 of each table is read, so the first and last stages step by 2
                    // until past 16: 2, 4, ..., 18 takes 9 frames.
                    int[] transitionSpeed = {16, 5, 33, 16, 8, 16, 32, 32, 15, 4, 18, 78, 52};
                    int[] ptMovement = {2, 1, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2};

                    if (game.drawMode == 3) {
                        game.transitionStep += ptMovement[0];
                        if (game.transitionStep > transitionSpeed[0]) {
                            game.drawMode--;
                            game.transitionStep = 0;
                        }
                    } else if (game.drawMode == 2) {
                        // The middle stage moves one step per frame, passes the step to a loader
                        // and finishes at step 20; only targets 1, 2 and 3 end it.
                        game.transitionStep++;
                        switch (game.transitionTarget) {
                            case 1:
                                game.loadPhaseImages(game.transitionStep);
                                if (game.transitionStep == 20) {
                                    game.drawMode--;
                                    game.screenState = game.transitionTarget;
                                    // -99 means no transition is pending.
                                    game.transitionTarget = -99;
                                    game.transitionStep = 0;
                                    game.slideSpeed = 0;
                                    game.sound.loadBgm(0);
                                    game.sound.startBgm();
                                }
                                break;
                            case 2:
                                game.loadNpcImages(game.transitionStep);
                                if (game.transitionStep == 20) {
                                    game.drawMode--;
                                    game.screenState = game.transitionTarget;
                                    game.transitionTarget = -99;
                                    game.transitionStep = 0;
                                    game.resetAnimState();
                                }
                                break;
                            case 3:
                                if (game.screenState != 3) // Only load materials if not already in game
                                {
                                    game.loadStateImages(game.transitionStep);
                                }
                                if (game.transitionStep == 20) {
                                    game.drawMode--;
                                    game.screenState = game.transitionTarget;
                                    game.transitionTarget = -99;
                                    game.transitionStep = 0;
                                    game.startLevel();
                                }
                                break;
                        }
                    } else if (game.drawMode == 1) {
                        game.transitionStep += ptMovement[0];
                        if (game.transitionStep > transitionSpeed[0]) {
                            game.transitionStep = 0;
                            game.drawMode--;
                        }
                    }

                    // Both are set to 2 on every transition frame.
                    BombCanvas.coinsLeft = 2;
                    BombCanvas.gemsLeft = 2;
                } else {
                    switch (game.screenState) {
                        case -1:
                            game.splashTick++;
                            // Once splashTick reaches 46 it is held at 45, so this check runs
                            // again every frame until a soft key picks the sound setting.
                            if (game.splashTick == 46) {
                                game.splashTick = 45;
                                // Left soft key turns sound on, right soft key turns it off
                                if (game.keySoftLeft == 1) {
                                    BombCanvas.soundOn = true;
                                    game.screenState = 0;
                                    game.releaseMenuImages();
                                    game.splashTick = 0;
                                } else if (game.keySoftRight == 1) {
                                    BombCanvas.soundOn = false;
                                    game.screenState = 0;
                                    game.releaseMenuImages();
                                    game.splashTick = 0;
                                }
                            }
                            // soundToggle follows soundOn on every splash frame, including before
                            // a choice is made.
                            game.soundToggle = BombCanvas.soundOn;
                            break;
                        case 0:
                            game.splashTick++;
                            // splashTick arrives here at 0, so the loader gets steps 1 to 30
                            // before screen 1 starts with music.
                            game.loadPhaseImages(game.splashTick);
                            if (game.splashTick == 30) {
                                game.screenState = 1;
                                game.sound.startBgm();
                            }
                            break;
                        case 1:
                            game.updateMenu();
                            break;
                        case 2:
                            game.updateSelection();
                            break;
                        case 3:
                            game.updateGame();
                            break;
                        case 99:
                            // shown is cleared first so the loop exits and skips the repaint
                            // below.
                            game.shown = false;

                            midlet.exitapp();
                            break;
                    }
                }
            }

            game.resetKeys();

            if (game.shown) {
                game.repaint();
                game.serviceRepaints();
            }
        }
    }
}
