/*
 * Runs MainActivity under Robolectric at a landscape 640 by 360 dp size, with Device driving the
 * activity's renderer and window. It checks the app end to end: restoring progress, the title tap,
 * stick, keys and jump button, leg posing, collecting and winning, pausing on back and on leaving,
 * and muting. Device.frame draws the window, which runs the HUD's onDraw, where sound events and
 * pending saves are handled. Several tests call start twice to relaunch the activity over the same
 * preferences.
 */
package com.elsalor.aventura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

/** The game's jobs, through MainActivity as Android starts it, with frames run as Play runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class MainActivityTest {
    /**
     * These are set by start, which may run more than once in a test, and each call replaces all
     * four.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Game game;
    Device device;

    /**
     * Tests write these preferences before start to seed saved progress and read them afterwards
     * to check what was saved.
     */
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("nubi_progress", 0); }

    void start() throws Exception {
        // setup takes the activity through create, start and resume and makes it visible, so the
        // views have their sizes when Device reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        game = activity.game;
        device = new Device(activity);
        // One frame runs so the renderer and HUD have each run once before a test acts.
        device.frame();
    }

    /**
     * Sends a single key event with no frames around it, whereas Device.key holds a key for a time
     * while running frames.
     */
    void key(int action, int code) { activity.dispatchKeyEvent(new KeyEvent(action, code)); }

    @Test public void startShowsTheTitleOverTheSurfaceWithSavedProgress() throws Exception {
        // Both stored values carry extra high bits (4096 and 8) that loading leaves out, as the
        // assertions show.
        prefs().edit().putInt("stars", 4096 | 5).putInt("friends", 8 | 2).commit();
        start();
        // The first child of the content view holds the GL surface first and the HUD second, so
        // the HUD draws over the scene.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof GLSurfaceView);
        assertSame(activity.hud, root.getChildAt(1));
        assertEquals(Game.TITLE, game.mode);
        assertEquals(5, game.stars);
        assertEquals(2, game.friends);
    }

    @Test public void rendererLoadsTheModelAndWalkingSwingsOnlyTheLowerCorners() throws Exception {
        start();
        CapybaraMesh.Part part = ((World) device.renderer).capibaraModel.model.parts.get(0);
        assertEquals(36, part.mesh.count);
        device.tap(.5f, .5f);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W);
        // Holding W until corner 0's z leaves its rest value shows that walking poses the mesh,
        // allowing up to 2 s of frames.
        assertTrue(device.until(2, () -> Math.abs(part.mesh.v.get(2) - part.rest[2]) > .01f));
        for (int i = 0; i < part.bones.length; i++) {
            // Corners below y 0.36 at rest have a bone. The others have none and keep their rest z
            // while walking.
            boolean lower = part.rest[i * 3 + 1] < .36f;
            assertEquals(lower, part.bones[i] != 0);
            if (!lower) assertEquals(part.rest[i * 3 + 2], part.mesh.v.get(i * 3 + 2), 0);
        }
    }

    @Test public void aTapOnTheTitleStartsANewGameOrGoesOnWithSavedProgress() throws Exception {
        start();
        device.tap(.5f, .5f);
        assertEquals(Game.PLAY, game.mode);
        assertEquals("¡Corre, salta y encuentra a tus amigos!", game.message);
        prefs().edit().putInt("stars", 3).commit();
        // After relaunching over saved stars, the tap goes on from them with no reset, so no
        // greeting shows.
        start();
        device.tap(.5f, .5f);
        assertEquals(Game.PLAY, game.mode);
        assertEquals(3, game.stars);
        assertEquals("", game.message);
    }

    @Test public void theStickAndTheKeysMoveTheCapybara() throws Exception {
        start();
        device.tap(.5f, .5f);
        device.touch(MotionEvent.ACTION_DOWN, .25f, .7f);
        // Half the stick's radius (0.14 of the height) up gives half the speed; farther is capped at 1.
        device.touch(MotionEvent.ACTION_MOVE, .25f, .63f);
        assertEquals(-.5f, game.moveZ, .01f);
        // From 0.7 to 0.5 is 0.2 / 0.14 = 1.43 radii, which is cut down to 1.
        device.touch(MotionEvent.ACTION_MOVE, .25f, .5f);
        assertEquals(-1, game.moveZ, 1e-6);
        assertTrue(device.until(2, () -> game.z < 9));
        // Lifting the stick finger zeroes movement at once, before any frame runs.
        device.touch(MotionEvent.ACTION_UP, .25f, .5f);
        assertEquals(0, game.moveZ, 0);
        device.key(KeyEvent.KEYCODE_DPAD_RIGHT, .3);
        assertTrue(game.x > .5f);
    }

    @Test public void theJumpButtonAndSpaceLiftItAndItLands() throws Exception {
        start();
        device.tap(.5f, .5f);
        // At x 0.85 the finger is on the right half, so it presses the jump button.
        device.touch(MotionEvent.ACTION_DOWN, .85f, .7f);
        assertTrue(device.until(1, () -> game.y > 1));
        device.touch(MotionEvent.ACTION_UP, .85f, .7f);
        assertFalse(game.jumpHeld);
        assertTrue(device.until(2, () -> game.grounded));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);
        assertTrue(device.until(1, () -> game.y > 1));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE);
        assertTrue(device.until(2, () -> game.grounded));
        assertEquals(0, game.y, 0);
    }

    @Test public void walkingOntoTheFirstStarCountsShowsPlaysAndSavesIt() throws Exception {
        start();
        device.tap(.5f, .5f);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        // Holding DPAD_UP reaches the first star within 3 s. The tone and the saved count come
        // from HUD frames that ran meanwhile.
        assertTrue(device.until(3, () -> game.starCount() == 1));
        assertEquals("¡Una estrella más!", game.message);
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(1, prefs().getInt("stars", 0));
    }

    @Test public void theLastStarWinsAndATapStartsAnew() throws Exception {
        prefs().edit().putInt("stars", 4094).putInt("friends", 7).commit();
        start();
        device.tap(.5f, .5f);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W);
        assertTrue(device.until(3, () -> game.mode == Game.WIN));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W);
        // A tap on the win screen resets to a new game, so the star count goes back to 0.
        device.tap(.5f, .5f);
        assertEquals(Game.PLAY, game.mode);
        assertEquals(0, game.starCount());
    }

    @Test public void backPausesATapResumesAndLeavingPausesAndSaves() throws Exception {
        start();
        device.tap(.5f, .5f);
        // Back pauses the game. A zero-second hold still sends both down and up and runs one
        // frame.
        device.key(KeyEvent.KEYCODE_BACK, 0);
        assertEquals(Game.PAUSE, game.mode);
        device.tap(.5f, .5f);
        assertEquals(Game.PLAY, game.mode);
        game.stars = 6;
        device.touch(MotionEvent.ACTION_DOWN, .25f, .7f);
        // Pausing the activity pauses the game and saves the stars set by hand, with no frame
        // needed.
        controller.pause();
        assertEquals(Game.PAUSE, game.mode);
        assertEquals(6, prefs().getInt("stars", 0));
        // The finger held when leaving steers no more after coming back.
        controller.resume();
        // This move has the same pointer id as the earlier down, but releaseTouches has forgotten
        // that finger, so the move steers nothing.
        device.touch(MotionEvent.ACTION_MOVE, .25f, .5f);
        assertEquals(0, game.moveZ, 0);
    }

    @Test public void theSoundButtonMutesAndTheSettingComesBack() throws Exception {
        start();
        // At this size the point falls inside the HUD's top-right sound button, and the tap mutes
        // without leaving the title.
        device.tap(.95f, .1f);
        assertTrue(activity.muted);
        assertEquals(Game.TITLE, game.mode);
        start();
        assertTrue(activity.muted);
        device.tap(.5f, .5f);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W);
        assertTrue(device.until(3, () -> game.starCount() == 1));
        // An extra frame lets the HUD handle the star's sound event, and since sound is muted, no
        // tone plays.
        device.frame();
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }
}
