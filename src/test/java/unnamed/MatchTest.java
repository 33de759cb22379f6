/*
 * Drives matches either through the canvas, pressing keys and painting until states change, or by
 * pausing the canvas and calling Match.updateFrame directly with its six input flags. The helpers
 * chain: pausedMatch loads and pauses, kickedOff builds a fresh Match through the private
 * createMatch and plays past kickoff, and ball clears the racers around a placed ball. Positions
 * are pixels shifted left by 8, so 270 << 8 is 69120. Within one test, scores on the shared
 * MatchCanvas carry over from one kickedOff match to the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs J9-J14. A test either lets the game thread play, or pauses the canvas and runs the
 * canvas's Match frame by frame through Match.updateFrame.
 */
public class MatchTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Calls a method declared on the owner's own class, with no argument when type is null or with
     * one argument of that parameter type; a primitive parameter gets its value boxed, as
     * createMatch gets Boolean.FALSE.
     */
    private static Object invoke(Object owner, String name, Class type, Object argument) throws Exception {
        Method method = type == null ? owner.getClass().getDeclaredMethod(name)
                : owner.getClass().getDeclaredMethod(name, new Class[] {type});
        method.setAccessible(true);
        return method.invoke(owner, type == null ? new Object[0] : new Object[] {argument});
    }

    /** Loads street 0 and pauses the canvas, so that only the test advances the match. */
    private void pausedMatch() throws Exception {
        phone = Phone.start().toMainMenu().toMatch(0);
        phone.press(Phone.SOFT_RIGHT);
    }

    /** A new Match from the canvas, kicked off, and played until the kickoff's key holds ran out. */
    private Match kickedOff() throws Exception {
        // The new match is read back from phone.game.match after the call.
        invoke(phone.game, "createMatch", boolean.class, Boolean.FALSE);
        Match match = phone.game.match;
        assertEquals(0, match.state);
        // A single frame with fire and no direction turns state 0 into 2.
        match.updateFrame(false, false, false, false, true, true);
        assertEquals(2, match.state);
        // Six frames without fire; after them home racer 4, the one the direction tests steer, is
        // active.
        frames(match, 6, false);
        assertTrue(match.playerRacers[4].active);
        return match;
    }

    /**
     * No direction is pressed, and the sixth flag is set as in every call here.
     */
    private static void frames(Match match, int count, boolean fire) {
        for (int i = 0; i < count; i++) {
            match.updateFrame(false, false, false, false, fire, true);
        }
    }

    /** The loose ball at (x, y) pixels; the flash is over, as the canvas's clock would end it. */
    private void ball(Match match, int x, int y, Unit lastTouch) {
        // Every racer on both sides is made inactive so that no one holds the ball; focusSlot -1
        // means no home slot has it, and lastTouch is what the out-of-play cases vary.
        for (int i = 0; i < match.racerCount; i++) {
            match.playerRacers[i].active = false;
            match.aiRacers[i].active = false;
        }
        match.cameraX = x << 8;
        match.cameraY = y << 8;
        match.velocityX = 0;
        match.velocityY = 0;
        match.power = 0;
        match.focusSlot = -1;
        match.focusRacer = lastTouch;
        phone.game.flashType = 15;
    }

    /** Fire ends the kickoff banner, fire again kicks off; each is let go once the game saw it. */
    private void kickOffThroughTheCanvas() throws Exception {
        phone.game.keyPressed(Phone.FIRE);
        while (Boolean.TRUE.equals(Phone.get(phone.game, "inKickoff"))) {
            phone.paint();
        }
        phone.game.keyReleased(Phone.FIRE);
        // The second press kicks off; the loop paints until the match leaves state 0, and then
        // play must run with the clock going.
        phone.game.keyPressed(Phone.FIRE);
        while (phone.game.match.state == 0) {
            phone.paint();
        }
        phone.game.keyReleased(Phone.FIRE);
        assertEquals(2, phone.game.match.state);
        assertFalse(phone.game.clockStopped);
    }

    /** Runs the clock from mm:58 and waits for the phase it reaches. */
    private void clockTo(int minutes, int phase) throws Exception {
        // With the seconds at 58 the clock crosses a minute within about two game seconds, and 3 s
        // of painting are allowed for the canvas to reach state 20. For example clockTo(24, 10)
        // expects 25:00 and the half-time phase 10, and clockTo(49, 6) expects 50:00 after a home
        // win.
        Phone.set(phone.game, "minutes", new Integer(minutes));
        Phone.set(phone.game, "seconds", new Integer(58));
        long start = System.currentTimeMillis();
        while (phone.game.state != 20) {
            assertTrue(System.currentTimeMillis() - start < 3000);
            phone.paint();
        }
        assertEquals(phase, Phone.get(phone.game, "phase"));
        assertEquals(new Integer(minutes + 1), Phone.get(phone.game, "minutes"));
        assertEquals(new Integer(0), Phone.get(phone.game, "seconds"));
        assertTrue(phone.game.clockStopped);
    }

    /** Plays street 0 to a home win by the given goals, then fires from the result into the table. */
    private void winIntoTheTable(int goals) throws Exception {
        phone.toMatch(0);
        kickOffThroughTheCanvas();
        // The goals go straight into homeScore after kickoff; clockTo(49, 6) then needs the result
        // to be a home win, and the last fire leads to screen 6, the high-score table.
        phone.game.homeScore = goals;
        clockTo(49, 6);
        phone.press(Phone.FIRE);
        phone.paintUntil(6);
    }

    @Test
    public void streetGridKeepsTheArrowInItsCellsAndLoadsTheChosenStreet() throws Exception {
        phone = Phone.start().toMainMenu();
        phone.press(Phone.FIRE);
        phone.paintUntil(242);
        // The cells run from 0 to 5 and the arrow stops at the edges: up and left stay at 0, right
        // stops at 5, and down from 5 stays. Up from 5 lands on 2 and down returns to 5, so a row
        // holds three cells.
        int[] keys = {Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.UP, Phone.DOWN, Phone.LEFT};
        int[] cells = {0, 0, 1, 2, 3, 4, 5, 5, 5, 2, 5, 4};
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            assertEquals("key " + i, cells[i], Phone.get(phone.menu, "selectedStreet"));
        }
        // This is the arrow's pixel position for cell 4, the last cell reached.
        assertEquals(87, phone.menu.arrowX);
        assertEquals(91, phone.menu.arrowY);
        // Soft right leaves the grid for the main menu, screen 9.
        phone.press(Phone.SOFT_RIGHT);
        phone.paintUntil(9);

        // Street 4 sets its own grass texture, variant, kit and dive image, and the kickoff banner
        // is up once the match loads.
        phone.toMatch(4);
        assertEquals(4, phone.game.teamIndex);
        assertEquals("trawaBlack.png", phone.game.grassTexture);
        assertEquals(1, phone.game.grassVariant);
        assertEquals(1, Phone.get(phone.game, "playerKit"));
        assertEquals("b3f.png", phone.game.diveImageName);
        assertEquals(Boolean.TRUE, Phone.get(phone.game, "inKickoff"));

        // the street's spots run through their timing track: 100 ms of a 1 px frame, 100 ms of a 2 px one
        phone.press(Phone.SOFT_RIGHT);
        ByteArrayOutputStream sprite = new ByteArrayOutputStream();
        sprite.write(new byte[] {2, 0, 0, 1, 1, 0, 0, 2, 1, 2, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 8});
        for (int i = 0; i < 8; i++) {
            sprite.write(new byte[] {2, 0, 0, 100, 1, 0, 100});
        }
        // The sprite data is written byte for byte and followed by the image read from /x.png; the
        // result then replaces the pitch's spot sprite.
        sprite.write(ResourceReader.readResource("/x.png"));
        BoardView pitch = phone.game.pitch;
        pitch.spotSprite = new AnimatedSprite(new DataInputStream(new ByteArrayInputStream(sprite.toByteArray())));
        pitch.setCamera(0, 400);
        Graphics graphics = Image.createImage(176, 208).getGraphics();
        // This is indexed by the clip width that each paint leaves on the graphics, so any width
        // above 2 would throw out of bounds.
        boolean[] widths = new boolean[3];
        long start = System.currentTimeMillis();
        // 400 ms covers two full 200 ms cycles of the track, so both frame widths must be seen.
        while (System.currentTimeMillis() - start < 400) {
            pitch.paintSprites(graphics);
            widths[graphics.getClipWidth()] = true;
        }
        assertTrue(widths[1] && widths[2]);
    }

    @Test
    public void fireEndsTheKickoffBannerAndStartsPlayAndTheClock() throws Exception {
        phone = Phone.start().toMainMenu().toMatch(0);
        // After 200 ms of painting with no keys, the match is still waiting in state 0 with the
        // clock at 00:00.
        phone.paintFor(200);
        assertEquals(0, phone.game.match.state);
        assertEquals("00:00", Phone.get(phone.game, "clockText"));
        kickOffThroughTheCanvas();
        long start = System.currentTimeMillis();
        // The clock text must change within 2 s of the kickoff.
        while ("00:00".equals(Phone.get(phone.game, "clockText"))) {
            assertTrue(System.currentTimeMillis() - start < 2000);
            phone.paint();
        }
    }

    @Test
    public void directionsMoveThePlayerAndADoubleTapSprints() throws Exception {
        pausedMatch();
        Match match = kickedOff();
        Unit player = match.playerRacers[4];
        int x = player.screenX;
        // With the first flag alone the player moves to a smaller x and shows frame 0; step is the
        // distance of one walking frame.
        match.updateFrame(true, false, false, false, false, true);
        assertEquals(0, player.frame);
        int step = x - player.screenX;
        assertTrue(step > 0);
        assertFalse(match.tapped);
        // A frame without keys between two presses of the same direction makes the second press a
        // double tap: tapped is set and the step grows.
        match.updateFrame(false, false, false, false, false, true);
        x = player.screenX;
        match.updateFrame(true, false, false, false, false, true);
        assertTrue(match.tapped);
        assertTrue(x - player.screenX > step);
        // Seven frames without keys end the sprint.
        frames(match, 7, false);
        assertFalse(match.tapped);
        int y = player.screenY;
        // The fourth flag moves the player to a larger y and shows frame 7.
        match.updateFrame(false, false, false, true, false, true);
        assertEquals(7, player.frame);
        assertTrue(player.screenY > y);
    }

    @Test
    public void fireWhileRunningPassesToATeamMateStandingInTheFacing() throws Exception {
        pausedMatch();
        Match match = kickedOff();
        Unit holder = match.playerRacers[4];
        Unit mate = match.playerRacers[6];
        // The AI racers go to x 500 px and every home racer except 4 goes to x 40 px, so only the
        // holder is near the ball.
        for (int i = 0; i < match.racerCount; i++) {
            match.aiRacers[i].screenX = 500 << 8;
            if (i != 4) {
                match.playerRacers[i].screenX = 40 << 8;
            }
        }
        ball(match, 270, 300, null);
        // The holder stands 6 px above the ball, and up to ten frames are given for him to take
        // it.
        holder.screenX = 270 << 8;
        holder.screenY = 294 << 8;
        for (int i = 0; i < 10 && match.focusRacer != holder; i++) {
            frames(match, 1, false);
        }
        assertTrue(holder.active);
        // The mate stands 20 px to the right of the holder and 90 px below him, in the direction
        // the next frames face.
        mate.screenX = holder.screenX + (20 << 8);
        mate.screenY = holder.screenY + (90 << 8);
        // Four frames with the fourth flag turn the holder toward a larger y, and fire on the
        // fifth frame releases the ball.
        for (int i = 0; i < 4; i++) {
            match.updateFrame(false, false, false, true, false, true);
        }
        match.updateFrame(false, false, false, true, true, true);
        assertFalse(holder.active);
        assertEquals(-1, match.focusSlot);
        // Both velocities are positive, so the ball heads right and down, toward the mate.
        assertTrue(match.velocityX > 0);
        assertTrue(match.velocityY > 0);
        for (int i = 0; i < 40 && match.focusRacer != mate; i++) {
            frames(match, 1, false);
        }
        assertSame(mate, match.focusRacer);
        // focusSlot holds the receiver's index in playerRacers.
        assertEquals(6, match.focusSlot);
    }

    @Test
    public void playersHoldTheirPlaceInsideTheirZoneAndFollowBackBeyondIt() throws Exception {
        pausedMatch();
        Match match = kickedOff();
        // Every racer is stopped before the placement, so any movement seen later comes from the
        // four frames that follow.
        for (int i = 0; i < match.racerCount; i++) {
            match.playerRacers[i].stop();
            match.aiRacers[i].stop();
        }
        Unit player = match.playerRacers[2];
        Unit nearer = match.playerRacers[3];
        player.screenX = player.originX;
        player.screenY = player.originY;
        // The team mate stands 120 px to the right of racer 2's origin with the ball 25 px below
        // him, which makes him the nearer one.
        nearer.screenX = player.originX + (120 << 8);
        nearer.screenY = player.originY;
        ball(match, nearer.screenX >> 8, (nearer.screenY >> 8) + 25, null);
        frames(match, 4, false);
        // Racer 2 keeps to its origin: it is not engaged, its state is 0 and its x is unchanged.
        assertFalse(player.engaged);
        assertEquals(0, player.state);
        assertEquals(player.originX, player.screenX);

        Unit keeper = match.aiRacers[0];
        // The AI keeper starts 40 px left of its origin; after four frames with the ball at (270,
        // 360) it is in state 2 and has moved back toward its origin.
        keeper.screenX = keeper.originX - (40 << 8);
        ball(match, 270, 360, null);
        frames(match, 4, false);
        assertEquals(2, keeper.state);
        assertTrue(keeper.screenX > keeper.originX - (40 << 8));
    }

    @Test
    public void goalsCountAndTheSideThatConcededKicksOff() throws Exception {
        pausedMatch();
        Match match = kickedOff();
        // The AI keeper is moved aside to x 40 px, so the ball at y 722 counts as a goal at once.
        match.aiRacers[0].screenX = 40 << 8;
        ball(match, 270, 722, null);
        frames(match, 1, false);
        assertEquals(26, match.state);
        assertEquals(1, phone.game.homeScore);
        // The goal sets flashType to 0, and state 26 holds for as long as the flash lasts; the
        // test ends the flash by setting 15.
        assertEquals(0, phone.game.flashType);
        frames(match, 5, false);
        assertEquals(26, match.state);
        phone.game.flashType = 15;
        frames(match, 5, false);
        // After the flash, the side that conceded kicks off: state 1 with AI racer 4 active, and
        // 15 frames later play runs in state 2 without any key.
        assertEquals(1, match.state);
        assertTrue(match.aiRacers[4].active);
        frames(match, 15, false);
        assertEquals(2, match.state);

        match = kickedOff();
        match.playerRacers[0].screenX = 40 << 8;
        // A ball at y -2 past the moved home keeper scores for the away side, and the home kickoff
        // then waits in state 0 until a frame with fire.
        ball(match, 300, -2, null);
        frames(match, 1, false);
        assertEquals(1, phone.game.awayScore);
        phone.game.flashType = 15;
        frames(match, 30, false);
        assertEquals(0, match.state);
        assertTrue(match.playerRacers[4].active);
        frames(match, 1, true);
        assertEquals(2, match.state);

        match = kickedOff();
        match.aiRacers[0].screenX = 40 << 8;
        // At x 231 the ball crosses y 722 without a goal: play stays in state 2 and the earlier
        // home goal is still the only one.
        ball(match, 231, 722, null);
        frames(match, 1, false);
        assertEquals(2, match.state);
        assertEquals(1, phone.game.homeScore);
    }

    @Test
    public void ballsOutOfPlayGiveCornersGoalKicksAndThrowIns() throws Exception {
        pausedMatch();
        // x, y, last touch by the home team (true) or the phone's team, the set piece that follows
        int[][] cases = {{100, 722, 0, 3}, {450, 722, 0, 4}, {100, 722, 1, 14}, {450, -2, 1, 6},
            {100, -2, 0, 13}, {-2, 300, 1, 8}, {-2, 300, 0, 7}, {542, 300, 0, 9}};
        // Each case starts from a fresh kickedOff match, and the last touch alone can change the
        // outcome: (100, 722) gives 3 after an AI touch and 14 after a home touch.
        for (int i = 0; i < cases.length; i++) {
            Match match = kickedOff();
            ball(match, cases[i][0], cases[i][1], cases[i][2] == 1 ? match.playerRacers[3] : match.aiRacers[3]);
            frames(match, 3, false);
            assertEquals("case " + i, cases[i][3], match.state);
            assertTrue(match.game.clockStopped);
        }
        // The last case, (542, 300) last touched by the AI, gives the ball to home racer 1: it is
        // active and focusSlot is 1.
        Match match = phone.game.match;
        assertTrue(match.playerRacers[1].active);
        assertEquals(1, match.focusSlot);
    }

    @Test
    public void foulsGiveAFreeKickWithAWallAPenaltyOrTheRefereeFirst() throws Exception {
        pausedMatch();
        Match match = kickedOff();
        ball(match, 200, 560, null);
        // setState(3) on home racer 2 is repeated until it raises a foul, which sets pendingEvent
        // to 1.
        while (match.pendingEvent == 0) {
            match.playerRacers[2].setState(3);
        }
        assertEquals(1, match.pendingEvent);
        int event = match.pendingEvent;
        // the referee comes first now and then: ask again until he does
        for (int i = 0; i < 1000 && !new Integer(22).equals(Phone.get(match, "nextState")); i++) {
            // checkBoundaryEvent turns the pending foul at (200, 560) into state 26, with
            // nextState set either to 11, straight to the free kick, or to 22, the referee first.
            assertEquals(Boolean.FALSE, invoke(match, "checkBoundaryEvent", null, null));
            assertEquals(26, match.state);
            int next = ((Integer) Phone.get(match, "nextState")).intValue();
            assertTrue(next == 11 || next == 22);
        }
        assertEquals(1, phone.game.flashType);
        phone.game.flashType = 15;
        frames(match, 1, false);
        assertEquals(22, match.state);
        // 200 frames let the referee phase end in state 11. The taker, home racer 1, stands within
        // 10 px of the ball in x, and AI racers 2 and 3 stand beyond the ball in y as the wall.
        frames(match, 200, false);
        assertEquals(11, match.state);
        Unit taker = match.playerRacers[1];
        assertTrue(Math.abs(match.cameraX - taker.screenX) < 10 << 8);
        assertTrue(match.aiRacers[2].screenY > match.cameraY);
        assertTrue(match.aiRacers[3].screenY > match.cameraY);
        // Fire held for three frames and then released takes the kick, which returns to state 2
        // with the ball moving.
        frames(match, 3, true);
        frames(match, 1, false);
        assertEquals(2, match.state);
        assertTrue(match.velocityY != 0 || match.velocityX != 0);

        match = kickedOff();
        ball(match, 250, 650, null);
        // The same foul event at (250, 650) leads to state 19, the penalty, with flashType 2; five
        // frames of fire and a release shoot the ball toward a larger y.
        match.pendingEvent = event;
        invoke(match, "checkBoundaryEvent", null, null);
        assertEquals(new Integer(19), Phone.get(match, "nextState"));
        assertEquals(2, phone.game.flashType);
        phone.game.flashType = 15;
        frames(match, 1, false);
        assertEquals(19, match.state);
        frames(match, 5, true);
        frames(match, 1, false);
        assertEquals(2, match.state);
        assertTrue(match.velocityY > 0);
    }

    @Test
    public void keepersHoldTheBallUntilTheyThrowIt() throws Exception {
        pausedMatch();
        Match match = kickedOff();
        Unit keeper = match.aiRacers[0];
        // A ball 4 px right of the AI keeper and 4 px above him is caught within ten frames: state
        // 14, the keeper holds the ball and the clock stops.
        ball(match, (keeper.screenX >> 8) + 4, (keeper.screenY >> 8) - 4, null);
        for (int i = 0; i < 10 && match.state == 2; i++) {
            frames(match, 1, false);
        }
        assertEquals(14, match.state);
        assertSame(keeper, match.focusRacer);
        assertTrue(phone.game.clockStopped);
        // The AI keeper holds the ball for at least 40 frames and throws it within 100 more,
        // leaving no home slot in focus.
        frames(match, 40, false);
        assertEquals(14, match.state);
        for (int i = 0; i < 100 && match.state == 14; i++) {
            frames(match, 1, false);
        }
        assertEquals(2, match.state);
        assertEquals(-1, match.focusSlot);

        match = kickedOff();
        keeper = match.playerRacers[0];
        // The home keeper catches the ball into state 13 and waits through 100 frames until fire
        // is held and released; the throw leaves him inactive and sends the ball toward a larger
        // y.
        ball(match, (keeper.screenX >> 8) + 4, (keeper.screenY >> 8) + 4, null);
        for (int i = 0; i < 10 && match.state == 2; i++) {
            frames(match, 1, false);
        }
        assertEquals(13, match.state);
        frames(match, 100, false);
        assertEquals(13, match.state);
        frames(match, 4, true);
        frames(match, 1, false);
        assertEquals(2, match.state);
        assertFalse(keeper.active);
        assertTrue(match.velocityY > 0);
    }

    @Test
    public void theClockStopsAtHalfTimeAndFireStartsTheSecondHalf() throws Exception {
        phone = Phone.start().toMainMenu().toMatch(0);
        kickOffThroughTheCanvas();
        Match first = phone.game.match;
        // Half time at 25:00 is phase 10 and sets extraTime, and the seconds stay at 0 while the
        // canvas paints for 300 ms.
        clockTo(24, 10);
        assertTrue(phone.game.extraTime);
        phone.paintFor(300);
        assertEquals(new Integer(0), Phone.get(phone.game, "seconds"));
        // Fire starts the second half with a new Match in state 0, which needs its own kickoff; a
        // 0:0 result at 50:00 then ends in phase 9.
        phone.press(Phone.FIRE);
        assertEquals(1, phone.game.state);
        assertNotSame(first, phone.game.match);
        assertEquals(0, phone.game.match.state);
        kickOffThroughTheCanvas();
        clockTo(49, 9);
    }

    @Test
    public void aWinScoresItsPointsAndADrawOrLossNone() throws Exception {
        phone = Phone.start().toMainMenu().toMatch(0);
        kickOffThroughTheCanvas();
        phone.game.homeScore = 3;
        phone.game.awayScore = 2;
        // A 3:2 home win ends in phase 6 with 5750 bonus points, and fire opens the table screen
        // with name entry for that score.
        clockTo(49, 6);
        assertEquals(5750, phone.game.bonusPoints);
        phone.press(Phone.FIRE);
        phone.paintUntil(6);
        assertEquals(Boolean.TRUE, Phone.get(phone.menu, "showingEntry"));
        assertEquals(5750, Phone.get(phone.menu, "score"));
        phone.stop();

        phone = Phone.start().toMainMenu().toMatch(0);
        kickOffThroughTheCanvas();
        phone.game.homeScore = 1;
        phone.game.awayScore = 1;
        // A 1:1 draw ends in phase 9 with no points, and fire returns to the main menu.
        clockTo(49, 9);
        assertEquals(0, phone.game.bonusPoints);
        phone.press(Phone.FIRE);
        phone.paintUntil(9);

        // a win whose points do not reach the table shows it without name entry, and back leaves
        RecordTable table = new RecordTable("hs", 10);
        // Ten scores of 9000 fill the ten-row hs table, so a 1:0 win cannot enter it.
        for (int i = 0; i < 10; i++) {
            table.insertScore("TOP", 9000);
        }
        winIntoTheTable(1);
        assertEquals(Boolean.FALSE, Phone.get(phone.menu, "showingEntry"));
        phone.press(Phone.SOFT_RIGHT);
        phone.paintUntil(9);
    }

    @Test
    public void nameEntryWalksTheCharactersAndStoresTheScoreInRankOrder() throws Exception {
        phone = Phone.start().toMainMenu();
        RecordTable table = new RecordTable("hs", 10);
        // Two higher scores are stored first, so a 2:0 win, worth 6000 here, lands on row 2.
        table.insertScore("TOP", 9000);
        table.insertScore("NEXT", 7000);
        winIntoTheTable(2);
        assertEquals(2, Phone.get(phone.menu, "selectedRow"));

        StringBuffer walk = new StringBuffer();
        // Each down press moves the first character on by one step; 42 presses pass through all 42
        // characters and come back to A.
        for (int i = 0; i < 42; i++) {
            phone.press(Phone.DOWN);
            walk.append(MenuScreen.nameChars[0]);
        }
        assertEquals("BCDEFGHIJKLMNÑOPQRSTUVWXYZ0123456789.-!? A", walk.toString());
        // Up steps backward: from A to the space, then to '?'.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals('?', MenuScreen.nameChars[0]);
        // Right moves to the second slot, down turns its A into B, left comes back to the first
        // slot, and up turns '?' into '!'; the other slots stay A, six slots in all.
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        phone.press(Phone.UP);
        assertEquals("!BAAAA", String.valueOf(MenuScreen.nameChars));
        phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get(phone.menu, "showingEntry"));
        phone.press(Phone.SOFT_RIGHT);
        phone.paintUntil(9);
        phone.stop();

        // A new phone on the same record store reads the saved table, where the entry sits between
        // 7000 and the first default name, ACE, at 100.
        phone = new Phone(phone.store(), "");
        table = new RecordTable("hs", 10);
        String[] names = {"TOP", "NEXT", "!BAAAA", "ACE"};
        int[] scores = {9000, 7000, 6000, 100};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], table.getName(i));
            assertEquals(scores[i], table.getScore(i));
        }
    }

    @Test
    public void pauseResumesOrQuitsAndHelpReturnsToPlay() throws Exception {
        phone = Phone.start().toMainMenu().toMatch(0);
        kickOffThroughTheCanvas();
        // Soft right during play opens the pause screen (8), and the clock text stays frozen for
        // 300 ms; fire resumes play.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, phone.menu.screenState);
        Object clock = Phone.get(phone.game, "clockText");
        phone.paintFor(300);
        assertEquals(clock, Phone.get(phone.game, "clockText"));
        phone.press(Phone.FIRE);
        assertEquals(1, phone.game.state);
        assertFalse(phone.game.clockStopped);

        // Soft left opens help (screen 3) with the canvas out of play, and down then soft right go
        // straight back to play.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(2, phone.game.state);
        assertEquals(3, phone.menu.screenState);
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, phone.game.state);

        // hideNotify pauses the game as soft right does; right then fire choose to quit, which
        // returns to the main menu and drops the match.
        phone.game.hideNotify();
        assertEquals(2, phone.game.state);
        assertEquals(8, phone.menu.screenState);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.paintUntil(9);
        assertEquals(null, phone.game.match);
    }

    @Test
    public void cheatKeysEndTheMatchOnlyWhenTheSuiteAllowsThem() throws Exception {
        // With CHEATS: true in the .jad, '*' ends the match as a 10-goal home win in phase 6 and
        // '#' ends it as a 10-goal away win in phase 9.
        phone = new Phone(null, "CHEATS: true\n").toMainMenu().toMatch(0);
        kickOffThroughTheCanvas();
        phone.press('*');
        phone.paintFor(300);
        assertEquals(20, phone.game.state);
        assertEquals(6, Phone.get(phone.game, "phase"));
        assertEquals(10, phone.game.homeScore);
        // Fire opens the table, and a second fire stores the name before soft right leaves it.
        phone.press(Phone.FIRE);
        phone.paintUntil(6);
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_RIGHT);
        phone.paintUntil(9);
        phone.toMatch(0);
        kickOffThroughTheCanvas();
        phone.press('#');
        phone.paintFor(300);
        assertEquals(9, Phone.get(phone.game, "phase"));
        assertEquals(10, phone.game.awayScore);
        phone.stop();

        // Without the property both keys are ignored: play continues in state 1 and neither score
        // changes.
        phone = Phone.start().toMainMenu().toMatch(0);
        kickOffThroughTheCanvas();
        phone.press('*');
        phone.press('#');
        phone.paintFor(300);
        assertEquals(1, phone.game.state);
        assertEquals(0, phone.game.homeScore);
        assertEquals(0, phone.game.awayScore);
    }
}
