/*
 * Hosts the game: a GLSurfaceView whose renderer is a World built on the shared Game, with a Hud
 * on the same Game layered over it. Stars, friends and the mute flag are read from preferences at
 * creation and written back on each pause. Lifecycle, back-button and key handlers change the Game
 * only while holding its monitor, because GLSurfaceView renderers run on their own GL thread.
 */
package com.elsalor.aventura;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public final class MainActivity extends Activity {
    /**
     * One Game shared by the renderer, the HUD and input handling; it is also the lock for every
     * change made in this class.
     */
    final Game game = new Game();
    GLSurfaceView surface;
    Hud hud;
    SharedPreferences prefs;
    ToneGenerator tone;
    boolean muted = false;

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();

        // Progress is restored before the renderer and HUD exist; missing keys give 0 stars, 0
        // friends and sound on.
        prefs = getSharedPreferences("nubi_progress", MODE_PRIVATE);
        game.restore(prefs.getInt("stars", 0), prefs.getInt("friends", 0));
        muted = prefs.getBoolean("muted", false);
        // Creating a ToneGenerator can throw; tone then stays null and sound() does nothing. 35 is
        // on the generator's 0–100 volume scale.
        try { tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 35); }
        catch (RuntimeException ignored) { }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        FrameLayout root = new FrameLayout(this);
        surface = new GLSurfaceView(this);
        surface.setPreserveEGLContextOnPause(true);
        surface.setRenderer(new World(game, getAssets()));
        hud = new Hud(this, game);
        // Views added later draw on top, so the Hud overlays the 3D surface.
        root.addView(surface);
        root.addView(hud);
        setContentView(root);
    }

    void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // The bars can come back while focus is elsewhere, so immersive mode is applied again
        // whenever focus returns.
        if (focus) immersive();
    }

    void save() {
        // apply() writes asynchronously; clearing game.dirty then marks the current progress as
        // saved.
        prefs.edit().putInt("stars", game.stars)
             .putInt("friends", game.friends)
             .putBoolean("muted", muted)
             .apply();
        game.dirty = false;
    }

    void sound(int kind) {
        if (muted || tone == null) return;
        // kind 1 is a 60 ms beep, kind 2 an ack tone and any other value BEEP2; every kind except
        // 1 lasts 150 ms.
        int code = kind == 1 ? ToneGenerator.TONE_PROP_BEEP :
                   kind == 2 ? ToneGenerator.TONE_PROP_ACK :
                               ToneGenerator.TONE_PROP_BEEP2;
        int duration = kind == 1 ? 60 : 150;
        tone.startTone(code, duration);
    }

    @Override protected void onPause() {
        // The mode change, stop and save happen as one step under the game lock, so other code
        // that locks game never sees them half done.
        synchronized (game) {
            // A game in PLAY is moved to PAUSE before saving, so it comes back paused.
            if (game.mode == Game.PLAY) game.mode = Game.PAUSE;
            game.stop();
            save();
        }
        if (hud != null) hud.releaseTouches();
        surface.onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (surface != null) surface.onResume();
    }

    @Override protected void onDestroy() {
        if (tone != null) tone.release();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        synchronized (game) {
            // Back only switches between PLAY and PAUSE; in any other mode it falls through to the
            // default, which finishes the activity.
            if (game.mode == Game.PLAY) { game.mode = Game.PAUSE; game.stop(); }
            else if (game.mode == Game.PAUSE) { game.mode = Game.PLAY; }
            else super.onBackPressed();
        }
    }

    // Arrow keys or WASD move, space jumps.
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // Each key sets its axis outright, so the latest event wins: releasing D while A is held
        // leaves moveX at 0. Handled keys return true and skip default dispatch.
        synchronized (game) {
            if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_A) { game.moveX = down ? -1 : 0; return true; }
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_D) { game.moveX = down ? 1 : 0; return true; }
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_W) { game.moveZ = down ? -1 : 0; return true; }
            if (key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_S) { game.moveZ = down ? 1 : 0; return true; }
            if (key == KeyEvent.KEYCODE_SPACE) {
                game.jumpHeld = down;
                // jumpHeld tracks the key state, but jump is raised only on the first down event,
                // so key auto-repeat cannot trigger it again.
                if (down && event.getRepeatCount() == 0) game.jump = true;
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
