/*
 * Draws the 2D layer over the scene on every frame and turns touches into inputs and mode changes
 * on the shared Game. Both onDraw and onTouchEvent hold the Game's lock while they read or write
 * it, so their work never interleaves with other code that locks it. onDraw also plays the sound
 * event and does the save that a game step left pending. In PLAY, a touch on the left half anchors
 * a virtual stick and one on the right half presses jump. In any other mode a touch starts,
 * resumes or restarts play.
 */
package com.elsalor.aventura;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** Capa 2D sobre la escena: contadores, mensaje, mandos táctiles, pausa, victoria y sonido. */
final class Hud extends View {
    /**
     * The activity owns sound, saving and the mute flag. The game is the state shared with the
     * renderer, and every access to it here is under its lock.
     */
    final MainActivity activity; final Game game;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both rectangles are updated in place rather than allocated: soundButton on each resize, and
     * plate before each text plate is drawn.
     */
    final RectF soundButton = new RectF(), plate = new RectF();
    // Pointer ids of the steering and jump fingers, -1 when none is down.
    int stickId = -1, jumpId = -1;
    /**
     * Where the stick finger first came down (the stick's centre) and where the knob is drawn, in
     * view pixels.
     */
    float stickX, stickY, fingerX, fingerY;

    Hud(MainActivity activity, Game game) { super(activity); this.activity = activity; this.game = game; }

    /**
     * The stick radius is 14% of the height, 50.4 px on a 360 px tall view, and it also scales
     * finger offsets into moveX and moveZ.
     */
    float radius() { return getHeight() * .14f; }

    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // The button is anchored to the top-right corner in units of the height, so on a 640×360
        // view it spans x 474.4 to 625.6 and y 14.4 to 54.
        soundButton.set(w - h * .46f, h * .04f, w - h * .04f, h * .15f);
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight(), size = h * .055f;
        synchronized (game) {
            // Sound and saving run here, on the UI thread, for what the renderer's step left.
            if (game.event != 0) { activity.sound(game.event); game.event = 0; }
            if (game.dirty) activity.save();
            if (game.mode == Game.PLAY) {
                plate(c, counts(), w / 2, h * .11f, size);
                if (game.messageTime > 0) plate(c, game.message, w / 2, h * .26f, size);
                boolean held = stickId >= 0;
                // With no stick finger down, the stick rests at (0.26h, 0.72h); while held, it
                // sits where that finger first touched.
                float bx = held ? stickX : h * .26f, by = held ? stickY : h * .72f;
                paint.setColor(0x66FFFFFF); c.drawCircle(bx, by, radius(), paint);
                paint.setColor(0xEEFFFFFF); c.drawCircle(held ? fingerX : bx, held ? fingerY : by, radius() * .45f, paint);
                paint.setColor(jumpId >= 0 ? 0xFFC46A00 : 0xFFFF9F1C); c.drawCircle(w - h * .24f, h * .72f, h * .13f, paint);
                text(c, "Saltar", w - h * .24f, h * .72f + size * .35f, size, 0xFF3A2300);
            } else {
                // Every mode but PLAY dims the scene and shows a title and a tap prompt, and only
                // WIN adds the counts.
                c.drawColor(0x77000000);
                String title = game.mode == Game.TITLE ? "La aventura de Nubi" : game.mode == Game.PAUSE ? "Pausa" : "¡Lo lograste!";
                text(c, title, w / 2, h * .4f, size * 2, 0xFFFFFFFF);
                if (game.mode == Game.WIN)
                    text(c, counts(), w / 2, h * .55f, size, 0xFFFFE08A);
                text(c, game.mode == Game.TITLE ? "Toca para jugar" : game.mode == Game.PAUSE ? "Toca para seguir" : "Toca para jugar otra vez",
                        w / 2, h * .7f, size, 0xFFFFFFFF);
            }
            // The sound button is drawn in every mode, because touches on it are handled before
            // any mode check.
            paint.setColor(activity.muted ? 0xFF7A7A7A : 0xFF2E9E4F);
            c.drawRoundRect(soundButton, size * .3f, size * .3f, paint);
            text(c, activity.muted ? "Sonido: no" : "Sonido: sí", soundButton.centerX(), soundButton.centerY() + size * .35f, size * .9f, 0xFFFFFFFF);
        }
        // Draws again on the next frame, so the HUD keeps up with the renderer.
        invalidate();
    }

    /**
     * This reads like "Estrellas 3/12   Amigos 1/3", with the totals 12 and 3 fixed in the text.
     */
    String counts() { return "Estrellas " + game.starCount() + "/12   Amigos " + game.friendCount() + "/3"; }

    void text(Canvas c, String s, float x, float y, float size, int color) {
        // The text is centred on x and y is its baseline, so callers add 0.35·size to place a line
        // near a shape's centre.
        paint.setTextSize(size); paint.setTextAlign(Paint.Align.CENTER); paint.setColor(color); c.drawText(s, x, y, paint);
    }

    /** White text on a dark plate, centred on x. */
    void plate(Canvas c, String s, float x, float y, float size) {
        paint.setTextSize(size);
        // The half width is half the text plus half a size of padding. With size 20 and 100 px of
        // text, the plate runs from x−60 to x+60 and from y−22 to y+10.
        float half = paint.measureText(s) / 2 + size * .5f;
        plate.set(x - half, y - size * 1.1f, x + half, y + size * .5f);
        paint.setColor(0x99000000); c.drawRoundRect(plate, size * .3f, size * .3f, paint);
        text(c, s, x, y, size, 0xFFFFFFFF);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked(), index = e.getActionIndex(), id = e.getPointerId(index);
        float x = e.getX(index), y = e.getY(index);
        synchronized (game) {
            // The sound button is checked first and works in every mode. Next, a tap in TITLE,
            // PAUSE or WIN changes mode. Only in PLAY does the finger become the stick (left half)
            // or the jump (right half).
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                if (soundButton.contains(x, y)) { activity.muted = !activity.muted; activity.save(); }
                // A new game only when nothing was restored; otherwise play goes on with it.
                else if (game.mode == Game.TITLE) { if (game.stars == 0 && game.friends == 0) game.reset(); else game.mode = Game.PLAY; }
                else if (game.mode == Game.PAUSE) game.mode = Game.PLAY;
                else if (game.mode == Game.WIN) game.reset();
                else if (x < getWidth() / 2f) { stickId = id; stickX = fingerX = x; stickY = fingerY = y; }
                else { jumpId = id; game.jump = game.jumpHeld = true; }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // A MOVE event carries every pointer, so the stick finger is found by its id, and
                // other fingers moving do not steer.
                for (int p = 0; p < e.getPointerCount(); p++) if (e.getPointerId(p) == stickId) {
                    // Offset over the radius, capped at length 1; up on the screen is -Z.
                    float dx = (e.getX(p) - stickX) / radius(), dz = (e.getY(p) - stickY) / radius();
                    // Offsets inside the rim keep their size, and longer ones are scaled to length
                    // 1. A finger 72 px up on a 360 px view gives dz = −1.43, length 1.43 and
                    // moveZ = −1.
                    float length = Math.max(1, (float) Math.sqrt(dx * dx + dz * dz));
                    game.moveX = dx / length; game.moveZ = dz / length;
                    // The knob follows the clamped direction, so it never leaves the stick's rim.
                    fingerX = stickX + game.moveX * radius(); fingerY = stickY + game.moveZ * radius();
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
                // CANCEL ends the whole gesture, so it frees both fingers whatever pointer id it
                // carries.
                boolean all = action == MotionEvent.ACTION_CANCEL;
                if (id == stickId || all) { stickId = -1; game.moveX = game.moveZ = 0; }
                if (id == jumpId || all) { jumpId = -1; game.jumpHeld = false; }
            }
        }
        // Returning true claims the gesture, so Android keeps sending its later MOVE and UP events
        // here.
        return true;
    }

    /** Forgets the fingers, whose release may never arrive once paused; onPause has stopped the game. */
    void releaseTouches() { stickId = jumpId = -1; }
}
