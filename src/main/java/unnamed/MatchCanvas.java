/*
 * A full-screen MIDP canvas that runs the game loop on its own thread, turns key events into
 * held-direction flags, paints the match or menu, and keeps the match clock. The loop in run calls
 * updateFrame only while state is 1 (play), then repaints; paint draws the scene for state 1, the
 * menu for state 2, and a result panel for state 20. initPhase does one loading step per call,
 * chosen by menu.progress in steps of 10 from 10 to 90, and later steps use what earlier ones
 * built (pitch, playerKit, diveImageName, ballSprite). The key handlers and updateFrame are
 * synchronized on the canvas, so the held flags do not change partway through a frame. setPhase
 * ends a half or the match by switching to state 20, and keyPressed in that state either resumes
 * play or calls releaseResources and returns to the menu.
 */
package unnamed;

import com.raldania.street.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MatchCanvas extends Canvas implements Runnable, LookupTables {
   public long frameTime;
   private long startTime;
   /**
    * Number of further paints after the first that each blink phase lasts: with 3, the flash image
    * toggles on every fifth drawScene call.
    */
   private int blinkInterval = 3;
   /**
    * Post-decremented in drawScene; the toggle fires once it has been read below zero, then it is
    * reset to blinkInterval.
    */
   private int blinkCounter;
   private boolean blinkVisible;
   public GameState registry;
   public Midlet midlet;
   public MenuScreen menu;
   public ResourceUtil imageLoader;
   public BoardView pitch;
   public Thread gameThread;
   public PagedText scoreFont;
   public PagedText timeFont;
   public PagedText messageFont;
   public Match match;
   public boolean clockStopped = false;
   public boolean extraTime;
   public Image circleMarkYellow;
   public Image circleMarkRed;
   private long resetTime;
   /**
    * 1 runs and draws the match, 2 shows the menu, 20 shows a half-time or result panel chosen by
    * phase.
    */
   public int state;
   private long lastSecondTick;
   private long lastClockTick;
   public long currentTime;
   private boolean key1Held;
   private boolean key3Held;
   private boolean key7Held;
   private boolean key9Held;
   private boolean key2Held;
   private boolean key4Held;
   private boolean key6Held;
   private boolean key8Held;
   private boolean leftHeld;
   private boolean rightHeld;
   private boolean upHeld;
   private boolean downHeld;
   private boolean fireHeld;
   private boolean inKickoff;
   private int playerKit;
   public int kickoffStage;
   private Image vsBanner;
   public int homeScore;
   public int awayScore;
   private String clockText;
   private int seconds;
   private int minutes;
   public AnimatedSprite headSprite;
   private int headFrameX;
   private int headFrameY;
   /**
    * 15 means no flash; values below eventImages.length index the image drawn in the screen
    * centre.
    */
   public byte flashType;
   public int bonusPoints;
   private int phase;
   private Image[] eventImages;
   private long flashStartTime;
   private long markTime;
   private Image redBall;
   private Image greenBall;
   private boolean[] ballStates;
   private int ballCount;
   private int ballsScore;
   public ResourceLoader resourceLoader;
   public String grassTexture = null;
   public byte grassVariant = 0;
   public byte teamIndex = 0;
   public AnimatedSprite ballSprite = null;
   public int textX = 0;
   public int textBandHeight = 0;
   public int textY = 0;
   public int bannerY = 0;
   public String diveImageName = null;
   public boolean running = true;
   public static String[] characterData;
   public String version = "";

   public MatchCanvas(Midlet midlet) {
      this.setFullScreenMode(true);
      this.resourceLoader = new ResourceLoader();
      this.midlet = midlet;
      this.menu = new MenuScreen(this);
      this.imageLoader = new ResourceUtil(this.midlet);
      this.registry = new GameState();
      this.bonusPoints = 0;
      this.version = this.midlet.getAppProperty("MIDlet-Version");
      // Starting in state 2 with menu screen 13 means the loop only paints the menu until
      // something sets state 1.
      this.state = 2;
      this.menu.setScreen(13);
      Display.getDisplay(this.midlet).setCurrent(this);
      // The thread starts before textBandHeight is set and the characters are loaded; run only
      // calls updateFrame and drawScene once state changes away from the menu.
      this.gameThread = new Thread(this);
      this.gameThread.start();
      this.textX = 82;
      this.textBandHeight = 30;
      loadCharacters();
   }//end MatchCanvas(Midlet)

   public final void run() {
      while(this.running) {
         // frameTime is taken before update and paint so the difference below measures how long
         // this pass took.
         this.frameTime = System.currentTimeMillis() - this.startTime;
         if(this.state == 1) {
            this.updateFrame();
         }

         this.repaint();
         this.serviceRepaints();
         long elapsed = System.currentTimeMillis() - this.startTime;
         // Paces the loop at about 10 ms per pass: a pass that took 4 ms sleeps 6 ms, and a slower
         // pass still sleeps 5 ms so other threads get time.
         if(elapsed - this.frameTime < 10L) {
            ResourceUtil.sleep(10 - (int)(elapsed - this.frameTime));
         } else {
            ResourceUtil.sleep(5);
         }
      }

      // Reached only after running is set false, ending the MIDlet from the loop thread.
      this.midlet.notifyDestroyed();
   }//end run()

   private synchronized void updateFrame() {
      this.currentTime = System.currentTimeMillis();
      if(this.inKickoff) {
         // Kickoff ends on fire or 3 s after markActive set resetTime, whichever comes first.
         if(this.fireHeld || this.currentTime - this.resetTime > 3000L) {
            this.inKickoff = false;
            this.clockStopped = true;
         }

         // Keeping lastSecondTick current during kickoff stops updateClock's once-per-second work
         // from firing immediately when play starts.
         this.lastSecondTick = this.currentTime;
         // match.cameraX and cameraY carry 8 fractional bits, so >> 8 gives pixels, offset by the
         // same 45 and 48 passed to the BoardView constructor; cameraX 2560 gives column 55.
         this.pitch.setCamera(45 + (this.match.cameraX >> 8), 48 + (this.match.cameraY >> 8));
      } else {
         // number keys map onto the direction flags; corner keys set two at once
         if(!this.key2Held && !this.upHeld) {
            // Priority runs up, down, left, right, then the corners; a corner key only applies
            // when no plain direction is held, and its flags stay set until keyReleased clears
            // them.
            if(!this.key8Held && !this.downHeld) {
               if(!this.key4Held && !this.leftHeld) {
                  if(!this.key6Held && !this.rightHeld) {
                     if(this.key1Held) {
                        this.upHeld = true;
                        this.leftHeld = true;
                     } else if(this.key3Held) {
                        this.upHeld = true;
                        this.rightHeld = true;
                     } else if(this.key7Held) {
                        this.downHeld = true;
                        this.leftHeld = true;
                     } else if(this.key9Held) {
                        this.downHeld = true;
                        this.rightHeld = true;
                     }
                  } else {
                     this.rightHeld = true;
                  }
               } else {
                  this.leftHeld = true;
               }
            } else {
               this.downHeld = true;
            }
         } else {
            this.upHeld = true;
         }

         // Match.updateFrame returning false clears fireHeld, so a single press is consumed instead of
         // repeating every frame while the key is held.
         if(!this.match.updateFrame(this.leftHeld, this.rightHeld, this.upHeld, this.downHeld, this.fireHeld, true)) {
            this.fireHeld = false;
         }

         // The camera follows the match after the update so the frame is painted from the new
         // position.
         this.pitch.setCamera(45 + (this.match.cameraX >> 8), 48 + (this.match.cameraY >> 8));
         this.updateClock();
      }
   }//end updateFrame()

   private void drawScene(Graphics graphics) {
      // Layer order matters: tiles, lower pillars and sprites go under the match, and the upper
      // pillars are painted last so they cover players passing behind them.
      this.pitch.render(graphics);
      this.pitch.paintLowerPillars(graphics);
      this.pitch.paintSprites(graphics);
      this.match.draw(graphics);
      this.pitch.paintUpperPillars(graphics);
      if(this.flashType != 15) {
         graphics.setClip(0, 0, 176, 208);
         if(this.flashType < this.eventImages.length) {
            if(this.blinkVisible) {
               // Anchored at its top left, the image is centred on the 176x208 screen by the
               // shifts, because the subtraction binds before >>.
               graphics.drawImage(this.eventImages[this.flashType], 176 - this.eventImages[this.flashType].getWidth() >> 1, 208 - this.eventImages[this.flashType].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }

            // Counter values 3, 2, 1 and 0 pass; the read of -1 resets it to 3 and flips
            // visibility, so each visible or hidden phase spans five paints.
            if(this.blinkCounter-- < 0) {
               this.blinkCounter = this.blinkInterval;
               this.blinkVisible = !this.blinkVisible;
            }
         }
      }

      graphics.setClip(0, 0, 176, 208);
      // The head sprite is shown only while the racer at focusIndex is active.
      if(this.match.playerRacers[this.match.focusIndex].active) {
         this.headSprite.draw(graphics, 0, System.currentTimeMillis(), this.headFrameX, this.headFrameY, true);
      }

      // The away score is shown first and the string is centred: if measureWidth returns 30, x is
      // (176 - 30) >> 1 = 73.
      this.scoreFont.drawGlyphs(graphics, 176 - this.scoreFont.measureWidth(Integer.toString(this.awayScore) + ":" + Integer.toString(this.homeScore)) >> 1, 5, Integer.toString(this.awayScore) + ":" + Integer.toString(this.homeScore), 0);
      this.timeFont.drawGlyphs(graphics, 136, 5, this.clockText, 0);
      // Hints are skipped on the menu and result screens, which draw their own text on the bottom
      // row.
      if(this.state != 2 && this.state != 20) {
         this.drawLeftHint(graphics);
         this.drawRightHint(graphics);
      }

      if(this.inKickoff) {
         graphics.setClip(0, 0, 176, 208);
         // A white strip two pixels taller than the coloured band is drawn first, leaving a
         // one-pixel white line above and below it.
         graphics.setColor(16777215);
         graphics.fillRect(0, 165, 176, this.textBandHeight + 2);
         graphics.setColor(4679792);
         graphics.fillRect(0, 166, 176, this.textBandHeight);
         graphics.drawImage(this.vsBanner, 176 - this.vsBanner.getWidth() >> 1, this.bannerY, Graphics.TOP | Graphics.LEFT);
         // The tile sits 11 pixels left of the centred banner and is 33 wide, matching the x + 33
         // offset on the right; with a banner 40 wide, x is 68 - 44 = 24.
         int x = (176 - this.vsBanner.getWidth() >> 1) - 11 - 33;
         this.menu.drawFrameTile(graphics, x, this.textY, this.menu.selectedStreet);
         // The label slot width is measured on optionValues[2] whatever street is selected, so its
         // position does not change with the selection.
         x = x - 2 - this.messageFont.measureWidth(MenuScreen.optionValues[2]) - 2;
         this.menu.fontSmall.drawGlyphs(graphics, x, this.textY + 8, MenuScreen.optionValues[this.menu.selectedStreet], 0);
         // With a 40-wide banner the right tile starts at (216 >> 1) + 11 = 119.
         x = (176 + this.vsBanner.getWidth() >> 1) + 11;
         this.menu.drawFrameTileAlt(graphics, x, this.textY, 0);
         this.menu.fontSmall.drawGlyphs(graphics, x + 33 + 2, this.textY + 8, this.menu.texts[39], 0);
      }

   }

   public final void paint(Graphics graphics) {
      switch(this.state) {
      case 1:
         this.drawScene(graphics);
         return;
      case 2:
         // Menu screen 8 is the pause overlay, so the frozen match is painted beneath it.
         if(this.menu.screenState == 8 || this.state == 20) {
            this.drawScene(graphics);
         }

         this.menu.paint(graphics);
         break;
      case 20:
         // clearScreen fills with whatever colour the graphics context currently holds.
         clearScreen(graphics);
         this.drawScene(graphics);
         this.drawPhase(graphics);
      default:
         break;
      }
   }

   private static void clearScreen(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      graphics.fillRect(0, 0, 176, 208);
   }

   public final synchronized void keyReleased(int keyCode) {
      // Both the game action and the raw number code are cleared, since a number key may report a
      // game action too; MenuScreen's static up and down flags are cleared with them.
      switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
         this.key2Held = false;
         this.upHeld = false;
         MenuScreen.upHeld = false;
         break;
      case Canvas.LEFT:
         this.key4Held = false;
         this.leftHeld = false;
         break;
      case Canvas.RIGHT:
         this.key6Held = false;
         this.rightHeld = false;
         break;
      case Canvas.DOWN:
         this.key8Held = false;
         this.downHeld = false;
         MenuScreen.downHeld = false;
         break;
      case Canvas.FIRE:
         this.fireHeld = false;
      }

      switch(keyCode) {
      case Canvas.KEY_NUM1:
         this.leftHeld = false;
         this.upHeld = false;
         this.key1Held = false;
         return;
      case Canvas.KEY_NUM2:
         this.upHeld = false;
         this.key2Held = false;
         MenuScreen.upHeld = false;
         return;
      case Canvas.KEY_NUM3:
         this.rightHeld = false;
         this.upHeld = false;
         this.key3Held = false;
         return;
      case Canvas.KEY_NUM4:
         this.leftHeld = false;
         this.key4Held = false;
         return;
      case Canvas.KEY_NUM6:
         this.rightHeld = false;
         this.key6Held = false;
         return;
      case Canvas.KEY_NUM7:
         this.leftHeld = false;
         this.downHeld = false;
         this.key7Held = false;
         return;
      case Canvas.KEY_NUM8:
         this.downHeld = false;
         this.key8Held = false;
         MenuScreen.downHeld = false;
         return;
      case Canvas.KEY_NUM9:
         this.rightHeld = false;
         this.downHeld = false;
         this.key9Held = false;
      default:
      }
   }

   public final synchronized void keyPressed(int keyCode) {
      // Codes -6 and -7 are handled only as commands below and never set a direction or fire flag.
      if(keyCode != -7 && keyCode != -6) {
         switch(this.getGameAction(keyCode)) {
         case Canvas.UP:
            this.upHeld = true;
            break;
         case Canvas.LEFT:
            this.leftHeld = true;
            break;
         case Canvas.RIGHT:
            this.rightHeld = true;
            break;
         case Canvas.DOWN:
            this.downHeld = true;
            break;
         case Canvas.FIRE:
            this.fireHeld = true;
            break;
         }
      }

      switch(keyCode) {
      case Canvas.KEY_NUM1:
         this.key1Held = true;
         break;
      case Canvas.KEY_NUM2:
         this.key2Held = true;
         break;
      case Canvas.KEY_NUM3:
         this.key3Held = true;
         break;
      case Canvas.KEY_NUM4:
         this.key4Held = true;
         break;
      case Canvas.KEY_NUM6:
         this.key6Held = true;
         break;
      case Canvas.KEY_NUM7:
         this.key7Held = true;
         break;
      case Canvas.KEY_NUM8:
         this.key8Held = true;
         break;
      case Canvas.KEY_NUM9:
         this.key9Held = true;
      default:
      }

      switch(this.state) {
      case 1:
         // Code -7 pauses: state 2 with menu screen 8 shows the overlay over the scene, and an
         // existing small font is rebuilt with texts[26].
         if(keyCode == -7) {
            this.state = 2;
            this.menu.screenState = 8;
            if(this.menu.fontSmall != null) {
               this.menu.fontSmall = null;
               this.menu.fontSmall = new PagedText(29, 81, 117, 45, 0, 0, 0, 0, 0);
               Image fontImage = ResourceUtil.loadImage("fontSmall.png");
               this.menu.fontSmall.setGlyphs(glyphChars, glyphWidths, (byte)9, fontImage);
               this.menu.fontSmall.setText(this.menu.texts[26], 0, 1, 1);
               this.menu.fontSmall.toggleBackground();
               this.repaint();
            }

            return;
         }

         // Code -6 loads the big font and opens menu screen 3, with screen 12 queued as the next
         // one.
         if(keyCode == -6) {
            this.state = 2;
            this.menu.screenState = 3;
            this.menu.fontBig = new PagedText(glyphChars, glyphAdvances, (byte)11, ResourceUtil.loadImage("fontBig.png"));
            this.menu.setScreen(3);
            this.menu.nextScreen = 12;
            this.repaint();
            return;
         }

         try {
            if(keyCode == Canvas.KEY_STAR) {
               // If the CHEATS property is absent, getAppProperty returns null and equals throws,
               // which the catch reports.
               if(this.midlet.getAppProperty("CHEATS").equals("true")) {
                  // Setting minutes to 50 brings the full-time test in updateClock within reach,
                  // and the score of 10 settles which result phase follows.
                  this.homeScore = 10;
                  this.minutes = 50;
               }
            } else if(keyCode == Canvas.KEY_POUND && this.midlet.getAppProperty("CHEATS").equals("true")) {
               this.awayScore = 10;
               this.minutes = 50;
            }
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 2:
         // menu navigation uses the number key codes
         if(keyCode != -7 && keyCode != -6) {
            switch(this.getGameAction(keyCode)) {
            case Canvas.UP:
               keyCode = Canvas.KEY_NUM2;
               break;
            case Canvas.LEFT:
               keyCode = Canvas.KEY_NUM4;
               break;
            case Canvas.RIGHT:
               keyCode = Canvas.KEY_NUM6;
               break;
            case Canvas.DOWN:
               keyCode = Canvas.KEY_NUM8;
               break;
            case Canvas.FIRE:
               keyCode = Canvas.KEY_NUM5;
               break;
            }
         }

         this.menu.keyPressed(keyCode);
         this.repaint();
         break;
      case 20:
         switch(this.phase) {
         case 6:
         case 7:
            // fireHeld was already set by the game-action switch above, so fire, KEY_NUM5 or code
            // -6 all dismiss the result panel.
            if(keyCode == -6 || this.fireHeld || keyCode == Canvas.KEY_NUM5) {
               this.state = 2;
               this.menu.screenState = 12;
               this.releaseResources();
               this.menu.setScreen(9);
            }break;
         case 9:
            // Same as phases 6 and 7, but the bonus from the lost or drawn match is cleared before
            // returning to the menu.
            if(keyCode == -6 || this.fireHeld || keyCode == Canvas.KEY_NUM5) {
               this.bonusPoints = 0;
               this.state = 2;
               this.menu.screenState = 12;
               this.releaseResources();
               this.menu.setScreen(9);
            }break;
         case 10:
            // Half time: a new Match is built from the loaded images and play resumes; the clock
            // stays stopped until markActive runs.
            if(keyCode == -6 || this.fireHeld || keyCode == Canvas.KEY_NUM5) {
               this.createMatch(false);
               this.state = 1;
            }
         }

         // Dropping held flags keeps the confirming press from carrying into play or the menu.
         this.clearKeys();
      default:
      }
   }

   public final void releaseResources() {
      // Callers leave state 1 and menu screen 8 first, because updateFrame and drawScene
      // dereference pitch and match, which are nulled here.
      this.pitch.release();
      this.pitch = null;
      this.messageFont = null;
      this.vsBanner = null;
      this.match = null;
      // Two gc calls with a 100 ms pause between give the runtime a second chance to reclaim the
      // released images.
      Runtime runtime = Runtime.getRuntime();
      runtime.gc();
      ResourceUtil.sleep(100);
      runtime.gc();
      this.headSprite = null;
   }

   private void chooseGrassTexture() {
      // Indexes 0 to 5 cycle through green, black and grey; any other index keeps the previous
      // texture, which starts as null.
      switch(this.teamIndex) {
      case 0:
         this.grassVariant = 0;
         this.grassTexture = "trawaGreen.png";
         return;
      case 1:
         this.grassVariant = 1;
         this.grassTexture = "trawaBlack.png";
         return;
      case 2:
         this.grassVariant = 2;
         this.grassTexture = "trawaGrey.png";
         return;
      case 3:
         this.grassVariant = 0;
         this.grassTexture = "trawaGreen.png";
         return;
      case 4:
         this.grassVariant = 1;
         this.grassTexture = "trawaBlack.png";
         return;
      case 5:
         this.grassVariant = 2;
         this.grassTexture = "trawaGrey.png";
      default:
      }
   }

   public final void initPhase() {
      this.clearKeys();
      this.chooseGrassTexture();
      if(this.menu.progress == 10) {
         // The 45 and 48 offsets must match those added to the camera in updateFrame.
         this.pitch = new BoardView(45, 48, 5, 5);
         this.pitch.buildTiles(ResourceUtil.loadImage(this.grassTexture), 270, 360, 4, 4, 14, 17);
         this.pitch.pillarImage = ResourceUtil.loadImage("farola.png");
         this.pitch.topImage = ResourceUtil.loadImage("grafo.png");
         this.pitch.edgeImage = ResourceUtil.loadImage("roto.png");
         // Teams 0 to 2 and 3 to 5 use different ground images; other values leave groundImage
         // unset.
         switch(this.teamIndex) {
         case 0:
         case 1:
         case 2:
            this.pitch.groundImage = ResourceUtil.loadImage("ladrillo.png");
            break;
         case 3:
         case 4:
         case 5:
            this.pitch.groundImage = ResourceUtil.loadImage("bandy/0_t.png");
         }

         switch(this.grassVariant) {
         case 0:
            this.pitch.spotSprite = new AnimatedSprite(this.resourceLoader.openResource("manchasGreen.lqa"));
            break;
         case 1:
            this.pitch.spotSprite = new AnimatedSprite(this.resourceLoader.openResource("manchasBlack.lqa"));
            break;
         case 2:
            this.pitch.spotSprite = new AnimatedSprite(this.resourceLoader.openResource("manchasGrey.lqa"));
         }

         this.pitch.markerImage = ResourceUtil.loadImage("bancos.png");
         this.ballSprite = new AnimatedSprite(this.resourceLoader.openResource("ball.lqa"));
         // Runs after every image above is assigned, since the layout is built from the pitch's
         // current images.
         this.pitch.loadLayout();
         this.menu.addProgress(10);
      } else if(this.menu.progress == 20) {
         Image[] groundImages = new Image[2];
         Image[] emptyImages = new Image[2];
         Image[] tileImages = new Image[2];

         // The loop runs once and fills only slot 0; slot 1 of each array and all of emptyImages
         // stay null.
         for(int i = 0; i < 1; ++i) {
            groundImages[0] = this.pitch.groundImage;
            tileImages[0] = ResourceUtil.loadImage("bandy/" + Integer.toString(0) + "_t.png");
         }

         this.pitch.init(ResourceUtil.loadImage("cone.png"), groundImages, emptyImages, tileImages);
         this.menu.addProgress(10);
      } else if(this.menu.progress == 30) {
         // Kit must be set before chooseDiveImage, which reads playerKit, and both before step 80
         // builds the match.
         this.setPlayerKit();
         this.chooseDiveImage();
         this.kickoffStage = 1;
         this.inKickoff = true;
         this.vsBanner = ResourceUtil.loadImage("vs.png");
         // Centres a 26-pixel row in the band: with textBandHeight 30, textY is 166 + 2 = 168.
         this.textY = 166 + (this.textBandHeight - 26 >> 1);
         this.bannerY = 166 + (this.textBandHeight - this.vsBanner.getHeight() >> 1);
         this.menu.addProgress(10);
      } else if(this.menu.progress == 40) {
         this.scoreFont = new PagedText(digitChars, bigDigitWidths, (byte)11, ResourceUtil.loadImage("digitsBig.png"));
         this.timeFont = new PagedText(digitChars, smallDigitWidths, (byte)9, ResourceUtil.loadImage("digitsSmall.png"));
         Image fontImage = ResourceUtil.loadImage("fontBig.png");
         // The text box matches the 8, 32, 160, 144 panel drawn by drawPanel.
         this.messageFont = new PagedText(8, 32, 160, 144, 0, 0, 0, 0, 0);
         this.messageFont.setGlyphs(glyphChars, glyphAdvances, (byte)11, fontImage);
         this.messageFont.textTop = 36;
         this.messageFont.toggleBackground();
         this.menu.addProgress(10);
      } else if(this.menu.progress == 50) {
         this.headSprite = new AnimatedSprite(this.resourceLoader.openResource("cabeza.lqa"));
         this.headFrameX = 2;
         this.headFrameY = 2;
         this.menu.addProgress(10);
      } else if(this.menu.progress == 60) {
         this.eventImages = new Image[3];
         this.eventImages[0] = ResourceUtil.loadImage("t_goal.png");
         this.eventImages[1] = ResourceUtil.loadImage("t_foul.png");
         this.eventImages[2] = ResourceUtil.loadImage("t_penalty.png");
         // Starts with no flash showing.
         this.flashType = 15;
         this.menu.addProgress(10);
      } else if(this.menu.progress == 70) {
         this.homeScore = 0;
         this.awayScore = 0;
         this.minutes = 0;
         this.seconds = 0;
         this.clockText = "00:00";
         this.extraTime = false;
         this.menu.addProgress(10);
      } else if(this.menu.progress == 80) {
         // The returned image is not kept.
         ResourceUtil.loadImage("strzalki.png");
         this.circleMarkYellow = ResourceUtil.loadImage("circle_mark_y.png");
         this.circleMarkRed = ResourceUtil.loadImage("circle_mark_r.png");
         // Uses diveImageName from step 30 and ballSprite from step 10.
         this.createMatch(false);
         this.menu.addProgress(10);
      } else if(this.menu.progress == 90) {
         // Starts the 3 s kickoff countdown in updateFrame and makes the 3 s frame timer count
         // from the same moment.
         this.markActive();
         this.markTime = this.resetTime;
         this.menu.addProgress(10);
      }

   }

   public final void hideNotify() {
      // Leaving play for the pause screen when hidden; serviceRepaints makes the overlay paint
      // before the canvas goes away.
      if(this.state == 1) {
         this.state = 2;
         this.menu.screenState = 8;
         this.repaint();
         this.serviceRepaints();
      }

   }

   public final void showNotify() {
      this.repaint();
   }

   private void updateClock() {
      // Once per second of real time: a flash ends after 2 s, and the pitch advances a frame every
      // 3 s.
      if(this.currentTime - this.lastSecondTick > 1000L) {
         this.lastSecondTick = this.currentTime;
         if(this.flashType != 15 && this.currentTime - this.flashStartTime > 2000L) {
            this.startFlash((byte)15);
         }

         if(this.currentTime - this.markTime > 3000L) {
            this.pitch.nextFrame();
            this.markTime = this.currentTime;
         }
      }

      if(!this.clockStopped) {
         // One game second per tick of more than 55 ms, checked once per loop pass, so a game
         // minute takes roughly 3.4 s of real time and a half about 85 s.
         if(this.currentTime - this.lastClockTick > 55L) {
            this.lastClockTick = this.currentTime;
            ++this.seconds;
            if(this.seconds > 59) {
               ++this.minutes;
               this.seconds = 0;
            }

            // Zero-padded mm:ss, so 7 minutes 5 seconds gives "07:05".
            if(this.minutes < 10) {
               this.clockText = "0" + Integer.toString(this.minutes);
            } else {
               this.clockText = Integer.toString(this.minutes);
            }

            this.clockText = this.clockText + ":";
            if(this.seconds < 10) {
               this.clockText = this.clockText + "0" + Integer.toString(this.seconds);
            } else {
               this.clockText = this.clockText + Integer.toString(this.seconds);
            }

            // half time at 25:00, full time at 50:00
            if(!this.extraTime && 25 == this.minutes && 0 < this.seconds) {
               this.clockStopped = true;
               this.minutes = 25;
               this.seconds = 0;
               this.setPhase(10);
            } else if(50 == this.minutes && 0 < this.seconds) {
               this.clockStopped = true;
               this.minutes = 50;
               this.seconds = 0;
               // Only a home win leads to phase 6; a draw or an away win leads to phase 9.
               if(this.homeScore > this.awayScore) {
                  this.setPhase(6);
               } else {
                  this.setPhase(9);
               }
            }
         }

      }
   }

   public final void startFlash(byte flashType) {
      this.flashType = flashType;
      this.flashStartTime = this.currentTime;
      // Showing the image at once with a full counter gives each flash the same first visible
      // span.
      this.blinkVisible = true;
      this.blinkCounter = this.blinkInterval;
   }

   public final void markActive() {
      this.resetTime = System.currentTimeMillis();
      // Lets updateClock count again; kickoff measures its 3 s from resetTime.
      this.clockStopped = false;
   }

   private void drawPhase(Graphics graphics) {
      switch(this.phase) {
      case 5:
      case 8:
         this.drawPanel(graphics);
         graphics.setClip(0, 0, 176, 208);

         // Balls are spaced by the green ball's width plus 3 pixels from x 129, red where
         // ballStates is set and green otherwise.
         for(int i = 0; i < this.ballCount; ++i) {
            if(this.ballStates[i]) {
               graphics.drawImage(this.redBall, 129 + i * (this.greenBall.getWidth() + 3), 8, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.drawImage(this.greenBall, 129 + i * (this.greenBall.getWidth() + 3), 8, Graphics.TOP | Graphics.LEFT);
            }
         }

         this.scoreFont.drawGlyphs(graphics, 76, 5, Integer.toString(this.ballsScore), 0);
         break;
      case 6:
      case 7:
      case 9:
         this.drawPanel(graphics);
         // Result panels put texts[73] in the bottom-left hint slot.
         this.drawMessage(graphics, this.menu.texts[73]);
         break;
      // The half-time screen reuses the kickoff band layout, with the score in the banner's place.
      case 10:
         graphics.setClip(0, 0, 176, 208);
         graphics.setColor(16777215);
         graphics.fillRect(0, 165, 176, this.textBandHeight + 2);
         graphics.setColor(4679792);
         graphics.fillRect(0, 166, 176, this.textBandHeight);
         this.drawMessage(graphics, this.menu.texts[74]);
         this.scoreFont.drawGlyphs(graphics, 176 - this.scoreFont.measureWidth(Integer.toString(this.awayScore) + ":" + Integer.toString(this.homeScore)) >> 1, this.bannerY, Integer.toString(this.awayScore) + ":" + Integer.toString(this.homeScore), 0);
         // Needs vsBanner, which releaseResources nulls, so this phase is only shown before
         // resources are released.
         int x = (176 - this.vsBanner.getWidth() >> 1) - 11 - 33;
         this.menu.drawFrameTile(graphics, x, this.textY, this.menu.selectedStreet);
         x = x - 2 - this.messageFont.measureWidth(MenuScreen.optionValues[2]);
         this.menu.fontSmall.drawGlyphs(graphics, x, this.textY + 8, MenuScreen.optionValues[this.menu.selectedStreet], 0);
         x = (176 + this.vsBanner.getWidth() >> 1) + 11;
         this.menu.drawFrameTileAlt(graphics, x, this.textY, 0);
         this.menu.fontSmall.drawGlyphs(graphics, x + 33 + 2, this.textY + 8, this.menu.texts[39], 0);
         break;
      case 12:
         this.menu.drawFrame(graphics, 29, 81, 117, 45);
      default:
         break;
      }

   }

   /**
    * playerKit picks both the kit image p<kit>.png and the keeper dive image in chooseDiveImage.
    * An unlisted teamIndex keeps the previous kit.
    */
   private void setPlayerKit() {
      switch(this.teamIndex) {
      case 0:
         this.playerKit = 1;
         return;
      case 1:
         this.playerKit = 2;
         return;
      case 2:
         this.playerKit = 0;
         return;
      case 3:
         this.playerKit = 2;
         return;
      case 4:
         this.playerKit = 1;
         return;
      case 5:
         this.playerKit = 0;
      default:
      }
   }

   /**
    * Every phase switches to state 20, so paint calls drawPhase and keyPressed handles the phase's
    * dismiss keys.
    */
   private void setPhase(int phase) {
      this.phase = phase;
      switch(this.phase) {
      case 6:
         // A win scores 4500 plus 750 per home goal minus 500 per away goal, floored at 0; 3:1
         // gives 4500 + 2250 - 500 = 6250.
         this.ballsScore = 4500;
         this.ballsScore += this.homeScore * 750;
         this.ballsScore += this.awayScore * -500;
         if(this.ballsScore < 0) {
            this.ballsScore = 0;
         }

         this.bonusPoints = this.ballsScore;
         this.messageFont.setText(this.menu.texts[20] + this.menu.texts[18] + " " + this.ballsScore + " #" + this.menu.texts[19] + " " + this.bonusPoints, 0, 1, 1);
         break;
      case 7:
         this.messageFont.setText(this.menu.texts[21], 0, 1, 1);
         break;
      case 9:
         // Reports whatever bonusPoints already holds, as this phase does not compute a new score.
         this.messageFont.setText(this.menu.texts[22] + this.menu.texts[19] + " " + this.bonusPoints, 0, 1, 1);
         break;
      case 10:
         // Marks the second half so updateClock does not stop again at 25 minutes.
         this.extraTime = true;
         break;
      case 12:
         this.menu.setupConfirmDialog();
      }

      this.state = 20;
   }

   private void drawPanel(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(4679792);
      graphics.fillRoundRect(8, 32, 160, 144, 20, 20);
      graphics.setColor(16777215);
      graphics.drawRoundRect(8, 32, 160, 144, 20, 20);
      // The panel is painted before the text so the lines sit on top.
      this.messageFont.paintLines(graphics);
   }

   private void createMatch(boolean flag) {
      // Images are loaded on every call, so resuming after half time loads them again.
      Image ballImage = ResourceUtil.loadImage("pilka.png");
      Image playerKitImage = ResourceUtil.loadImage("p.png");
      Image aiKitImage = ResourceUtil.loadImage("p" + Integer.toString(this.playerKit) + ".png");
      Image overrideImage = ResourceUtil.loadImage("p3.png");
      Image playerDiveImage = ResourceUtil.loadImage("b1f.png");
      Image aiDiveImage = ResourceUtil.loadImage(this.diveImageName);
      Image aimImage = ResourceUtil.loadImage("x.png");
      Image refereeImage = ResourceUtil.loadImage("sedzia.png");
      // The 45 and 48 offsets and the 176 by 208 screen match those used by the pitch and paint
      // code; ballSprite is shared with the pitch loading step.
      this.match = new Match(this, flag, true, 7, 540, 720, 45, 48, 232, 318, 176, 208, ballImage, playerKitImage, aiKitImage, overrideImage, playerDiveImage, aiDiveImage, aimImage, refereeImage, this.ballSprite);
   }

   private void chooseDiveImage() {
      // Kits 0 to 2 give dive images b2f to b4f; any other kit keeps the previous name, which
      // starts as null.
      switch(this.playerKit) {
      case 0:
         this.diveImageName = "b2f.png";
         return;
      case 1:
         this.diveImageName = "b3f.png";
         return;
      case 2:
         this.diveImageName = "b4f.png";
      default:
      }
   }

   public final void clearKeys() {
      // Resets all 13 held flags, used before loading and after a result panel is dismissed.
      this.key4Held = false;
      this.leftHeld = false;
      this.key6Held = false;
      this.rightHeld = false;
      this.key2Held = false;
      this.upHeld = false;
      this.key8Held = false;
      this.downHeld = false;
      this.fireHeld = false;
      this.key1Held = false;
      this.key3Held = false;
      this.key7Held = false;
      this.key9Held = false;
   }

   private static void loadCharacters() {
      // Record 0 supplies 67 characters starting at index 1 into glyphChars. Its character at
      // index 1 also fills all 6 name slots.
      characterData = ResourceReader.splitRecords(ResourceReader.readResource("/characters.dat"), 1);

      // Needs characterData[0] to be at least 68 characters long and glyphChars to hold 67
      // entries.
      for(int i = 1; i <= 67; ++i) {
         glyphChars[i - 1] = characterData[0].charAt(i);
      }

      for(int i = 0; i < 6; ++i) {
         MenuScreen.nameChars[i] = characterData[0].charAt(1);
      }

   }

   private void drawRightHint(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      // Right-aligned 10 pixels from the right edge, on the same 197 baseline as the left hint.
      this.messageFont.drawGlyphs(graphics, 176 - this.messageFont.measureGlyphs(this.menu.texts[7]) - 10, 197, this.menu.texts[7], 0);
   }

   private void drawLeftHint(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      this.messageFont.drawGlyphs(graphics, 10, 197, this.menu.texts[5], 0);
   }

   private void drawMessage(Graphics graphics, String text) {
      graphics.setClip(0, 0, 176, 208);
      // Uses the left hint's position, so result and half-time messages take the place of that
      // hint.
      this.messageFont.drawGlyphs(graphics, 10, 197, text, 0);
   }
}
