package com.elsalor.aventura;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does for the game what Android does on a landscape phone. It starts MainActivity,
 * runs its renderer through the Device stand-in, plays the words of the system property "play"
 * (KEY:S holds a key for S seconds, tap:X,Y touches at fractions of the screen, back, wait:S),
 * prints what the game shows after each, writes the screen to target/screen.png and pauses the
 * activity as Android does when the player leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    static final String[] MODES = {"TITLE", "PLAY", "PAUSE", "WIN"};

    @Test public void play() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Device device = new Device(controller.get());
        device.run(0.2);
        show("start", controller.get().game);
        for (String word : System.getProperty("play", "").trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            String[] p = word.split(":");
            if (p[0].equals("tap")) {
                String[] xy = p[1].split(",");
                device.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            } else if (p[0].equals("back")) device.key(KeyEvent.KEYCODE_BACK, 0);
            else if (p[0].equals("wait")) device.run(Double.parseDouble(p[1]));
            else device.key(KeyEvent.keyCodeFromString("KEYCODE_" + p[0]), Double.parseDouble(p[1]));
            show(word, controller.get().game);
        }
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            device.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause();
        show("pausa", controller.get().game);
        System.out.println("pantalla: target/screen.png");
    }

    static void show(String word, Game game) {
        synchronized (game) {
            System.out.printf("%-14s %-5s  estrellas %d/12  amigos %d/3  pos %.1f %.1f %.1f%s%n", word, MODES[game.mode],
                    game.starCount(), game.friendCount(), game.x, game.y, game.z,
                    game.messageTime > 0 ? "  «" + game.message + "»" : "");
        }
    }
}
