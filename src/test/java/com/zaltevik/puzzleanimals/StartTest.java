/*
 * Provides the launch helpers that GameTest imports statically, and tests the first start. launch
 * builds MainActivity through Robolectric's setup. start then fires every registered
 * surface-holder callback with a 470x320 size and idles the main looper, which lets PuzzleSurface
 * lay out its pieces and start its draw thread. field reads private fields by reflection. The
 * tests check the layout, the loaded sounds, the running thread and one drawn frame, and that a
 * destroyed and recreated surface draws with a new thread.
 */
package com.zaltevik.puzzleanimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** Starts the app as Android does: MainActivity, then the surface holder's callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * The surface size given to surfaceChanged. WIDTH / 5 = 94 is the board column's right edge
     * that the tests use.
     */
    static final int WIDTH = 470;
    static final int HEIGHT = 320;

    /** Creates MainActivity and fires the holder's callbacks as a device does. */
    static PuzzleSurface start(MainActivity activity) {
        PuzzleSurface surface = activity.findViewById(R.id.puzzleSurfaceView);
        SurfaceHolder holder = surface.getHolder();
        // Each callback gets surfaceCreated and then surfaceChanged, in the order a device sends
        // them.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, WIDTH, HEIGHT);
        }
        // Runs work posted during the callbacks, so the surface is ready when it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return surface;
    }

    static MainActivity launch() {
        // setup takes the activity through create, start and resume until it is visible, so its
        // views exist when start looks them up.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so an inherited field is not
        // found; setAccessible allows reading private fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    public void startShowsThePuzzleAndDrawsFrames() throws Exception {
        MainActivity activity = launch();
        PuzzleSurface surface = start(activity);

        ImageView background = activity.findViewById(R.id.imageViewBackground);
        assertEquals(R.drawable.background0, shadowOf(background.getDrawable()).getCreatedFromResId());
        View settings = activity.findViewById(R.id.btnSettings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(WIDTH, settings.getRight());
        assertEquals(0, settings.getTop());
        // The settings button sits at the top right corner and is 47 px wide, so its right edge is
        // at WIDTH = 470.
        assertEquals(47, settings.getWidth());

        BitmapDrawable[] pieces = field(surface, "pieceDrawables");
        BitmapDrawable[] silhouettes = field(surface, "placedDrawables");
        // The settings button's 47x47 square. No silhouette may overlap it, so a piece is never
        // dropped under the button.
        Rect corner = new Rect(WIDTH - 47, 0, WIDTH, 47);
        assertEquals(4, pieces.length);
        for (int i = 0; i < 4; i++) {
            Rect piece = pieces[i].getBounds();
            Rect silhouette = silhouettes[i].getBounds();
            // Pieces must lie in the left column, between 0 and 94; silhouettes lie from 94 to
            // 470; all within the 320 px height.
            assertTrue(piece.left >= 0 && piece.right <= WIDTH / 5 && piece.bottom <= HEIGHT);
            assertTrue(silhouette.left >= WIDTH / 5 && silhouette.right <= WIDTH && silhouette.bottom <= HEIGHT);
            assertTrue(!Rect.intersects(silhouette, corner));
        }

        // Each sound id kept by the surface must be above zero.
        assertTrue(surface.successSound > 0 && surface.rightPositionSound > 0 && surface.wrongPositionSound > 0);
        // join(100) waits up to 100 ms. The thread must still be alive after that, so its loop
        // keeps running rather than ending after one frame.
        surface.getThread().join(100);
        assertTrue(surface.getThread().isAlive());

        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // Draws one frame straight into an offscreen bitmap, so its pixels can be read without
        // going through the thread.
        surface.drawFrame(new Canvas(frame));
        Rect piece = pieces[0].getBounds();
        Rect silhouette = silhouettes[0].getBounds();
        int pieceColour = frame.getPixel(piece.centerX(), piece.centerY());
        int silhouetteColour = frame.getPixel(silhouette.centerX(), silhouette.centerY());
        // The top 8 bits are alpha: 0xFF means both centres are drawn opaque. The assert below
        // checks that the piece and its silhouette are drawn in different colours.
        assertEquals(0xFF, pieceColour >>> 24);
        assertEquals(0xFF, silhouetteColour >>> 24);
        assertNotEquals(pieceColour, silhouetteColour);
    }

    @Test
    public void aRecreatedSurfaceDrawsWithANewThread() throws Exception {
        PuzzleSurface surface = start(launch());
        PuzzleDrawThread first = surface.getThread();
        surface.surfaceDestroyed(surface.getHolder());
        // The assert expects the old thread to have ended by the time surfaceDestroyed returns.
        assertFalse(first.isAlive());

        surface.surfaceCreated(surface.getHolder());
        // A new thread object is needed, since Java never starts a Thread a second time.
        assertNotSame(first, surface.getThread());
        surface.getThread().join(100);
        assertTrue(surface.getThread().isAlive());
    }
}
