/*
 * Plays the started app in landscape through Robolectric. The launch and start helpers from
 * StartTest create MainActivity and fire the surface callbacks. touch, drag and place then send
 * MotionEvents to PuzzleSurface and read its private fields by reflection to find piece bounds and
 * drop targets. The tests cover winning a round, counting rounds in "general_pref", the buy and
 * settings dialogs with and without an app that opens the links, saving the auto-open set, the
 * background change, a missed drop flying back, and a touch on empty space. Preferences written in
 * a test are seen by later launches in the same test.
 */
package com.zaltevik.puzzleanimals;

import static com.zaltevik.puzzleanimals.StartTest.field;
import static com.zaltevik.puzzleanimals.StartTest.launch;
import static com.zaltevik.puzzleanimals.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.ui.BuyGameDialogFragment;
import app.ui.PuzzleBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The game played on the started app with touches and clicks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameTest {

    /**
     * Uses the same file name and mode as MainActivity.onPieceMoved, so the tests read what it
     * writes.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("general_pref", Context.MODE_PRIVATE);
    }

    private static void touch(PuzzleSurface surface, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and metaState is 0. dispatchTouchEvent sends the
        // event through the view's normal touch handling.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(PuzzleSurface surface, int fromX, int fromY, int toX, int toY) {
        // A single move jumps straight to the target, so the surface sees the grab, one position
        // and the drop.
        touch(surface, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(surface, MotionEvent.ACTION_MOVE, toX, toY);
        touch(surface, MotionEvent.ACTION_UP, toX, toY);
    }

    /** Drags board piece i onto the middle of its silhouette. */
    private static void place(PuzzleSurface surface, int i) throws Exception {
        // The drag starts at the centre of the piece's current bounds, so the down event lands on
        // that piece.
        Rect piece = ((BitmapDrawable[]) field(surface, "pieceDrawables"))[i].getBounds();
        Rect target = ((Rect[]) field(surface, "targetRects"))[i];
        drag(surface, piece.centerX(), piece.centerY(), target.centerX(), target.centerY());
    }

    /** Places every open piece of the board, which wins the round. */
    private static void playRound(PuzzleSurface surface) throws Exception {
        PuzzleBoard board = field(surface, "puzzle");
        for (int i = 0; i < 4; i++) {
            // Revealed pieces are the locked ones (see PuzzleBoardTest.checkDeal), so only open
            // pieces are dragged.
            if (!board.isRevealed(i)) {
                place(surface, i);
            }
        }
    }

    private static Intent nextStarted(MainActivity activity) {
        // Robolectric hands back and consumes the next recorded started intent, or null when none
        // is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void placingEveryPieceWinsTheRoundAndDealsANewBoard() throws Exception {
        PuzzleSurface surface = start(launch());
        BitmapDrawable[] pieces = field(surface, "pieceDrawables");
        BitmapDrawable[] silhouettes = field(surface, "placedDrawables");
        PuzzleBoard board = field(surface, "puzzle");

        place(surface, 0);
        // A correct drop snaps the piece to exactly the silhouette's bounds and plays the
        // right-position sound. The round-won sound has not played yet.
        assertEquals(silhouettes[0].getBounds(), pieces[0].getBounds());
        assertTrue(shadowOf(surface.soundPool).wasResourcePlayed(R.raw.rightposition));
        assertFalse(shadowOf(surface.soundPool).wasResourcePlayed(R.raw.successround));

        for (int i = 1; i < 4; i++) {
            place(surface, i);
        }
        // The fourth placement wins the round: the success sound plays and a new board is dealt,
        // with four distinct pieces, none revealed.
        assertTrue(shadowOf(surface.soundPool).wasResourcePlayed(R.raw.successround));
        Set<Integer> dealt = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            dealt.add(board.getRowPiece(i));
            assertFalse(board.isRevealed(i));
            // WIDTH / 5 = 470 / 5 = 94, so every new piece is back within the board column at the
            // left.
            assertTrue(pieces[i].getBounds().right <= StartTest.WIDTH / 5);
        }
        assertEquals(4, dealt.size());
    }

    @Test
    public void theFirstPlacementOfARoundCountsTheRound() throws Exception {
        PuzzleSurface surface = start(launch());
        place(surface, 0);
        // count_start goes from its default 1 to 2 on the first placement and stays 2 after the
        // second, so only the first move of the round is counted.
        assertEquals(2, preferences().getInt("count_start", 1));
        place(surface, 1);
        assertEquals(2, preferences().getInt("count_start", 1));
    }

    @Test
    public void tappingALockedPieceOpensTheBuyDialog() throws Exception {
        // The first board is dealt from open pieces only; later ones may hold one locked piece.
        preferences().edit().putStringSet("key_is_auto_open", new HashSet<>(Arrays.asList("0", "1", "2", "3"))).commit();
        MainActivity activity = launch();
        PuzzleSurface surface = start(activity);
        // Winning the first round deals the second board, which is where a locked piece may
        // appear.
        playRound(surface);

        PuzzleBoard board = field(surface, "puzzle");
        // Stays -1 when no row piece is locked; when several are locked, the last position found
        // is kept.
        int locked = -1;
        for (int i = 0; i < 4; i++) {
            if (board.isLocked(board.getRowPiece(i))) {
                locked = i;
            }
        }
        assertTrue(locked >= 0);
        assertTrue(board.isRevealed(locked));
        Rect piece = ((BitmapDrawable[]) field(surface, "pieceDrawables"))[locked].getBounds();
        touch(surface, MotionEvent.ACTION_DOWN, piece.centerX(), piece.centerY());
        // Idling the main looper lets the fragment transaction from show() complete before the
        // lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("buygame") instanceof BuyGameDialogFragment);
    }

    @Test
    public void buyOpensTheFullVersionAndCloseOnlyCloses() {
        MainActivity activity = launch();
        // Calls the tap callback directly, bypassing the surface, to open the buy dialog.
        activity.onPieceTapped();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnBuy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Buy starts a view intent for the full version's store page and closes the dialog.
        assertEquals("https://play.google.com/store/apps/details?id=com.zaltevik.puzzleanimals.full",
                nextStarted(activity).getDataString());
        assertFalse(dialog.isShowing());

        activity.onPieceTapped();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Close starts nothing. The null also relies on the earlier intent having already been
        // consumed by nextStarted.
        assertNull(nextStarted(activity));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsButtonsOpenTheirPagesAndCancelCloses() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The ad-free row is shown in the settings dialog.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linearlayout_adfree).getVisibility());

        // Each button starts its intent at once, so nextStarted is read with no idle in between.
        dialog.findViewById(R.id.btnAdFree).performClick();
        assertEquals(activity.getString(R.string.address_fullversion), nextStarted(activity).getDataString());
        dialog.findViewById(R.id.btnRateMe).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.zaltevik.puzzleanimals",
                nextStarted(activity).getDataString());
        dialog.findViewById(R.id.btnOurApp).performClick();
        assertEquals(activity.getString(R.string.address_zaltevik), nextStarted(activity).getDataString());

        // The negative button dismisses the dialog; the idle lets the dismissal finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withNoStoreAppTheLinksShowAToastAndBuyStillCloses() {
        MainActivity activity = launch();
        // With checkActivities(true), starting an intent that no activity resolves throws
        // ActivityNotFoundException, as on a device without a store app.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btnSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        for (int button : new int[] {R.id.btnAdFree, R.id.btnRateMe, R.id.btnOurApp}) {
            // Reset before each click, so each button's own toast is the one checked.
            ShadowToast.reset();
            settings.findViewById(button).performClick();
            assertEquals(activity.getString(R.string.no_open_gp), ShadowToast.getTextOfLatestToast());
        }

        activity.onPieceTapped();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog buy = ShadowDialog.getLatestDialog();
        ShadowToast.reset();
        buy.findViewById(R.id.btnBuy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_open_gp), ShadowToast.getTextOfLatestToast());
        // Buy shows the same toast and still closes its dialog when the intent cannot start.
        assertFalse(buy.isShowing());
    }

    @Test
    public void theAutoOpenSetIsSavedAndReadAtTheNextStart() throws Exception {
        PuzzleSurface surface = start(launch());
        // Destroying the surface saves key_is_auto_open. On a fresh start this holds 54 ids, among
        // them "0" and "53".
        surface.surfaceDestroyed(surface.getHolder());
        Set<String> saved = preferences().getStringSet("key_is_auto_open", null);
        assertEquals(54, saved.size());
        assertTrue(saved.contains("0") && saved.contains("53"));

        Set<String> next = new HashSet<>(Arrays.asList("5", "6", "7", "8"));
        preferences().edit().putStringSet("key_is_auto_open", next).commit();
        // A second launch in the same test reads the set written above: the board reports it as
        // its auto-open ids and deals only from it.
        PuzzleBoard board = field(start(launch()), "puzzle");
        assertEquals(next, board.getAutoOpenIds());
        for (int i = 0; i < 4; i++) {
            assertTrue(next.contains(String.valueOf(board.getRowPiece(i))));
        }
    }

    @Test
    public void aWonRoundChangesTheBackground() throws Exception {
        MainActivity activity = launch();
        playRound(start(activity));
        ImageView background = activity.findViewById(R.id.imageViewBackground);
        // One won round moves the background from background0 to background1, the next step of
        // MainActivity's cycle.
        assertEquals(R.drawable.background1, shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aMissFliesBackToWhereThePieceWasGrabbed() throws Exception {
        PuzzleSurface surface = start(launch());
        BitmapDrawable[] pieces = field(surface, "pieceDrawables");
        PuzzleBoard board = field(surface, "puzzle");
        // copyBounds takes a copy, because getBounds may return the drawable's own Rect, which the
        // fly-back changes.
        Rect home = pieces[1].copyBounds();

        // The drop at (120, 5) misses the target. The wrong-position sound plays and the piece is
        // first left away from home.
        drag(surface, home.centerX(), home.centerY(), 120, 5);
        assertNotEquals(home, pieces[1].getBounds());
        assertTrue(shadowOf(surface.soundPool).wasResourcePlayed(R.raw.wrongposition));
        // Polls up to 200 times, 10 ms apart (about 2 s), while the animating field is true, and
        // runs the main looper each time so the fly-back can finish.
        for (int wait = 0; wait < 200 && (boolean) field(surface, "animating"); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(home, pieces[1].getBounds());
        // After flying back the piece is still unrevealed and in play.
        assertFalse(board.isRevealed(1));
    }

    @Test
    public void aTouchOnNoPieceChangesNothing() throws Exception {
        MainActivity activity = launch();
        PuzzleSurface surface = start(activity);
        BitmapDrawable[] pieces = field(surface, "pieceDrawables");
        Rect[] before = new Rect[4];
        for (int i = 0; i < 4; i++) {
            before[i] = pieces[i].copyBounds();
        }
        // Between the board and the silhouettes' area there is no piece at the board's right edge.
        drag(surface, StartTest.WIDTH / 5 - 1, 1, StartTest.WIDTH / 2, StartTest.HEIGHT / 2);
        // The drag began at (93, 1), just inside the board column's right edge. No piece moves, no
        // wrong-position sound plays, no round is counted and no dialog opens.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 4; i++) {
            assertEquals(before[i], pieces[i].getBounds());
        }
        assertFalse(shadowOf(surface.soundPool).wasResourcePlayed(R.raw.wrongposition));
        // count_start is still absent and reads as its default 1, so the move callback never ran.
        assertEquals(1, preferences().getInt("count_start", 1));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
