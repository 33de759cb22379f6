/*
 * Simulates one unit of a two-team match in fixed point, where a pixel value shifted left by 8 is
 * one pixel. The constructor stores patrol bounds and a wider zone as offsets from the start
 * point. Each frame, update(ballX, ballY) rebuilds the unit's target position and then runs a
 * state machine: hold, advance on the ball, follow the target, dive, alert, tackle or carry the
 * ball. move() then steps screenX and screenY along the eight-way facing held in frame. The unit
 * reads the Match's ball velocity, direction holds, focusSlot, focusRacer and track size, and
 * writes its cameraX/cameraY, power and popup fields, as well as the states of opponents it knocks
 * down. Within this class every state change goes through setState, which resets the per-state
 * counters, and draw renders the sprite cell chosen by frame (row) and animState (column).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit implements LookupTables {
    /**
     * Taken from the Match at construction. draw reads its marker images, and the kind 0 branch of
     * state 7 clears its clockStopped flag.
     */
    public MatchCanvas game;

    private Image spriteSheet; //Regular animation frames
    private Image effectSheet; //Diving animation frames
    private Match world;
    /**
     * One of 0, 1, 2, 3, 4, 5, 7, 10, 11 or 12, as handled by setState and update. This class
     * writes it only through setState, which also zeroes stepCount, hitCount, idleTimer and
     * flagged.
     */
    public int state;
    /**
     * Step length before the random bonus. move() periodically rebuilds range as baseRange plus
     * nextRandom(baseRange >> 2).
     */
    private int baseRange;
    /**
     * Countdown in move() until range is re-rolled. The constructor adds a random extra to the
     * first 50, which staggers the first re-roll across units.
     */
    private int retargetTimer = 50;
    private int range; //Movement per step
    /**
     * Fixed at construction. reset(), clampView() and update() rebuild the target from these
     * values, so every target shift is measured from here.
     */
    public int originX;
    public int originY;  //Home position
    public int posX;
    public int posY;  //Target position
    private int moveTimer; //Time until the next random offset
    private int velX;
    private int velY;  //Random offset from the home position
    public int screenX;
    public int screenY;  //Current position
    /**
     * These are offsets from the start point, not absolute coordinates. update() compares the
     * ball's offset from the target against them, so a ball within these deltas counts as inside
     * the patrol area.
     */
    private int minDeltaX;
    private int maxDeltaX;
    private int minDeltaY;
    private int maxDeltaY;  //Patrol boundary limits for X, Y
    /**
     * Also offsets from the start point. For kind 0 they equal the patrol deltas; for other kinds
     * they are the patrol deltas doubled. A ball outside them sends a unit in state 0 into state
     * 2.
     */
    private int zoneMinX;
    private int zoneMaxX;
    private int zoneMinY;
    private int zoneMaxY; //Zone limits for X, Y
    /**
     * Kind 0 gets a narrow patrol box, skips the aggro threshold on most claim paths, can dive
     * through checkCharge and is boxed in by move(). Every other kind has its target drift with
     * the camera or the ball.
     */
    public int kind;
    /**
     * Facing 0-7 as stepped by move(): 0 is -X, 1 is -X-Y, 2 is -X+Y, 3 is +X, 4 is +X-Y, 5 is
     * +X+Y, 6 is -Y and 7 is +Y. It is also the sprite row in draw, where rows 8 and 9 are the
     * knocked-down poses.
     */
    public int frame;
    /**
     * Sprite column. 0-2 form the walk cycle, 3 and 4 are poses drawn with other clip widths, and
     * 10 or 11 select the dive cells of effectSheet.
     */
    public int animState;
    /**
     * Updates since the last setState, incremented before each state's logic. States use it for
     * pacing, and some overwrite it so their next check comes sooner.
     */
    private int stepCount;
    /**
     * Decides the unit's starting facing, which Y edge checkCharge watches, which team array
     * states 5 and 11 knock down, the popup event code, and whether the yellow selection marker is
     * drawn.
     */
    public boolean facingLeft;
    /**
     * Read by update() to allow advancing on the ball, and by draw() for the red ring. This class
     * only ever clears it.
     */
    public boolean engaged;
    /**
     * Set on the teammate found ahead of a ball holder in states 7 and 10. This class sets it but
     * does not clear it.
     */
    public boolean selected;
    /**
     * Marks the unit whose update() places world.cameraX/Y, drives world.power and may call
     * launchRacer. stop(), reset() and being knocked down clear it.
     */
    public boolean active;
    /**
     * Drives the power pulse and the camera lead. It climbs by 2 up to 12, then counts back down
     * by 1 to 0. A change of facing or standing still in state 10 sets it to 0.
     */
    private int attackTimer;
    /**
     * False while attackTimer climbs, true while it counts back down.
     */
    private boolean attackDone;
    public Unit team[]; //Team array reference
    /**
     * hitCount must exceed this before the alert path fires and before most ball claims.
     */
    private int aggroThreshold;
    /**
     * Counts close-ball checks since the last setState. Several checks in one update can each add
     * to it.
     */
    private int hitCount;
    private int foulChance; //Chance out of 255 that a knock-down is called a foul
    /**
     * Has two uses: a pixel margin from each side edge in state 7, and the roll threshold out of
     * 255 that picks the dive direction in setState(4).
     */
    private int homeMinX;
    /**
     * Threshold for the state 7 rolls against nextRandom(255) and nextRandom(143) that decide
     * whether a holder that is not kind 0 turns or launches.
     */
    private int homeMaxX;
    /**
     * Widens the state 7 roll range to 92 + aggression. It also adds twice its value to the roll
     * when the holder is within 150 px of its Y edge.
     */
    private int aggression;
    public int shotAccuracy;
    /**
     * Counts active updates in state 7. The check uses the value before the increment, so flagged
     * turns on from the 22nd such update.
     */
    private int idleTimer;
    /**
     * Set by move() while sprinting and by state 7 after a long hold. While it is set, state 10
     * advances the walk cycle every 2 updates instead of every 3.
     */
    private boolean flagged;
    /**
     * Rolled on entering state 5. In that state, only an alerted unit knocks down nearby
     * opponents.
     */
    private boolean alerted;
    public boolean mirrored;

    /** Constructor: initializes unit from constructor parameters and computes patrol zone. */
    public Unit(Match m, Unit[] argTeam, int x, int y, int range, String name,
            int shotAccuracy, int homeMinX, int homeMaxX, int aggression,
            int aggroThreshold, int foulChance, int kind,
            boolean facingLeft, Image sprite, Image effectSprite, boolean flag) {
        this.game = m.game;
        this.world = m;
        this.team = argTeam;
        this.shotAccuracy = shotAccuracy;
        this.homeMinX = homeMinX;
        this.homeMaxX = homeMaxX;
        this.aggression = aggression;
        this.aggroThreshold = aggroThreshold;
        this.foulChance = foulChance;
        this.spriteSheet = sprite;
        this.effectSheet = effectSprite;
        this.kind = kind;
        this.facingLeft = facingLeft;
        originX = x;
        originY = y;
        posX = x;
        posY = y;
        moveTimer = 0;
        velX = 0;
        velY = 0;
        baseRange = range;
        retargetTimer += world.nextRandom(50);
        this.range = baseRange;
        screenX = posX;
        screenY = posY;
        // By default the X range runs from the left track edge (-screenX) to the right edge,
        // expressed relative to the start X.
        minDeltaX = 0 - screenX;
        maxDeltaX = (world.trackWidth << 8) - screenX;
        // Kind 0 patrols the middle 30%-70% of the width and a band 10% of the height tall at the
        // end it starts in. Example with trackWidth 240: the bounds are 72 px and 168 px, each
        // minus the start X.
        if (kind == 0) {
            minDeltaX = ((world.trackWidth * 3) / 10) * 256 - screenX;
            maxDeltaX = ((world.trackWidth * 7) / 10) * 256 - screenX;
            // world.trackHeight / 2 << 8 means (trackHeight / 2) << 8, because shift binds more
            // loosely than division and multiplication. The other bound expressions follow the
            // same rule.
            if (screenY < world.trackHeight / 2 << 8) {
                minDeltaY = 0 - screenY;
                maxDeltaY = (world.trackHeight / 10 << 8) - screenY;
            } else {
                minDeltaY = ((world.trackHeight * 9) / 10 << 8) - screenY;
                maxDeltaY = (world.trackHeight << 8) - screenY;
            }
            zoneMinX = minDeltaX;
            zoneMaxX = maxDeltaX;
            zoneMinY = minDeltaY;
            zoneMaxY = maxDeltaY;
        } else {
            // Other kinds get a vertical band chosen by which third of the track they start in.
            // Example: with trackHeight 320 and start Y 100 px (25600), the unit is in the top
            // third, so minDeltaY is -25600 and maxDeltaY is 32768 - 25600 = 7168. The doubled
            // zone limits are then -51200 and 14336.
            if (screenY < world.trackHeight / 3 << 8) {
                minDeltaY = 0 - screenY;
                maxDeltaY = ((world.trackHeight * 4) / 10 << 8) - screenY;
            } else if (screenY < (2 * world.trackHeight) / 3 << 8) {
                minDeltaY = ((world.trackHeight * 2) / 10 << 8) - screenY;
                maxDeltaY = ((world.trackHeight * 8) / 10 << 8) - screenY;
            } else {
                minDeltaY = ((world.trackHeight * 5) / 10 << 8) - screenY;
                maxDeltaY = (world.trackHeight << 8) - screenY;
            }
            // Doubling widens the zone on both sides of the start point. The ball must therefore
            // stray twice as far before state 0 hands over to state 2.
            zoneMinX = minDeltaX << 1;
            zoneMaxX = maxDeltaX << 1;
            zoneMinY = minDeltaY << 1;
            zoneMaxY = maxDeltaY << 1;
        }
        reset();
    }

    /** Deactivate unit and reset to idle state without resetting position. */
    public final void stop() {
        this.active = false;
        this.setState(0);
    }

    /** Reset unit to initial position, offset, and facing direction. */
    public final void reset() {
        active = false;
        engaged = false;
        // Per move(), facing 6 steps toward negative Y and facing 7 toward positive Y.
        if (facingLeft) {
            frame = 6;
        } else {
            frame = 7;
        }
        animState = 0;
        posX = originX;
        posY = originY;
        velX = 0;
        velY = 0;
        screenX = posX;
        screenY = posY;
        setState(0);
    }

    /** Recomputes the target position from the camera position and jumps near it. */
    public final void clampView() {
        // Kind 0 keeps its current target. Other kinds move their target from home toward the side
        // of the track where world.cameraX/Y lies.
        if (kind != 0) {
            posX = originX;
            posY = originY;
            int zoom;
            int offset;
            // zoom runs from -256 with cameraY at 0 to 256 with cameraY at trackHeight << 8, so
            // offset spans -128..128. The shift below is at most a quarter of the distance to that
            // edge.
            zoom = ((world.cameraY << 1) / world.trackHeight) - 256;
            offset = (zoom >> 1);
            if (offset < 0) {
                // A negative offset pulls originY toward 0 by offset/512 of its value. The floor
                // keeps the target 16 px (1 << 12) from the top edge.
                posY += (offset * originY) >> 9;
                if (posY < 1 << 12) {
                    posY = 1 << 12;
                }
            } else {
                // With H = trackHeight << 8, this reduces to originY + (H - originY) * offset /
                // 512. Example: trackHeight 320, originY 160 px (40960) and cameraY 81920 give
                // zoom 256, offset 128 and posY 40960 + 10240 = 51200, which is 200 px.
                posY = (world.trackHeight << 8) - ((world.trackHeight << 8) - originY - (((world.trackHeight << 8) - originY) * offset >> 9));
                if (posY > (world.trackHeight - 16 << 8)) {
                    posY = world.trackHeight - 16 << 8;
                }
            }
            // The X axis uses the same mapping with cameraX and trackWidth.
            zoom = ((world.cameraX << 1) / world.trackWidth) - 256;
            offset = (zoom >> 1);
            if (offset < 0) {
                posX += (offset * originX) >> 9;
                if (posX < 1 << 12) {
                    posX = 1 << 12;
                }
            } else {
                posX = (world.trackWidth << 8) - ((world.trackWidth << 8) - originX - (((world.trackWidth << 8) - originX) * offset >> 9));
                if (posX > (world.trackWidth - 16 << 8)) {
                    posX = world.trackWidth - 16 << 8;
                }
            }
            // The current position jumps next to the target, with a random jitter of 25 -
            // nextRandom(50) pixels on each axis.
            screenX = posX + ((25 - world.nextRandom(50) << 8));
            screenY = posY + ((25 - world.nextRandom(50) << 8));
        }
    }

    /** Transition to new unit state and initialize animation and timers. */
    public final void setState(int state) {
        // Every call resets these counters, including a state re-entering itself (state 10 calling
        // setState(10)), so its pacing restarts too.
        this.state = state;
        animState = 1;
        stepCount = 0;
        hitCount = 0;
        flagged = false;
        idleTimer = 0;
        switch (this.state) {
            case 3: //unit was pushed, was kicked
                // Row 9 in column 0 is the knocked-down pose. update() keeps the unit down until
                // stepCount passes 20.
                frame = 9;
                animState = 0;
                // Knocking down the active unit releases control and sets focusSlot to -1, the
                // value update() checks to gate ball pickup and pushes.
                if (active) {
                    active = false;
                    world.focusSlot = -1;
                }
                //Sometimes show a popup next to the fallen unit
                if (world.nextRandom(255) < foulChance) {
                    // The event code records the fallen unit's side: 1 for facingLeft units, 2
                    // otherwise.
                    if (facingLeft) {
                        world.pendingEvent = 1;
                    } else {
                        world.pendingEvent = 2;
                    }
                    // The popup position converts the unit's fixed-point position into view
                    // pixels. The top is placed the referee image's height above the unit and
                    // clamped to 30..trackHeight-10; the left is placed 20 px right of the unit
                    // and clamped to 10..trackWidth-30.
                    int popupTop = (screenY - world.viewY >> 8) - world.refereeImage.getHeight();
                    if (popupTop < 30) {
                        popupTop = 30;
                    }
                    if (popupTop > world.trackHeight - 10) {
                        popupTop = world.trackHeight - 10;
                    }
                    world.refereeY = popupTop;
                    int popupLeft = (screenX - world.viewX >> 8) + 20;
                    if (popupLeft < 10) {
                        popupLeft = 10;
                    }
                    if (popupLeft > world.trackWidth - 30) {
                        popupLeft = world.trackWidth - 30;
                    }
                    world.refereeMinX = popupLeft;
                }
                break;
            case 1: //unit is about to attack
                animState = 1;
                break;
            case 0: //unit is not attacking
                animState = 1;
                break;
            case 7: //ball retainer chooses a teammate
                // Taking the ball restarts the power ramp from 0 in its climbing phase.
                attackTimer = 0;
                attackDone = false;
                break;
            case 10: //unit has ball
                attackTimer = 0;
                attackDone = false;
                break;
            // State 12 only sets the knocked-down pose. update() has no case for it, so the unit
            // stays in it until something else calls setState.
            case 12:
                frame = 9;
                animState = 0;
                break;
            case 4: //unit catchs
                frame = 0;
                // The dive is cancelled back to state 0 whatever the roll if the ball's horizontal
                // speed is below 200; a speed of exactly 200 still dives. Otherwise, a roll under
                // homeMinX picks animState 11 for a -X ball or 10 for a +X ball, which update()
                // slides toward the ball, and a lost roll slides the other way. The nested
                // setState(0) resets all counters again.
                int catchRoll = homeMinX;
                if (world.velocityX < 0) {

                    if (catchRoll > world.nextRandom(255)) {
                        if (world.velocityX > -200) {
                            setState(0);
                            return;
                        } else {
                            animState = 11;
                        }
                    } else if (world.velocityX > -200) {
                        setState(0);
                        return;
                    } else {
                        animState = 10;
                    }
                    break;
                } else {
                    if (catchRoll > world.nextRandom(255)) {
                        if (world.velocityX < 200) {
                            setState(0);
                            return;
                        } else {
                            animState = 10;
                        }
                    } else if (world.velocityX < 200) {
                        setState(0);
                        return;
                    } else {
                        animState = 11;
                    }
                    break;
                }
            case 5: //unit is alerted
                animState = 4;
                // Entering the alert state, the unit is alerted when nextRandom(255) returns less
                // than 96. Otherwise state 5 only moves it and checks for a claim.
                if (world.nextRandom(255) < 96) {
                    alerted = true;
                } else {
                    alerted = false;
                }
                break;
            // The tackle state shares pose column 4 with the alert state.
            case 11:
                animState = 4;
                break;
            default:
                break;
        }
    }

    /** Main per-frame update: evaluates AI state, updates position and animation. */
    public final void update(int ballScreenX, int ballScreenY) {
        // Set by a state to request launchRacer at the end of this update. The call happens only
        // for the active unit.
        int moveForCamera = 0;
        // The offsets from the target use posX/posY from the previous update, because the target
        // is rebuilt from origin just below. The Mapped pair is measured from the current
        // position.
        int deltaBallX = ballScreenX - posX;
        int deltaBallY = ballScreenY - posY;
        int deltaBallXMapped = ballScreenX - screenX;
        int deltaBallYMapped = ballScreenY - screenY;
        posX = originX;
        posY = originY;
        int tmp;
        // Units that are not kind 0 rebuild the target every update: home, plus a random offset
        // re-rolled every 10 + nextRandom(50) updates, then shifted toward the ball.
        if (kind != 0) {
            moveTimer--;
            if (moveTimer < 0) {
                moveTimer = 10 + (world.nextRandom(50));
                velX = ((25 - world.nextRandom(50)) << 8);
                velY = ((25 - world.nextRandom(50)) << 8);
            }
            posX += velX;
            posY += velY;
            // This is the clampView mapping scaled by 3/2, so tmp spans -384..384 and the target
            // can move up to three quarters of the way toward the ball's edge. Example: a ball at
            // Y 0 gives tmp -384, which adds -0.75 * originY to the jittered target, floored at 16
            // px.
            tmp = ((ballScreenY << 1) / world.trackHeight - 256) * 3 >> 1;
            if (tmp < 0) {
                posY += (tmp * originY) >> 9;
                if (posY < 4096) {
                    posY = 4096;
                }
            } else {
                // The positive branch rebuilds posY from originY alone, so the random offset added
                // above does not apply on that side. The X branch below behaves the same way.
                posY = ((world.trackHeight << 8) - ((world.trackHeight << 8) - originY - (((world.trackHeight << 8) - originY) * tmp >> 9)));
                if (posY > (world.trackHeight - 16 << 8)) {
                    posY = world.trackHeight - 16 << 8;
                }
            }
            tmp = ((ballScreenX << 1) / world.trackWidth - 256) * 3 >> 1;
            if (tmp < 0) {
                posX += (tmp * originX) >> 9;
                if (posX < 4096) {
                    posX = 4096;
                }
            } else {
                posX = ((world.trackWidth << 8) - ((world.trackWidth << 8) - originX - (((world.trackWidth << 8) - originX) * tmp >> 9)));
                if (posX > (world.trackWidth - 16 << 8)) {
                    posX = world.trackWidth - 16 << 8;
                }
            }
            // Without autoCamera the ball-based shift is discarded and the target is home plus the
            // random offset. Units not in controlledRacers are then pulled halfway toward Y 0
            // (facingLeft) or toward the bottom edge. Example with trackHeight 320 and posY 200
            // px: 100 px, or 260 px.
            if (!world.autoCamera) {
                posX = originX + velX;
                posY = originY + velY;
                if (team != world.controlledRacers) {
                    if (facingLeft) {
                        posY = posY >> 1;
                    } else {
                        posY = (world.trackHeight << 8) - ((world.trackHeight << 8) - posY >> 1);
                    }
                }
            }
        }
        stepCount++;
        switch (state) {
            case 0: //unit is not attacking
                // The 5120 boxes are 20 px squares around the unit. An opponent holding the ball
                // this close raises hitCount, and the unit alerts once the count passes
                // aggroThreshold. Because the claim box below is at least as large, one update can
                // add a second count. For a unit that is not kind 0 with aggroThreshold 4, the
                // counts run 1, 2, then 3, 4, and the alert fires on the first check of the third
                // update.
                if (deltaBallXMapped >= -5120 && deltaBallYMapped >= -5120 && deltaBallXMapped <= 5120 && deltaBallYMapped <= 5120 && world.focusSlot != -1 && world.focusRacer != null && world.focusRacer.team != team) {
                    hitCount++;
                    if (hitCount > aggroThreshold) {
                        setState(5);
                        break;
                    }
                }
                // In this state the claim box is 20 px, widened to 30 px (7680) for kind 0.
                tmp = 5120;
                if (kind == 0) {
                    tmp += 2560;
                }
                // With focusSlot -1, beginChase is tried at once. With focusSlot set and either no
                // focusRacer or an opposing holder, hitCount must first pass the threshold; a
                // teammate holding the ball blocks the claim. On success, the controlledRacers
                // team takes state 10 and the other team state 7.
                if (deltaBallXMapped >= -tmp && deltaBallYMapped >= -tmp && deltaBallXMapped <= tmp && deltaBallYMapped <= tmp) {
                    if (world.focusSlot != -1) {
                        if (world.focusRacer != null) {
                            if (world.focusRacer.team != team) {
                                hitCount++;
                                // Kind 0 units skip the threshold and try to claim the ball at
                                // once. beginChase has side effects, so it is evaluated only after
                                // the threshold test passes.
                                if ((hitCount > aggroThreshold || kind == 0) && (world.beginChase(this))) {
                                    if (team == world.controlledRacers) {
                                        setState(10);
                                        break;
                                    }
                                    setState(7);
                                    break;
                                }
                            }
                        } else {
                            hitCount++;
                            if ((hitCount > aggroThreshold || kind == 0) && (world.beginChase(this))) {
                                if (team == world.controlledRacers) {
                                    setState(10);
                                    break;
                                }
                                setState(7);
                                break;
                            }
                        }
                    } else if (world.beginChase(this)) {
                        if (team == world.controlledRacers) {
                            setState(10);
                            break;
                        }
                        setState(7);
                        break;
                    }
                }
                // A kind 0 unit that starts a dive stops this update here, because checkCharge has
                // already switched its state.
                if (kind == 0 && checkCharge()) {
                    break;
                }
                // Position decisions in this state run on every second update.
                if (stepCount >= 2) {
                    stepCount = 0;
                    // Halving the offsets makes a kind 0 unit treat the ball as half as far away,
                    // so the ball must be twice as far to leave its bounds.
                    if (kind == 0) {
                        deltaBallX = deltaBallX >> 1;
                        deltaBallY = deltaBallY >> 1;
                    }
                    // The unit turns to face the ball when the ball is outside the patrol bounds,
                    // autoCamera is off, or the unit is neither engaged nor kind 0. It then
                    // follows (state 2) if the ball is also outside the wider zone or autoCamera
                    // is off; otherwise it advances (state 1). A ball exactly on a bound counts as
                    // outside here and in state 2, but as inside in state 1's strict test, so an
                    // advancing unit keeps advancing.
                    if (!world.autoCamera || minDeltaX >= deltaBallX || maxDeltaX <= deltaBallX || minDeltaY >= deltaBallY || maxDeltaY <= deltaBallY || (!engaged && !(kind == 0))) {
                        frame = directionIndex(deltaBallXMapped, deltaBallYMapped);
                        if (!world.autoCamera || zoneMinX > deltaBallX || zoneMaxX < deltaBallX || zoneMinY > deltaBallY || zoneMaxY < deltaBallY) {
                            setState(2);
                        }
                        break;
                    }
                    setState(1);
                    frame = directionIndex(deltaBallXMapped, deltaBallYMapped);
                    // Setting stepCount to 10 makes state 1 run its every-second-update check on
                    // the very next update.
                    stepCount = 10;
                    break;
                }
                break;
            case 1: //unit is about to attack
                if (deltaBallXMapped >= -5120 && deltaBallYMapped >= -5120 && deltaBallXMapped <= 5120 && deltaBallYMapped <= 5120 && world.focusSlot != -1 && world.focusRacer != null && world.focusRacer.team != team) {
                    hitCount++;
                    if (hitCount > aggroThreshold) {
                        setState(5);
                        break;
                    }
                }
                // In this state kind 0's claim box is 25 px (6400), 5 px smaller than in state 0.
                tmp = 5120;
                if (kind == 0) {
                    tmp += 1280;
                }
                if (deltaBallXMapped >= -tmp && deltaBallYMapped >= -tmp && deltaBallXMapped <= tmp && deltaBallYMapped <= tmp) {
                    if (world.focusSlot != -1) {
                        if (world.focusRacer != null) {
                            if (world.focusRacer.team != team) {
                                // An opposing holder standing still with no direction held adds 8
                                // on top of the usual 1. With aggroThreshold 4, a single update
                                // then brings hitCount to 10 and the claim is tried.
                                if (((world.focusRacer.state == 10) && (world.upHold == 0) && (world.downHold == 0) && (world.leftHold == 0) && (world.rightHold == 0))) {
                                    hitCount += 2 << 2;
                                }
                                hitCount++;
                                if ((hitCount > aggroThreshold || kind == 0) && (world.beginChase(this))) {
                                    if (team == world.controlledRacers) {
                                        setState(10);
                                        break;
                                    }
                                    setState(7);
                                    break;
                                }
                            }
                        } else {
                            hitCount++;
                            // The grouping differs from states 0 and 2 here: kind 0 only skips
                            // beginChase, not the threshold.
                            if (hitCount > aggroThreshold && (world.beginChase(this) || kind == 0)) {
                                if (team == world.controlledRacers) {
                                    setState(10);
                                    break;
                                }
                                setState(7);
                                break;
                            }
                        }
                    } else if (world.beginChase(this)) {
                        if (team == world.controlledRacers) {
                            setState(10);
                            break;
                        }
                        setState(7);
                        break;
                    }
                }
                if (kind == 0 && checkCharge()) {
                    break;
                }
                // Every second update the bounds are re-checked with strict tests. Leaving them
                // drops the unit to state 0 with stepCount 2, so state 0 decides on its next
                // update. Staying inside cycles walk columns 0-2 and re-aims at the ball.
                if (stepCount >= 2) {
                    stepCount = 0;
                    if (!world.autoCamera || minDeltaX > deltaBallX || maxDeltaX < deltaBallX || minDeltaY > deltaBallY || maxDeltaY < deltaBallY || (!engaged && !(kind == 0))) {
                        setState(0);
                        stepCount = 2;
                        break;
                    }
                    animState++;
                    if (animState > 2) {
                        animState = 0;
                    }
                    frame = directionIndex(deltaBallXMapped, deltaBallYMapped);
                }
                // State 1 steps along its facing on every update; state 2 moves only on its
                // decision updates.
                move();
                break;
            case 2: //unit is following
                if (deltaBallXMapped >= -5120 && deltaBallYMapped >= -5120 && deltaBallXMapped <= 5120 && deltaBallYMapped <= 5120 && world.focusSlot != -1 && world.focusRacer != null && world.focusRacer.team != team) {
                    hitCount++;
                    if (hitCount > aggroThreshold) {
                        setState(5);
                        break;
                    }
                }
                tmp = 5120;
                if (kind == 0) {
                    tmp += 1280;
                }
                if (deltaBallXMapped >= -tmp && deltaBallYMapped >= -tmp && deltaBallXMapped <= tmp && deltaBallYMapped <= tmp) {
                    if (world.focusSlot != -1) {
                        if (world.focusRacer != null) {
                            if (world.focusRacer.team != team) {
                                hitCount++;
                                if ((hitCount > aggroThreshold || kind == 0) && (world.beginChase(this))) {
                                    if (team == world.controlledRacers) {
                                        setState(10);
                                        break;
                                    }
                                    setState(7);
                                    break;
                                }
                            }
                        } else {
                            hitCount++;
                            if ((hitCount > aggroThreshold || kind == 0) && (world.beginChase(this))) {
                                if (team == world.controlledRacers) {
                                    setState(10);
                                    break;
                                }
                                setState(7);
                                break;
                            }
                        }
                    } else if (world.beginChase(this)) {
                        if (team == world.controlledRacers) {
                            setState(10);
                            break;
                        }
                        setState(7);
                        break;
                    }
                }
                if (kind == 0 && checkCharge()) {
                    break;
                }
                if (stepCount >= 2) {
                    stepCount = 0;
                    // This uses the strict inside test. Success switches to advancing and aims at
                    // the ball.
                    if (world.autoCamera && minDeltaX < deltaBallX && maxDeltaX > deltaBallX && minDeltaY < deltaBallY && maxDeltaY > deltaBallY && (engaged || (kind == 0))) {
                        setState(1);
                        frame = directionIndex(deltaBallXMapped, deltaBallYMapped);
                        break;
                    }
                    // The unit has arrived when it is within twice range of the target on both
                    // axes. Example: range 512 (2 px) ends following within 1024, which is 4 px.
                    tmp = screenX - posX;
                    int distY = screenY - posY;
                    if (tmp < 0) {
                        tmp = -tmp;
                    }
                    if (distY < 0) {
                        distY = -distY;
                    }
                    if (tmp <= range << 1 && distY <= range << 1) {
                        setState(0);
                        break;
                    }
                    // Following faces the target rather than the ball.
                    frame = directionIndex(posX - screenX, posY - screenY);
                    move();
                    animState++;
                    if (animState > 2) {
                        animState = 0;
                    }
                }
                break;
            case 3: //unit was pushed, was kicked
                // setState zeroes stepCount and it rises once per update, so a knocked-down unit
                // stays down for 21 updates.
                if (stepCount > 20) {
                    setState(0);
                }
                break;
            case 4: //unit catchs
                // Frame 0 is the dive phase. The ball is deflected when it is within 12 px
                // horizontally and either moving toward -Y with a Y offset under 12 px
                // (facingLeft) or toward +Y with an offset over -12 px (otherwise). Deflection
                // halves X speed and reverses and halves Y speed: (-300, -400) becomes (-150,
                // 200).
                if (frame == 0) {
                    if (deltaBallXMapped < 0) {
                        deltaBallXMapped = -deltaBallXMapped;
                    }
                    if (deltaBallXMapped < 12 << 8) {
                        if (facingLeft) {
                            if (world.velocityY < 0 && deltaBallYMapped < 12 << 8) {
                                world.velocityX = world.velocityX >> 1;
                                world.velocityY = (-world.velocityY) >> 1;
                            }
                        } else if (world.velocityY > 0 && deltaBallYMapped > -(12 << 8)) {
                            world.velocityX = world.velocityX >> 1;
                            world.velocityY = (-world.velocityY) >> 1;
                        }
                    }
                    // The slide direction comes from the roll in setState(4): animState 10 moves
                    // +X and 11 moves -X, by range each update.
                    if (animState == 10) {
                        screenX += range;
                    } else {
                        screenX -= range;
                    }
                    // After more than 10 updates, frame 1 (the landed row) takes over and
                    // stepCount restarts. More than 10 updates after that, the unit returns to
                    // state 0.
                    if (stepCount > 10) {
                        frame = 1;
                        stepCount = 0;
                    }
                } else if (stepCount > 10) {
                    setState(0);
                }
                break;
            case 5: //unit is alerted
                // An alerted unit keeps walking along its current facing while it checks.
                move();
                int alertCount = world.racerCount;
                Unit[] alertTargets;
                if (facingLeft) {
                    // The targets are the first racerCount entries of the opposing team array,
                    // chosen by facing.
                    alertTargets = world.aiRacers;
                } else {
                    alertTargets = world.playerRacers;
                }
                if (alerted) {
                    // Each of the first racerCount opponents within 10 px is knocked down. With
                    // focusSlot set, each is first steered to its own position minus six times its
                    // offset from this unit. For example, an opponent 4 px to the right is aimed
                    // at a point 20 px left of this unit.
                    for (tmp = 0; tmp < alertCount; tmp++) {
                        deltaBallXMapped = alertTargets[tmp].screenX - screenX;
                        deltaBallYMapped = alertTargets[tmp].screenY - screenY;
                        if (deltaBallXMapped >= -10 << 8 && deltaBallYMapped >= -10 << 8 && deltaBallXMapped <= 10 << 8 && deltaBallYMapped <= 10 << 8) {
                            if (world.focusSlot != -1) {
                                world.steerRacerTo(alertTargets[tmp], alertTargets[tmp].screenX - (deltaBallXMapped * 6), alertTargets[tmp].screenY - (deltaBallYMapped * 6));
                            }
                            alertTargets[tmp].setState(3);
                        }
                    }
                }
                // When the loop ran, the offsets now hold the last opponent it examined rather
                // than the ball, so this closeness test uses that opponent. A close result tries a
                // claim; otherwise the unit falls back to state 0 after more than 10 updates.
                if (deltaBallXMapped >= -10 << 8 && deltaBallYMapped >= -10 << 8 && deltaBallXMapped <= 10 << 8 && deltaBallYMapped <= 10 << 8) {
                    if (world.beginChase(this)) {
                        if (team == world.controlledRacers) {
                            setState(10);
                        } else {
                            setState(7);
                        }
                    }
                } else if (stepCount > 10) {
                    setState(0);
                }
                break;
            case 7: //ball retainer chooses a teammate
                if (kind == 0 && checkCharge()) {
                    break;
                }
                // Kept so the power ramp restarts if this update turns the holder.
                int previousFrame = frame;
                int closestTeammateNum = -1;
                // Each facing searches its own direction plus its two neighbours. For example,
                // facing 0 (-X) passes 1, 0 and 2, the three -X facings. The teammate found is
                // marked selected.
                if (frame == 0) {
                    closestTeammateNum = world.findRacerInDirection(team, this, 1, 0, 2);
                } else if (frame == 1) {
                    closestTeammateNum = world.findRacerInDirection(team, this, 6, 1, 0);
                } else if (frame == 2) {
                    closestTeammateNum = world.findRacerInDirection(team, this, 0, 2, 7);
                } else if (frame == 3) {
                    closestTeammateNum = world.findRacerInDirection(team, this, 5, 3, 4);
                } else if (frame == 4) {
                    closestTeammateNum = world.findRacerInDirection(team, this, 3, 4, 6);
                } else if (frame == 5) {
                    closestTeammateNum = world.findRacerInDirection(team, this, 7, 5, 3);
                } else if (frame == 6) {
                    closestTeammateNum = world.findRacerInDirection(team, this, 4, 6, 1);
                } else if (frame == 7) {
                    closestTeammateNum = world.findRacerInDirection(team, this, 2, 7, 5);
                }
                if (closestTeammateNum != -1) {
                    team[closestTeammateNum].selected = true;
                }
                // Kind 0 holders turn to facing 7 or 6, the opposite of their reset facing, and
                // stand still for 60 updates. From then on the walk cycle runs, and past 70
                // updates moveForCamera is set and game.clockStopped is cleared.
                if (kind == 0) {
                    if (facingLeft) {
                        frame = 7;
                    } else {
                        frame = 6;
                    }
                    if (stepCount < 60) {
                        break;
                    }
                    animState++;
                    if (animState > 2) {
                        animState = 0;
                    }
                    if (stepCount > 70) {
                        moveForCamera = 1;
                        game.clockStopped = false;
                    }
                } else if (stepCount >= 2) {
                    // Other holders re-decide every second update. tmp is nextRandom(92 +
                    // aggression). It gains 2 * aggression within 150 px of the unit's Y edge, and
                    // 1000 within 50 px, which forces the launch branches. Example: with
                    // aggression 40 and a facingLeft unit at Y 100 px, a draw of 20 becomes 100,
                    // past 90, so moveForCamera is set.
                    int rollRange = 92 + (aggression);
                    tmp = world.nextRandom(rollRange);
                    if (world.nextRandom(255) < homeMaxX) {
                        if (facingLeft) {
                            if (screenY < 150 << 8) {
                                tmp += aggression << 1;
                            }
                            if (screenY < 50 << 8) {
                                tmp += 1000;
                            }
                            // Below 30, or when already facing 6, the unit turns to 7; 30-59 turns
                            // it to 2 and 60-89 to 5. From 90 it launches, first turning to 6 if
                            // it faces a side edge and is within homeMinX px of that edge.
                            if (tmp < 30 || frame == 6) {
                                frame = 7;
                            } else if (tmp < 60) {
                                frame = 2;
                            } else if (tmp < 90) {
                                frame = 5;
                            } else if ((frame == 3 || frame == 4 || frame == 5) && screenX > world.trackWidth - homeMinX << 8) {
                                frame = 6;
                                moveForCamera = 1;
                            } else if ((frame == 0 || frame == 1 || frame == 2) && screenX < homeMinX << 8) {
                                frame = 6;
                                moveForCamera = 1;
                            } else {
                                moveForCamera = 1;
                            }
                        } else {
                            // This mirrors the other side: the bonuses apply near the bottom edge,
                            // and the turn targets swap 7 to 6, 2 to 1 and 5 to 4.
                            if (screenY > world.trackHeight - 150 << 8) {
                                tmp += aggression << 1;
                            }
                            if (screenY > world.trackHeight - 50 << 8) {
                                tmp += 1000;
                            }
                            if (tmp < 30 || frame == 7) {
                                frame = 6;
                            } else if (tmp < 60) {
                                frame = 1;
                            } else if (tmp < 90) {
                                frame = 4;
                            } else if ((frame == 3 || frame == 4 || frame == 5) && screenX > world.trackWidth - homeMinX << 8) {
                                frame = 7;
                                moveForCamera = 1;
                            } else if ((frame == 0 || frame == 1 || frame == 2) && screenX < homeMinX << 8) {
                                frame = 7;
                                moveForCamera = 1;
                            } else {
                                moveForCamera = 1;
                            }
                        }
                    } else if (world.nextRandom(143) < homeMaxX) {
                        if (facingLeft) {
                            if (screenY < 150 << 8) {
                                tmp += aggression << 1;
                            }
                            if (screenY < 50 << 8) {
                                tmp += 1000;
                            }
                            if (tmp > 90) {
                                moveForCamera = 1;
                            }
                        } else {
                            if (screenY > world.trackHeight - 150 << 8) {
                                tmp += aggression << 1;
                            }
                            if (screenY > world.trackHeight - 50 << 8) {
                                tmp += 1000;
                            }
                            if (tmp > 90) {
                                moveForCamera = 1;
                            }
                        }
                    }
                    stepCount = 0;
                    animState++;
                    if (animState > 2) {
                        animState = 0;
                    }
                }
                // Within 20 px of the left edge, -X facings turn to 3, 6 or 7. Past trackWidth -
                // 52 px, +X facings turn to 0, 6 or 7. This runs for holders of every kind after
                // the decision above.
                if (screenX < 20 << 8) {
                    if (frame == 0) {
                        frame = 3;
                    }
                    if (frame == 1) {
                        frame = 6;
                    }
                    if (frame == 2) {
                        frame = 7;
                    }
                } else if (screenX > world.trackWidth - 52 << 8) {
                    if (frame == 3) {
                        frame = 0;
                    }
                    if (frame == 4) {
                        frame = 6;
                    }
                    if (frame == 5) {
                        frame = 7;
                    }
                }
                if (previousFrame != frame) {
                    attackTimer = 0;
                }
                // Only the active holder drives the power pulse. Starting from attackTimer 0,
                // world.power reads 256, 512, 256, 0, 0, 0 as the timer climbs 2..12. It then
                // stays 0 for 12 updates while the timer counts down 11..0, and the cycle repeats.
                if (active) {
                    if (idleTimer++ > 20) {
                        flagged = true;
                    } else {
                        flagged = false;
                    }
                    if (!attackDone) {
                        attackTimer += 2;
                        if (attackTimer > 12) {
                            attackTimer = 12;
                            attackDone = true;
                        }
                        if (attackTimer <= 4) {
                            world.power = attackTimer << 7;
                        } else {
                            // 8 - attackTimer << 7 means (8 - attackTimer) * 128, which goes
                            // negative from a timer of 10 and is floored at 0.
                            world.power = 8 - attackTimer << 7;
                            if (world.power < 0) {
                                world.power = 0;
                            }
                        }
                    } else {
                        attackTimer--;
                        if (attackTimer <= 0) {
                            attackTimer = 0;
                            attackDone = false;
                        }
                        world.power = 0;
                    }
                } else {
                    flagged = false;
                }
                // The holder steps along its facing on every update.
                move();
                break;
            case 10: //unit has ball
                // moving decides below whether the walk cycle, power ramp and step run this
                // update; with no input, the unit shows the standing column 1.
                boolean moving = false;
                int lastFrame = frame;
                // leftHold/rightHold and upHold/downHold act as direction inputs. Their
                // combinations map onto the eight facings.
                if (world.leftHold > 0) {
                    if (world.upHold > 0) {
                        frame = 1;
                    } else if (world.downHold > 0) {
                        frame = 2;
                    } else {
                        frame = 0;
                    }
                    moving = true;
                } else if (world.rightHold > 0) {
                    if (world.upHold > 0) {
                        frame = 4;
                    } else if (world.downHold > 0) {
                        frame = 5;
                    } else {
                        frame = 3;
                    }
                    moving = true;
                } else if (world.upHold > 0) {
                    frame = 6;
                    moving = true;
                } else if (world.downHold > 0) {
                    frame = 7;
                    moving = true;
                } else {
                    animState = 1;
                }
                if (lastFrame != frame) {
                    attackTimer = 0;
                }
                // With autoCamera off and an opponent holding the ball, input is overridden and
                // the unit walks along facing 6 or 7, as set in reset().
                if (!world.autoCamera) {
                    if (world.focusSlot != -1 && world.focusRacer != null && world.focusRacer.team != team) {
                        if (facingLeft) {
                            frame = 6;
                        } else {
                            frame = 7;
                        }
                        moving = true;
                    }
                }
                if (kind == 0 && checkCharge()) {
                    break;
                }
                int closestDefaultNum;
                // The active unit only marks a teammate in its facing sector. Inactive units may
                // tackle or claim instead.
                if (active) {
                    closestDefaultNum = -1;
                    if (frame == 0) {
                        closestDefaultNum = world.findRacerInDirection(team, this, 1, 0, 2);
                    } else if (frame == 1) {
                        closestDefaultNum = world.findRacerInDirection(team, this, 6, 1, 0);
                    } else if (frame == 2) {
                        closestDefaultNum = world.findRacerInDirection(team, this, 0, 2, 7);
                    } else if (frame == 3) {
                        closestDefaultNum = world.findRacerInDirection(team, this, 5, 3, 4);
                    } else if (frame == 4) {
                        closestDefaultNum = world.findRacerInDirection(team, this, 3, 4, 6);
                    } else if (frame == 5) {
                        closestDefaultNum = world.findRacerInDirection(team, this, 7, 5, 3);
                    } else if (frame == 6) {
                        closestDefaultNum = world.findRacerInDirection(team, this, 4, 6, 1);
                    } else if (frame == 7) {
                        closestDefaultNum = world.findRacerInDirection(team, this, 2, 7, 5);
                    }
                    if (closestDefaultNum != -1) {
                        team[closestDefaultNum].selected = true;
                    }
                } else if (!world.autoCamera || deltaBallXMapped < -2560 || deltaBallYMapped < -2560 || deltaBallXMapped > 2560 || deltaBallYMapped > 2560) {
                    if (world.actionPressed && kind != 0
                            && deltaBallXMapped >= -10240 && deltaBallYMapped >= -10240
                            && deltaBallXMapped <= 10240 && deltaBallYMapped <= 10240
                            && world.focusSlot != -1 && world.focusRacer != null
                            && world.focusRacer.team != team) {
                        setState(11);
                        break;
                    }
                } else if (world.beginChase(this)) {
                    if (team == world.controlledRacers) {
                        setState(10);
                    } else {
                        setState(7);
                    }
                }
                // The walk columns advance every 3 updates, or every 2 while flagged, which move()
                // set during the previous update's sprint.
                if (moving) {
                    closestDefaultNum = 3;
                    if (flagged) {
                        closestDefaultNum = 2;
                    }
                    if (stepCount >= closestDefaultNum) {
                        stepCount = 0;
                        animState++;
                        if (animState > 2) {
                            animState = 0;
                        }
                    }
                    if (active) {
                        if (!attackDone) {
                            attackTimer += 2;
                            if (attackTimer > 12) {
                                attackTimer = 12;
                                attackDone = true;
                            }
                            if (attackTimer <= 4) {
                                world.power = attackTimer << 7;
                            } else {
                                world.power = 8 - attackTimer << 7;
                                if (world.power < 0) {
                                    world.power = 0;
                                }
                            }
                        } else {
                            attackTimer--;
                            if (attackTimer <= 0) {
                                attackTimer = 0;
                                attackDone = false;
                            }
                            world.power = 0;
                        }
                    }
                    move();
                } else {
                    // Standing still resets the power ramp, so the next move starts the pulse from
                    // 0.
                    attackTimer = 0;
                    attackDone = false;
                }
                // actionPressed requests launchRacer at the end of update(), which runs only if
                // this unit is active.
                if (world.actionPressed) {
                    moveForCamera = 1;
                }
                break;
            case 11:
                // The tackle keeps the unit moving along its facing and knocks down the first
                // racerCount opponents within 10 px, as state 5 does, but without the alerted
                // roll.
                move();
                int tackleCount = world.racerCount;
                Unit[] tackleTargets;
                if (facingLeft) {
                    tackleTargets = world.aiRacers;
                } else {
                    tackleTargets = world.playerRacers;
                }
                for (tmp = 0; tmp < tackleCount; tmp++) {
                    deltaBallXMapped = tackleTargets[tmp].screenX - screenX;
                    deltaBallYMapped = tackleTargets[tmp].screenY - screenY;
                    if (deltaBallXMapped >= -10 << 8 && deltaBallYMapped >= -10 << 8 && deltaBallXMapped <= 10 << 8 && deltaBallYMapped <= 10 << 8) {
                        if (world.focusSlot != -1) {
                            world.steerRacerTo(tackleTargets[tmp], tackleTargets[tmp].screenX - (deltaBallXMapped * 6), tackleTargets[tmp].screenY - (deltaBallYMapped * 6));
                        }
                        tackleTargets[tmp].setState(3);
                    }
                }
                // The offsets again refer to the last opponent in the loop. A close result tries a
                // claim; otherwise the tackle ends back in state 10 after more than 10 updates.
                if (deltaBallXMapped >= -10 << 8 && deltaBallYMapped >= -10 << 8 && deltaBallXMapped <= 10 << 8 && deltaBallYMapped <= 10 << 8) {
                    if (world.beginChase(this)) {
                        if (team == world.controlledRacers) {
                            setState(10);
                        } else {
                            setState(7);
                        }
                    }
                } else if (stepCount > 10) {
                    setState(10);
                }
                break;
            default:
                break;
        }
        // The active unit places world.cameraX/Y ahead of itself along its facing, extended by
        // attackTimer px (80% of that on diagonals). Example: facing 3, screenX 100 px and
        // attackTimer 4 give cameraX 110 px, then 108 px after the final 2 px shift.
        if (active) {
            tmp = (attackTimer << 8);
            int diagonal = tmp * 8 / 10;
            if (frame == 0) {
                world.cameraX = screenX - (6 << 8) - tmp;
                world.cameraY = screenY - (2 << 8);
            } else if (frame == 1) {
                world.cameraX = screenX - (5 << 8) - diagonal;
                world.cameraY = screenY - (5 << 8) - diagonal;
            } else if (frame == 2) {
                world.cameraX = screenX - (4 << 8) - diagonal;
                world.cameraY = screenY + (2 << 8) + diagonal;
            } else if (frame == 3) {
                world.cameraX = screenX + (6 << 8) + tmp;
                world.cameraY = screenY - (2 << 8);
            } else if (frame == 4) {
                world.cameraX = screenX + (5 << 8) + diagonal;
                world.cameraY = screenY - (5 << 8) - diagonal;
            } else if (frame == 5) {
                world.cameraX = screenX + (4 << 8) + diagonal;
                world.cameraY = screenY + (2 << 8) + diagonal;
            } else if (frame == 6) {
                world.cameraX = screenX;
                world.cameraY = screenY - (8 << 8) - tmp;
            } else if (frame == 7) {
                world.cameraX = screenX;
                world.cameraY = screenY + (2 << 8) + tmp;
            }
            world.cameraX -= (2 << 8);
            world.cameraY -= (2 << 8);
            // launchRacer is called only after cameraX/Y have been placed for this update.
            if (moveForCamera == 1) {
                world.launchRacer(this, true);
            }
        }
    }

    /** Check if this unit should dive at an incoming ball. */
    private boolean checkCharge() {
        boolean doCharge = false;
        // The test runs only on updates where frameCount is a multiple of 4.
        if ((world.frameCount & 3) != 0) {
            return false;
        }
        // A dive needs the Match in state 2, cameraY within 96 px of this unit's Y edge (top for
        // facingLeft, bottom otherwise), and cameraX no more than 32 px outside minX..maxX.
        if (world.state != 2) {
            return false;
        }
        if (facingLeft) {
            if (world.cameraY > 96 << 8) {
                return false;
            }
        } else if (world.cameraY < world.trackHeight - 96 << 8) {
            return false;
        }
        if (world.cameraX < world.minX - (32 << 8)) {
            return false;
        }
        if (world.cameraX > world.maxX + (32 << 8)) {
            return false;
        }
        // A dive needs focusSlot == -1 and the ball moving toward this unit's end, unless a
        // teammate holds it.
        if (world.focusSlot != -1) {
            return false;
        }
        if (world.focusRacer != null) {
            if (world.focusRacer.team != team) {
                if (facingLeft) {
                    if (world.velocityY < 0) {
                        doCharge = true;
                    }
                } else if (world.velocityY > 0) {
                    doCharge = true;
                }
            }
        } else if (facingLeft) {
            if (world.velocityY < 0) {
                doCharge = true;
            }
        } else if (world.velocityY > 0) {
            doCharge = true;
        }
        // setState(4) may cancel straight back to state 0 when the ball's horizontal speed is
        // under 200. This method still returns true then, so the caller skips the rest of that
        // update.
        if (doCharge) {
            setState(4);
        }
        return doCharge;
    }

    /** Move the unit in its current facing direction with optional sprint boost. */
    private void move() {
        // step captures range before any re-roll below, so a new range takes effect from the next
        // call.
        int step = range;
        retargetTimer--;
        if (retargetTimer <= 0) {
            retargetTimer = 20 + (world.nextRandom(20));
            // Example: baseRange 512 (2 px) gives a new range of 512 + nextRandom(128).
            int bonus = world.nextRandom(baseRange >> 2);
            range = baseRange + bonus;
        }
        flagged = false;
        // flagged reflects only this call. The controlled team's unit in state 7 or 10 sprints
        // while world.tapped is set, at 11/8 speed: a step of 512 becomes 704.
        if ((state == 10 || state == 7) && team == world.controlledRacers && world.tapped) {
            flagged = true;
            step = (step * 11) >> 3;
        }
        // Diagonal moves use 7/10 of the step on each axis, close to step divided by the square
        // root of 2. Example: 704 gives 492 per axis.
        int diagonalX = (step * 7) / 10;
        int diagonalY = (step * 7) / 10;
        // Frames 8 and 9 match no case, so a knocked-down pose does not move.
        switch (frame) {
            case 0:
                screenX -= step;
                break;
            case 1:
                screenX -= diagonalX;
                screenY -= diagonalY;
                break;
            case 2:
                screenX -= diagonalX;
                screenY += diagonalY;
                break;
            case 3:
                screenX += step;
                break;
            case 4:
                screenX += diagonalX;
                screenY -= diagonalY;
                break;
            case 5:
                screenX += diagonalX;
                screenY += diagonalY;
                break;
            case 6:
                screenY -= step;
                break;
            case 7:
                screenY += step;
        }
        // Kind 0 is boxed in. Y stays between 9 px and 112 px (28672) from its edge (top for
        // facingLeft, bottom otherwise). X stays within 128 px (32768) of the track centre, since
        // trackWidth << 7 is half the width in fixed point. Hitting any limit zeroes attackTimer
        // for the active unit, which pulls the camera lead back in.
        if (kind == 0) {
            int bottom;
            int centerX;
            if (facingLeft) {
                if (screenY < 9 << 8) {
                    screenY = 9 << 8;
                    if (active) {
                        attackTimer = 0;
                    }
                } else if (screenY > 28672) {
                    screenY = 28672;
                    if (active) {
                        attackTimer = 0;
                    }
                }
                centerX = world.trackWidth << 7;
                if (screenX > centerX + 32768) {
                    screenX = centerX + 32768;
                    if (active) {
                        attackTimer = 0;
                    }
                } else if (screenX < centerX - 32768) {
                    screenX = centerX - 32768;
                    if (active) {
                        attackTimer = 0;
                    }
                }
            } else {
                bottom = world.trackHeight << 8;
                if (screenY > bottom - (9 << 8)) {
                    screenY = bottom - (9 << 8);
                    if (active) {
                        attackTimer = 0;
                    }
                } else if (screenY < bottom - 28672) {
                    screenY = bottom - 28672;
                    if (active) {
                        attackTimer = 0;
                    }
                }
                centerX = world.trackWidth << 7;
                if (screenX > centerX + 32768) {
                    screenX = centerX + 32768;
                    if (active) {
                        attackTimer = 0;
                    }
                } else if (screenX < centerX - 32768) {
                    screenX = centerX - 32768;
                    if (active) {
                        attackTimer = 0;
                    }
                }
            }
        }
    }

    /** Compute direction index (0-7) from screen delta with angular sectors. */
    public static int directionIndex(int deltaX, int deltaY) {
        // The sectors have 2:1 slopes: an axis facing is returned when the other component is at
        // most half as large, otherwise a diagonal. The results match move()'s facings. Examples:
        // (10, 4) gives 3 because 10 >= 8, (10, 6) gives 5, and (0, 0) gives 3.
        int twice_dx = deltaX << 1;
        int twice_dy = deltaY << 1;
        if (deltaX >= 0) {
            if (deltaY >= 0) {
                if (deltaX >= twice_dy) {
                    return 3;
                }
                if (deltaY >= twice_dx) {
                    return 7;
                }
                return 5;
            }

            if (deltaX >= -twice_dy) {
                return 3;
            }
            if (-deltaY >= twice_dx) {
                return 6;
            }
            return 4;
        }

        if (deltaY >= 0) {
            if (-deltaX >= twice_dy) {
                return 0;
            }
            if (deltaY >= -twice_dx) {
                return 7;
            }
            return 2;
        }

        // This quadrant uses strict tests, so an exact 2:1 offset such as (-10, -5) gives diagonal
        // 1, while (10, 5) in the positive quadrant gives axis 3.
        if (deltaX < twice_dy) {
            return 0;
        }
        if (deltaY < twice_dx) {
            return 6;
        }
        return 1;
    }

    /** Distance squared between this unit's current position and a screen coordinate. */
    public final int distanceSquaredTo(int screenX, int screenY) {
        // The parameters are whole pixels while the fields are fixed point, so this unit's
        // position is shifted down first. Example: a unit at (10 << 8, 0) and the point (13, 4)
        // give 9 + 16 = 25.
        int dx = screenX - (this.screenX >> 8);
        int dy = screenY - (this.screenY >> 8);
        return dx * dx + dy * dy;
    }

    /** True if a sprite drawn at this screen position is at least partly visible. */
    private boolean isOnScreen(int screenX, int screenY) {
        // The box is the 25 x 40 px sprite cell measured from its top-left corner, tested against
        // the Match's screen size.
        return screenX + 25 > 0 && screenX < world.screenWidth && screenY + 40 > 0 && screenY < world.screenHeight;
    }

    /** Draw unit sprite including selection marker and attack animation. */
    public final void draw(Graphics g, int xOffset, int yOffset,
        boolean showMarkers, boolean flag) {
        // Fixed point is converted to pixels. The sprite's top-left is placed 12 px left of and 40
        // px above this point, so the point sits at the bottom centre.
        int pixelX = (screenX >> 8);
        int pixelY = (screenY >> 8);
        // Only facingLeft units show the yellow selection marker, centred over the 25 px sprite
        // width.
        if (facingLeft && selected) {
            int markX = pixelX + (-12 + xOffset) - 2;
            int markY = pixelY + (-3 + yOffset);
            if (showMarkers) {
                g.setClip(markX - ((game.circleMarkYellow.getWidth() - 25) / 2), markY - 5,
                        game.circleMarkYellow.getWidth(), game.circleMarkYellow.getHeight());
                g.drawImage(game.circleMarkYellow, markX - ((game.circleMarkYellow.getWidth() - 25) / 2), markY - 5, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (engaged && showMarkers) {
            int ringX = pixelX + -12 + xOffset;
            int ringY = pixelY + yOffset - 7;
            // The red ring appears for engaged units in state 10 or higher.
            if (state >= 10) {
                g.setClip(ringX - ((game.circleMarkRed.getWidth() - 25) / 2), ringY, game.circleMarkRed.getWidth(), game.circleMarkRed.getHeight());
                g.drawImage(game.circleMarkRed, ringX - ((game.circleMarkRed.getWidth() - 25) / 2), ringY, Graphics.TOP | Graphics.LEFT);
            }
        }
        int drawX = pixelX + -12 + xOffset;
        int drawY = pixelY + -40 + yOffset;
        // Culling happens after the markers, so a marker can still be drawn for a unit whose
        // sprite is off screen.
        if (!isOnScreen(drawX, drawY)) {
            return;
        }
        // Dive cells come from effectSheet in a 45 x 37 px grid, at column animState - 10 and row
        // frame. The landed row 1 is clipped 12 px lower. Example: animState 11 at frame 0 shifts
        // the sheet 45 px left.
        if (animState >= 10) {
            if (frame == 1) {
                g.setClip(drawX, drawY + 12, 45, 37);
                g.drawImage(effectSheet, drawX - (45 * (animState - 10)), drawY + 12 - 37 * frame, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(drawX, drawY, 45, 37);
                g.drawImage(effectSheet, drawX - (45 * (animState - 10)), drawY - 37 * frame, Graphics.TOP | Graphics.LEFT);
            }
        } else if (animState == 3) {
            if (!mirrored) {
                g.setClip(drawX, drawY, 23, 40);
                g.drawImage(spriteSheet, drawX - 25 * animState, drawY - 40 * frame, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(drawX, drawY, 23, 40);
                g.drawImage(spriteSheet, drawX - 25 * animState, drawY - 40 * frame, Graphics.TOP | Graphics.LEFT);
            }
        } else if (animState == 4) {
            int liftedY = drawY + 3;
            if (!mirrored) {
                g.setClip(drawX, liftedY, 31, 40);
                g.drawImage(spriteSheet, drawX - 25 * animState, liftedY - 40 * frame, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(drawX, liftedY, 31, 40);
                g.drawImage(spriteSheet, drawX - 25 * animState, liftedY - 40 * frame, Graphics.TOP | Graphics.LEFT);
            }
        } else if (frame != 9 && frame != 8) {
            if (!mirrored) {
                g.setClip(drawX, drawY, 25, 40);
                g.drawImage(spriteSheet, drawX - 25 * animState, drawY - 40 * frame, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(drawX, drawY, 25, 40);
                g.drawImage(spriteSheet, drawX - 25 * animState, drawY - 40 * frame, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setClip(drawX, drawY, 31, 40);
            g.drawImage(spriteSheet, drawX - 31 * animState, drawY - 40 * frame, Graphics.TOP | Graphics.LEFT);
        }
    }
}
