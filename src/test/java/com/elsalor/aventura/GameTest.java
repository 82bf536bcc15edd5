/*
 * Drives Game directly, with no Android, using steps of 1/60 s from positions set by hand. It
 * checks collisions with blocks, jump height, early and late jump presses, which modes advance
 * time, and how collecting stars and friends leads to WIN.
 */
package com.elsalor.aventura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game's movement, jumping and collecting rules. */
public class GameTest {
    /**
     * Starts a Game already in PLAY at the given spot, skipping the title.
     */
    static Game at(float x, float y, float z) {
        Game g = new Game(); g.mode = Game.PLAY; g.x = x; g.y = y; g.z = z; return g;
    }

    /**
     * Runs seconds × 60 steps of 1/60 s each; for example, 0.2 s is 12 steps.
     */
    static void run(Game g, float seconds) { for (int i = 0; i < seconds * 60; i++) g.step(1 / 60f); }

    /**
     * Returns the highest y within one second after a jump whose button is held for three steps
     * and then either kept or let go.
     */
    static float peak(boolean held) {
        Game g = at(0, 0, 10); g.jump = g.jumpHeld = true;
        run(g, .05f); g.jumpHeld = held;
        float top = 0;
        for (int i = 0; i < 60; i++) { g.step(1 / 60f); top = Math.max(top, g.y); }
        return top;
    }

    @Test public void blocksStopOneAxisAndAreLandedOnOnlyFromAbove() {
        // Block 0 stands at x 8, z -6, 3 wide and 0.7 high: walking diagonally into its side slides along it.
        Game g = at(6, 0, -6); g.moveX = 1; g.moveZ = -1;
        run(g, .2f);
        assertTrue(g.x < 6.26f && g.z < -6.5f);
        assertEquals(0, g.y, 0);
        g = at(6.2f, 0, -6); g.moveX = .5f; g.jump = g.jumpHeld = true;
        // One step runs first so the jump has left the ground before the loop waits for landing.
        g.step(1 / 60f);
        while (!g.grounded) g.step(1 / 60f);
        // Landing on top sets y to exactly the block's height, with x inside the block's span from
        // 6.5 to 9.5.
        assertEquals(.7f, g.y, 0);
        assertTrue(g.x > 6.5f && g.x < 9.5f);
    }

    @Test public void jumpsAreCutShortAndForgiveEarlyPressesAndLateOnes() {
        assertTrue(peak(false) < peak(true) - .3f);
        // Pressed while falling, just before landing: it fires on landing.
        Game g = at(0, 2, 10); g.grounded = false;
        while (g.y > .25f) g.step(1 / 60f);
        g.jump = g.jumpHeld = true;
        run(g, .1f);
        // Both values are still positive 0.1 s later, so the early press launched a new jump on
        // landing.
        assertTrue(g.y > 0 && g.vy > 0);
        // Pressed just after walking off block 0's edge.
        g = at(9.5f, .7f, -6); g.moveX = 1;
        while (g.grounded) g.step(1 / 60f);
        // A late press needs only jump, not jumpHeld, to fire.
        g.jump = true;
        g.step(1 / 60f);
        assertTrue(g.vy > 5);
    }

    @Test public void pauseFreezesTimeWhileTitleAndWinOnlyAdvanceIt() {
        for (int mode : new int[] {Game.PAUSE, Game.TITLE, Game.WIN}) {
            Game g = at(0, 0, 10); g.mode = mode; g.moveX = 1;
            g.step(.1f);
            // PAUSE keeps time at 0, while TITLE and WIN add the step's 0.1 s. No mode moves x,
            // even with moveX at 1.
            assertEquals(mode == Game.PAUSE ? 0 : .1f, g.time, 1e-6);
            assertEquals(0, g.x, 0);
        }
    }

    @Test public void starsAndFriendsCountOnceAndAllOfThemWin() {
        Game g = at(0, 0, 7);
        g.step(1 / 60f);
        assertEquals(1, g.stars);
        assertEquals(2, g.event);
        g.event = 0;
        // A second step with event cleared shows that the same star is neither counted nor
        // signalled again.
        g.step(1 / 60f);
        assertEquals(0, g.event);
        // Friend 1 waits on top of block 2, at height 2.1.
        g = at(8, 0, -11);
        g.step(1 / 60f);
        // Standing under the friend at ground level does not collect it; it must be reached at its
        // own height.
        assertEquals(0, g.friends);
        g = at(8, 2.1f, -11);
        g.step(1 / 60f);
        assertEquals(2, g.friends);
        assertEquals("¡Encontraste a Coco!", g.message);
        // restore loads these saved values, and with them the single star picked up at z 7 is
        // enough for WIN. The win also plays sound event 4 and clears movement.
        g = at(0, 0, 7); g.restore(4094, 7); g.moveZ = -1;
        g.step(1 / 60f);
        assertEquals(Game.WIN, g.mode);
        assertEquals(4, g.event);
        assertEquals(0, g.moveZ, 0);
    }
}
