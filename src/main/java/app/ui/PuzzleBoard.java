/*
 * Builds one puzzle board: it picks distinct random piece numbers for each grid cell, loads each
 * piece's main and alternate drawables scaled to about 350 px, and fades locked pieces to
 * translucent gray. Whether a piece is open depends on the shared set of auto-open ids, kept as
 * decimal strings. The static layout values size every array in the constructor, which then
 * generates the board at once. Callers read the resulting arrays and bitmaps through the getters.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.zaltevik.puzzleanimals.R;

import java.util.Random;
import java.util.Set;

public class PuzzleBoard {
    /**
     * Drawable names are a prefix followed by the piece number, for example "m12" for a main image
     * and "h12" for an alternate.
     */
    protected static String altPieceNamePrefix = "h";
    protected static String pieceNamePrefix = "m";
    protected static int offsetX = 0;
    protected static int offsetY = 0;
    /**
     * These static layout values are shared by all boards. The constructor sizes its arrays from
     * them, so changing them later does not resize a board that already exists.
     */
    protected static int trayColumns = 4;
    protected static int trayRows = 1;
    protected static int gridColumns = 4;
    protected static int gridRows = 1;
    /**
     * The target size passed to decodeScaled. Sample sizes are whole numbers, so the decoded
     * images only come close to it.
     */
    private static int pieceWidth = 350;
    private static int pieceHeight = 350;
    private final String constantText = "skpzgmtt";
    private Bitmap reward;
    /**
     * Holds the most recent faded bitmap. Each fadeBitmap call replaces it.
     */
    private Bitmap tinted;
    /**
     * The unfaded images of the last locked piece placed, in generation order.
     */
    private Bitmap lastPiece;
    private Bitmap lastAlternate;
    private boolean enabled = true;
    private int[][] trayIndex;
    private int[][] gridIndex;
    private int[] rowPieces;
    private Set autoOpenIds;
    private Bitmap[] pieceImages;
    private Bitmap[] alternateImages;
    /**
     * One flag per tray slot. It is set true for locked pieces during generation.
     */
    private boolean[] revealed;
    private Resources resources;
    private String packageName;
    private boolean restricted = false;
    private boolean bonusEnabled = false;
    private Random random;
    private Bitmap[] rewardImages;

    public PuzzleBoard(Resources resources, String packageName, Set autoOpenIds) {
        this.resources = resources;
        this.packageName = packageName;
        this.autoOpenIds = autoOpenIds;
        this.alternateImages = new Bitmap[gridColumns * gridRows];
        this.pieceImages = new Bitmap[trayColumns * trayRows];
        this.revealed = new boolean[trayColumns * trayRows];
        this.trayIndex = new int[trayColumns][trayRows];
        this.gridIndex = new int[gridColumns][gridRows];
        this.rowPieces = new int[gridColumns];
        this.random = new Random();
        this.rewardImages = new Bitmap[3];

        generateBoard();
    }

    /**
     * Copies every pixel into a new ARGB_8888 bitmap of the same size and applies fadePixel to
     * each one.
     */
    private Bitmap fadeBitmap(Bitmap src, double percent) {
        int w = src.getWidth();
        int h = src.getHeight();

        tinted = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] srcData = new int[w * h];
        src.getPixels(srcData, 0, w, 0, 0, w, h);
        int[] destData = new int[srcData.length];

        fadePixels(srcData, destData, percent);
        tinted.setPixels(destData, 0, w, 0, 0, w, h);

        return tinted;
    }

    private void fadePixels(int[] srcData, int[] destData, double percent) {
        for (int i = 0; i < srcData.length; i++) {
            destData[i] = fadePixel(srcData[i], percent);
        }
    }

    // Turns the pixel gray and lowers its alpha by the given fraction.
    private static int fadePixel(int pixel, double percent) {
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        int a = Color.alpha(pixel);

        // Integer division truncates. For example, (10, 20, 31) gives 61 / 3 = 20.
        int gray = (r + g + b) / 3;
        
        r = g = b = gray;
        // For example, alpha 255 at 0.7 gives 255 − 178.5 = 76.5, which truncates to 76. The max
        // keeps results at or above zero.
        a = (int) Math.max(a - percent * a, 0.0);

        return Color.argb(a, r, g, b);
    }

    /**
     * Returns 1 when the image already fits. Otherwise it returns the smaller of the two rounded
     * ratios. For example, 1000x800 against 350x350 gives round(2.29) = 2 and round(2.86) = 3, so
     * 2. Rounding can still give 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, long widthDesired, long heightDesired) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;

        if (height > heightDesired || width > widthDesired) {
            int heightRatio = Math.round((float) height / heightDesired);
            int widthRatio = Math.round((float) width / widthDesired);

            sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return sampleSize;
    }

    public static Bitmap decodeScaled(Resources res, int inId, long desiredWidth, long desiredHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels. The second
        // pass decodes with the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, inId, options);

        options.inSampleSize = calculateInSampleSize(options, desiredWidth, desiredHeight);

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, inId, options);
    }

    /**
     * Ids are stored as decimal strings, so the int is converted before the lookup. Any id not in
     * the set counts as locked.
     */
    public boolean isLocked(int i) {
        return !autoOpenIds.contains(String.valueOf(i));
    }

    public boolean isAutoOpen(int i) {
        return autoOpenIds.contains(String.valueOf(i));
    }

    public Set getAutoOpenIds() {
        return autoOpenIds;
    }

    /**
     * The order is offsetX, offsetY, columns, rows. The grid variant below uses the same order.
     */
    public int[] getTrayLayout() {
        return new int[] {offsetX, offsetY, trayColumns, trayRows};
    }


    /**
     * Returns the live array, so writes by the caller change the board's own images.
     */
    public Bitmap[] getAlternateImages() {
        return alternateImages;
    }

    public int[] getGridLayout() {
        return new int[] {offsetX, offsetY, gridColumns, gridRows};
    }

    public int[][] getGridIndex() {
        return gridIndex;
    }

    public int[][] getTrayIndex() {
        return trayIndex;
    }

    public Bitmap[] getPieceImages() {
        return pieceImages;
    }

    public int getRowPiece(int i) {
        return rowPieces[i];
    }

    /**
     * Chooses one of the three reward slots with equal odds.
     */
    public Bitmap getRandomReward() {
        int i = random.nextInt(3);
        return rewardImages[i];
    }

    public Bitmap getReward() {
        return reward;
    }

    public Bitmap getLastAlternate() {
        return lastAlternate;
    }

    public Bitmap getLastPiece() {
        return lastPiece;
    }

    public int getTrayColumns() {
        return trayColumns;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * An out-of-range index answers false instead of throwing.
     */
    public boolean isRevealed(int i) {
        if (i < 0 || i >= revealed.length) {
            return false;
        }
        return revealed[i];
    }

    // Picks distinct random pieces for every grid cell and loads their images.
    public void generateBoard() {
        int pieceid = 0;
        // Unrestricted boards force every cell to an auto-open id. Restricted boards allow at most
        // one locked piece: after the first one, onlyAutoOpen turns true and later cells are
        // redrawn from auto-open ids.
        boolean onlyAutoOpen = !restricted;

        // The reward image is decoded with a sample size aimed at roughly 179 px square.
        reward = decodeScaled(resources, R.drawable.reward, 179, 179);

        int[] selectedPieces = new int[gridColumns * gridRows];
        // With bonus enabled, each cell has a 5 in 100 chance (a roll of 0..99 below 5) to draw
        // from the full range 0..72, even on a restricted board.
        int bonusChance = 5;

        int index = 0;
        for (int gridX = 0; gridX < gridColumns; gridX++) {
            for (int gridY = 0; gridY < gridRows; gridY++) {
                boolean isBonus = false;

                if (bonusEnabled) {
                    int bonusRoll = random.nextInt(100);
                    isBonus = (bonusRoll < bonusChance);
                }

                // Draws again until the pick differs from every earlier cell. Restricted cells
                // that are not bonus cells draw 0..52, and all others draw 0..72.
                do {
                    if (restricted && !isBonus) {
                        selectedPieces[index] = random.nextInt(53);
                    } else {
                        selectedPieces[index] = random.nextInt(73);
                    }

                    // This redraws from 0..72 until an auto-open id comes up. It needs at least
                    // one such id in that range, plus enough distinct open ids to fill the
                    // remaining cells, or the loops never end.
                    if (onlyAutoOpen && isLocked(selectedPieces[index])) {
                        do {
                            selectedPieces[index] = random.nextInt(73);
                        } while (!autoOpenIds.contains(String.valueOf(selectedPieces[index])));
                    }

                    boolean alreadyUsed = false;
                    for (int j = 0; j < index; j++) {
                        if (selectedPieces[j] == selectedPieces[index]) {
                            alreadyUsed = true;
                        }
                    }
                    pieceid = selectedPieces[index];

                    if (!alreadyUsed) {
                        break;
                    }

                } while (true);

                // Once any locked piece is placed, every later cell is forced to an auto-open id.
                if (isLocked(pieceid))
                    onlyAutoOpen = true;

                // Only cells whose running index fits the tray get images. With the default 4x1
                // layout the grid and the tray both have four cells.
                if (index < trayColumns * trayRows) {
                    int resId = resources.getIdentifier(pieceNamePrefix + selectedPieces[index], "drawable", packageName);
                    int altResId = resources.getIdentifier(altPieceNamePrefix + selectedPieces[index], "drawable", packageName);

                    pieceImages[index] = decodeScaled(resources, resId, pieceWidth, pieceHeight);
                    alternateImages[index] = decodeScaled(resources, altResId, pieceWidth, pieceHeight);

                    // Both maps send the cell to the same running index, which equals gridX *
                    // gridRows + gridY.
                    gridIndex[gridX][gridY] = index;
                    trayIndex[gridX][gridY] = index;
                    // Keyed by column only, so with more than one row the last row's piece number
                    // wins.
                    rowPieces[gridX] = selectedPieces[index];

                    // Open pieces start unrevealed. Locked pieces are marked revealed and shown
                    // faded, with their unfaded images kept in lastPiece and lastAlternate.
                    if (isAutoOpen(selectedPieces[index])) {
                        revealed[index] = false;
                    } else {
                        revealed[index] = true;
                        lastPiece = pieceImages[index];
                        lastAlternate = alternateImages[index];
                        // A fade of 0.7 leaves a gray image at 30% of its original alpha.
                        pieceImages[index] = fadeBitmap(lastPiece, 0.7);
                    }
                }

                index++;
            }
        }
    }

    /**
     * Empty hooks that a subclass can override to react to board events.
     */
    public void onPieceShown(int index, int x, int y) {
    }

    public void onPieceHidden(int index, int x, int y) {
    }

    public void onBoardComplete(int index, int x, int y) {
    }

    /**
     * This affects only later generateBoard calls. The constructor has already generated a board
     * with both flags false.
     */
    public void setRestricted(boolean value) {
        this.restricted = value;
    }

    public void setBonusEnabled(boolean value) {
        this.bonusEnabled = value;
    }

    /**
     * Out-of-range indices are ignored, the same way isRevealed answers false for them.
     */
    public void setRevealed(int trayIndex, boolean value) {
        if (trayIndex >= 0 && trayIndex < revealed.length) {
            revealed[trayIndex] = value;
        }
    }
}
