/*
 * Keeps the positions, velocities and flags of 40 sprite slots, with slot 0 the player and the
 * other slots ball sprites, and moves, draws and collides them on the shared GameScreen.
 * drawSprite moves a sprite by its velocity and paints it. steerTowardPlayer and applyRepulsion
 * adjust velocities and positions, and respawnIfOffscreen puts a sprite that has left the screen
 * back on an edge. onHit tests a sprite against the player and the player's two trailing copies,
 * then updates score, points, missCount, timer and flags on the canvas. The player's image, its
 * trails and the hit windows are chosen from mode, stage and the shared timer, which is counted in
 * steps of stepUnit. The player wraps around the screen, so both drawing and distance checks also
 * handle copies across the right and bottom edges.
 */
package Main;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VirusSprites {
	 
	    /**
	     * Instance generator for respawn sides, steering jitter and the mode-4 teleport;
	     * randomOffset is static and uses GameUtil.random instead.
	     */
	    private Random random;
	    /**
	     * Game screen whose flags (pointerUp, endBonus, dragging, flashing, towardsDown) and
	     * timestamps this class reads and writes; onHit also calls its showHud.
	     */
	    private GameScreen canvas;
    int screenWidth;
    int screenHeight;
    /**
     * Base speed for steered sprites: stage 1 uses it as is, and the edge stages add a jitter of
     * -2..2 to it.
     */
    int speed;
    /**
     * Width of the player image last chosen by drawSprite. Distance, hit and trail code use it as
     * the side of the player's square box, and the virus5 animation keeps the value that virus4
     * left.
     */
    int  imageWidth;
    /**
     * Per-slot positions and velocities for 40 slots. Slot 0 is the player, which drawSprite wraps
     * around the screen; the other slots are ball sprites.
     */
    int[] xPos;
    int[] yPos;
    int[] xSpeed;
    int[] ySpeed;
    /**
     * Set to 1 when respawnIfOffscreen places a sprite on an edge; onHit handles action 3 only for
     * sprites in state 1.
     */
    int[] spriteState;
    /**
     * Positions of the two trailing copies of the player; -1000 marks a trail that is not in use.
     */
    int[] x = new int[]{-1000, -1000};
    int[] y = new int[]{-1000, -1000};
    /**
     * Anchor point that trail 0 follows; drawTrail seeds it from the player when it holds the
     * -1000 marker.
     */
    int[] xxPos = new int[]{-1000, -1000};
    int[] yyPos = new int[]{-1000, -1000};
     Image ballImage;
     Image virus1Image;
     private Image virus2Image;
     private Image virus3Image;
     private Image virus4Image;
     private Image virus5Image;
     private Image flashImage;
     private Image ringImage;
     /**
      * Cycles 0..3 each time the player is processed; when it is 3, the player image can show its
      * lower half-frame.
      */
     int frameIndex;
    /**
     * Set to -1 when an action-2 hit removes the sprite; mode-2 repulsion only pushes away from
     * slots holding 1.
     */
    int[] alive;
    int[] lifetime;
     /**
      * Changed by hits in modes 0, 1 and 3; points grows by 20 or 50 on action-2 hits and by 50 on
      * action-1 and action-2 hits in mode 2.
      */
     int score;
     int points;
     /**
      * Side of a ball sprite. Balls are clipped to a square of this size, and the off-screen test
      * and the respawn positions use it as their margin.
      */
     int spriteSize;
     /**
      * Set by an action-3 hit in mode 0 or 3 while hitFlag is clear. After that, further action-3
      * hits are ignored and drawGlow draws nothing.
      */
     boolean finished;
    /**
     * Frame counter of the virus5 end animation, raised once per draw: a slide for 1..9, a loop
     * for 10..22, and the final rows from 23.
     */
    int animFrame;
     /**
      * Set by a mode-2 action-3 hit. While it is set, the glow is drawn only on frames without a
      * vertical frame offset, so it blinks, and action-3 hits no longer set finished.
      */
     boolean hitFlag;
     boolean bonusActive;
    /**
     * Shared progress counter, measured in steps of stepUnit. In mode 3 it picks the player image
     * and the trail timing, and in onHit it decides which of the player and trails can be hit.
     * Each mode-4 action-3 hit raises it by one.
     */
    int timer;
    /**
     * Raised by action-3 hits in mode 1. Lowered by one in mode 0, or by two in mode 3, when such
     * a hit sets finished.
     */
    int missCount;
    /**
     * Length of one timer step; at 5, the image thresholds fall at timer 15, 40 and 85.
     */
    private int stepUnit;
    /**
     * While set, drawGlow draws nothing.
     */
    boolean muted;
    /**
     * Whether each trail has been drawn since the last resetTrails; drawWrapCopies draws a trail's
     * wrapped copies only while its flag is set.
     */
    private boolean leftTrail;
    private boolean rightTrail;

    /**
     * Sizes every per-sprite array to 40 slots and loads all the sprite sheets. The screen size is
     * copied into fields once, so later changes to Screen do not reach screenWidth and
     * screenHeight.
     */
    VirusSprites(GameScreen canvas) {
        this.screenWidth = Screen.width;
        this.screenHeight = Screen.height;
        this.bonusActive = false;
        this.leftTrail = false;
        this.rightTrail = false;
        this.muted = false;
        this.stepUnit = 5;
        this.xPos = new int[40];
        this.yPos = new int[40];
        this.xSpeed = new int[40];
        this.ySpeed = new int[40];
        this.spriteState = new int[40];
        // These two-slot arrays start zero-filled here, so the -1000 marker from the field
        // initialisers comes back only through resetTrails.
        this.x = new int[2];
        this.y = new int[2];
        this.xxPos = new int[2];
        this.yyPos = new int[2];
        this.alive = new int[40];
        this.lifetime = new int[40];
        this.random = new Random();
        this.canvas = canvas;
        this.ballImage = GameUtil.loadImage("/ball.png");
        this.virus1Image = GameUtil.loadImage("/virus1.png");
        this.virus2Image = GameUtil.loadImage("/virus2.png");
        this.virus3Image = GameUtil.loadImage("/virus3.png");
        this.virus4Image = GameUtil.loadImage("/virus4.png");
        this.virus5Image = GameUtil.loadImage("/virus5.png");
        this.flashImage = GameUtil.loadImage("/guangdian.png");
        this.ringImage = GameUtil.loadImage("/quan.png");
    }

    /**
     * Moves and paints one sprite. Types 0..4 are balls: each steps by its velocity and shows
     * frame number type of the ball sheet through a spriteSize clip. Type 5 is the player, always
     * taken from slot 0. It picks an image from stage, mode and timer, then draws wrapped copies,
     * the glow ring and the trails, or else runs the virus5 end animation. Any other type draws
     * nothing.
     */
    public final void drawSprite(int index, int type, int stage, Graphics gfx, int mode) {
        int yOffset = 0;
        int spriteWidth;
        int spriteHeight;
        switch(type) {
        case 0:
        case 1:
        case 2:
            this.xPos[index] += this.xSpeed[index];
            this.yPos[index] += this.ySpeed[index];
            spriteWidth = this.ballImage.getWidth();
            // the ball sheet holds five frames side by side
            int clipOffset = type * 2 * spriteWidth / 10;
            gfx.setClip(this.xPos[index], this.yPos[index], this.spriteSize, this.spriteSize);
            gfx.drawImage(this.ballImage, this.xPos[index] - clipOffset, this.yPos[index], 0);
            // Restores the full-screen clip for whatever is drawn next.
            gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
        // Types 3 and 4 compute the same frame offset as types 0..2.
        case 3:
            this.xPos[index] += this.xSpeed[index];
            this.yPos[index] += this.ySpeed[index];
            spriteWidth = this.ballImage.getWidth();
            int clipOffset2 = type * 2 * spriteWidth / 10;
            gfx.setClip(this.xPos[index], this.yPos[index], this.spriteSize, this.spriteSize);
            gfx.drawImage(this.ballImage, this.xPos[index] - clipOffset2, this.yPos[index], 0);
            gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
        case 4:
            this.xPos[index] += this.xSpeed[index];
            this.yPos[index] += this.ySpeed[index];
            spriteWidth = this.ballImage.getWidth();
            int clipOffset3 = type * 2 * spriteWidth / 10;
            gfx.setClip(this.xPos[index], this.yPos[index], this.spriteSize, this.spriteSize);
            gfx.drawImage(this.ballImage, this.xPos[index] - clipOffset3, this.yPos[index], 0);
            gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
        case 5:
            // frameIndex advances even on calls where the player ends up not being drawn.
            this.frameIndex = (this.frameIndex + 1) % 4;
            // The player moves only while the pointer is up. Adding the screen size before % keeps
            // a slightly negative sum in range.
            if (this.canvas.pointerUp) {
                this.yPos[0] = (this.yPos[0] + this.screenHeight + this.ySpeed[0]) % this.screenHeight;
                this.xPos[0] = (this.xPos[0] + this.screenWidth + this.xSpeed[0]) % this.screenWidth;
            }

            // Wraps the player into 0..size-1 again, which also folds in positions set elsewhere,
            // such as the possibly negative mode-4 teleport in onHit. For example, x = -50 becomes
            // (-50 + 240) % 240 = 190.
            this.yPos[0] = (this.yPos[0] + this.screenHeight) % this.screenHeight;
            this.xPos[0] = (this.xPos[0] + this.screenWidth) % this.screenWidth;
            int frameW;
            int frameH;
            // Image choice. Stage 3 in mode 1, or mode 3 with timer of 85 or more, goes to the
            // virus4/virus5 branch. Stage 2 in mode 1, or mode 3 with timer 40..84, draws virus3.
            // Stage 1 in mode 1, mode 2, or mode 3 with timer 16..39, draws virus2. Stage 0 in
            // mode 1, or mode 3 with timer 0..15, draws virus1. Any other pair, such as modes 0
            // and 4, draws nothing.
            if ((stage != 3 || mode != 1) && (mode != 3 || this.timer < 17 * this.stepUnit)) {
                if ((stage != 2 || mode != 1) && (mode != 3 || this.timer < 8 * this.stepUnit || this.timer >= 17 * this.stepUnit)) {
                    if ((stage != 1 || mode != 1) && (mode != 3 || this.timer <= 3 * this.stepUnit || this.timer >= 8 * this.stepUnit) && mode != 2) {
                        if ((stage != 0 || mode != 1) && (mode != 3 || this.timer < 0 || this.timer > 3 * this.stepUnit)) {
                            // Only the position and frameIndex were updated; nothing is drawn.
                            break;
                        }

                        // Clears the trails at the start of the virus1 phase.
                        if (this.timer == 1) {
                            this.resetTrails();
                        }

                        frameW = this.virus1Image.getWidth();
                        // Each player sheet holds two frames stacked vertically; frameH is the
                        // height of one frame.
                        frameH = this.virus1Image.getHeight() / 2;
                        this.imageWidth = this.virus1Image.getWidth();
                        gfx.setClip(this.xPos[index], this.yPos[index], frameW, frameH);
                        if (this.frameIndex == 0) {
                            yOffset = 0;
                        }

                        // yOffset is a fresh 0 on every call, so the lower frame shows on at most
                        // every fourth call. Mode 1 shows it always on those calls; mode 3 shows
                        // it only once timer is not 0.
                        if (this.frameIndex == 3) {
                            if (mode == 3 && this.timer != 0) {
                                yOffset = frameH;
                            }

                            if (mode == 1) {
                                yOffset = frameH;
                            }
                        }

                        gfx.drawImage(this.virus1Image, this.xPos[index], this.yPos[index] - yOffset, 0);
                        // The wrapped copies use the trail positions from the previous call,
                        // because drawTrail below moves the trails afterwards.
                        this.drawWrapCopies(gfx, frameW, frameH, yOffset, this.virus1Image);
                        // With hitFlag set, the glow is skipped on lower-frame calls, so it
                        // blinks. Otherwise virus1 shows the glow only once timer is not 0, or in
                        // mode 1.
                        if (this.hitFlag) {
                            if (yOffset == 0) {
                                this.drawGlow(this.virus1Image, gfx, 3);
                            }
                        } else if (this.timer != 0 || mode == 1) {
                            this.drawGlow(this.virus1Image, gfx, 3);
                        }
                        frameW = this.virus1Image.getWidth();
                        frameH = this.virus1Image.getHeight() / 2;
                        // Trail 0 appears after timer 5, and only when drawing slot 0; trail 1
                        // appears after timer 10. The flags let drawWrapCopies draw their wrapped
                        // copies.
                        if (this.timer > this.stepUnit && index == 0) {
                            this.drawTrail(gfx, frameW, frameH, yOffset, this.virus1Image, 0);
                            this.leftTrail = true;
                        }

                        if (this.timer > 2 * this.stepUnit) {
                            this.drawTrail(gfx, frameW, frameH, yOffset, this.virus1Image, 1);
                            this.rightTrail = true;
                        }
                    } else {
                        // Timer 16 is the first virus2 step in mode 3, so the virus1 trails are
                        // cleared.
                        if (this.timer == 3 * this.stepUnit + 1) {
                            this.resetTrails();
                        }

                        frameW = this.virus2Image.getWidth();
                        frameH = this.virus2Image.getHeight() / 2;
                        this.imageWidth = this.virus2Image.getWidth();
                        gfx.setClip(this.xPos[index], this.yPos[index], frameW, frameH);
                        if (this.frameIndex == 0) {
                            yOffset = 0;
                        }

                        if (this.frameIndex == 3) {
                            yOffset = frameH;
                        }

                        gfx.drawImage(this.virus2Image, this.xPos[index], this.yPos[index] - yOffset, 0);
                        this.drawWrapCopies(gfx, frameW, frameH, yOffset, this.virus2Image);
                        if (this.hitFlag) {
                            if (yOffset == 0) {
                                this.drawGlow(this.virus2Image, gfx, 2);
                            }
                        } else {
                            this.drawGlow(this.virus2Image, gfx, 2);
                        }

                        frameW = this.virus2Image.getWidth();
                        frameH = this.virus2Image.getHeight() / 2;
                        // virus2 trails appear after timer 25 and after timer 35.
                        if (this.timer > 5 * this.stepUnit && index == 0) {
                            this.drawTrail(gfx, frameW, frameH, yOffset, this.virus2Image, 0);
                            this.leftTrail = true;
                        }

                        if (this.timer > 7 * this.stepUnit) {
                            this.drawTrail(gfx, frameW, frameH, yOffset, this.virus2Image, 1);
                            this.rightTrail = true;
                        }
                    }
                } else {
                    // Timer 40 is the first virus3 step in mode 3, so the trails are cleared.
                    if (this.timer == 8 * this.stepUnit) {
                        this.resetTrails();
                    }

                    frameW = this.virus3Image.getWidth();
                    frameH = this.virus3Image.getHeight() / 2;
                    this.imageWidth = this.virus3Image.getWidth();
                    gfx.setClip(this.xPos[index], this.yPos[index], frameW, frameH);
                    if (this.frameIndex == 0) {
                        yOffset = 0;
                    }

                    if (this.frameIndex == 3) {
                        yOffset = frameH;
                    }

                    gfx.drawImage(this.virus3Image, this.xPos[index], this.yPos[index] - yOffset, 0);
                    this.drawWrapCopies(gfx, frameW, frameH, yOffset, this.virus3Image);
                    if (this.hitFlag) {
                        if (yOffset == 0) {
                            this.drawGlow(this.virus3Image, gfx, 1);
                        }
                    } else {
                        this.drawGlow(this.virus3Image, gfx, 1);
                    }

                    frameW = this.virus3Image.getWidth();
                    frameH = this.virus3Image.getHeight() / 2;
                    // virus3 trails appear after timer 50 and after timer 70; here trail 0 is not
                    // limited to slot 0.
                    if (this.timer > 10 * this.stepUnit) {
                        this.drawTrail(gfx, frameW, frameH, yOffset, this.virus3Image, 0);
                        this.leftTrail = true;
                    }

                    if (this.timer > 14 * this.stepUnit) {
                        this.drawTrail(gfx, frameW, frameH, yOffset, this.virus3Image, 1);
                        this.rightTrail = true;
                    }
                }
            } else if (!this.canvas.endBonus) {
                frameW = this.virus4Image.getWidth();
                frameH = this.virus4Image.getHeight() / 2;
                this.resetTrails();
                this.imageWidth = this.virus4Image.getWidth();
                if (this.frameIndex == 0) {
                    yOffset = 0;
                }

                if (this.frameIndex == 3) {
                    yOffset = frameH;
                }

                gfx.setClip(this.xPos[index], this.yPos[index], frameW, frameH);
                gfx.drawImage(this.virus4Image, this.xPos[index], this.yPos[index] - yOffset, 0);
                this.drawWrapCopies(gfx, frameW, frameH, yOffset, this.virus4Image);
                if (this.hitFlag) {
                    if (yOffset == 0) {
                        this.drawGlow(this.virus4Image, gfx, 0);
                    }
                } else {
                    this.drawGlow(this.virus4Image, gfx, 0);
                }
            } else {
                frameW = this.virus5Image.getWidth();
                // The end sheet holds five stacked frames.
                frameH = this.virus5Image.getHeight() / 5;
                ++this.animFrame;
                // For animFrame 1..9, the drawn x covers 1/(10 - animFrame) of the gap between the
                // stored xPos and the centred x, without storing the result. Going from x 0 to a
                // target of 100, it shows 11, 12, 14, 16, 20, 25, 33, 50 and then 100.
                if (this.animFrame < 10) {
                    gfx.setClip(this.xPos[0] + ((this.screenWidth - this.imageWidth) / 2 - this.xPos[0]) / (10 - this.animFrame), this.yPos[0], frameW, frameH);
                    gfx.drawImage(this.virus5Image, this.xPos[0] + ((this.screenWidth - this.imageWidth) / 2 - this.xPos[0]) / (10 - this.animFrame), this.yPos[0], 0);
                }

                // For 10..22, the player is fixed at the centre and rows 0, 0, 1, 1, 2, 2 repeat.
                // For example, animFrame 14 gives (4 % 6) / 2 = row 2.
                if (this.animFrame <= 22 && this.animFrame >= 10) {
                    this.xPos[0] = (this.screenWidth - this.imageWidth) / 2;
                    gfx.setClip(this.xPos[0], this.yPos[0], frameW, frameH);
                    gfx.drawImage(this.virus5Image, this.xPos[0], this.yPos[0] - (this.animFrame - 10) % 6 / 2 * frameH, 0);
                }

                // From 23 on, rows 3 and 4 each show for four frames. From animFrame 31 the offset
                // passes the fifth row, so no part of the sheet falls inside the clip.
                if (this.animFrame > 22) {
                    gfx.setClip(this.xPos[0], this.yPos[0], frameW, frameH);
                    gfx.drawImage(this.virus5Image, this.xPos[0], this.yPos[0] - ((this.animFrame - 23) / 4 + 3) * frameH, 0);
                    // The flash sheet has two rows and is centred on the player's imageWidth box;
                    // row 0 shows for 23..26 and row 1 for 27..30.
                    spriteWidth = this.flashImage.getWidth();
                    spriteHeight = this.flashImage.getHeight() / 2;
                    gfx.setClip(this.xPos[0] - (spriteWidth - this.imageWidth) / 2, this.yPos[0] - (spriteHeight - this.imageWidth) / 2, spriteWidth, spriteHeight);
                    gfx.drawImage(this.flashImage, this.xPos[0] - (spriteWidth - this.imageWidth) / 2, this.yPos[0] - (spriteHeight - this.imageWidth) / 2 - (this.animFrame - 23) / 4 * spriteHeight, 0);
                }
            }
        // Case 5 ends here through the empty default. Unlike the ball cases, it leaves the clip on
        // the last rectangle drawn.
        default:
        }
    }

    /**
     * Once a sprite is wholly outside the screen, moves it to a random edge (0 top, 1 bottom, 2
     * left, 3 right) at a random spot along that edge, and sets its state to 1. The new position
     * sits exactly on the limit of the strict off-screen test, so the sprite is not respawned
     * again at once. It also matches the edge tests in steerTowardPlayer, which then give it an
     * inward velocity.
     */
    public final void respawnIfOffscreen(int index) {
        if (this.xPos[index] < -this.spriteSize || this.xPos[index] > this.screenWidth || this.yPos[index] < -this.spriteSize || this.yPos[index] > this.screenHeight) {
            int side = this.random.nextInt(4);
            this.spriteState[index] = 1;
            if (side == 0) {
                // randomOffset gives 1..width-size, so the whole sprite lies along the edge; for a
                // width of 240 and a size of 20 that is 1..220.
                this.xPos[index] = randomOffset(1, this.screenWidth - this.spriteSize);
                this.yPos[index] = -this.spriteSize;
            } else if (side == 1) {
                this.xPos[index] = randomOffset(1, this.screenWidth - this.spriteSize);
                this.yPos[index] = this.screenHeight;
            } else if (side == 2) {
                this.xPos[index] = -this.spriteSize;
                this.yPos[index] = randomOffset(1, this.screenHeight - this.spriteSize);
            } else if (side == 3) {
                this.xPos[index] = this.screenWidth;
                this.yPos[index] = randomOffset(1, this.screenHeight - this.spriteSize);
            }

        }
    }

    // returns a value in 1..max; the lower bound is always 1, min is not used
    public static int randomOffset(int min, int max) {
        int res = 0;
        // For max below 1 it returns 0.
        if (1 <= max) {
            // The remainder lies in -(max-1)..max-1, its absolute value in 0..max-1, and adding 1
            // gives 1..max. For example, max 200 yields 1..200.
            res = GameUtil.random.nextInt() % (max + 1 - 1);
            if (res < 0) {
                res = -res;
            }

            res += 1;
        }

        return res;
    }

    /**
     * Pushes sprite index back when its position is within spriteSize/√2 of another live sprite's
     * position (under 14 pixels for size 20), but only while index is horizontally on screen. Each
     * step subtracts velocity minus index % 6, so the amount differs per slot: with xSpeed 4, slot
     * 8 moves back 2, and with xSpeed 2, slot 3 moves forward 1. The push repeats for each close
     * neighbour. Modes other than 1 and 2 do nothing.
     */
    public final void applyRepulsion(int index, int stage, int mode) {
        switch(mode) {
        case 1:
            // Mode 1 checks the first virusCount[stage] ball slots, whose states are stored one
            // index lower, at stageSpriteStates[stage][i - 1].
            for(int i = 1; i <= this.canvas.virusCount[stage]; ++i) {
                if (i != index && this.canvas.stageSpriteStates[stage][i - 1] == 1 && this.xPos[index] > 0 && this.xPos[index] < this.screenWidth) {
                    int dx = this.xPos[index] - this.xPos[i];
                    int dy = this.yPos[index] - this.yPos[i];
                    int dist = dx * dx + dy * dy;
                    if (dist < this.spriteSize * this.spriteSize / 2) {
                        this.xPos[index] -= this.xSpeed[index] - index % 6;
                        this.yPos[index] -= this.ySpeed[index] - index % 6;
                    }
                }
            }

            return;
        case 2:
            // Mode 2 checks every ball slot 1..39 that is marked alive.
            for(int i = 1; i < 40; ++i) {
                if (this.alive[i] == 1 && i != index && this.xPos[index] > 0 && this.xPos[index] < this.screenWidth) {
                    int dx = this.xPos[index] - this.xPos[i];
                    int dy = this.yPos[index] - this.yPos[i];
                    int dist = dx * dx + dy * dy;
                    if (dist < this.spriteSize * this.spriteSize / 2) {
                        this.xPos[index] -= this.xSpeed[index] - index % 6;
                        this.yPos[index] -= this.ySpeed[index] - index % 6;
                    }
                }
            }

            return;
        default:
        }
    }

    /**
     * Tests sprite index against the player in slot 0, and also against the trails for action 3 in
     * modes 0, 1 and 3. A hit counts when the centre distance is at most imageWidth/4 +
     * spriteSize/2, for example 40/4 + 20/2 = 20. Most hits move the sprite to x = -spriteSize -
     * 1, just past respawnIfOffscreen's left limit, so it is placed on an edge again.
     */
    public final void onHit(int index, int mode, int stage, int action) {
        if (mode == 4) {
            int dist = this.distanceToPlayer(index, this.xPos[0], this.yPos[0]);
            if (dist > this.imageWidth / 4 + this.spriteSize / 2) {
                return;
            }

            if (action != 3) {
                // Any action other than 3 teleports the player. The % result can be negative, and
                // drawSprite's wrap folds it back into range.
                this.xPos[0] = this.random.nextInt() % (this.screenWidth - this.imageWidth);
                this.yPos[0] = this.random.nextInt() % (this.screenHeight - this.imageWidth);
                if (action == 2) {
                    this.alive[index] = -1;
                }
            } else {
                // Action 3 in mode 4 advances the shared timer by one step.
                ++this.timer;
                this.canvas.showHud();
                this.xPos[index] = -this.spriteSize - 1;
            }
        }

        // Mode holds a single value, so at most one mode block runs. In mode 2, every sprite
        // within range is moved off screen.
        if (mode == 2) {
            int dist = this.distanceToPlayer(index, this.xPos[0], this.yPos[0]);
            if (dist <= this.imageWidth / 4 + this.spriteSize / 2) {
                if (action == 1 || action == 2) {
                    // Action 1 or 2 reverses the scroll speed, the dragging flag and towardsDown,
                    // and awards 50 points.
                    GameScreen.scrollSpeed = -GameScreen.scrollSpeed;
                    this.canvas.dragging = !this.canvas.dragging;
                    this.canvas.towardsDown = -this.canvas.towardsDown;
                    this.points += 50;
                    this.canvas.showHud();
                    if (action == 2) {
                        this.alive[index] = -1;
                    }
                }

                // Action 3 starts the bonus: it sets bonusActive and hitFlag and records the start
                // time on the canvas.
                if (action == 3) {
                    this.bonusActive = true;
                    this.hitFlag = true;
                    this.canvas.hitStart = System.currentTimeMillis();
                }

                this.xPos[index] = -this.spriteSize - 1;
            }
        }

        if (mode == 0 || mode == 1 || mode == 3) {
            // Actions other than 3 change the score: mode 0 by -1, mode 1 by +1, mode 3 by +2 or
            // -2.
            if (action != 3) {
                int dist = this.distanceToPlayer(index, this.xPos[0], this.yPos[0]);
                if (dist > this.imageWidth / 4 + this.spriteSize / 2) {
                    return;
                }

                if (mode == 0) {
                    --this.score;
                    if (action == 2) {
                        this.points += 20;
                        this.canvas.showHud();
                    }
                } else if (mode == 1) {
                    ++this.score;
                    if (action == 2) {
                        this.points += 20;
                        this.canvas.showHud();
                    }
                } else if (mode == 3) {
                    // Mode 3 rewards scores already at stage + 5 or more: at stage 2, a score of 7
                    // becomes 9, but a score of 6 becomes 4.
                    if (this.score >= stage + 5) {
                        this.score += 2;
                    } else {
                        this.score -= 2;
                    }

                    if (action == 2) {
                        this.points += 50;
                        this.canvas.showHud();
                    }
                }

                if (action == 2) {
                    this.alive[index] = -1;
                }
            } else {
                // Once finished is set, action-3 hits are ignored and the sprite stays where it
                // is.
                if (this.finished) {
                    return;
                }

                int dist1;
                int dist2;
                int dist3;
                // Only sprites in state 1, as set by respawnIfOffscreen, can be hit by action 3.
                switch(this.spriteState[index]) {
                case 1:
                    // The bodies that can be hit depend on timer. For 1..5, 16..25, 41..55 and 85
                    // or more, only the player. For 6..10, 26..35 and 56..70, the player and trail
                    // 0. For 11..15, 36..40 and 71..84, the player and both trails. At 0 or below,
                    // nothing. For example, timer 30 checks the player and trail 0.
                    if ((this.timer <= 0 || this.timer > this.stepUnit) && (this.timer <= 3 * this.stepUnit || this.timer > 5 * this.stepUnit) && (this.timer <= 8 * this.stepUnit || this.timer > 11 * this.stepUnit) && this.timer < 17 * this.stepUnit) {
                        if ((this.timer <= this.stepUnit || this.timer > 2 * this.stepUnit) && (this.timer <= 5 * this.stepUnit || this.timer > 7 * this.stepUnit) && (this.timer <= 11 * this.stepUnit || this.timer > 14 * this.stepUnit)) {
                            if ((this.timer <= 2 * this.stepUnit || this.timer > 3 * this.stepUnit) && (this.timer <= 7 * this.stepUnit || this.timer > 8 * this.stepUnit) && (this.timer <= 14 * this.stepUnit || this.timer >= 17 * this.stepUnit)) {
                                return;
                            }

                            dist1 = this.distanceToPlayer(index, this.xPos[0], this.yPos[0]);
                            dist2 = this.distanceToPlayer(index, this.x[0], this.y[0]);
                            dist3 = this.distanceToPlayer(index, this.x[1], this.y[1]);
                            // Returns only when the player and both trails are all out of range; a
                            // trail at the -1000 marker is far from every sprite.
                            if (dist1 > this.imageWidth / 4 + this.spriteSize / 2 && dist2 > this.imageWidth / 4 + this.spriteSize / 2 && dist3 > this.imageWidth / 4 + this.spriteSize / 2) {
                                return;
                            }

                            // Mode 1 counts the hit in missCount and turns off the canvas
                            // flashing.
                            if (mode == 1) {
                                this.canvas.flashing = false;
                                ++this.missCount;
                            }

                            // In mode 0 or 3, unless hitFlag is set, missCount drops by 1 (by 2 in
                            // mode 3), finished is set and the blink start time is recorded.
                            if (mode == 0 || mode == 3) {
                                if (!this.hitFlag) {
                                    if (mode == 3) {
                                        --this.missCount;
                                        this.bonusActive = true;
                                    }

                                    --this.missCount;
                                    this.finished = true;
                                    this.canvas.blinkStartTime = System.currentTimeMillis();
                                }
                            }

                            this.canvas.showHud();
                            this.xPos[index] = -this.spriteSize - 1;
                        } else {
                            dist1 = this.distanceToPlayer(index, this.xPos[0], this.yPos[0]);
                            dist2 = this.distanceToPlayer(index, this.x[0], this.y[0]);
                            // Takes the smaller of the player and trail-0 distances.
                            dist3 = dist1 > dist2 ? dist2 : dist1;
                            if (dist3 > this.imageWidth / 4 + this.spriteSize / 2) {
                                return;
                            }

                            if (mode == 1) {
                                this.canvas.flashing = false;
                                ++this.missCount;
                            }

                            if (mode == 0 || mode == 3) {
                                if (!this.hitFlag) {
                                    if (mode == 3) {
                                        --this.missCount;
                                        this.bonusActive = true;
                                    }

                                    --this.missCount;
                                    this.finished = true;
                                    this.canvas.blinkStartTime = System.currentTimeMillis();
                                }
                            }

                            this.canvas.showHud();
                        }
                    } else {
                        dist1 = this.distanceToPlayer(index, this.xPos[0], this.yPos[0]);
                        if (dist1 > this.imageWidth / 4 + this.spriteSize / 2) {
                            return;
                        }

                        if (mode == 1) {
                            this.canvas.flashing = false;
                            ++this.missCount;
                        }

                        if (mode == 0 || mode == 3) {
                            if (!this.hitFlag) {
                                if (mode == 3) {
                                    --this.missCount;
                                    this.bonusActive = true;
                                }

                                --this.missCount;
                                this.finished = true;
                                this.canvas.blinkStartTime = System.currentTimeMillis();
                            }
                        }

                        this.canvas.showHud();
                    }
                    break;
                default:
                    return;
                }
            }

            // Reached by in-range hits with actions other than 3 and by state-1 action-3 hits. It
            // moves the sprite past the left limit so that respawnIfOffscreen places it again.
            this.xPos[index] = -this.spriteSize - 1;
        }
    }

    /**
     * Stage 1 homes each ball on the player's top-left position at one speed step per axis: a ball
     * at x 150 with the player at x 100 gets xSpeed -speed. Stages 0, 2, 3 and 4 change the
     * velocity only for a ball on or past an edge, as respawnIfOffscreen leaves it, and point it
     * inward. A ball already on screen keeps its velocity, and other stages change nothing.
     */
    public final void steerTowardPlayer(int index, int stage) {
        if (stage == 1) {
            if (this.xPos[0] > this.xPos[index]) {
                this.xSpeed[index] = this.speed;
            } else if (this.xPos[0] < this.xPos[index]) {
                this.xSpeed[index] = -this.speed;
            } else {
                this.xSpeed[index] = 0;
            }

            if (this.yPos[0] > this.yPos[index]) {
                this.ySpeed[index] = this.speed;
            } else if (this.yPos[0] < this.yPos[index]) {
                this.ySpeed[index] = -this.speed;
            } else {
                this.ySpeed[index] = 0;
            }
        } else {
            if (stage == 0 || stage == 2 || stage == 3 || stage == 4) {
                // The top and bottom edges are tested first. The horizontal direction points
                // toward the half of the screen the ball is not in.
                if (this.yPos[index] <= -this.spriteSize) {
                    if (this.xPos[index] > this.screenWidth / 2 - this.spriteSize) {
                        // random.nextInt() % 3 lies in -2..2, so the step ranges from speed-2 to
                        // speed+2; with speed 3 that is 1..5.
                        this.xSpeed[index] = -(this.random.nextInt() % 3 + this.speed);
                    } else {
                        this.xSpeed[index] = this.random.nextInt() % 3 + this.speed;
                    }

                    this.ySpeed[index] = this.random.nextInt() % 3 + this.speed;
                    return;
                }

                if (this.yPos[index] >= this.screenHeight) {
                    if (this.xPos[index] > this.screenWidth / 2 - this.spriteSize) {
                        this.xSpeed[index] = -(this.random.nextInt() % 3 + this.speed);
                    } else {
                        this.xSpeed[index] = this.random.nextInt() % 3 + this.speed;
                    }

                    this.ySpeed[index] = -(this.random.nextInt() % 3 + this.speed);
                    return;
                }

                // The left and right edges are checked only when the ball is on neither the top
                // nor the bottom edge.
                if (this.xPos[index] <= -this.spriteSize) {
                    if (this.yPos[index] > this.screenHeight / 2 - this.spriteSize) {
                        this.ySpeed[index] = -(this.random.nextInt() % 3 + this.speed);
                    } else {
                        this.ySpeed[index] = this.random.nextInt() % 3 + this.speed;
                    }

                    this.xSpeed[index] = this.random.nextInt() % 3 + this.speed;
                } else if (this.xPos[index] >= this.screenWidth) {
                    if (this.yPos[index] > this.screenHeight / 2 - this.spriteSize) {
                        this.ySpeed[index] = -(this.random.nextInt() % 3 + this.speed);
                    } else {
                        this.ySpeed[index] = this.random.nextInt() % 3 + this.speed;
                    }

                    this.xSpeed[index] = -(this.random.nextInt() % 3 + this.speed);
                }
            }

        }
    }

    // shortest centre distance, also measured against the copy wrapped around the screen edges
    private int distanceToPlayer(int spr, int playerX, int playerY) {
        // Compares centres: the sprite's is its position plus spriteSize/2, and the player box's
        // is its position plus imageWidth/2.
        int dx1 = this.xPos[spr] + this.spriteSize / 2 - playerX - this.imageWidth / 2;
        int dy1 = this.yPos[spr] + this.spriteSize / 2 - playerY - this.imageWidth / 2;
        // Each distance is truncated to whole pixels.
        int min = (int)Math.sqrt(dx1 * dx1 + dy1 * dy1);
        int dx2 = dx1;
        int dy2 = dy1;
        // If the player box hangs past the right edge, its wrapped copy starts one screen width to
        // the left, and adding screenWidth measures against it. With a width of 240, imageWidth 40
        // and player x 230, a size-20 ball at x 5 at the same height gets dx 5 instead of -235.
        if (playerX > this.screenWidth - this.imageWidth) {
            dx2 = this.xPos[spr] + this.spriteSize / 2 - playerX - this.imageWidth / 2 + this.screenWidth;
        }

        int d2 = (int)Math.sqrt(dx2 * dx2 + dy1 * dy1);
        if (min > d2) {
            min = d2;
        }

        // The third measurement also shifts vertically and keeps any horizontal shift, which
        // covers copies wrapped across the bottom edge or the corner.
        if (playerY > this.screenHeight - this.imageWidth) {
            dy2 = this.yPos[spr] + this.spriteSize / 2 - playerY - this.imageWidth / 2 + this.screenHeight;
        }

        d2 = (int)Math.sqrt(dx2 * dx2 + dy2 * dy2);
        if (min > d2) {
            min = d2;
        }

        return min;
    }

    /**
     * Puts both trails back to the -1000 marker and clears their flags, so drawWrapCopies skips
     * them and drawTrail next seeds them at the player. The xxPos/yyPos anchor is left as it is.
     */
    private void resetTrails() {
        this.x[0] = -1000;
        this.y[0] = -1000;
        this.x[1] = -1000;
        this.y[1] = -1000;
        this.leftTrail = false;
        this.rightTrail = false;
    }

    /**
     * Draws one row of the four-row ring sheet around the player, centred on the player image's
     * width and on one half-height frame. offset picks the row, from 3 for virus1 down to 0 for
     * virus4. When the ring crosses the right or bottom edge, a copy shifted one screen left or up
     * is drawn as well. For example, a 60-wide ring over a 40-wide image starts 10 pixels left of
     * the player.
     */
    private void drawGlow(Image virusImg, Graphics gfx, int offset) {
        if (!this.finished && !this.muted) {
            int w = this.ringImage.getWidth();
            int h = this.ringImage.getHeight() / 4;
            gfx.setClip(this.xPos[0] - (w - virusImg.getWidth()) / 2, this.yPos[0] - (h - virusImg.getHeight() / 2) / 2, w, h);
            gfx.drawImage(this.ringImage, this.xPos[0] - (w - virusImg.getWidth()) / 2, this.yPos[0] - (h - virusImg.getHeight() / 2) / 2 - offset * h, 0);
            if (this.xPos[0] > Screen.width - w) {
                gfx.setClip(this.xPos[0] - (w - virusImg.getWidth()) / 2 - Screen.width, this.yPos[0] - (h - virusImg.getHeight() / 2) / 2, w, h);
                gfx.drawImage(this.ringImage, this.xPos[0] - (w - virusImg.getWidth()) / 2 - Screen.width, this.yPos[0] - (h - virusImg.getHeight() / 2) / 2 - offset * h, 0);
            }

            if (this.yPos[0] > Screen.height - h) {
                gfx.setClip(this.xPos[0] - (w - virusImg.getWidth()) / 2, this.yPos[0] - (h - virusImg.getHeight() / 2) / 2 - this.screenHeight, w, h);
                gfx.drawImage(this.ringImage, this.xPos[0] - (w - virusImg.getWidth()) / 2, this.yPos[0] - (h - virusImg.getHeight() / 2) / 2 - this.screenHeight - offset * h, 0);
            }

        }
    }

    /**
     * Each trail follows the point before it at no more than one player width: trail 0 follows
     * xxPos/yyPos, trail 1 follows trail 0. A trail still at the -1000 marker starts at the player
     * position.
     */
    private void drawTrail(Graphics gfx, int frameW, int frameH, int yOffset, Image img, int idx) {
        // x and y keep their values between calls. A trail therefore stays put until its leader is
        // more than imageWidth away, and is then dragged along at that distance.
        if (this.x[idx] <= -1000) {
            this.x[idx] = this.xPos[0];
            this.y[idx] = this.yPos[0];
        }

        if (this.yyPos[idx] <= -1000) {
            this.yyPos[idx] = this.yPos[0];
        }

        if (this.xxPos[idx] <= -1000) {
            this.xxPos[idx] = this.xPos[0];
        }

        int[] point;
        if (idx == 0) {
            point = clampToRadius(this.xxPos[0], this.yyPos[0], this.x[0], this.y[0], this.imageWidth);
            this.x[idx] = point[0];
            this.y[idx] = point[1];
        }

        if (idx == 1) {
            point = clampToRadius(this.x[0], this.y[0], this.x[1], this.y[1], this.imageWidth);
            this.x[idx] = point[0];
            this.y[idx] = point[1];
        }

        // Draws with the same frame row, yOffset, as the player.
        gfx.setClip(this.x[idx], this.y[idx], frameW, frameH);
        gfx.drawImage(img, this.x[idx], this.y[idx] - yOffset, 0);
    }

    // draws the copies of the player and its trails that wrap across the screen edges
    private void drawWrapCopies(Graphics gfx, int w, int h, int yOffset, Image img) {
        // The player needs copies only across the right and bottom edges, because drawSprite keeps
        // xPos[0] and yPos[0] at 0 or above. Each copy is shifted one screen left or up.
        if (this.xPos[0] > Screen.width - w) {
            gfx.setClip(this.xPos[0] - Screen.width, this.yPos[0], w, h);
            gfx.drawImage(img, this.xPos[0] - Screen.width, this.yPos[0] - yOffset, 0);
        }

        if (this.yPos[0] > Screen.height - h) {
            gfx.setClip(this.xPos[0], this.yPos[0] - Screen.height, w, h);
            gfx.drawImage(img, this.xPos[0], this.yPos[0] - Screen.height - yOffset, 0);
        }

        // Trail positions are not wrapped, so each trail also gets copies near the left and top
        // edges. The > -1000 tests skip a trail that still holds the marker.
        if (this.leftTrail) {
            if (this.x[0] > Screen.width - w) {
                gfx.setClip(this.x[0] - Screen.width, this.y[0], w, h);
                gfx.drawImage(img, this.x[0] - Screen.width, this.y[0] - yOffset, 0);
            }

            if (this.x[0] < 0 && this.x[0] > -1000) {
                gfx.setClip(this.x[0] + Screen.width, this.y[0], w, h);
                gfx.drawImage(img, this.x[0] + Screen.width, this.y[0] - yOffset, 0);
            }

            if (this.y[0] > Screen.height - h) {
                gfx.setClip(this.x[0], this.y[0] - Screen.height, w, h);
                gfx.drawImage(img, this.x[0], this.y[0] - Screen.height - yOffset, 0);
            }

            if (this.y[0] < h && this.y[0] > -1000) {
                gfx.setClip(this.x[0], this.y[0] + Screen.height, w, h);
                gfx.drawImage(img, this.x[0], this.y[0] + Screen.height - yOffset, 0);
            }
        }

        if (this.rightTrail) {
            if (this.x[1] > Screen.width - w) {
                gfx.setClip(this.x[1] - Screen.width, this.y[1], w, h);
                gfx.drawImage(img, this.x[1] - Screen.width, this.y[1] - yOffset, 0);
            }

            if (this.x[1] < 0 && this.x[1] > -1000) {
                gfx.setClip(this.x[1] + Screen.width, this.y[1], w, h);
                gfx.drawImage(img, this.x[1] + Screen.width, this.y[1] - yOffset, 0);
            }

            if (this.y[1] > Screen.height - h) {
                gfx.setClip(this.x[1], this.y[1] - Screen.height, w, h);
                gfx.drawImage(img, this.x[1], this.y[1] - Screen.height - yOffset, 0);
            }

            if (this.y[1] < h && this.y[1] > -1000) {
                gfx.setClip(this.x[1], this.y[1] + Screen.height, w, h);
                gfx.drawImage(img, this.x[1], this.y[1] + Screen.height - yOffset, 0);
            }
        }

    }

    // pulls the target point back so it lies at most maxLen away from the origin point
    private static int[] clampToRadius(int ox, int oy, int tx, int ty, int maxLen) {
        int[] res = new int[2];
        res[0] = tx;
        res[1] = ty;
        int d2 = (tx - ox) * (tx - ox) + (ty - oy) * (ty - oy);
        // Within range, the target is returned unchanged. Otherwise, origin (0,0), target (30,40)
        // and maxLen 25 give a distance of 50 and a result of (15,20), with integer division
        // truncating. Since d2 is greater than maxLen² and so at least 1, dist is at least 1 and
        // the division is never by zero.
        if (d2 > maxLen * maxLen) {
            int dist = (int)Math.sqrt((tx - ox) * (tx - ox) + (ty - oy) * (ty - oy));
            res[0] = (tx - ox) * maxLen / dist + ox;
            res[1] = (ty - oy) * maxLen / dist + oy;
        }

        return res;
    }
}
