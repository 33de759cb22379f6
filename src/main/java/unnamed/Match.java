/*
 * Runs one match between two teams of racerCount Units, the player racers and the ai racers, with
 * one ball whose fixed-point position is kept in cameraX and cameraY. updateFrame advances one
 * frame from the key states by dispatching on state, and draw paints the racers sorted by depth
 * with the ball among them, then markers, power bars and the referee. setState prepares each state
 * by placing the ball, racers, aim point and view. Kicks go through steerRacerTo and launchRacer,
 * which turn a target into a velocity, per-axis friction and a vertical speed; updateCamera
 * integrates these while nothing holds the ball. When the ball leaves the track or a boundary
 * event is pending, the restart is queued in nextState and state 26 waits, after handleFinish has
 * started a flash or changed the score, until the game's flashType reads 15; random choices come
 * from nextRandom, seeded from the clock.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Positions and speeds are fixed point values with 8 fractional bits.
public final class Match implements LevelTables {
	public MatchCanvas game;
	/**
	 * Per-index copies of the ai table values for shot accuracy, homeMaxX and aggression, shifted
	 * by loadAiSkills; only the non-alt layout reads them, when it builds the ai racers.
	 */
	private int[] aiShotAccuracies;
	private int[] aiHomeMaxXs;
	private int[] aiAggressions;
	/**
	 * Frames left before findNearestRacers may hand the ball to the steered team's nearest racer
	 * again. launchRacer sets it to 100, updateFrame takes one off per frame, and setState and
	 * beginChase clear it.
	 */
	private int hitCooldown;
	/**
	 * Selects the branch of updateFrame. setState also resets the per-state counters, but
	 * beginChase, steerRacerTo, launchRacer and states 13 and 14 write 2, 13 or 14 here directly,
	 * so those changes keep frameCount and the tap latch as they were.
	 */
	public int state;
	public int screenWidth;
	public int screenHeight;
	public Image refereeImage;
	public Image playerKitImage;
	public Image aiKitImage;
	public Image overrideImage;
	public AnimatedSprite ballSprite = null;
	public Image playerDiveImage;
	public Image aiDiveImage;
	public Image ballImage;
	public Image aimImage;
	/**
	 * ballHeight is half the image height: drawBall shows the top half as the ball and, while it
	 * is off the ground, the bottom half as its shadow.
	 */
	private int ballWidth;
	private int ballHeight;
	/**
	 * Set to racerCount - 1; in the constructor the player racer at this index gets overrideImage
	 * when one is given and is mirrored.
	 */
	public int focusIndex;
	/**
	 * Shot target in whole pixels, not fixed point, used in states 19 and 20; it sweeps 4 pixels
	 * per frame between trackLeft and trackRight, each widened by 16 pixels.
	 */
	private int targetX;
	private int targetY;
	/**
	 * 0 while no kick is charging. A press sets it to 1 and each later frame adds 8 until the key
	 * is released or it passes 255; draw fills the red bar in proportion to it out of 256.
	 */
	public int power;
	private boolean movingRight;
	/**
	 * actionTimer counts frames down to the next random actionMode in states 19 and 20; mode 1
	 * walks the other team's racer 0 left, mode 2 walks it right, and 0 or 3 stands it still.
	 */
	private int actionTimer;
	private int actionMode;
	/**
	 * View scroll limits in fixed point, built from the margins passed to the constructor;
	 * updateCamera clamps viewX and viewY to them after each move.
	 */
	int minX;
	private int minY;
	int maxX;
	private int maxY;
	public int frameCount;
	public int racerCount;
	public int trackWidth;
	public int trackHeight;
	/**
	 * Top-left corner of the visible area in fixed point; draw negates it and shifts out the
	 * fraction to turn track positions into screen pixels.
	 */
	public int viewX;
	public int viewY;
	/**
	 * Index of the team mate whose position becomes the aim in states 3 to 6.
	 */
	private int leadIndex;
	/**
	 * refereeX is a screen x in whole pixels, not fixed point; refereeFrame 0 to 2 are the cycling
	 * frames and 3 is the frame held once the referee stops at refereeMinX.
	 */
	private int refereeX;
	public int refereeY;
	public int refereeMinX;
	private int refereeFrame;
	/**
	 * The ball position in fixed point, as findNearestRacers and drawBall use it.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Screen position where drawBall last drew in states 2, 13 and 14; -1000 marks none yet.
	 */
	public int lastDrawX = -1000;
	public int lastDrawY = -1000;
	/**
	 * Ball position stored when state 26 is entered; states 7 to 12 start their restart from it,
	 * clamped inside the track.
	 */
	public int savedCameraX;
	public int savedCameraY;
	/**
	 * Aim point in fixed point. While chasing, updateCamera pulls it back toward the ball once it
	 * is too far away and turns the focus racer toward it; the kick states then shoot toward it.
	 */
	public int focusX;
	public int focusY;
	/**
	 * Compared with dx * (dx >> 8) + dy * (dy >> 8) of fixed-point offsets, so it is a squared
	 * pixel distance times 256.
	 */
	public int maxDistSq;
	/**
	 * True while a steered restart is being aimed: updateCamera then follows the aim point and
	 * leaves the ball where it is.
	 */
	public boolean chasing;
	/**
	 * Ball speed per frame in fixed point; steerRacerTo and launchRacer set it together with
	 * frictionX and frictionY, the amount updateCamera takes off each axis per frame, twice while
	 * the ball is on the ground.
	 */
	public int velocityX;
	public int velocityY;
	private int frictionX;
	private int frictionY;
	/**
	 * Ball height above the ground in fixed point. Each free frame adds vertSpeed to it and takes
	 * vertDecel off vertSpeed, so the ball rises, falls and stops at 0; airborne makes drawBall
	 * lift the ball three times as far.
	 */
	public int jumpHeight;
	private boolean airborne;
	private int vertSpeed;
	private int vertDecel;
	/**
	 * Team slot the view follows or that takes the kick, or -1 for none; with -1 and chasing
	 * false, updateCamera moves the ball itself.
	 */
	public int focusSlot;
	public Unit focusRacer;
	/**
	 * beginChase refuses to hand over the ball while this is above 0; updateFrame counts it down
	 * only in state 2 and only while autoCamera is set.
	 */
	private int cooldownFrames;
	/**
	 * Scratch arrays of 2 * racerCount entries that draw refills and sorts on each call.
	 */
	private Unit[] drawOrder;
	private int[] drawDepths;
	public Unit[] playerRacers;
	public Unit[] aiRacers;
	/**
	 * Points at playerRacers or aiRacers itself, so the code tells which team the keys steer by
	 * comparing references.
	 */
	public Unit[] controlledRacers;
	public boolean leftPressed;
	public boolean rightPressed;
	public boolean upPressed;
	public boolean downPressed;
	/**
	 * Hold counters: 6 while the key is down, then one less each frame after release until they
	 * reach 0.
	 */
	public int leftHold;
	public int rightHold;
	public int upHold;
	public int downHold;
	public boolean actionPressed;
	public boolean autoCamera;
	/**
	 * State to enter when state 26 finishes, or -1 when none is queued.
	 */
	private int nextState;
	/**
	 * nextRandom keeps only the low 15 bits of it after each step.
	 */
	private int seed;
	/**
	 * Fixed-point x bounds of the scoring gap on the top and bottom edges, from goalLeft and
	 * goalRight less 6 pixels; a ball crossing between them leads to state 15 or 16, and one
	 * within 2 pixels of either bound bounces back.
	 */
	public int trackLeft;
	public int trackRight;
	/**
	 * Cleared at the start of each updateFrame; checkBoundaryEvent reads it after the racers
	 * update, treating 1 as the bottom end and any other nonzero value as the top.
	 */
	public int pendingEvent;
	/**
	 * tapped goes true when a direction is pressed again while its hold counter is still between 1
	 * and 5; tapLatched stops it firing again until every hold counter reaches 0.
	 */
	public boolean tapped;
	private boolean tapLatched;

	/**
	 * Builds both teams from the LevelTables rows, row 0 for the player racers and row 1 for the
	 * ai racers, then enters state 0. Start positions are percentages of the track size, and ai y
	 * positions are counted from the bottom edge.
	 */
	public Match(MatchCanvas game, boolean altLayout, boolean playerControlled, int racerCount,
			int trackWidth, int trackHeight, int marginX, int marginY, int goalLeft,
			int goalRight, int screenWidth, int screenHeight, Image ballImage, Image playerKitImage,
			Image aiKitImage, Image overrideImage, Image playerDiveImage, Image aiDiveImage,
			Image aimImage, Image refereeImage, AnimatedSprite ballSprite) {
		// Stays false for indices below focusIndex and is true from it on; it is passed to each
		// Unit built.
		boolean pastFocus = false;
		this.game = game;
		this.racerCount = racerCount;
		this.trackWidth = trackWidth;
		this.trackHeight = trackHeight;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.trackLeft = goalLeft << 8;
		// Example: goalRight 150 gives (150 - 6) << 8 = 36864, since the subtraction binds tighter
		// than the shift.
		this.trackRight = goalRight - 6 << 8;
		this.seed = (int) System.currentTimeMillis();
		this.ballImage = ballImage;
		this.ballWidth = this.ballImage.getWidth();
		this.ballHeight = this.ballImage.getHeight() >> 1;
		this.playerKitImage = playerKitImage;
		this.aiKitImage = aiKitImage;
		this.overrideImage = overrideImage;
		this.focusIndex = this.racerCount - 1;
		this.playerDiveImage = playerDiveImage;
		this.aiDiveImage = aiDiveImage;
		this.aimImage = aimImage;
		this.refereeImage = refereeImage;
		// Example: marginX 10, trackWidth 240 and screenWidth 176 give minX = -2560 and maxX =
		// (240 + 10 - 176) << 8 = 18944, so the view can scroll 10 pixels past either side.
		this.minX = -marginX << 8;
		this.minY = -marginY << 8;
		this.maxX = this.trackWidth + marginX - this.screenWidth << 8;
		this.maxY = this.trackHeight + marginY - this.screenHeight << 8;
		this.drawOrder = new Unit[this.racerCount * 2];
		this.drawDepths = new int[this.racerCount * 2];
		this.playerRacers = new Unit[this.racerCount];
		this.aiRacers = new Unit[this.racerCount];
		this.aiShotAccuracies = new int[this.racerCount];
		this.aiHomeMaxXs = new int[this.racerCount];
		this.aiAggressions = new int[this.racerCount];
		if(playerControlled) {
			this.controlledRacers = this.playerRacers;
		} else {
			this.controlledRacers = this.aiRacers;
		}

		for(int i = 0; i < this.racerCount; ++i) {
			Image image = this.playerKitImage;
			if(i == this.focusIndex && this.overrideImage != null) {
				image = this.overrideImage;
			}

			if(i == this.focusIndex) {
				pastFocus = true;
			}

			// Example: startX 50 on a 240-pixel track puts the racer at x 120 pixels, 30720 in
			// fixed point.
			int playerX = startX[0][i] * this.trackWidth / 100;
			int playerY = startY[0][i] * this.trackHeight / 100;
			this.playerRacers[i] = new Unit(this, this.playerRacers, playerX << 8,
					playerY << 8, ranges[0][i], playerNames[0][i],
						shotAccuracies[0][i], homeMinXs[0][i],
							homeMaxXs[0][i], aggressions[0][i], aggroThresholds[0][i],
								foulChances[0][i], i, true, image, this.playerDiveImage, pastFocus);
			if(i == this.focusIndex) {
				this.playerRacers[i].mirrored = true;
				pastFocus = true;
			}

			Image aiImage = this.aiKitImage;
			int aiX = startX[1][i] * this.trackWidth / 100;
			// The ai table y is mirrored: startY 10 on a 320-pixel track puts the ai racer at y
			// (100 - 10) * 320 / 100 = 288, 32 pixels above the bottom edge.
			int aiY = (100 - startY[1][i]) * this.trackHeight / 100;
			if(!altLayout) {
				// This fills aiShotAccuracies, aiHomeMaxXs and aiAggressions at index i just before
				// they are passed in.
				this.loadAiSkills(i);
				this.aiRacers[i] = new Unit(this, this.aiRacers, aiX << 8,
						aiY << 8, ranges[1][i], playerNames[1][i],
							this.aiShotAccuracies[i], homeMinXs[1][i],
								this.aiHomeMaxXs[i], this.aiAggressions[i],
									aggroThresholds[1][i], foulChances[1][i], i,
										false, aiImage, this.aiDiveImage, pastFocus);
			} else {
				// The alt layout uses its own start, home and aggression tables and the unshifted
				// shot accuracy, so loadAiSkills is not called for it.
				int altX = startXAlt[1][i] * this.trackWidth / 100;
				int altY = (100 - startYAlt[1][i]) * this.trackHeight / 100;
				this.aiRacers[i] = new Unit(this, this.aiRacers, altX << 8,
						altY << 8, ranges[1][i], playerNames[1][i],
							shotAccuracies[1][i], homeMinXsAlt[1][i],
								homeMaxXsAlt[1][i], aggressionsAlt[1][i],
									aggroThresholds[1][i], foulChances[1][i], i,
										false, aiImage, this.aiDiveImage, pastFocus);
			}
		}

		this.cameraX = (this.nextRandom(512) << 8) + 4096;
		this.cameraY = 143360;
		this.savedCameraX = this.cameraX;
		this.savedCameraY = this.cameraY;
		this.setState(0);
	}

	/**
	 * Enters newState: clears the per-state counters, then places the ball, racers, aim and view
	 * for it. Most branches call resetRound first, so a branch that skips it keeps the positions
	 * from the last frame. Every state but 26 ends by clearing nextState and updating the view
	 * once; 26 returns early so its queued state survives.
	 */
	private void setState(int newState) {
		this.state = newState;
		this.frameCount = 0;
		this.hitCooldown = 0;
		this.tapLatched = false;
		this.tapped = false;
		this.chasing = false;

		// Racer index at the kick-off spot, racerCount / 2 + 1 and never below 1: racerCount 11
		// gives 6. The racer at the next index is placed too, so both indices must exist in the
		// team arrays.
		int slot = this.racerCount >> 1;
		if(++slot <= 1) {
			slot = 1;
		}

		switch(this.state) {
		case 0: {
			this.resetRound();
			int bottom = this.trackHeight << 8;

			// Index 0 stays where resetRound put it; every other player y is halved toward the top
			// edge, and every other ai y moves halfway to the bottom edge.
			for(int i = 1; i < this.racerCount; ++i) {
				this.playerRacers[i].screenY >>= 1;
				int half = bottom - this.aiRacers[i].screenY >> 1;
				this.aiRacers[i].screenY = bottom - half;
			}

			this.updateAngles();
			// The steered team's racer at slot gets Unit state 10 when the player team is steered
			// and 7 when the ai team is.
			if(this.controlledRacers == this.playerRacers) {
				this.controlledRacers[slot].setState(10);
			} else {
				this.controlledRacers[slot].setState(7);
			}

			// << 7 halves the value: (trackWidth + 12) << 7 is half of trackWidth + 12 pixels in
			// fixed point, so on a 240-pixel track the racer stands at x 126 pixels.
			this.playerRacers[slot].screenX = this.trackWidth + 12 << 7;
			this.playerRacers[slot].screenY = this.trackHeight - 1 << 7;
			this.playerRacers[slot].frame = 2;
			this.playerRacers[slot].active = true;
			this.aiRacers[slot].screenX = this.trackWidth + 67 << 7;
			this.aiRacers[slot].screenY = this.trackHeight + 75 << 7;
			this.aiRacers[slot].frame = 1;
			++slot;
			this.playerRacers[slot].screenX = this.trackWidth - 60 << 7;
			this.playerRacers[slot].screenY = this.trackHeight << 7;
			this.playerRacers[slot].frame = 5;
			break;
		}
		case 1: {
			this.resetRound();
			int bottom = this.trackHeight << 8;

			for(int i = 1; i < this.racerCount; ++i) {
				this.playerRacers[i].screenY >>= 1;
				int half = bottom - this.aiRacers[i].screenY >> 1;
				this.aiRacers[i].screenY = bottom - half;
			}

			this.updateAngles();
			this.aiRacers[slot].screenX = this.trackWidth + 12 << 7;
			this.aiRacers[slot].screenY = this.trackHeight + 15 << 7;
			this.aiRacers[slot].frame = 1;
			this.aiRacers[slot].active = true;
			this.playerRacers[slot].screenX = this.trackWidth - 2 << 7;
			this.playerRacers[slot].screenY = this.trackHeight - 70 << 7;
			this.playerRacers[slot].frame = 7;
			++slot;
			this.aiRacers[slot].screenX = this.trackWidth - 60 << 7;
			this.aiRacers[slot].screenY = this.trackHeight + 10 << 7;
			this.aiRacers[slot].frame = 4;
			if(this.controlledRacers == this.aiRacers) {
				this.controlledRacers[slot].setState(10);
			} else {
				this.controlledRacers[slot].setState(7);
			}
			break;
		}
		// States 3 to 6 share one setup with the ball in one of the four corners: 3 and 4 at the
		// bottom for player racer 1, 5 and 6 at the top for ai racer 1, which stands just outside
		// the corner.
		case 3: {
			this.game.clockStopped = true;
			this.resetRound();
			this.power = 0;
			this.cameraX = 256;
			this.cameraY = this.trackHeight - 1 << 8;
			this.refreshRacers();
			int bottom = this.trackHeight << 8;

			for(int i = 1; i < this.racerCount; ++i) {
				// Each y keeps two thirds of its gap to the bottom edge: a racer 90 pixels above
				// it ends 60 pixels above.
				int playerGap = (bottom - this.playerRacers[i].screenY) * 2 / 3;
				this.playerRacers[i].screenY = bottom - playerGap;
				int aiGap = (bottom - this.aiRacers[i].screenY) * 2 / 3;
				this.aiRacers[i].screenY = bottom - aiGap;
			}

			// leadIndex starts at the last racer, the first team mate offered as the aim.
			this.leadIndex = this.racerCount - 1;
			if(this.controlledRacers == this.playerRacers) {
				this.playerRacers[1].setState(10);
				// chasing is set only when the taking team is steered, so updateCamera and the aim
				// marker follow the aim point instead of the racer.
				this.chasing = true;
			} else {
				this.playerRacers[1].setState(7);
			}

			this.playerRacers[1].active = true;
			this.playerRacers[1].screenX = -1792;
			this.playerRacers[1].screenY = this.trackHeight + 7 << 8;
			this.playerRacers[1].frame = 4;
			this.focusRacer = this.playerRacers[1];
			this.focusSlot = 1;
			// focusX 10240 is 40 pixels from the left edge; maxDistSq limits how far the aim can
			// be dragged from the ball.
			this.focusX = 10240;
			this.focusY = this.trackHeight - 20 << 8;
			this.maxDistSq = 27084800;
			this.cooldownFrames = 6;
			this.focusRacer = this.playerRacers[1];
			break;
		}
		case 4: {
			this.game.clockStopped = true;
			this.resetRound();
			this.power = 0;
			this.cameraX = this.trackWidth - 1 << 8;
			this.cameraY = this.trackHeight - 1 << 8;
			this.refreshRacers();
			int bottom = this.trackHeight << 8;

			for(int i = 1; i < this.racerCount; ++i) {
				int playerGap = (bottom - this.playerRacers[i].screenY) * 2 / 3;
				this.playerRacers[i].screenY = bottom - playerGap;
				int aiGap = (bottom - this.aiRacers[i].screenY) * 2 / 3;
				this.aiRacers[i].screenY = bottom - aiGap;
			}

			this.leadIndex = this.racerCount - 1;
			if(this.controlledRacers == this.playerRacers) {
				this.playerRacers[1].setState(10);
				this.chasing = true;
			} else {
				this.playerRacers[1].setState(7);
			}

			this.playerRacers[1].active = true;
			this.playerRacers[1].screenX = this.trackWidth + 6 << 8;
			this.playerRacers[1].screenY = this.trackHeight + 7 << 8;
			this.playerRacers[1].frame = 1;
			this.focusRacer = this.playerRacers[1];
			this.focusSlot = 1;
			this.focusX = this.trackWidth - 40 << 8;
			this.focusY = this.trackHeight - 20 << 8;
			this.maxDistSq = 27084800;
			this.cooldownFrames = 6;
			this.focusRacer = this.playerRacers[1];
			break;
		}
		case 5:
			this.game.clockStopped = true;
			this.resetRound();
			this.power = 0;
			this.cameraX = 256;
			this.cameraY = 256;
			this.refreshRacers();

			for(int i = 1; i < this.racerCount; ++i) {
				this.playerRacers[i].screenY = this.playerRacers[i].screenY * 2 / 3;
				this.aiRacers[i].screenY = this.aiRacers[i].screenY * 2 / 3;
			}

			this.leadIndex = this.racerCount - 1;
			if(this.controlledRacers == this.aiRacers) {
				this.aiRacers[1].setState(10);
				this.chasing = true;
			} else {
				this.aiRacers[1].setState(7);
			}

			this.aiRacers[1].active = true;
			this.aiRacers[1].screenY = 0;
			this.aiRacers[1].screenX = 0;
			this.aiRacers[1].frame = 5;
			this.focusRacer = this.aiRacers[1];
			this.focusSlot = 1;
			this.focusX = 10240;
			this.focusY = 5120;
			this.maxDistSq = 27084800;
			this.cooldownFrames = 6;
			this.focusRacer = this.aiRacers[1];
			break;
		case 6:
			this.game.clockStopped = true;
			this.resetRound();
			this.power = 0;
			this.cameraX = this.trackWidth - 1 << 8;
			this.cameraY = 256;
			this.refreshRacers();

			for(int i = 1; i < this.racerCount; ++i) {
				this.playerRacers[i].screenY = this.playerRacers[i].screenY * 2 / 3;
				this.aiRacers[i].screenY = this.aiRacers[i].screenY * 2 / 3;
			}

			this.leadIndex = this.racerCount - 1;
			if(this.controlledRacers == this.aiRacers) {
				this.aiRacers[1].setState(10);
				this.chasing = true;
			} else {
				this.aiRacers[1].setState(7);
			}

			this.aiRacers[1].active = true;
			this.aiRacers[1].screenY = 0;
			this.aiRacers[1].screenX = this.trackWidth + 6 << 8;
			this.aiRacers[1].frame = 2;
			this.focusRacer = this.aiRacers[1];
			this.focusSlot = 1;
			this.focusX = this.trackWidth - 40 << 8;
			this.focusY = 5120;
			this.maxDistSq = 27084800;
			this.cooldownFrames = 6;
			this.focusRacer = this.aiRacers[1];
			break;
		// States 7 to 10 restart from a side edge at the height where the ball went out, kept 10
		// pixels inside the top and bottom edges; 7 and 9 give it to player racer 1, 8 and 10 to
		// ai racer 1.
		case 7:
			this.game.clockStopped = true;
			this.resetRound();
			this.power = 0;
			this.cameraX = 256;
			this.cameraY = this.savedCameraY;
			if(this.cameraY < 2560) {
				this.cameraY = 2560;
			}

			if(this.cameraY > (this.trackHeight << 8) - 2560) {
				this.cameraY = (this.trackHeight << 8) - 2560;
			}

			this.refreshRacers();
			if(this.controlledRacers == this.playerRacers) {
				this.playerRacers[1].setState(10);
				this.chasing = true;
			} else {
				this.playerRacers[1].setState(7);
				this.chasing = false;
			}

			this.playerRacers[1].active = true;
			this.playerRacers[1].screenX = 1280;
			this.playerRacers[1].screenY = this.cameraY;
			this.playerRacers[1].animState = 3;
			this.playerRacers[1].frame = 3;
			this.focusRacer = this.playerRacers[1];
			this.focusSlot = 1;
			// jumpHeight is nonzero, so drawBall shows the ball raised while it waits;
			// updateCamera does not move it, because chasing or focusSlot 1 sends it down its
			// other branches.
			this.jumpHeight = 5376;
			this.airborne = false;
			this.focusX = 10240;
			this.focusY = this.cameraY;
			// A smaller reach for the aim than in the corner states.
			this.maxDistSq = 4147200;
			this.cooldownFrames = 6;
			this.focusRacer = this.playerRacers[1];
			break;
		case 8:
			this.game.clockStopped = true;
			this.resetRound();
			this.power = 0;
			this.cameraX = 256;
			this.cameraY = this.savedCameraY;
			if(this.cameraY < 2560) {
				this.cameraY = 2560;
			}

			if(this.cameraY > (this.trackHeight << 8) - 2560) {
				this.cameraY = (this.trackHeight << 8) - 2560;
			}

			this.refreshRacers();
			if(this.controlledRacers == this.aiRacers) {
				this.aiRacers[1].setState(10);
				this.chasing = true;
			} else {
				this.aiRacers[1].setState(7);
				this.chasing = false;
			}

			this.aiRacers[1].active = true;
			this.aiRacers[1].screenX = 1280;
			this.aiRacers[1].screenY = this.cameraY;
			this.aiRacers[1].animState = 3;
			this.aiRacers[1].frame = 3;
			this.focusRacer = this.aiRacers[1];
			this.focusSlot = 1;
			this.jumpHeight = 5376;
			this.airborne = false;
			this.focusX = 10240;
			this.focusY = this.cameraY;
			this.maxDistSq = 4147200;
			this.cooldownFrames = 6;
			this.focusRacer = this.aiRacers[1];
			break;
		case 9:
			this.game.clockStopped = true;
			this.resetRound();
			this.power = 0;
			this.cameraX = this.trackWidth << 8;
			this.cameraY = this.savedCameraY;
			if(this.cameraY < 2560) {
				this.cameraY = 2560;
			}

			if(this.cameraY > (this.trackHeight << 8) - 2560) {
				this.cameraY = (this.trackHeight << 8) - 2560;
			}

			this.refreshRacers();
			if(this.controlledRacers == this.playerRacers) {
				this.playerRacers[1].setState(10);
				this.chasing = true;
			} else {
				this.playerRacers[1].setState(7);
				this.chasing = false;
			}

			this.playerRacers[1].active = true;
			this.playerRacers[1].screenX = this.trackWidth + 3 << 8;
			this.playerRacers[1].screenY = this.cameraY;
			this.playerRacers[1].animState = 3;
			this.playerRacers[1].frame = 0;
			this.focusRacer = this.playerRacers[1];
			this.focusSlot = 1;
			this.jumpHeight = 5376;
			this.airborne = false;
			this.focusX = this.trackWidth - 40 << 8;
			this.focusY = this.cameraY;
			this.maxDistSq = 4147200;
			this.cooldownFrames = 6;
			this.focusRacer = this.playerRacers[1];
			break;
		case 10:
			this.game.clockStopped = true;
			this.resetRound();
			this.power = 0;
			this.cameraX = this.trackWidth << 8;
			this.cameraY = this.savedCameraY;
			if(this.cameraY < 2560) {
				this.cameraY = 2560;
			}

			if(this.cameraY > (this.trackHeight << 8) - 2560) {
				this.cameraY = (this.trackHeight << 8) - 2560;
			}

			this.refreshRacers();
			if(this.controlledRacers == this.aiRacers) {
				this.aiRacers[1].setState(10);
				this.chasing = true;
			} else {
				this.aiRacers[1].setState(7);
				this.chasing = false;
			}

			this.aiRacers[1].active = true;
			this.aiRacers[1].screenX = this.trackWidth + 3 << 8;
			this.aiRacers[1].screenY = this.cameraY;
			this.aiRacers[1].animState = 3;
			this.aiRacers[1].frame = 0;
			this.focusRacer = this.aiRacers[1];
			this.focusSlot = 1;
			this.jumpHeight = 5376;
			this.airborne = false;
			this.focusX = this.trackWidth - 40 << 8;
			this.focusY = this.cameraY;
			this.maxDistSq = 4147200;
			this.cooldownFrames = 6;
			this.focusRacer = this.aiRacers[1];
			break;
		// States 11 and 12 restart at the saved ball position, kept 10 pixels inside every edge,
		// with the other team pushed out of a box around the ball.
		case 11:
			this.game.clockStopped = true;
			this.resetRound();
			this.power = 0;
			this.cameraX = this.savedCameraX;
			if(this.cameraX < 2560) {
				this.cameraX = 2560;
			}

			if(this.cameraX > (this.trackWidth << 8) - 2560) {
				this.cameraX = (this.trackWidth << 8) - 2560;
			}

			this.cameraY = this.savedCameraY;
			if(this.cameraY < 2560) {
				this.cameraY = 2560;
			}

			if(this.cameraY > (this.trackHeight << 8) - 2560) {
				this.cameraY = (this.trackHeight << 8) - 2560;
			}

			this.refreshRacers();
			this.pushRacersAside(this.aiRacers);
			if(this.controlledRacers == this.playerRacers) {
				this.playerRacers[1].setState(10);
				this.chasing = true;
			} else {
				this.playerRacers[1].setState(7);
				this.chasing = false;
			}

			this.playerRacers[1].active = true;
			this.playerRacers[1].screenX = this.cameraX;
			this.playerRacers[1].screenY = this.cameraY;
			this.playerRacers[1].frame = 7;
			this.focusSlot = 1;
			this.focusX = this.cameraX;
			this.focusY = this.cameraY + 16384;
			this.maxDistSq = 16588800;
			this.cooldownFrames = 6;
			this.focusRacer = this.playerRacers[1];
			// Only when the ball is in the bottom third does the other team form a wall between it
			// and the middle of the bottom edge, and the aim starts a third of the way there.
			if(this.cameraY > 2 * this.trackHeight / 3 << 8) {
				int dx = (this.trackWidth << 7) - this.cameraX;
				int dy = (this.trackHeight << 8) - this.cameraY;
				this.focusX = this.cameraX + dx / 3;
				this.focusY = this.cameraY + dy / 3;
				int halfX = dx >> 1;
				int halfY = dy >> 1;
				int scale = MathUtil.sqrt(halfX * (halfX >> 8) + halfY * (halfY >> 8));
				if(scale != 0) {
					scale = 28927 / scale;
				}

				// line up a wall of defenders across the path to goal
				int stepX = halfX * scale >> 7;
				int stepY = halfY * scale >> 7;
				int midX = halfX + this.cameraX;
				int midY = halfY + this.cameraY;
				// wallEnd is 4 to 6, so ai racers 2 to wallEnd - 1, two to four of them, stand in
				// the wall. The first is shifted back (wallEnd - 4) / 2 steps from the midpoint,
				// and each next one moves by (-stepY, stepX), at right angles to the line toward
				// the ball.
				int wallEnd = this.nextRandom(3) + 4;
				int wallX = midX + (stepY * (wallEnd - 4) >> 1);
				int wallY = midY - (stepX * (wallEnd - 4) >> 1);
				// facing points from the wall back toward the ball.
				int facing = Unit.directionIndex(-stepX, -stepY);

				for(int i = 2; i < wallEnd; ++i) {
					this.aiRacers[i].screenX = wallX;
					this.aiRacers[i].screenY = wallY;
					this.aiRacers[i].frame = facing;
					wallX -= stepY;
					wallY += stepX;
				}
			}
			break;
		case 12:
			this.game.clockStopped = true;
			this.resetRound();
			this.power = 0;
			this.cameraX = this.savedCameraX;
			if(this.cameraX < 2560) {
				this.cameraX = 2560;
			}

			if(this.cameraX > (this.trackWidth << 8) - 2560) {
				this.cameraX = (this.trackWidth << 8) - 2560;
			}

			this.cameraY = this.savedCameraY;
			if(this.cameraY < 2560) {
				this.cameraY = 2560;
			}

			if(this.cameraY > (this.trackHeight << 8) - 2560) {
				this.cameraY = (this.trackHeight << 8) - 2560;
			}

			this.refreshRacers();
			this.pushRacersAside(this.playerRacers);
			if(this.controlledRacers == this.aiRacers) {
				this.aiRacers[1].setState(10);
				this.chasing = true;
			} else {
				this.aiRacers[1].setState(7);
				this.chasing = false;
			}

			this.aiRacers[1].active = true;
			this.aiRacers[1].screenX = this.cameraX;
			this.aiRacers[1].screenY = this.cameraY;
			this.aiRacers[1].frame = 6;
			this.focusSlot = 1;
			this.focusX = this.cameraX;
			this.focusY = this.cameraY - 16384;
			this.maxDistSq = 16588800;
			this.cooldownFrames = 6;
			this.focusRacer = this.aiRacers[1];
			// Mirror of state 11: the wall forms only when the ball is in the top third, across
			// the path to the middle of the top edge.
			if(this.cameraY < 1 * this.trackHeight / 3 << 8) {
				int dx = (this.trackWidth << 7) - this.cameraX;
				int dy = -this.cameraY;
				this.focusX = this.cameraX + dx / 3;
				this.focusY = this.cameraY + dy / 3;
				int halfX = dx >> 1;
				int halfY = dy >> 1;
				int scale = MathUtil.sqrt(halfX * (halfX >> 8) + halfY * (halfY >> 8));
				if(scale != 0) {
					scale = 28927 / scale;
				}

				// line up a wall of defenders across the path to goal
				int stepX = halfX * scale >> 7;
				int stepY = halfY * scale >> 7;
				int midX = halfX + this.cameraX;
				int midY = halfY + this.cameraY;
				int wallEnd = this.nextRandom(3) + 4;
				int wallX = midX + (stepY * (wallEnd - 4) >> 1);
				int wallY = midY - (stepX * (wallEnd - 4) >> 1);
				int facing = Unit.directionIndex(-stepX, -stepY);

				for(int i = 2; i < wallEnd; ++i) {
					this.playerRacers[i].screenX = wallX;
					this.playerRacers[i].screenY = wallY;
					this.playerRacers[i].frame = facing;
					wallX -= stepY;
					wallY += stepX;
				}
			}
			break;
		// States 13 and 14 give the ball to racer 0 without calling resetRound, so the other
		// racers stay where play left them, apart from being stopped and squeezed toward one end.
		case 13: {
			this.game.clockStopped = true;
			this.power = 0;
			this.leftHold = 0;
			this.rightHold = 0;
			this.upHold = 0;
			this.downHold = 0;
			this.autoCamera = false;
			this.velocityX = 0;
			this.velocityY = 0;
			this.jumpHeight = 0;
			this.airborne = false;
			this.vertSpeed = 0;
			this.vertDecel = 0;
			this.focusSlot = 0;
			this.cooldownFrames = 0;
			int bottom = this.trackHeight << 8;

			for(int i = 0; i < this.racerCount; ++i) {
				this.playerRacers[i].stop();
				this.aiRacers[i].stop();
				int half = bottom - this.aiRacers[i].screenY >> 1;
				this.aiRacers[i].screenY = bottom - half;
			}

			if(this.controlledRacers == this.playerRacers) {
				this.playerRacers[0].setState(10);
			} else {
				this.playerRacers[0].setState(7);
			}

			this.playerRacers[0].active = true;
			this.playerRacers[0].screenY = 7680;
			this.playerRacers[0].screenX = this.trackWidth << 7;
			this.playerRacers[0].frame = 7;
			this.focusRacer = this.playerRacers[0];
			// Set after cooldownFrames was zeroed above, so beginChase stays refused until state 2
			// has counted it down.
			this.cooldownFrames = 5;
			break;
		}
		case 14:
			this.game.clockStopped = true;
			this.power = 0;
			this.leftHold = 0;
			this.rightHold = 0;
			this.upHold = 0;
			this.downHold = 0;
			this.autoCamera = false;
			this.velocityX = 0;
			this.velocityY = 0;
			this.jumpHeight = 0;
			this.airborne = false;
			this.vertSpeed = 0;
			this.vertDecel = 0;
			this.focusSlot = 0;
			this.cooldownFrames = 0;

			for(int i = 0; i < this.racerCount; ++i) {
				this.playerRacers[i].stop();
				this.aiRacers[i].stop();
				this.playerRacers[i].screenY >>= 1;
			}

			if(this.controlledRacers == this.aiRacers) {
				this.aiRacers[0].setState(10);
			} else {
				this.aiRacers[0].setState(7);
			}

			this.aiRacers[0].active = true;
			this.aiRacers[0].screenY = this.trackHeight - 30 << 8;
			this.aiRacers[0].screenX = this.trackWidth << 7;
			this.aiRacers[0].frame = 6;
			this.focusRacer = this.aiRacers[0];
			this.cooldownFrames = 5;
			break;
		case 15:
			this.game.clockStopped = true;
			break;
		case 16:
			this.game.clockStopped = true;
			break;
		// States 19 and 20 put the ball near the middle of one end with racer 1 of the kicking
		// team beside it, while the other team's racer 0 moves side to side in updateFrame; every
		// other racer is kept at least 160 pixels from that end.
		case 19:
			this.game.clockStopped = true;
			this.resetRound();
			this.actionTimer = 10 + this.nextRandom(20);
			this.actionMode = 0;
			this.cameraX = 512 + (this.trackWidth << 7);
			this.cameraY = this.trackHeight - 76 << 8;
			this.power = 0;
			this.targetX = this.trackWidth >> 1;
			this.targetY = this.trackHeight;
			this.movingRight = true;

			for(int i = 1; i < this.racerCount; ++i) {
				if(this.playerRacers[i].screenY > this.trackHeight - 160 << 8) {
					this.playerRacers[i].screenY = this.trackHeight - 160 << 8;
				}

				if(this.aiRacers[i].screenY > this.trackHeight - 160 << 8) {
					this.aiRacers[i].screenY = this.trackHeight - 160 << 8;
				}
			}

			if(this.controlledRacers == this.playerRacers) {
				this.controlledRacers[1].setState(10);
				this.controlledRacers[1].active = true;
				this.controlledRacers[1].screenX = this.cameraX + 512;
				this.controlledRacers[1].screenY = this.cameraY - 1024;
				this.controlledRacers[1].frame = 7;
				this.focusSlot = 1;
				this.cooldownFrames = 6;
				this.focusRacer = this.controlledRacers[1];
			} else {
				this.playerRacers[1].setState(7);
				this.playerRacers[1].active = true;
				this.playerRacers[1].screenX = this.cameraX + 512;
				this.playerRacers[1].screenY = this.cameraY - 1024;
				this.playerRacers[1].frame = 7;
				this.focusSlot = 1;
				this.cooldownFrames = 6;
				this.focusRacer = this.controlledRacers[1];
			}

			// frameCount is set after the reset, so an ai kicker starts charging once it passes
			// 255, 27 to 76 frames later.
			this.frameCount = 180 + this.nextRandom(50);
			// focusRacer ends as player racer 1 whichever branch above ran.
			this.focusRacer = this.playerRacers[1];
			this.cooldownFrames = 2;
			break;
		case 20:
			this.game.clockStopped = true;
			this.resetRound();
			this.cameraX = 512 + (this.trackWidth << 7);
			this.cameraY = 19456;
			this.power = 0;
			this.targetX = this.trackWidth >> 1;
			this.targetY = 0;
			this.movingRight = true;
			this.actionTimer = 10 + this.nextRandom(20);
			this.actionMode = 0;

			for(int i = 1; i < this.racerCount; ++i) {
				if(this.playerRacers[i].screenY < 40960) {
					this.playerRacers[i].screenY = 40960;
				}

				if(this.aiRacers[i].screenY < 40960) {
					this.aiRacers[i].screenY = 40960;
				}
			}

			if(this.controlledRacers == this.aiRacers) {
				this.controlledRacers[1].setState(10);
				this.controlledRacers[1].active = true;
				this.controlledRacers[1].screenX = this.cameraX + 512;
				this.controlledRacers[1].screenY = this.cameraY + 1792;
				this.controlledRacers[1].frame = 6;
				this.focusSlot = 1;
				this.cooldownFrames = 6;
				this.focusRacer = this.controlledRacers[1];
			} else {
				this.aiRacers[1].setState(7);
				this.aiRacers[1].active = true;
				this.aiRacers[1].screenX = this.cameraX + 512;
				this.aiRacers[1].screenY = this.cameraY + 1792;
				this.aiRacers[1].frame = 6;
				this.focusSlot = 1;
				this.cooldownFrames = 6;
				this.focusRacer = this.controlledRacers[1];
			}

			this.frameCount = 180 + this.nextRandom(50);
			this.focusRacer = this.aiRacers[1];
			this.cooldownFrames = 2;
			break;
		// Lines both teams up across the middle, spaced evenly from x 190 pixels; the steered team
		// stands 16 pixels above the middle and the other 32 below. Example: trackWidth 520 and
		// racerCount 8 give spacing (160 << 8) / 8 = 5120, 20 pixels.
		case 21: {
			this.resetRound();
			int midY = this.trackHeight << 7;
			int spacing = (this.trackWidth - 360 << 8) / this.racerCount;
			int lineX = 190 << 8;

			for(int i = 0; i < this.racerCount; ++i) {
				this.playerRacers[i].screenX = lineX;
				this.aiRacers[i].screenX = lineX;
				if(this.controlledRacers == this.playerRacers) {
					this.playerRacers[i].screenY = midY - 4096;
					this.aiRacers[i].screenY = midY + 8192;
					this.playerRacers[i].frame = 7;
					this.aiRacers[i].frame = 6;
				} else {
					this.playerRacers[i].screenY = midY + 8192;
					this.aiRacers[i].screenY = midY - 4096;
					this.playerRacers[i].frame = 6;
					this.aiRacers[i].frame = 7;
				}

				lineX += spacing;
			}
			break;
		}
		// Both states freeze every racer in Unit state 0 with no focus; a racer with a frame above
		// 7 goes back to frame 3.
		case 22:
		case 23:
			this.game.clockStopped = true;
			this.focusSlot = -1;
			this.focusRacer = null;
			this.cooldownFrames = 0;
			this.leftHold = 0;
			this.rightHold = 0;
			this.upHold = 0;
			this.downHold = 0;

			for(int i = 0; i < this.racerCount; ++i) {
				this.playerRacers[i].active = false;
				this.aiRacers[i].active = false;
				this.playerRacers[i].setState(0);
				this.aiRacers[i].setState(0);
				if(this.playerRacers[i].frame > 7) {
					this.playerRacers[i].frame = 3;
					this.playerRacers[i].animState = 0;
				}

				if(this.aiRacers[i].frame > 7) {
					this.aiRacers[i].frame = 3;
					this.aiRacers[i].animState = 0;
				}
			}

			// The referee starts just off the right edge of the screen.
			this.refereeX = this.screenWidth;
			this.refereeFrame = 0;
			break;
		// Entered when play stops: stores the ball position for the restart, freezes every racer
		// and lets handleFinish start a flash or change the score for nextState. The early return
		// skips the clearing of nextState below, which updateFrame needs in state 26 to know where
		// to go.
		case 26:
			this.savedCameraX = this.cameraX;
			this.savedCameraY = this.cameraY;

			for(int i = 0; i < this.racerCount; ++i) {
				this.playerRacers[i].setState(0);
				this.aiRacers[i].setState(0);
				this.playerRacers[i].active = false;
				this.aiRacers[i].active = false;
			}

			this.focusSlot = -1;
			this.handleFinish();
			return;
		default:
			break;
		}

		this.nextState = -1;
		this.updateCamera();
	}

	/**
	 * Puts the view and ball at the track centre, zeroes ball motion, holds and focus, resets
	 * every Unit and sets the two racer 0s to frames 7 and 6. Branches of setState that need a
	 * particular ball spot overwrite cameraX and cameraY after calling it.
	 */
	private void resetRound() {
		this.viewX = this.trackWidth - this.screenWidth >> 1 << 8;
		this.viewY = this.trackHeight - this.screenHeight >> 1 << 8;
		this.leftHold = 0;
		this.rightHold = 0;
		this.upHold = 0;
		this.downHold = 0;
		this.autoCamera = true;
		this.cameraX = this.trackWidth >> 1 << 8;
		this.cameraY = this.trackHeight >> 1 << 8;
		this.velocityX = 0;
		this.velocityY = 0;
		this.jumpHeight = 0;
		this.airborne = false;
		this.vertSpeed = 0;
		this.vertDecel = 0;
		this.focusSlot = -1;
		this.cooldownFrames = 0;

		for(int i = 0; i < this.racerCount; ++i) {
			this.playerRacers[i].reset();
			this.aiRacers[i].reset();
		}

		this.playerRacers[0].frame = 7;
		this.aiRacers[0].frame = 6;
	}

	// Moves racers out of a box around the ball and keeps them on the track.
	private void pushRacersAside(Unit[] racers) {
		// The box reaches 50 pixels from the ball each way. A racer inside is pushed to the nearer
		// vertical side and the nearer horizontal side, so it ends on a corner: one at ball + (10,
		// -5) pixels goes to ball + (50, -50).
		int left = this.cameraX - 12800;
		int top = this.cameraY - 12800;
		int right = this.cameraX + 12800;
		int bottom = this.cameraY + 12800;

		// Index 0 is left alone; every other racer is then kept at least 11 pixels from the left,
		// 32 from the top, 24 from the right and 16 from the bottom edge.
		for(int i = 1; i < this.racerCount; ++i) {
			int x = racers[i].screenX;
			int y = racers[i].screenY;
			if(x > left && x < right && y > top && y < bottom) {
				if(x > left && x < right) {
					if(x < this.cameraX) {
						x = left;
					} else {
						x = right;
					}
				}

				if(y > top && y < bottom) {
					if(y < this.cameraY) {
						y = top;
					} else {
						y = bottom;
					}
				}
			}

			if(x < 2816) {
				x = 2816;
			}

			if(y < 8192) {
				y = 8192;
			}

			if(x > (this.trackWidth << 8) - 6144) {
				x = (this.trackWidth << 8) - 6144;
			}

			if(y > (this.trackHeight << 8) - 4096) {
				y = (this.trackHeight << 8) - 4096;
			}

			racers[i].screenX = x;
			racers[i].screenY = y;
		}

	}

	/**
	 * Runs each Unit's clampView before updateAngles turns every racer toward the ball, which
	 * setState relies on after moving the ball.
	 */
	private void refreshRacers() {
		for(int i = 0; i < this.racerCount; ++i) {
			this.playerRacers[i].clampView();
			this.aiRacers[i].clampView();
		}

		this.updateAngles();
	}

	/**
	 * Sets each racer's frame from Unit.directionIndex of the offset from that racer to the ball.
	 */
	private void updateAngles() {
		for(int i = 0; i < this.racerCount; ++i) {
			this.playerRacers[i].frame = Unit
					.directionIndex(this.cameraX
							- this.playerRacers[i].screenX, this.cameraY
							- this.playerRacers[i].screenY);
			this.aiRacers[i].frame = Unit.directionIndex(this.cameraX
					- this.aiRacers[i].screenX, this.cameraY
					- this.aiRacers[i].screenY);
		}

	}

	// Linear congruential generator, returns a value in [0, bound).
	public final int nextRandom(int bound) {
		// A bound of 0 returns 0 without stepping the seed. The seed is masked to 0..32767, so
		// results never reach 32768 even when bound is larger; the multiply may overflow, which
		// Java wraps.
		if(bound == 0) {
			return 0;
		} else {
			this.seed *= 12345;
			this.seed += 1103515245;
			this.seed &= 32767;
			return this.seed % bound;
		}
	}

	/**
	 * Advances the match one frame with the given keys. It returns false on the frames where the
	 * ball crossing the top or bottom edge, or a pending boundary event, ends play; the other
	 * paths return true, even when a side exit has just entered state 26. updateAll makes state 2
	 * update both teams instead of only the steered one.
	 */
	public final boolean updateFrame(boolean left, boolean right, boolean up,
			boolean down, boolean action, boolean updateAll) {
		++this.frameCount;
		this.pendingEvent = 0;
		this.leftPressed = left;
		this.rightPressed = right;
		this.upPressed = up;
		this.downPressed = down;
		this.actionPressed = action;
		if(this.hitCooldown > 0) {
			--this.hitCooldown;
		}

		switch(this.state) {
		// State 0 waits for the action key and state 1 for 15 frames; then play starts in state 2
		// with findNearestRacers run once before the view update.
		case 0:
			if(this.actionPressed) {
				this.game.clockStopped = false;
				this.setState(2);
				this.findNearestRacers();

				for(int i = 0; i < this.racerCount; ++i) {
					this.leftHold = 5;
					this.downHold = 5;
				}

				this.updateCamera();
			}

			return true;
		case 1:
			if(this.frameCount > 15) {
				this.game.clockStopped = false;
				this.setState(2);
				this.findNearestRacers();

				for(int i = 0; i < this.racerCount; ++i) {
					this.leftHold = 5;
					this.downHold = 5;
					if(this.controlledRacers == this.playerRacers) {
						this.playerRacers[i].update(this.cameraX, this.cameraY);
					}

					if(this.controlledRacers == this.aiRacers) {
						this.aiRacers[i].update(this.cameraX, this.cameraY);
					}
				}

				this.updateCamera();
			}

			return true;
		case 2:
			this.game.clockStopped = false;
			// Tap detection: a second press of a key within 5 frames of its release sets tapped
			// once. Example: holding left sets leftHold 6; two released frames later it is 4, so
			// pressing left again sets tapped and tapLatched.
			if(this.leftPressed) {
				if(this.leftHold > 0 && this.leftHold < 6
						&& !this.tapLatched) {
					this.tapLatched = true;
					this.tapped = true;
				}

				this.leftHold = 6;
			} else if(this.leftHold > 0) {
				--this.leftHold;
			}

			if(this.rightPressed) {
				if(this.rightHold > 0 && this.rightHold < 6
						&& !this.tapLatched) {
					this.tapLatched = true;
					this.tapped = true;
				}

				this.rightHold = 6;
			} else if(this.rightHold > 0) {
				--this.rightHold;
			}

			if(this.upPressed) {
				if(this.upHold > 0 && this.upHold < 6
						&& !this.tapLatched) {
					this.tapLatched = true;
					this.tapped = true;
				}

				this.upHold = 6;
			} else if(this.upHold > 0) {
				--this.upHold;
			}

			if(this.downPressed) {
				if(this.downHold > 0 && this.downHold < 6
						&& !this.tapLatched) {
					this.tapLatched = true;
					this.tapped = true;
				}

				this.downHold = 6;
			} else if(this.downHold > 0) {
				--this.downHold;
			}

			// The latch clears only once every hold has run out, so a burst of taps reports once.
			if(this.leftHold <= 0 && this.rightHold <= 0
					&& this.upHold <= 0 && this.downHold <= 0) {
				this.tapped = false;
				this.tapLatched = false;
			}

			if(this.autoCamera && this.cooldownFrames > 0) {
				--this.cooldownFrames;
			}

			// Runs before the Unit updates so this frame's engaged flags and any Unit state 10
			// hand-over are set first.
			this.findNearestRacers();
			if(updateAll) {
				for(int i = 0; i < this.racerCount; ++i) {
					this.playerRacers[i].update(this.cameraX, this.cameraY);
					this.aiRacers[i].update(this.cameraX, this.cameraY);
				}
			} else if(this.controlledRacers == this.playerRacers) {
				for(int i = 0; i < this.racerCount; ++i) {
					this.playerRacers[i].update(this.cameraX, this.cameraY);
				}
			} else {
				for(int i = 0; i < this.racerCount; ++i) {
					this.aiRacers[i].update(this.cameraX, this.cameraY);
				}
			}

			// updateCamera moves the ball, so the edge checks below see its new position.
			this.updateCamera();
			// Top edge: within 2 pixels of either bound the ball bounces, pinned to y 0 with x
			// speed halved and y speed reversed and halved. Between the bounds play goes to state
			// 16 through 26; elsewhere it goes to 5 or 6 (by half) when the focus racer is a
			// player racer, otherwise to 17.
			if(this.cameraY < 0) {
				if(this.cameraX >= this.trackLeft - 512
						&& this.cameraX <= this.trackLeft + 512) {
					this.cameraY = 0;
					this.velocityX >>= 1;
					this.velocityY = -this.velocityY >> 1;
				} else if(this.cameraX >= this.trackRight - 512
						&& this.cameraX <= this.trackRight + 512) {
					this.cameraY = 0;
					this.velocityX >>= 1;
					this.velocityY = -this.velocityY >> 1;
				} else {
					if(this.cameraX > this.trackLeft
							&& this.cameraX < this.trackRight) {
						this.nextState = 16;
						this.setState(26);
						return false;
					}

					// 17 is entered directly; its updateFrame branch then queues 17 through state
					// 26, where handleFinish turns it into 13.
					this.nextState = 17;
					if(this.focusRacer != null
							&& this.focusRacer.team == this.playerRacers) {
						if(this.cameraX < this.trackWidth << 7) {
							this.nextState = 5;
						} else {
							this.nextState = 6;
						}
					}

					if(this.nextState == 17) {
						this.setState(17);
					} else {
						this.setState(26);
					}

					return false;
				}
			} else if(this.cameraY > this.trackHeight << 8) {
				if(this.cameraX >= this.trackLeft - 512
						&& this.cameraX <= this.trackLeft + 512) {
					this.cameraY = this.trackHeight << 8;
					this.velocityY = -this.velocityY;
				} else if(this.cameraX >= this.trackRight - 512
						&& this.cameraX <= this.trackRight + 512) {
					this.cameraY = this.trackHeight << 8;
					this.velocityY = -this.velocityY;
				} else {
					if(this.cameraX > this.trackLeft
							&& this.cameraX < this.trackRight) {
						this.nextState = 15;
						this.setState(26);
						return false;
					}

					this.nextState = 18;
					if(this.focusRacer != null
							&& this.focusRacer.team == this.aiRacers) {
						if(this.cameraX < this.trackWidth << 7) {
							this.nextState = 3;
						} else {
							this.nextState = 4;
						}
					}

					if(this.nextState == 18) {
						this.setState(18);
					} else {
						this.setState(26);
					}

					return false;
				}
			} else if(this.cameraX < 0) {
				if(this.focusRacer.facingLeft) {
					this.nextState = 8;
				} else {
					this.nextState = 7;
				}

				this.setState(26);
			} else if(this.cameraX > this.trackWidth << 8) {
				if(this.focusRacer.facingLeft) {
					this.nextState = 10;
				} else {
					this.nextState = 9;
				}

				this.setState(26);
			}

			// Queues a restart when pendingEvent was set during this frame.
			if(!this.checkBoundaryEvent()) {
				return false;
			}

			return true;
		// States 3 to 6: the steered taker picks a team mate as the aim while power is 0, then
		// charges and shoots; an unsteered taker kicks to a random spot after 20 frames.
		case 3:
		case 4:
			this.findNearestRacers();
			this.updateCamera();
			if(this.controlledRacers == this.playerRacers) {
				if(this.power == 0) {
					if(this.leftPressed || this.upPressed) {
						// Left or up steps forward and wraps to racerCount / 2. Right or down
						// steps back and wraps to racerCount - 1 once it reaches 5 or less.
						++this.leadIndex;
						if(this.leadIndex >= this.racerCount) {
							this.leadIndex = this.racerCount >> 1;
						}
					}

					if(this.rightPressed || this.downPressed) {
						--this.leadIndex;
						if(this.leadIndex <= 5) {
							this.leadIndex = this.racerCount - 1;
						}
					}

					// The aim sits 2 pixels left of the chosen team mate.
					this.focusX = this.playerRacers[this.leadIndex].screenX - 512;
					this.focusY = this.playerRacers[this.leadIndex].screenY;
					if(this.actionPressed) {
						this.power = 1;
					}

					return true;
				}

				// Charging goes on while action is held and power is at most 255; on release or
				// overflow the kick fires.
				this.power += 8;
				if(this.actionPressed && this.power <= 255) {
					return true;
				}

				if(this.power > 255) {
					this.power = 255;
				}

				// power maps to 180 to 303: the first charged frame (9) gives 4 + 128 + 48 = 180
				// and a full bar (255) gives 303.
				this.power = (this.power >> 1) + 128;
				this.power += 48;
				this.setState(2);
				// dx and dy are whole-pixel offsets, so dx * power is the offset times power /
				// 256: power 303 puts the steer point 1.18 times as far as the aim, power 180 at
				// 0.70 of the way; steerRacerTo then applies its own scaling.
				int dx = this.focusX - this.cameraX >> 8;
				int dy = this.focusY - this.cameraY >> 8;
				int shotX = dx * this.power;
				int shotY = dy * this.power;
				this.steerRacerTo(this.playerRacers[1], shotX + this.cameraX,
						shotY + this.cameraY);
				this.power = 0;
				return true;
			}

			if(this.frameCount > 20) {
				this.setState(2);
				// The unsteered kick fires from the ball: its taker is moved onto the ball and the
				// target is an x between trackLeft and trackRight, 30 to 159 pixels above the
				// bottom edge.
				this.playerRacers[this.focusSlot].screenX = this.cameraX;
				this.playerRacers[this.focusSlot].screenY = this.cameraY;
				this.focusX = this.trackLeft
						+ this.nextRandom(this.trackRight - this.trackLeft);
				this.focusY = this.trackHeight - 30
						- this.nextRandom(130) << 8;
				this.steerRacerTo(this.playerRacers[this.focusSlot],
						this.focusX, this.focusY);
			}

			return true;
		// Mirror of states 3 and 4 for the ai team at the top corners; the random kick lands 30 to
		// 159 pixels below the top edge.
		case 5:
		case 6:
			this.findNearestRacers();
			this.updateCamera();
			if(this.controlledRacers == this.aiRacers) {
				if(this.power == 0) {
					if(this.leftPressed || this.upPressed) {
						++this.leadIndex;
						if(this.leadIndex >= this.racerCount) {
							this.leadIndex = this.racerCount >> 1;
						}
					}

					if(this.rightPressed || this.downPressed) {
						--this.leadIndex;
						if(this.leadIndex <= 5) {
							this.leadIndex = this.racerCount - 1;
						}
					}

					this.focusX = this.aiRacers[this.leadIndex].screenX - 512;
					this.focusY = this.aiRacers[this.leadIndex].screenY;
					if(this.actionPressed) {
						this.power = 1;
					}

					return true;
				}

				this.power += 8;
				if(this.actionPressed && this.power <= 255) {
					return true;
				}

				if(this.power > 255) {
					this.power = 255;
				}

				this.power = (this.power >> 1) + 128;
				this.power += 48;
				this.setState(2);
				this.aiRacers[this.focusSlot].screenX = this.cameraX;
				this.aiRacers[this.focusSlot].screenY = this.cameraY;
				int dx = this.focusX - this.cameraX >> 8;
				int dy = this.focusY - this.cameraY >> 8;
				int shotX = dx * this.power;
				int shotY = dy * this.power;
				this.steerRacerTo(this.aiRacers[this.focusSlot], shotX + this.cameraX,
						shotY + this.cameraY);
				this.power = 0;
				return true;
			}

			if(this.frameCount > 20) {
				this.setState(2);
				this.aiRacers[this.focusSlot].screenX = this.cameraX;
				this.aiRacers[this.focusSlot].screenY = this.cameraY;
				this.focusX = this.trackLeft
						+ this.nextRandom(this.trackRight - this.trackLeft);
				this.focusY = 30 + this.nextRandom(130) << 8;
				this.steerRacerTo(this.aiRacers[this.focusSlot], this.focusX,
						this.focusY);
			}

			return true;
		// States 7 to 10: the steered taker moves the aim with the keys and charges as in states 3
		// to 6; an unsteered one is launched by launchRacer after 20 frames with force false.
		case 7:
		case 9:
			this.findNearestRacers();
			this.updateCamera();
			if(this.playerRacers == this.controlledRacers) {
				if(this.power == 0) {
					this.moveAim();
					if(this.actionPressed) {
						this.power = 1;
					}

					return true;
				}

				this.power += 8;
				if(this.actionPressed && this.power <= 255) {
					return true;
				}

				if(this.power > 255) {
					this.power = 255;
				}

				this.power = (this.power >> 1) + 128;
				this.power += 48;
				this.setState(2);
				this.playerRacers[this.focusSlot].screenX = this.cameraX;
				this.playerRacers[this.focusSlot].screenY = this.cameraY;
				int dx = this.focusX - this.cameraX >> 8;
				int dy = this.focusY - this.cameraY >> 8;
				int shotX = dx * this.power;
				int shotY = dy * this.power;
				this.steerRacerTo(this.playerRacers[this.focusSlot], shotX + this.cameraX,
						shotY + this.cameraY);
				this.power = 0;
				return true;
			}

			if(this.frameCount > 20) {
				this.setState(2);
				this.launchRacer(this.playerRacers[this.focusSlot], false);
			}

			return true;
		case 8:
		case 10:
			this.findNearestRacers();
			this.updateCamera();
			if(this.aiRacers == this.controlledRacers) {
				if(this.power == 0) {
					this.moveAim();
					if(this.actionPressed) {
						this.power = 1;
					}

					return true;
				}

				this.power += 8;
				if(this.actionPressed && this.power <= 255) {
					return true;
				}

				if(this.power > 255) {
					this.power = 255;
				}

				this.power = (this.power >> 1) + 128;
				this.power += 48;
				this.setState(2);
				this.aiRacers[this.focusSlot].screenX = this.cameraX;
				this.aiRacers[this.focusSlot].screenY = this.cameraY;
				int dx = this.focusX - this.cameraX >> 8;
				int dy = this.focusY - this.cameraY >> 8;
				int shotX = dx * this.power;
				int shotY = dy * this.power;
				this.steerRacerTo(this.aiRacers[this.focusSlot], shotX + this.cameraX,
						shotY + this.cameraY);
				this.power = 0;
				return true;
			}

			if(this.frameCount > 20) {
				this.setState(2);
				this.launchRacer(this.aiRacers[this.focusSlot], false);
			}

			return true;
		// State 11 keeps the taker beside the ball every frame and uses a stronger power curve,
		// power + 64 doubled: 9 gives 146 and 255 gives 638, about 0.57 to 2.49 times the aim
		// offset.
		case 11:
			this.findNearestRacers();
			this.updateCamera();
			this.focusSlot = 1;
			if(this.playerRacers == this.controlledRacers) {
				this.placeAtBall(this.playerRacers[this.focusSlot]);
				if(this.power == 0) {
					this.moveAim();
					if(this.actionPressed) {
						this.power = 1;
					}

					return true;
				}

				this.power += 8;
				if(this.actionPressed && this.power <= 255) {
					return true;
				}

				if(this.power > 255) {
					this.power = 255;
				}

				this.power += 64;
				this.power *= 2;
				this.setState(2);
				this.playerRacers[this.focusSlot].screenX = this.cameraX;
				this.playerRacers[this.focusSlot].screenY = this.cameraY;
				int dx = this.focusX - this.cameraX >> 8;
				int dy = this.focusY - this.cameraY >> 8;
				int shotX = dx * this.power;
				int shotY = dy * this.power;
				this.steerRacerTo(this.playerRacers[this.focusSlot], shotX + this.cameraX,
						shotY + this.cameraY);
				this.power = 0;
				return true;
			}

			if(this.frameCount > 20) {
				this.setState(2);
				// force is true here, so launchRacer may shoot when the taker is close enough to
				// the end it faces.
				this.launchRacer(this.playerRacers[this.focusSlot], true);
			}

			return true;
		case 12:
			this.findNearestRacers();
			this.updateCamera();
			this.focusSlot = 1;
			if(this.aiRacers == this.controlledRacers) {
				this.placeAtBall(this.aiRacers[this.focusSlot]);
				if(this.power == 0) {
					this.moveAim();
					if(this.actionPressed) {
						this.power = 1;
					}

					return true;
				}

				this.power += 8;
				if(this.actionPressed && this.power <= 255) {
					return true;
				}

				if(this.power > 255) {
					this.power = 255;
				}

				this.power += 64;
				this.power *= 2;
				this.setState(2);
				this.aiRacers[this.focusSlot].screenX = this.cameraX;
				this.aiRacers[this.focusSlot].screenY = this.cameraY;
				int dx = this.focusX - this.cameraX >> 8;
				int dy = this.focusY - this.cameraY >> 8;
				int shotX = dx * this.power;
				int shotY = dy * this.power;
				this.steerRacerTo(this.aiRacers[this.focusSlot], shotX + this.cameraX,
						shotY + this.cameraY);
				this.power = 0;
				return true;
			}

			if(this.frameCount > 20) {
				this.setState(2);
				this.launchRacer(this.aiRacers[this.focusSlot], true);
			}

			return true;
		// State 13: player racer 0 holds the ball; when steered, a press starts the clock and the
		// charge, and the release picks a receiver.
		case 13:
			if(this.playerRacers == this.controlledRacers) {
				if(this.power == 0) {
					if(this.actionPressed) {
						this.power = 1;
						this.game.clockStopped = false;
						return true;
					}
				} else {
					this.power += 8;
					if(this.power > 255 || !this.actionPressed) {
						if(this.power > 255) {
							this.power = 255;
						}

						// power becomes 132 to 255 and picks a receiver slot: power * racerCount /
						// 288, kept within 2 to racerCount - 3, plus 0 or 1. With racerCount 11,
						// power 132 gives slot 5 and 255 gives 9, clamped to 8.
						this.power = (this.power >> 1) + 128;
						int targetSlot = this.power * this.racerCount / 288;
						if(targetSlot < 2) {
							targetSlot = 2;
						}

						if(targetSlot >= this.racerCount - 2) {
							targetSlot = this.racerCount - 3;
						}

						int receiver = targetSlot + this.nextRandom(2);
						this.steerRacerTo(this.controlledRacers[0],
								this.controlledRacers[receiver].screenX,
									this.controlledRacers[receiver].screenY);
						this.autoCamera = true;
						// state is set directly, not through setState, so racers and counters stay
						// as they are.
						this.state = 2;
						this.power = 0;
						return true;
					}
				}
			}

			// The action flag is cleared before the racer updates below.
			if(this.actionPressed) {
				this.actionPressed = false;
			}

			this.decayHolds();
			this.findNearestRacers();

			for(int i = 0; i < this.racerCount; ++i) {
				this.playerRacers[i].update(this.cameraX, this.cameraY);
				this.aiRacers[i].update(this.cameraX, this.cameraY);
			}

			this.updateCamera();
			if(this.cameraX < 0) {
				if(this.focusRacer.facingLeft) {
					this.nextState = 8;
				} else {
					this.nextState = 7;
				}

				this.setState(26);
			} else if(this.cameraX > this.trackWidth << 8) {
				if(this.focusRacer.facingLeft) {
					this.nextState = 10;
				} else {
					this.nextState = 9;
				}

				this.setState(26);
			}

			if(!this.checkBoundaryEvent()) {
				return false;
			}

			return true;
		// State 14 mirrors 13 for ai racer 0, but the charge cannot start while that racer's frame
		// is 0, 2, 3, 5 or 7, and the releasing frame carries on into the updates below instead of
		// returning.
		case 14:
			if(this.aiRacers == this.controlledRacers) {
				if(this.power == 0) {
					if(this.actionPressed && this.controlledRacers[0].frame != 2
							&& this.controlledRacers[0].frame != 5
							&& this.controlledRacers[0].frame != 7
							&& this.controlledRacers[0].frame != 0
							&& this.controlledRacers[0].frame != 3) {
						this.power = 1;
						this.game.clockStopped = false;
					}
				} else {
					this.power += 8;
					if(this.power > 255 || !this.actionPressed) {
						if(this.power > 255) {
							this.power = 255;
						}

						this.power = (this.power >> 1) + 128;
						int targetSlot = this.power * this.racerCount / 288;
						if(targetSlot < 2) {
							targetSlot = 2;
						}

						if(targetSlot >= this.racerCount - 2) {
							targetSlot = this.racerCount - 3;
						}

						int receiver = targetSlot + this.nextRandom(2);
						this.steerRacerTo(this.controlledRacers[0],
								this.controlledRacers[receiver].screenX,
									this.controlledRacers[receiver].screenY);
						this.autoCamera = true;
						this.state = 2;
						this.power = 0;
					}
				}
			}

			if(this.actionPressed) {
				this.actionPressed = false;
			}

			this.decayHolds();
			this.findNearestRacers();

			for(int i = 0; i < this.racerCount; ++i) {
				this.playerRacers[i].update(this.cameraX, this.cameraY);
				this.aiRacers[i].update(this.cameraX, this.cameraY);
			}

			this.updateCamera();
			if(this.cameraX < 0) {
				if(this.focusRacer.facingLeft) {
					this.nextState = 8;
				} else {
					this.nextState = 7;
				}

				this.setState(26);
			} else if(this.cameraX > this.trackWidth << 8) {
				if(this.focusRacer.facingLeft) {
					this.nextState = 10;
				} else {
					this.nextState = 9;
				}

				this.setState(26);
			}

			if(!this.checkBoundaryEvent()) {
				return false;
			}

			return true;
		// States 15 and 16 wait 2 frames, then restart from the kick-off states 1 and 0.
		case 15:
			if(this.frameCount > 2) {
				this.setState(1);
			}

			return true;
		case 16:
			if(this.frameCount > 2) {
				this.setState(0);
			}

			return true;
		// 17 and 18 only queue themselves through state 26, where handleFinish maps them to 13 and
		// 14.
		case 17:
			this.nextState = 17;
			this.setState(26);
			return true;
		case 18:
			this.nextState = 18;
			this.setState(26);
			return true;
		// State 19: ai racer 0 moves side to side while the target sweeps along the bottom edge;
		// player racer 1 kicks at it on the action key when the player team is steered, otherwise
		// at a random frame.
		case 19: {
			this.findNearestRacers();
			this.updateCamera();
			if(this.power == 0) {
				--this.actionTimer;
				if(this.actionTimer <= 0) {
					this.actionTimer = 8 + this.nextRandom(16);
					this.actionMode = this.nextRandom(4);
				}

				if(this.actionMode == 1) {
					this.aiRacers[0].frame = 1;
					// Mode 1 walks left 1 pixel per frame to half of trackWidth - 7, mode 2 walks
					// right to half of trackWidth + 24, and animState steps every fourth frame
					// through 0 to 2.
					if(this.aiRacers[0].screenX > this.trackWidth - 7 << 7) {
						this.aiRacers[0].screenX -= 256;
						if((this.frameCount & 3) == 0) {
							++this.aiRacers[0].animState;
							if(this.aiRacers[0].animState > 2) {
								this.aiRacers[0].animState = 0;
							}
						}
					} else {
						this.actionMode = 2;
					}
				} else if(this.actionMode == 2) {
					this.aiRacers[0].frame = 4;
					if(this.aiRacers[0].screenX < this.trackWidth + 24 << 7) {
						this.aiRacers[0].screenX += 256;
						if((this.frameCount & 3) == 0) {
							++this.aiRacers[0].animState;
							if(this.aiRacers[0].animState > 2) {
								this.aiRacers[0].animState = 0;
							}
						}
					} else {
						this.actionMode = 1;
					}
				} else {
					this.aiRacers[0].frame = 6;
					this.aiRacers[0].animState = 0;
				}

				if(this.movingRight) {
					// In state 19 the target moves only while game.state is 1; in state 20 it
					// moves every frame.
					if(this.game.state == 1) {
						this.targetX += 4;
					}

					if(this.targetX > (this.trackRight + 4096 >> 8)) {
						this.targetX = this.trackRight + 4096 >> 8;
						this.movingRight = false;
					}
				} else {
					if(this.game.state == 1) {
						this.targetX -= 4;
					}

					if(this.targetX < (this.trackLeft - 4096 >> 8)) {
						this.targetX = this.trackLeft - 4096 >> 8;
						this.movingRight = true;
					}
				}

				if(this.playerRacers == this.controlledRacers) {
					if(this.actionPressed) {
						this.power = 1;
					}

					return true;
				}

				// The ai starts charging once frameCount passes 255, and frameCount restarts at 96
				// to 255, so the charge lasts until power passes 255 (32 frames) or frameCount
				// passes 255 again, whichever comes first.
				if(this.frameCount > 255) {
					this.frameCount = 96 + this.nextRandom(160);
					this.power = 1;
				}

				return true;
			}

			boolean shoot = false;
			this.power += 8;
			if(this.playerRacers == this.controlledRacers) {
				if(this.power > 255 || !this.actionPressed) {
					shoot = true;
				}
			} else if(this.power > 255 || this.frameCount > 255) {
				shoot = true;
			}

			if(shoot) {
				if(this.power > 255) {
					this.power = 255;
				}

				this.setState(2);
				int aimX = this.targetX << 8;
				int aimY = this.targetY << 8;
				int dx = aimX - this.cameraX;
				int dy = aimY - this.cameraY;
				// strength is power + 153, 162 to 408, and the shot point is the offset times
				// strength / 128, 1.27 to 3.19 times the distance to the target; the ai adds up to
				// 32 pixels of random sideways error.
				int strength = this.power + 153;
				if(strength < 40) {
					strength = 40;
				}

				int shotX = dx * strength >> 7;
				int shotY = dy * strength >> 7;
				if(this.playerRacers != this.controlledRacers) {
					shotX += this.nextRandom(16384) - 8192;
				}

				this.steerRacerTo(this.playerRacers[this.focusSlot], shotX + this.cameraX,
						shotY + this.cameraY);
				// The other team's racer 0 gets Unit state 4 as the kick leaves.
				this.aiRacers[0].setState(4);
				this.power = 0;
			}

			return true;
		}
		// State 20 mirrors 19 at the top edge, with player racer 0 moving and ai racer 1 kicking.
		case 20: {
			this.findNearestRacers();
			this.updateCamera();
			if(this.power == 0) {
				--this.actionTimer;
				if(this.actionTimer <= 0) {
					this.actionTimer = 8 + this.nextRandom(16);
					this.actionMode = this.nextRandom(4);
				}

				if(this.actionMode == 1) {
					this.playerRacers[0].frame = 2;
					if(this.playerRacers[0].screenX > this.trackWidth - 7 << 7) {
						this.playerRacers[0].screenX -= 256;
						if((this.frameCount & 3) == 0) {
							++this.playerRacers[0].animState;
							if(this.playerRacers[0].animState > 2) {
								this.playerRacers[0].animState = 0;
							}
						}
					} else {
						this.actionMode = 2;
					}
				} else if(this.actionMode == 2) {
					this.playerRacers[0].frame = 5;
					if(this.playerRacers[0].screenX < this.trackWidth + 24 << 7) {
						this.playerRacers[0].screenX += 256;
						if((this.frameCount & 3) == 0) {
							++this.playerRacers[0].animState;
							if(this.playerRacers[0].animState > 2) {
								this.playerRacers[0].animState = 0;
							}
						}
					} else {
						this.actionMode = 1;
					}
				} else {
					this.playerRacers[0].frame = 7;
					this.playerRacers[0].animState = 0;
				}

				if(this.movingRight) {
					this.targetX += 4;
					if(this.targetX > (this.trackRight + 4096 >> 8)) {
						this.targetX = this.trackRight + 4096 >> 8;
						this.movingRight = false;
					}
				} else {
					this.targetX -= 4;
					if(this.targetX < (this.trackLeft - 4096 >> 8)) {
						this.targetX = this.trackLeft - 4096 >> 8;
						this.movingRight = true;
					}
				}

				if(this.aiRacers == this.controlledRacers) {
					if(this.actionPressed) {
						this.power = 1;
					}

					return true;
				}

				if(this.frameCount > 255) {
					this.frameCount = 96 + this.nextRandom(160);
					this.power = 1;
				}

				return true;
			}

			boolean shoot = false;
			this.power += 8;
			if(this.aiRacers == this.controlledRacers) {
				if(this.power > 255 || !this.actionPressed) {
					shoot = true;
				}
			} else if(this.power > 255 || this.frameCount > 255) {
				shoot = true;
			}

			if(shoot) {
				if(this.power > 255) {
					this.power = 255;
				}

				this.setState(2);
				int aimX = this.targetX << 8;
				int aimY = this.targetY << 8;
				int dx = aimX - this.cameraX;
				int dy = aimY - this.cameraY;
				int strength = this.power + 153;
				if(strength < 40) {
					strength = 40;
				}

				int shotX = dx * strength >> 7;
				int shotY = dy * strength >> 7;
				if(this.aiRacers != this.controlledRacers) {
					shotX += this.nextRandom(16384) - 8192;
				}

				this.steerRacerTo(this.aiRacers[this.focusSlot], shotX + this.cameraX,
						shotY + this.cameraY);
				this.playerRacers[0].setState(4);
				this.power = 0;
			}

			return true;
		}
		case 22:
		case 23:
			// The referee slides in 2 pixels per frame while refereeFrame cycles 0 to 2 every
			// second frame. Once he stops at refereeMinX, frame 3 shows for 50 frames before state
			// 11 or 12.
			if(this.refereeFrame < 3) {
				if(this.frameCount > 1) {
					this.frameCount = 0;
					++this.refereeFrame;
					if(this.refereeFrame > 2) {
						this.refereeFrame = 0;
					}
				}

				this.refereeX -= 2;
				if(this.refereeX < this.refereeMinX) {
					this.refereeX = this.refereeMinX;
					this.refereeFrame = 3;
					this.frameCount = 0;
				}

				return true;
			} else {
				this.refereeFrame = 3;
				if(this.frameCount > 50) {
					if(this.state == 22) {
						this.setState(11);
					} else {
						this.setState(12);
					}
				}

				return true;
			}
		// State 26 holds the ball out of play: after a non-goal exit it is kept at least 8 pixels
		// outside the nearer x bound, after a goal it is kept inside the bounds.
		case 26:
			this.updateCamera();
			if(this.nextState != 15 && this.nextState != 16) {
				if(this.cameraX < this.trackWidth << 7) {
					if(this.cameraX >= this.trackLeft - 2048) {
						this.cameraX = this.trackLeft - 2048;
					}
				} else if(this.cameraX <= this.trackRight + 2048) {
					this.cameraX = this.trackRight + 2048;
				}
			} else if(this.cameraX <= this.trackLeft) {
				this.cameraX = this.trackLeft;
			} else if(this.cameraX >= this.trackRight) {
				this.cameraX = this.trackRight;
			}

			// Only once game.flashType reads 15 does the clock restart and the queued state begin.
			if(this.game.flashType == 15) {
				this.game.clockStopped = false;
				this.setState(this.nextState);
				this.nextState = -1;
			}

			return true;
		default:
			return true;
		}
	}

	// Moves the aim point with the direction keys, kept inside the track.
	private void moveAim() {
		// Left and right move the aim along x and up and down along y, 2 pixels per frame, kept 1
		// pixel inside the track.
		if(this.leftPressed) {
			this.focusX -= 512;
			if(this.focusX < 256) {
				this.focusX = 256;
			}
		}

		if(this.rightPressed) {
			this.focusX += 512;
			if(this.focusX > (this.trackWidth - 1 << 8)) {
				this.focusX = this.trackWidth - 1 << 8;
			}
		}

		if(this.upPressed) {
			this.focusY -= 512;
			if(this.focusY < 256) {
				this.focusY = 256;
			}
		}

		if(this.downPressed) {
			this.focusY += 512;
			if(this.focusY > (this.trackHeight - 1 << 8)) {
				this.focusY = this.trackHeight - 1 << 8;
			}
		}
	}

	// Places the taker beside the ball according to the way it faces.
	private void placeAtBall(Unit taker) {
		// Offsets are chosen by facing frame 0 to 7 in fixed point, and any other frame leaves the
		// taker where it is; frame 0, for example, puts it 9 pixels right of and 3 below the ball.
		if(taker.frame == 0) {
			taker.screenX = this.cameraX + 2304;
			taker.screenY = this.cameraY + 768;
		} else if(taker.frame == 1) {
			taker.screenX = this.cameraX + 1792;
			taker.screenY = this.cameraY + 1792;
		} else if(taker.frame == 2) {
			taker.screenX = this.cameraX + 1792;
			taker.screenY = this.cameraY - 512;
		} else if(taker.frame == 3) {
			taker.screenX = this.cameraX - 1024;
			taker.screenY = this.cameraY + 1024;
		} else if(taker.frame == 4) {
			taker.screenX = this.cameraX - 1280;
			taker.screenY = this.cameraY + 1792;
		} else if(taker.frame == 5) {
			taker.screenX = this.cameraX - 768;
			taker.screenY = this.cameraY - 256;
		} else if(taker.frame == 6) {
			taker.screenX = this.cameraX + 512;
			taker.screenY = this.cameraY + 2048;
		} else if(taker.frame == 7) {
			taker.screenX = this.cameraX + 512;
			taker.screenY = this.cameraY - 512;
		}
	}

	/**
	 * The same hold countdown as state 2 but without tap detection, used by states 13 and 14.
	 */
	private void decayHolds() {
		if(this.leftPressed) {
			this.leftHold = 6;
		} else if(this.leftHold > 0) {
			--this.leftHold;
		}

		if(this.rightPressed) {
			this.rightHold = 6;
		} else if(this.rightHold > 0) {
			--this.rightHold;
		}

		if(this.upPressed) {
			this.upHold = 6;
		} else if(this.upHold > 0) {
			--this.upHold;
		}

		if(this.downPressed) {
			this.downHold = 6;
		} else if(this.downHold > 0) {
			--this.downHold;
		}
	}

	/**
	 * Turns a pending event into a restart, enters state 26 and returns false; returns true when
	 * none is pending. Event 1 within 110 pixels of the bottom edge with x between 140 and 403
	 * pixels queues 19; otherwise a nextRandom(255) of 21 or less, 22 chances in 255, queues 22,
	 * else 11. Other events do the same at the top edge with 20, 23 and 12.
	 */
	private boolean checkBoundaryEvent() {
		if(this.pendingEvent != 0) {
			if(this.pendingEvent == 1) {
				if(this.cameraY > this.trackHeight - 110 << 8 && this.cameraX > 35840
						&& this.cameraX < 103168) {
					this.nextState = 19;
				} else if(21 >= this.nextRandom(255)) {
					this.nextState = 22;
				} else {
					this.nextState = 11;
				}
			} else if(this.cameraY < 28160 && this.cameraX > 35840
					&& this.cameraX < 103168) {
				this.nextState = 20;
			} else if(21 >= this.nextRandom(255)) {
				this.nextState = 23;
			} else {
				this.nextState = 12;
			}

			this.setState(26);
			return false;
		}

		return true;
	}

	/**
	 * Marks the nearest racer of each team as engaged and clears the flag on all the others.
	 * Distances use the ball in whole pixels; ties go to the lower index, and a racer no nearer
	 * than 1000000 is never chosen.
	 */
	private void findNearestRacers() {
		int nearestPlayer = -1;
		int nearestPlayerDist = 1000000;
		int nearestAi = -1;
		int nearestAiDist = 1000000;
		int ballX = this.cameraX >> 8;
		int ballY = this.cameraY >> 8;

		for(int i = 0; i < this.racerCount; ++i) {
			int dist = this.playerRacers[i].distanceSquaredTo(ballX, ballY);
			if(dist < nearestPlayerDist) {
				nearestPlayerDist = dist;
				nearestPlayer = i;
			}

			dist = this.aiRacers[i].distanceSquaredTo(ballX, ballY);
			if(dist < nearestAiDist) {
				nearestAiDist = dist;
				nearestAi = i;
			}
		}

		for(int i = 0; i < this.racerCount; ++i) {
			this.playerRacers[i].engaged = false;
			this.playerRacers[i].selected = false;
			this.aiRacers[i].engaged = false;
			this.aiRacers[i].selected = false;
		}

		if(nearestPlayer != -1) {
			this.playerRacers[nearestPlayer].engaged = true;
			// The steered team's nearest racer switches to Unit state 10 only if it is below that
			// state, its kind is not 0, it is within 1000 of the ball, hitCooldown has run out,
			// focusSlot is not 0 and that team does not already hold the focus.
			if(this.playerRacers == this.controlledRacers
					&& this.playerRacers[nearestPlayer].state < 10
					&& this.playerRacers[nearestPlayer].kind != 0
					&& nearestPlayerDist < 1000 && this.hitCooldown <= 0 && this.focusSlot != 0
					&& (this.focusRacer == null || this.focusRacer.team != this.controlledRacers)) {
				this.playerRacers[nearestPlayer].setState(10);
			}
		}

		if(nearestAi != -1) {
			this.aiRacers[nearestAi].engaged = true;
			if(this.aiRacers == this.controlledRacers
					&& this.aiRacers[nearestAi].state < 10
					&& this.aiRacers[nearestAi].kind != 0
					&& nearestAiDist < 1000 && this.hitCooldown <= 0 && this.focusSlot != 0
					&& (this.focusRacer == null || this.focusRacer.team != this.controlledRacers)) {
				this.aiRacers[nearestAi].setState(10);
			}
		}

	}

	/**
	 * Moves the view toward a goal point each frame and, when nothing holds the ball, steps the
	 * ball itself. The goal is the aim point while chasing, the focus racer while focusSlot is
	 * set, and the ball otherwise.
	 */
	private void updateCamera() {
		int centerX = this.viewX + (this.screenWidth >> 1 << 8);
		int centerY = this.viewY + (this.screenHeight >> 1 << 8);
		int goalX = this.cameraX;
		int goalY = this.cameraY;
		if(this.chasing) {
			int dx = this.focusX - this.cameraX;
			int dy = this.focusY - this.cameraY;
			if(this.focusSlot != -1) {
				this.controlledRacers[this.focusSlot].frame = Unit.directionIndex(dx, dy);
			}

			// keep the aim point within reach of the ball
			int distSq = dx * (dx >> 8) + dy * (dy >> 8);
			if(distSq > this.maxDistSq) {
				// scale is maxDistSq / (distSq / 256), a ratio of squared distances out of 256, so
				// the aim is pulled inside the limit: at twice the limit scale is about 128 and
				// the aim lands at half its offset.
				int scale = distSq >> 8;
				if(scale != 0) {
					scale = this.maxDistSq / scale;
				}

				this.focusX = (dx * scale >> 8) + this.cameraX;
				this.focusY = (dy * scale >> 8) + this.cameraY;
			}

			goalX = this.focusX;
			goalY = this.focusY;
		} else if(this.focusSlot != -1) {
			// Follows the player racer in focusSlot when it is active, otherwise the ai racer in
			// that slot.
			if(this.playerRacers[this.focusSlot].active) {
				goalX = this.playerRacers[this.focusSlot].screenX;
				goalY = this.playerRacers[this.focusSlot].screenY;
			} else {
				goalX = this.aiRacers[this.focusSlot].screenX;
				goalY = this.aiRacers[this.focusSlot].screenY;
			}
		} else {
			// Free ball: it is first held within 16 pixels left, 18 above, 16 right and 18 below
			// the track, stopping on that axis.
			if(this.cameraX < -4096) {
				this.cameraX = -4096;
				this.velocityX = 0;
			}

			if(this.cameraY < -4608) {
				this.cameraY = -4608;
				this.velocityY = 0;
			}

			if(this.cameraX > this.trackWidth + 16 << 8) {
				this.cameraX = this.trackWidth + 16 << 8;
				this.velocityX = 0;
			}

			if(this.cameraY > this.trackHeight + 18 << 8) {
				this.cameraY = this.trackHeight + 18 << 8;
				this.velocityY = 0;
			}

			// Height rises by vertSpeed, which drops by vertDecel each frame down to -2048, and is
			// held at 0 on landing; vertSpeed is left negative then, so jumpHeight stays 0
			// afterwards.
			this.jumpHeight += this.vertSpeed;
			this.vertSpeed -= this.vertDecel;
			if(this.vertSpeed < -2048) {
				this.vertSpeed = -2048;
			}

			if(this.jumpHeight < 0) {
				this.jumpHeight = 0;
			}

			this.cameraX += this.velocityX;
			this.cameraY += this.velocityY;
			// More than 6 pixels outside the track, both speeds halve every frame.
			if(this.cameraX < -1536 || this.cameraY < -1536
					|| this.cameraX > (this.trackWidth << 8) + 1536
					|| this.cameraY > (this.trackHeight << 8) + 1536) {
				this.velocityX >>= 1;
				this.velocityY >>= 1;
			}

			// Friction moves each speed toward 0 without crossing it.
			if(this.velocityX > 0) {
				this.velocityX -= this.frictionX;
				if(this.velocityX < 0) {
					this.velocityX = 0;
				}
			} else if(this.velocityX < 0) {
				this.velocityX += this.frictionX;
				if(this.velocityX > 0) {
					this.velocityX = 0;
				}
			}

			if(this.velocityY > 0) {
				this.velocityY -= this.frictionY;
				if(this.velocityY < 0) {
					this.velocityY = 0;
				}
			} else if(this.velocityY < 0) {
				this.velocityY += this.frictionY;
				if(this.velocityY > 0) {
					this.velocityY = 0;
				}
			}

			// extra friction while rolling on the ground
			if(this.jumpHeight == 0) {
				if(this.velocityX > 0) {
					this.velocityX -= this.frictionX;
					if(this.velocityX < 0) {
						this.velocityX = 0;
					}
				} else if(this.velocityX < 0) {
					this.velocityX += this.frictionX;
					if(this.velocityX > 0) {
						this.velocityX = 0;
					}
				}

				if(this.velocityY > 0) {
					this.velocityY -= this.frictionY;
					if(this.velocityY < 0) {
						this.velocityY = 0;
					}
				} else if(this.velocityY < 0) {
					this.velocityY += this.frictionY;
					if(this.velocityY > 0) {
						this.velocityY = 0;
					}
				}
			}
		}

		// The view moves half the remaining offset whenever it is over 16 fixed-point units, so it
		// eases in: 40 pixels off becomes 20, then 10.
		int offsetX = goalX - centerX;
		int offsetY = goalY - centerY;
		if(offsetX > 16) {
			this.viewX += offsetX >> 1;
		} else if(offsetX < -16) {
			this.viewX += offsetX >> 1;
		}

		if(offsetY > 16) {
			this.viewY += offsetY >> 1;
		} else if(offsetY < -16) {
			this.viewY += offsetY >> 1;
		}

		// States 19 and 20 push the view 16 pixels further down or up after easing, before the
		// clamp.
		if(this.state == 19) {
			this.viewY += 4096;
		}

		if(this.state == 20) {
			this.viewY -= 4096;
		}

		if(this.viewX < this.minX) {
			this.viewX = this.minX;
		}

		if(this.viewY < this.minY) {
			this.viewY = this.minY;
		}

		if(this.viewX > this.maxX) {
			this.viewX = this.maxX;
		}

		if(this.viewY > this.maxY) {
			this.viewY = this.maxY;
		}

	}

	/**
	 * Hands the ball to target if it is no higher than 16 pixels and cooldownFrames has run out,
	 * and returns whether it did. A target of kind 0 enters state 13 (player team) or 14 and stops
	 * the clock; any other returns play to state 2. The previous focus racer is released and the
	 * ball's motion stops.
	 */
	public final boolean beginChase(Unit target) {
		if(this.jumpHeight > 4096) {
			return false;
		} else if(this.cooldownFrames > 0) {
			return false;
		} else {
			if(target.kind == 0) {
				this.autoCamera = false;
				if(target.team == this.playerRacers) {
					this.state = 13;
					this.game.clockStopped = true;
				} else {
					this.state = 14;
				}

				this.game.clockStopped = true;
			} else {
				this.autoCamera = true;
				this.state = 2;
			}

			if(target.team == this.controlledRacers) {
				this.tapped = false;
			}

			// The old holder drops back to Unit state 0 only from states 7 or 10; its engaged flag
			// is cleared even when it is the new target.
			if(this.focusRacer != null) {
				if(this.focusRacer != target) {
					this.focusRacer.active = false;
					if(this.focusRacer.state == 7) {
						this.focusRacer.setState(0);
					} else if(this.focusRacer.state == 10) {
						this.focusRacer.setState(0);
					}
				}

				this.focusRacer.engaged = false;
			}

			if(target.facingLeft) {
				target.frame = 7;
			} else {
				target.frame = 6;
			}

			target.active = true;
			this.focusSlot = target.kind;
			this.hitCooldown = 0;
			this.jumpHeight = 0;
			this.velocityX = 0;
			this.velocityY = 0;
			this.focusRacer = target;
			this.cooldownFrames = 6;
			this.leftHold = 0;
			this.rightHold = 0;
			this.upHold = 0;
			this.downHold = 0;
			return true;
		}
	}

	// Nearest team mate lying in one of the three given directions, or -1.
	public final int findRacerInDirection(Unit[] team, Unit from, int dirA, int dirB, int dirC) {
		int best = -1;
		int bestDist = 1000000;
		int self = from.kind;
		int fromX = from.screenX;
		int fromY = from.screenY;
		int cellX = fromX >> 8;
		int cellY = fromY >> 8;
		// Index 0 is considered only when from's team is the steered one; from itself is skipped
		// by its kind, and a racer within 800 of from by distanceSquaredTo is passed over.
		int i = 1;
		if(from.team == this.controlledRacers) {
			i = 0;
		}

		for(; i < this.racerCount; ++i) {
			int dist;
			int dir;
			// The direction is computed only for racers that pass the distance tests.
			if(i != self && (dist = team[i].distanceSquaredTo(cellX, cellY)) < bestDist && dist > 800
					&& ((dir = Unit.directionIndex(team[i].screenX - fromX,
							team[i].screenY - fromY)) == dirA || dir == dirB || dir == dirC)) {
				bestDist = dist;
				best = i;
			}
		}

		return best;
	}

	/**
	 * Kicks the ball away from target: a shot at the end it faces when force is set and it is
	 * close enough, otherwise a pass to a team mate in its facing direction or a fixed-speed kick
	 * that way, then the same speed shaping as steerRacerTo. It also sets hitCooldown and releases
	 * target.
	 */
	public final void launchRacer(Unit target, boolean force) {
		int receiver = -1;
		int direction = target.frame;
		if(target.kind == 0) {
			this.autoCamera = true;
			this.state = 2;
		}

		Unit[] team;
		// facingLeft decides both the receiving team and the end: player racers and the bottom
		// edge when set, ai racers and the top edge when not.
		if(target.facingLeft) {
			team = this.playerRacers;
			// force shots start within 150 pixels of the bottom edge.
			if(force && target.screenY > this.trackHeight - 150 << 8) {
				if(target.team == this.controlledRacers) {
					// A steered taker shoots with a speed set by facing frame 7, 2 or 5, and
					// direction -1 then skips the pass search; any other frame goes on to a pass.
					if(direction == 7) {
						this.velocityX = this.nextRandom(16384) - 8192;
						this.velocityY = 20992 + this.nextRandom(20992);
						direction = -1;
					} else if(direction == 2) {
						this.velocityY = 20992;
						this.velocityX = -20992 + this.nextRandom(16384) - 8192;
						direction = -1;
					} else if(direction == 5) {
						this.velocityX = 20992 + this.nextRandom(16384) - 8192;
						this.velocityY = 20992;
						direction = -1;
					}
				} else {
					// An unsteered taker aims at a random x from 16 pixels left of trackLeft to 16
					// right of trackRight; the speed is the offset to that point on the bottom
					// edge plus a quarter.
					int aimX = this.trackLeft - 4096
							+ this.nextRandom(this.trackRight - this.trackLeft
									+ 8192);
					// The higher shotAccuracy, the less often this fires. When it loses to
					// nextRandom(255), the aim moves up to 64 pixels outside one post.
					if(target.shotAccuracy < this.nextRandom(255)) {
						if(this.nextRandom(32) < 16) {
							aimX = this.trackLeft
									- this.nextRandom(16384);
						} else {
							aimX = this.trackRight
									+ this.nextRandom(16384);
						}
					}

					this.velocityX = aimX - target.screenX;
					this.velocityY = (this.trackHeight << 8)
							- target.screenY;
					this.velocityX += this.velocityX >> 2;
					this.velocityY += this.velocityY >> 2;
					direction = -1;
				}
			} else if(direction == 7) {
				this.velocityX = this.nextRandom(16384) - 8192;
				this.velocityY = 20992 + this.nextRandom(20992);
			} else if(direction == 2) {
				this.velocityY = 20992;
				this.velocityX = -20992 + this.nextRandom(16384) - 8192;
			} else if(direction == 5) {
				this.velocityX = 20992 + this.nextRandom(16384) - 8192;
				this.velocityY = 20992;
			}
		} else {
			team = this.aiRacers;
			// The top end mirrors the bottom: force shots start within 150 pixels of the top edge,
			// with facing frames 6, 1 and 4.
			if(force && target.screenY < 38400) {
				if(target.team == this.controlledRacers) {
					if(direction == 6) {
						this.velocityX = this.nextRandom(16384) - 8192;
						this.velocityY = -20992 - this.nextRandom(20992);
						direction = -1;
					} else if(direction == 1) {
						this.velocityY = -20992;
						this.velocityX = -20992 + this.nextRandom(16384) - 8192;
						direction = -1;
					} else if(direction == 4) {
						this.velocityX = 20992 + this.nextRandom(16384) - 8192;
						this.velocityY = -20992;
						direction = -1;
					}
				} else {
					int aimX = this.trackLeft - 4096
							+ this.nextRandom(this.trackRight - this.trackLeft
									+ 8192);
					if(target.shotAccuracy < this.nextRandom(255)) {
						if(this.nextRandom(32) < 16) {
							aimX = this.trackLeft
									- this.nextRandom(16384);
						} else {
							aimX = this.trackRight
									+ this.nextRandom(16384);
						}
					}

					this.velocityX = aimX - target.screenX;
					this.velocityY = 0 - target.screenY;
					this.velocityX += this.velocityX >> 2;
					this.velocityY += this.velocityY >> 2;
					direction = -1;
				}
			} else if(direction == 6) {
				this.velocityX = this.nextRandom(16384) - 8192;
				this.velocityY = -20992 - this.nextRandom(20992);
			} else if(direction == 1) {
				this.velocityY = -20992;
				this.velocityX = -20992 + this.nextRandom(16384) - 8192;
			} else if(direction == 4) {
				this.velocityX = 20992 + this.nextRandom(16384) - 8192;
				this.velocityY = -20992;
			}
		}

		// Each facing frame gives a base kick of 82 pixels along an axis, or 73 on each axis
		// diagonally, and looks for a receiver in that direction and its two neighbours; a shot
		// set above has direction -1 and keeps its speed.
		if(direction == 0) {
			this.velocityX = -20992;
			this.velocityY = 0;
			receiver = this.findRacerInDirection(team, target, 1,
					0, 2);
		} else if(direction == 1) {
			this.velocityX = -18688;
			this.velocityY = -18688;
			receiver = this.findRacerInDirection(team, target, 6,
					1, 0);
		} else if(direction == 2) {
			this.velocityX = -18688;
			this.velocityY = 18688;
			receiver = this.findRacerInDirection(team, target, 0,
					2, 7);
		} else if(direction == 3) {
			this.velocityX = 20992;
			this.velocityY = 0;
			receiver = this.findRacerInDirection(team, target, 5,
					3, 4);
		} else if(direction == 4) {
			this.velocityX = 18688;
			this.velocityY = -18688;
			receiver = this.findRacerInDirection(team, target, 3,
					4, 6);
		} else if(direction == 5) {
			this.velocityX = 18688;
			this.velocityY = 18688;
			receiver = this.findRacerInDirection(team, target, 7,
					5, 3);
		} else if(direction == 6) {
			this.velocityX = 0;
			this.velocityY = -20992;
			receiver = this.findRacerInDirection(team, target, 4,
					6, 1);
		} else if(direction == 7) {
			this.velocityX = 0;
			this.velocityY = 20992;
			receiver = this.findRacerInDirection(team, target, 2,
					7, 5);
		}

		// A receiver found replaces the kick with the offset to it.
		if(receiver != -1) {
			int receiverX = team[receiver].screenX;
			int receiverY = team[receiver].screenY;
			this.velocityX = receiverX - target.screenX;
			this.velocityY = receiverY - target.screenY;
		}

		// The offset is scaled by 11/8 and its whole-pixel length is capped at 250, which also
		// marks the ball airborne.
		this.velocityX = this.velocityX * 11 >> 3;
		this.velocityY = this.velocityY * 11 >> 3;
		int stepX = this.velocityX >> 8;
		int stepY = this.velocityY >> 8;
		int speed = MathUtil.sqrt(stepX * stepX + stepY * stepY);
		if(speed > 250) {
			this.velocityX = 250 * this.velocityX / speed;
			this.velocityY = 250 * this.velocityY / speed;
			speed = 250;
			this.airborne = true;
		} else {
			this.airborne = false;
		}

		// Lengths under 150 are boosted: under 60 the velocity doubles with speed 50, while any
		// length from 60 to 149 ends with the velocity grown by half and speed 100.
		if(speed < 150) {
			if(speed > 100) {
				speed = 150;
			}

			if(speed < 60) {
				this.velocityX += this.velocityX;
				this.velocityY += this.velocityY;
				speed = 50;
			} else {
				this.velocityX += this.velocityX >> 1;
				this.velocityY += this.velocityY >> 1;
				speed = 100;
			}
		}

		// velocity / speed leaves a per-unit step; friction is about a quarter of it on each axis,
		// and an axis whose friction rounds to 0 is stopped. Multiplying by speed >> 4 sets the
		// frame speed: 15 at length 250, 6 at 100, 3 at 50.
		if(speed != 0) {
			this.velocityX /= speed;
			this.velocityY /= speed;
		}

		this.frictionX = 64 * (this.velocityX >> 4) >> 4;
		this.frictionY = 64 * (this.velocityY >> 4) >> 4;
		if(this.frictionX < 0) {
			this.frictionX = -this.frictionX;
		}

		if(this.frictionY < 0) {
			this.frictionY = -this.frictionY;
		}

		if(this.frictionX == 0) {
			this.velocityX = 0;
		}

		if(this.frictionY == 0) {
			this.velocityY = 0;
		}

		int multiplier = speed >> 4;
		this.velocityX *= multiplier;
		this.velocityY *= multiplier;
		// vertSpeed starts at half of |vx| + |vy|, capped at 1300, and vertDecel at three times
		// the summed friction, at least 170, so faster kicks fly higher.
		this.vertSpeed = this.velocityX;
		this.vertDecel = this.frictionX;
		if(this.vertSpeed < 0) {
			this.vertSpeed = -this.vertSpeed;
		}

		if(this.vertDecel < 0) {
			this.vertDecel = -this.vertDecel;
		}

		if(this.velocityY > 0) {
			this.vertSpeed += this.velocityY;
		} else {
			this.vertSpeed -= this.velocityY;
		}

		if(this.frictionY > 0) {
			this.vertDecel += this.frictionY;
		} else {
			this.vertDecel -= this.frictionY;
		}

		this.vertDecel *= 3;
		this.vertSpeed >>= 1;
		if(this.vertSpeed > 1300) {
			this.vertSpeed = 1300;
		}

		if(this.vertDecel < 170) {
			this.vertDecel = 170;
		}

		// The ball takes its first step at once.
		this.cameraX += this.velocityX;
		this.cameraY += this.velocityY;
		// findNearestRacers will not hand the ball to the steered team for the next 100 frames.
		this.hitCooldown = 100;
		this.focusSlot = -1;
		target.engaged = false;
		target.active = false;
		target.setState(0);
	}

	/**
	 * Kicks the ball toward (destX, destY) in fixed point and releases target. Example, a point
	 * 200 pixels right: 51200 × 11/8 = 70400, length 275 is capped to 250 so the velocity becomes
	 * 64000 and the ball is airborne; 64000 / 250 = 256, friction 64, and × 15 gives 3840, 15
	 * pixels per frame, with vertSpeed 1920 capped to 1300 and vertDecel 192.
	 */
	public final void steerRacerTo(Unit target, int destX, int destY) {
		this.velocityX = destX - this.cameraX;
		this.velocityY = destY - this.cameraY;
		this.velocityX = this.velocityX * 11 >> 3;
		this.velocityY = this.velocityY * 11 >> 3;
		int stepX = this.velocityX >> 8;
		int stepY = this.velocityY >> 8;
		// A kind 0 target hands play back to state 2 with autoCamera on.
		if(target.kind == 0) {
			this.autoCamera = true;
			this.state = 2;
		}

		int speed = MathUtil.sqrt(stepX * stepX + stepY * stepY);
		if(speed > 250) {
			this.velocityX = 250 * this.velocityX / speed;
			this.velocityY = 250 * this.velocityY / speed;
			speed = 250;
			this.airborne = true;
		} else {
			this.airborne = false;
		}

		// Short kicks keep their velocity and just get speed 100: a point 50 pixels away gives
		// 17600 / 100 = 176, then × 6 = 1056, about 4 pixels per frame.
		if(speed < 100) {
			speed = 100;
		}

		if(speed != 0) {
			this.velocityX /= speed;
			this.velocityY /= speed;
		}

		this.frictionX = 64 * (this.velocityX >> 4) >> 4;
		this.frictionY = 64 * (this.velocityY >> 4) >> 4;
		if(this.frictionX < 0) {
			this.frictionX = -this.frictionX;
		}

		if(this.frictionY < 0) {
			this.frictionY = -this.frictionY;
		}

		if(this.frictionX == 0) {
			this.velocityX = 0;
		}

		if(this.frictionY == 0) {
			this.velocityY = 0;
		}

		int multiplier = speed >> 4;
		this.velocityX *= multiplier;
		this.velocityY *= multiplier;
		this.vertSpeed = this.velocityX;
		this.vertDecel = this.frictionX;
		if(this.vertSpeed < 0) {
			this.vertSpeed = -this.vertSpeed;
		}

		if(this.vertDecel < 0) {
			this.vertDecel = -this.vertDecel;
		}

		if(this.velocityY > 0) {
			this.vertSpeed += this.velocityY;
		} else {
			this.vertSpeed -= this.velocityY;
		}

		if(this.frictionY > 0) {
			this.vertDecel += this.frictionY;
		} else {
			this.vertDecel -= this.frictionY;
		}

		this.vertDecel *= 3;
		this.vertSpeed >>= 1;
		if(this.vertSpeed > 1300) {
			this.vertSpeed = 1300;
		}

		if(this.vertDecel < 170) {
			this.vertDecel = 170;
		}

		this.cameraX += this.velocityX;
		this.cameraY += this.velocityY;
		this.focusSlot = -1;
		target.engaged = false;
		target.active = false;
		target.setState(0);
	}

	/**
	 * Draws the ball.
	 */
	private void drawBall(Graphics graphics) {
		// x and y put the centre of the ball image at the ball's track position on screen.
		int offsetX = -this.viewX >> 8;
		int offsetY = -this.viewY >> 8;
		int x = (this.cameraX >> 8) - (this.ballWidth >> 1) + offsetX;
		int y = (this.cameraY >> 8) - (this.ballHeight >> 1) + offsetY;
		if(this.jumpHeight > 0) {
			// shadow on the ground, then lift the sprite by the height
			graphics.setClip(x, y, this.ballWidth, this.ballHeight);
			graphics.drawImage(this.ballImage, x, y - this.ballHeight, Graphics.TOP | Graphics.LEFT);
			// The ball rises by its height in pixels, three times that when airborne: jumpHeight
			// 1024 lifts it 4 pixels, or 12.
			y -= this.jumpHeight >> 8;
			if(this.airborne) {
				y -= this.jumpHeight >> 7;
			}
		}

		graphics.setClip(x, y, this.ballWidth, this.ballHeight);
		// In states 2, 13 and 14 a new screen position is recorded in lastDrawX and lastDrawY.
		if(this.state != 2 && this.state != 13 && this.state != 14) {
			graphics.drawImage(this.ballImage, x, y, Graphics.TOP | Graphics.LEFT);
		} else if(this.lastDrawX == x && this.lastDrawX != -1000
				&& this.lastDrawY == y
				&& this.lastDrawY != -1000) {
			graphics.drawImage(this.ballImage, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawImage(this.ballImage, x, y, Graphics.TOP | Graphics.LEFT);
			this.lastDrawX = x;
			this.lastDrawY = y;
		}
	}

	/**
	 * Draws racers back to front by y with the ball slotted in among them, then markers, the power
	 * bar and the referee.
	 */
	public final void draw(Graphics graphics) {
		boolean ballDrawn = false;
		int offsetX = -this.viewX >> 8;
		int offsetY = -this.viewY >> 8;
		int count = 0;

		// The draw lists are rebuilt from both teams on each call, with screenY as the depth.
		for(int i = 0; i < this.racerCount; ++i) {
			this.drawOrder[count] = this.playerRacers[i];
			this.drawDepths[count++] = this.playerRacers[i].screenY;
			this.drawOrder[count] = this.aiRacers[i];
			this.drawDepths[count++] = this.aiRacers[i].screenY;
		}

		// insertion sort by depth so nearer units are drawn last
		int total = this.racerCount << 1;
		// Each pass takes entry i and shifts it right past every later entry with a smaller depth,
		// so equal depths keep their order: depths 30, 10, 20 become 10, 20, 30.
		for(int i = total - 2; i >= 0; --i) {
			int j = i;
			int depth = this.drawDepths[i];
			Unit unit = this.drawOrder[i];
			for(; j < total - 1 && depth > this.drawDepths[j + 1]; ++j) {
				this.drawDepths[j] = this.drawDepths[j + 1];
				this.drawOrder[j] = this.drawOrder[j + 1];
			}

			this.drawDepths[j] = depth;
			this.drawOrder[j] = unit;
		}

		// The ball is drawn just before the first racer whose y is more than about 5 pixels below
		// it, so racers in front overlap it.
		int ballLine = this.cameraY - 40 + 1280;
		// In states 3 to 6 the aim shows as the yellow circle; other chasing states mark it with
		// aimImage after the panel.
		if(this.chasing && this.state >= 3 && this.state <= 6) {
			int markX = (this.focusX >> 8) + offsetX - 7;
			int markY = (this.focusY >> 8) + offsetY - 2;
			graphics.setClip(markX, markY - 5, this.game.circleMarkYellow.getWidth(),
					this.game.circleMarkYellow.getHeight());
			graphics.drawImage(this.game.circleMarkYellow, markX, markY - 5, Graphics.TOP | Graphics.LEFT);
		}

		boolean showMarkers = true;
		if(this.state == 21 || this.state == 22 || this.state == 23) {
			showMarkers = false;
		}

		// After a goal (nextState 15 or 16) one team is drawn with frame 8, animState 0 for six of
		// every eight frames and 1 for two, each racer offset by its draw index.
		if(this.nextState == 15) {
			for(int i = 0; i < total; ++i) {
				if(!ballDrawn && this.drawOrder[i].screenY > ballLine) {
					ballDrawn = true;
					this.drawBall(graphics);
				}

				// drawBall narrows the clip, so it is reset before each racer.
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				if(this.drawOrder[i].team == this.playerRacers) {
					this.drawOrder[i].frame = 8;
					if((this.frameCount + i & 7) <= 5) {
						this.drawOrder[i].animState = 0;
					} else {
						this.drawOrder[i].animState = 1;
					}
				}

				// Only the first racer in draw order gets true as the last draw argument.
				if(i == 0) {
					this.drawOrder[i].draw(graphics, offsetX, offsetY, showMarkers, true);
				} else {
					this.drawOrder[i].draw(graphics, offsetX, offsetY, showMarkers, false);
				}
			}
		} else if(this.nextState == 16) {
			for(int i = 0; i < total; ++i) {
				if(!ballDrawn && this.drawOrder[i].screenY > ballLine) {
					ballDrawn = true;
					this.drawBall(graphics);
				}

				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				if(this.drawOrder[i].team == this.aiRacers) {
					this.drawOrder[i].frame = 8;
					if((this.frameCount + i & 7) <= 5) {
						this.drawOrder[i].animState = 0;
					} else {
						this.drawOrder[i].animState = 1;
					}
				}

				if(i == 0) {
					this.drawOrder[i].draw(graphics, offsetX, offsetY, showMarkers, true);
				} else {
					this.drawOrder[i].draw(graphics, offsetX, offsetY, showMarkers, false);
				}
			}
		} else {
			for(int i = 0; i < total; ++i) {
				if(!ballDrawn && this.drawOrder[i].screenY > ballLine) {
					ballDrawn = true;
					this.drawBall(graphics);
				}

				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				if(i == 0) {
					this.drawOrder[i].draw(graphics, offsetX, offsetY, showMarkers, true);
				} else {
					this.drawOrder[i].draw(graphics, offsetX, offsetY, showMarkers, false);
				}
			}
		}

		if(!ballDrawn) {
			this.drawBall(graphics);
		}

		// The bottom panel is painted after the racers and ball, and the aim marker for states
		// outside 3 to 6 goes over it.
		this.game.pitch.paintBottomPanel(graphics);
		if(this.chasing && (this.state < 3 || this.state > 6)) {
			int markX = (this.focusX >> 8) + offsetX;
			int markY = (this.focusY >> 8) + offsetY;
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.aimImage, markX - (this.aimImage.getWidth() >> 1),
					markY - (this.aimImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}

		// In states 19 and 20 the target marker sits 4 pixels up and left of targetX, targetY, and
		// a thinner red bar shows the charge, full at screenWidth - 22 pixels when power reaches
		// 256.
		if(this.state == 19 || this.state == 20) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.aimImage, this.targetX - 4 + offsetX, this.targetY
					- 4 + offsetY, Graphics.TOP | Graphics.LEFT);
			if(this.power > 0) {
				graphics.setColor(0);
				graphics.fillRect(10, this.screenHeight - 13, this.screenWidth - 20, 5);
				graphics.setColor(16711680);
				graphics.fillRect(11, this.screenHeight - 12, (this.screenWidth - 22) * this.power
						>> 8, 3);
			}
		}

		// States 3 to 14 show a taller bar: screenWidth 176 and power 128 fill 77 of 154 pixels.
		if(this.state >= 3 && this.state <= 14 && this.power > 0) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(10, this.screenHeight - 15, this.screenWidth - 20, 7);
			graphics.setColor(16711680);
			graphics.fillRect(11, this.screenHeight - 14, (this.screenWidth - 22) * this.power
					>> 8, 5);
		}

		if(this.state == 22 || this.state == 23) {
			// The referee strip holds 18-pixel frames side by side, and the clip shows frame
			// refereeFrame.
			graphics.setClip(this.refereeX, this.refereeY, 18, this.refereeImage.getHeight());
			graphics.drawImage(this.refereeImage, this.refereeX - this.refereeFrame * 18, this.refereeY,
					Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Runs once when state 26 is entered, with nextState already chosen: starts the game's flash
	 * for restarts and goals, adds a goal to homeScore for 15 or awayScore for 16, and remaps 17
	 * and 18 to 13 and 14. The other listed states and any unknown one start no flash here.
	 */
	private void handleFinish() {
		this.game.clockStopped = true;
		switch(this.nextState) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 13:
		case 14:
		case 24:
		case 25:
		default:
			break;
		case 11:
			this.game.startFlash((byte) 1);
			break;
		case 12:
			this.game.startFlash((byte) 1);
			break;
		case 15:
			this.game.startFlash((byte) 0);
			++this.game.homeScore;
			break;
		case 16:
			this.game.startFlash((byte) 0);
			++this.game.awayScore;
			break;
		case 17:
			this.nextState = 13;
			break;
		case 18:
			this.nextState = 14;
			break;
		case 19:
			this.game.startFlash((byte) 2);
			break;
		case 20:
			this.game.startFlash((byte) 2);
			break;
		case 22:
			this.game.startFlash((byte) 1);
			break;
		case 23:
			this.game.startFlash((byte) 1);
		}

	}

	/**
	 * Shifts the ai shot accuracy, homeMaxX and aggression by 10 per kickoffStage after the first,
	 * unless extraTime is set, and keeps the low 8 bits, so values wrap: 250 at stage 3 becomes
	 * 270 & 255 = 14.
	 */
	private void loadAiSkills(int index) {
		int offset = 0;
		if(!this.game.extraTime) {
			offset = (this.game.kickoffStage - 1) * 10;
		}

		this.aiShotAccuracies[index] = shotAccuracies[1][index] + offset;
		this.aiShotAccuracies[index] &= 255;
		this.aiHomeMaxXs[index] = homeMaxXs[1][index] + offset;
		this.aiHomeMaxXs[index] &= 255;
		this.aiAggressions[index] = aggressions[1][index] + offset;
		this.aiAggressions[index] &= 255;
	}
}
