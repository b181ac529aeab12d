/*
 * Tests PuzzleBoard against the app's real resources, with native graphics so that the pixels of
 * piece bitmaps can be read. checkDeal checks one deal: four distinct pieces in the row, locked
 * ones revealed and drawn faded grey, open ones unrevealed and opaque. It returns how many were
 * locked. The tests deal boards with and without restriction and check how calculateInSampleSize
 * picks a ratio.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleBoardTest {

    /**
     * The set passed in holds the ids of the open pieces; the package name is the app's, so the
     * piece drawables resolve.
     */
    private static PuzzleBoard board(Set<String> open) {
        return new PuzzleBoard(RuntimeEnvironment.getApplication().getResources(), "com.zaltevik.puzzleanimals", open);
    }

    /**
     * Both ends are included: ids(0, 9) gives the ten strings "0" to "9".
     */
    private static Set<String> ids(int from, int to) {
        Set<String> ids = new HashSet<>();
        for (int i = from; i <= to; i++) {
            ids.add(Integer.toString(i));
        }
        return ids;
    }

    /** Returns how many locked pieces the deal holds, after checking each piece's look. */
    private static int checkDeal(PuzzleBoard board) {
        Set<Integer> dealt = new HashSet<>();
        int locked = 0;
        for (int i = 0; i < 4; i++) {
            int id = board.getRowPiece(i);
            dealt.add(id);
            // Samples the pixel at (32, 32) of the piece's image to judge how it is drawn.
            int pixel = board.getPieceImages()[i].getPixel(32, 32);
            if (board.isLocked(id)) {
                locked++;
                assertTrue(board.isRevealed(i));
                // A locked piece must be partly transparent, with alpha 76 of 255, and grey, with
                // red, green and blue equal.
                assertEquals(76, Color.alpha(pixel));
                assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
            } else {
                assertFalse(board.isRevealed(i));
                assertEquals(255, Color.alpha(pixel));
            }
        }
        // Four row positions holding four different ids means no piece was dealt twice.
        assertEquals(4, dealt.size());
        return locked;
    }

    @Test
    public void dealsHoldDistinctPiecesWithAtMostOneFadedLockedPieceWhenRestricted() {
        PuzzleBoard board = board(ids(0, 9));
        // Before restriction is set, the first deal holds no locked piece.
        assertEquals(0, checkDeal(board));

        board.setRestricted(true);
        boolean sawLocked = false;
        // Over 20 restricted deals, no deal may hold more than one locked piece, and at least one
        // deal must hold one.
        for (int deal = 0; deal < 20; deal++) {
            board.generateBoard();
            int locked = checkDeal(board);
            assertTrue(locked <= 1);
            sawLocked |= locked == 1;
        }
        assertTrue(sawLocked);
    }

    @Test
    public void sampleSizeIsTheSmallerRoundedRatioOnlyWhenTheImageIsLarger() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1400;
        options.outHeight = 700;
        // For 1400x700 scaled to 350x350 the ratios are 4 and 2; the smaller one, 2, is chosen.
        assertEquals(2, PuzzleBoard.calculateInSampleSize(options, 350, 350));
        options.outWidth = 700;
        options.outHeight = 1400;
        // Swapping width and height gives the same ratios, and the result is again 2.
        assertEquals(2, PuzzleBoard.calculateInSampleSize(options, 350, 350));
        options.outWidth = 300;
        options.outHeight = 200;
        // 300x200 is already smaller than 350x350, so no subsampling is done and the result is 1.
        assertEquals(1, PuzzleBoard.calculateInSampleSize(options, 350, 350));
    }
}
