package com.elsalor.aventura;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the phone's OpenGL ES device, GL thread and display, which Robolectric lacks: GL is
 * a GL10 that draws nothing and answers default values, and frame() does what the GL thread and the
 * display do, driving the activity's own renderer with it and drawing the window, so the HUD draws.
 */
final class Device {
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
    final MainActivity activity;
    final GLSurfaceView.Renderer renderer;
    final View window;
    final Bitmap screen;

    Device(MainActivity activity) throws ReflectiveOperationException {
        this.activity = activity;
        window = activity.getWindow().getDecorView();
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        renderer = (GLSurfaceView.Renderer) field.get(activity.surface);
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, window.getWidth(), window.getHeight());
        screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** One frame: the renderer, then the window, then the main looper. */
    void frame() {
        renderer.onDrawFrame(GL);
        window.draw(new Canvas(screen));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Frames about 60 times a second for the given seconds of real time. */
    void run(double seconds) throws InterruptedException { until(seconds, () -> false); }

    /** Frames about 60 times a second until done holds; false when it does not within the seconds. */
    boolean until(double seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            frame(); Thread.sleep(16);
        }
        return true;
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x * window.getWidth(), y * window.getHeight(), 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y); frame(); touch(MotionEvent.ACTION_UP, x, y); frame();
    }

    /** Holds the key for the given seconds, then lets it go. */
    void key(int code, double seconds) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        run(seconds);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frame();
    }
}
