/*
 * A full-screen SurfaceView runs a drag-and-drop picture puzzle. Pieces are stacked on a strip
 * along the left fifth of the screen, and each piece must be dragged onto its matching slot, which
 * is scattered at random over the rest of the screen. setPuzzle sizes the drawable arrays from the
 * PuzzleBoard and calls layoutPieces; surfaceChanged repeats that layout at the real surface size.
 * onTouchEvent moves the shared pieceDrawables and reports each step to the PuzzleBoard, and
 * drawFrame paints those same drawables onto whatever canvas it is given. Once every piece is
 * revealed, completeRound tells the hosting Activity and builds a fresh board.
 */
package com.zaltevik.puzzleanimals;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.ui.PuzzleBoard;

import java.util.Random;

/**
 * The hosting Activity must implement all three callback interfaces below, because init casts it
 * to each one while the view is constructed.
 */
public class PuzzleSurface extends SurfaceView implements SurfaceHolder.Callback {

    private final String logTag = "logtag";

    private PuzzleBoard puzzle;
    private Random random;

    private volatile boolean running = false;
    private PuzzleDrawThread thread;
    private Context context;
    private boolean surfaceReady;

    /**
     * Number of earlier touch positions averaged into each drag step; both history arrays have
     * this length.
     */
    private static int touchHistoryCount = 3;
    private int[] touchXHistory;
    private int[] touchYHistory;

    /**
     * Index into pieceDrawables of the piece being dragged, or flying back after a miss; -1 means
     * none, and ACTION_MOVE and ACTION_UP bounds-check it before use.
     */
    private int draggedIndex = -1;

    private Point screenSize;
    /**
     * The left strip, one fifth of the screen wide, where pieces wait; the slots are placed only
     * to the right of it.
     */
    private Rect boardRect;

    /**
     * Movable pieces, indexed like puzzle.getPieceImages(); these are what touches move and what
     * drawFrame paints.
     */
    private BitmapDrawable[] pieceDrawables;
    /**
     * Slot images from getAlternateImages(), scattered over the field by layoutPieces; the code
     * indexes them with the same index as the matching piece.
     */
    private BitmapDrawable[] placedDrawables;
    /**
     * Drop zones: a piece snaps once the raw touch point enters targetRects[i].
     */
    private int[] pieceSlots;
    private Rect[] targetRects;
    /**
     * Scratch rectangles used by the random placement loop in layoutPieces; they are overwritten
     * on every attempt.
     */
    private Rect[] pieceBounds;

    /**
     * Faint copy of the dragged piece; an alpha of 0 hides it between drags.
     */
    private BitmapDrawable ghostDrawable;
    private BitmapDrawable fullPictureDrawable;

    private BitmapDrawable[] slotDrawables;

    private int pieceSize = 200;
    private int padding = 20;
    private int cellSize = 100;
    private int spacing = 10;
    private int edgeMargin = 20;


    int solvedCount = 0;
    /**
     * Counts completed rounds; completeRound increments it.
     */
    private int winRoundCount = 0;

    /**
     * Bounds the grabbed piece had at ACTION_DOWN, before any grab widening; a missed drop flies
     * the piece back here.
     */
    Rect homeBounds= null;

    private Paint paint;

    boolean enabled = true;
    private boolean pendingLoad = false;

    int lastIndex =0;
    /**
     * Read in surfaceChanged together with lastIndex, and cleared there on every call.
     */
    boolean needsRebuild =false;

    private int activeIndex=0;
    /**
     * Per-step move applied by returnHandler, set to 1/13 of the distance to the target.
     */
    private int offsetX=0;
    private int offsetY=0;

    /**
     * Read from preferences key count_start with default 1; setPuzzle turns on the restriction for
     * values above 0 and the bonus for values above 100.
     */
    int startCount = 1;

    SharedPreferences prefs;

    /**
     * Snapped bounds of the piece just placed, restored after the pulse animation so the grow and
     * shrink steps cannot leave drift.
     */
    private Rect pieceStartBounds;
    /**
     * True while a missed piece flies home; ACTION_DOWN grabs nothing while it is set.
     */
    private boolean animating = false;

    /**
     * Whether onPieceMoved has already fired this round; completeRound resets it.
     */
    private boolean firstMove = false;


    public interface WinRoundCallback
    {
        void onRoundWon();

    }

    public interface PieceTapCallback
    {
        void onPieceTapped();

    }

    public interface PieceMoveCallback
    {
        void onPieceMoved();

    }

    WinRoundCallback winRoundCallback;
    PieceTapCallback pieceTapCallback;

    PieceMoveCallback pieceMoveCallback;
    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity, and
     * returns null if the chain ends without one.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }

        return null;
    }




    /**
     * Largest piece side: the field width to the right of the board divided by 3.1. Example: a
     * 1920 px screen with a 384 px board leaves 1536, giving 495. boardRect must be set before
     * this is called.
     */
    private int getMaxPuzzleSize() {
        int width = screenSize.x-boardRect.width();
        return (int)(width/3.1);
    }



    SoundPool soundPool;
    int wrongPositionSound;
    int successSound;
    int rightPositionSound;

    private int scaledMargin = 0 ;

    /**
     * Size of the default display; init uses it until surfaceChanged supplies the real surface
     * size.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Builds a new SoundPool and loads the three clips; the returned IDs are what play() takes
     * later. surfaceCreated calls this every time, because surfaceDestroyed releases the pool.
     */
    private void loadSounds(){


        initSoundPool();

        successSound = soundPool.load(context, R.raw.successround, 1);

        rightPositionSound = soundPool.load(context, R.raw.rightposition, 1);

        wrongPositionSound= soundPool.load(context, R.raw.wrongposition, 1);

    }

    public PuzzleSurface(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Layout editors run the view in edit mode, where there is no hosting Activity or game
        // state to set up.
        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * The order matters: screenSize feeds boardRect, boardRect feeds cellSize, and both feed
     * pieceSize. Example: a 1920 px wide screen gives a 384 px board and a cellSize of 307.
     */
    private void init(Context context) {
        getHolder().addCallback(this);

        this.context = context;

        prefs = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);


        startCount = prefs.getInt("count_start", 1);

        // The thread is only created here; surfaceCreated starts it once there is a surface to
        // draw on.
        thread = new PuzzleDrawThread(getHolder(), context, this);

        setFocusable(true);
        surfaceReady = false;

        paint = new Paint();
        // Translucent fill used for the board strip.
        paint.setColor(Color.argb(140, 91, 152, 179));
        paint.setStrokeWidth(0);
        paint.setTextSize(20);

        screenSize = new Point();
        screenSize.set(getScreenWidth(context), getScreenHeight(context));

        touchXHistory = new int[touchHistoryCount];
        touchYHistory = new int[touchHistoryCount];

        boardRect = new Rect();
        boardRect.set(0, 0, screenSize.x / 5, screenSize.y);
        cellSize = boardRect.width() * 4 / 5;

        pieceSize = getMaxPuzzleSize();

        // 47 dp converted to pixels, for example 94 px at density 2; this is the side of the
        // top-right square that slots must keep clear.
        scaledMargin = (int) (47 * getResources().getDisplayMetrics().density);


        // Each cast throws ClassCastException when the Activity lacks the interface, so a missing
        // implementation fails when the view is built.
        try {

            winRoundCallback = (WinRoundCallback) getActivity();

        } catch (ClassCastException e){

            throw new ClassCastException(" must implement CallBackWinRound");

        }


        try {

            pieceTapCallback = (PieceTapCallback) getActivity();

        } catch (ClassCastException e){

            throw new ClassCastException(" must implement CallBackWinRound");

        }

        try {

            pieceMoveCallback = (PieceMoveCallback) getActivity();

        } catch (ClassCastException e){

            throw new ClassCastException(" must implement CallBackWinRound");

        }

    }

    /**
     * Runs from ACTION_MOVE when the last piece snaps. The callback and sound come first; then
     * generateBoard and layoutPieces replace every image and position for the next round.
     */
    private void completeRound() {

        winRoundCallback.onRoundWon();
        winRoundCount++;

        firstMove = false;

        soundPool.play(successSound, 1, 1, 0, 0, 1f);


        puzzle.generateBoard();
        layoutPieces();
        highlightDrawable.setAlpha(255);

    }

    private BitmapDrawable highlightDrawable;

    /**
     * Works in three phases: scatter the slots by retrying random positions until they fit, derive
     * a drop target for each slot, then stack the pieces down the board. It needs random and the
     * arrays that setPuzzle allocates.
     */
    private void layoutPieces() {
        Resources res = getResources();


        if (puzzle.isEnabled()){

            fullPictureDrawable = new BitmapDrawable(res, puzzle.getRandomReward());
            fullPictureDrawable.setBounds(0, 0, screenSize.x, screenSize.y);

        }
        Bitmap[] bitmaps = puzzle.getPieceImages();
        int[][] trayIndex = puzzle.getTrayIndex();

        int[] trayLayout = puzzle.getTrayLayout();

        Bitmap[] alternateBitmaps = puzzle.getAlternateImages();

        int count = 0;
        // corner area at the top right that pieces must not cover
        Rect cornerArea =new Rect();
        cornerArea.left=screenSize.x-scaledMargin;
        cornerArea.right=screenSize.x;
        cornerArea.top=0;
        cornerArea.bottom=scaledMargin;

        boolean misplaced;

        // place pieces randomly until none overlap and all fit on screen
        do{
            for (int i = 0; i < (alternateBitmaps.length); i++) {

                // px falls in [board width, screen width - pieceSize), so a slot always starts
                // right of the board. Slots near the right edge start below scaledMargin so they
                // avoid the corner square.
                int px = boardRect.width() +  random.nextInt(screenSize.x- boardRect.width()-pieceSize);
                int py;
                if (px >= screenSize.x-scaledMargin-pieceSize) {
                    py = scaledMargin + random.nextInt(screenSize.y-pieceSize-scaledMargin);
                } else {
                    py = random.nextInt(screenSize.y-pieceSize);
                }

                Rect pieceRect = new Rect();
                pieceRect.left = px;
                pieceRect.top = py;

                // The longer side gets pieceSize and the shorter side keeps the aspect ratio.
                // Example: a 400x200 bitmap at pieceSize 495 gives 495x247.
                if (bitmaps[i].getWidth() > bitmaps[i].getHeight()) {
                    pieceRect.right = px + pieceSize;
                    pieceRect.bottom = py + pieceSize * bitmaps[i].getHeight()/ bitmaps[i].getWidth();
                } else {
                    pieceRect.right = px + pieceSize * bitmaps[i].getWidth()/bitmaps[i].getHeight();
                    pieceRect.bottom = py + pieceSize;
                }

                pieceBounds[i] =pieceRect;
            }

            // Attempt counter; it drives the two fallbacks below and is logged after the loop.
            count++;

            // from time to time fall back to one piece per screen quarter
            if ((count%72)==71){
                for (int i = 0; i < (alternateBitmaps.length); i++) {
                    int px;
                    int py;

                    switch (i) {
                        case 0:
                            px = boardRect.width() + pieceSize / 15 + random.nextInt(pieceSize / 3);
                            py = pieceSize / 15 + random.nextInt(pieceSize / 4);
                            break;
                        case 1:
                            px = boardRect.width()+(screenSize.x-boardRect.width())/2 + pieceSize / 15 + random.nextInt(pieceSize / 3);
                            py = pieceSize / 15 + random.nextInt(pieceSize / 4);
                            break;
                        case 2:
                            px = boardRect.width() + pieceSize / 15 + random.nextInt(pieceSize / 3);
                            py = screenSize.y / 2 + pieceSize / 15 + random.nextInt(pieceSize / 4);
                            break;
                        case 3:
                            px = boardRect.width() +(screenSize.x-boardRect.width())/2 + pieceSize / 15 + random.nextInt(pieceSize / 3);
                            py = screenSize.y / 2 + pieceSize / 15 + random.nextInt(pieceSize / 4);
                            break;

                        default:
                             px = boardRect.width() +  random.nextInt(screenSize.x- boardRect.width()-pieceSize);
                             py = random.nextInt(screenSize.y-pieceSize);
                            break;

                    }

                    Rect pieceRect = new Rect();
                    pieceRect.left = px;
                    pieceRect.top = py;

                    if (bitmaps[i].getWidth() > bitmaps[i].getHeight()) {
                        pieceRect.right = px + pieceSize;
                        pieceRect.bottom = py + pieceSize * bitmaps[i].getHeight()/ bitmaps[i].getWidth();
                    } else {
                        pieceRect.right = px + pieceSize * bitmaps[i].getWidth()/bitmaps[i].getHeight();
                        pieceRect.bottom = py + pieceSize;
                    }

                    pieceBounds[i] =pieceRect;
                }
            }
            // shrink the pieces if placement keeps failing
            if ((count%73)==72){
                pieceSize = pieceSize-pieceSize/5;
            }

           misplaced=false;

            for (int i = 0; i < (alternateBitmaps.length-1); i++) {
                for (int j = i+1; j < (alternateBitmaps.length); j++) {
                    // Rect.intersect() overwrites pieceBounds[i] with the overlap whenever it
                    // returns true. That is harmless only because any overlap sets misplaced and
                    // the next pass regenerates every rect. Edges that merely touch do not count as
                    // overlap.
                    if (pieceBounds[i].intersect(pieceBounds[j])){
                        misplaced=true;
                    }
                }
            }

            // Screen-edge and corner checks run only for a set of slots that is already free of
            // overlaps.
            if (!misplaced){
                for (int i = 0; i < (alternateBitmaps.length); i++) {

                    if (pieceBounds[i].left<boardRect.width()){
                        misplaced=true;
                    } else if ((pieceBounds[i].right)>screenSize.x){
                        misplaced=true;
                    } else if ((pieceBounds[i].top)<0){
                        misplaced=true;
                    } else if ((pieceBounds[i].bottom)>screenSize.y){
                        misplaced=true;
                    }

                    // Same side effect as above: a piece reaching into the corner area is clipped
                    // in place, but misplaced forces a fresh placement pass.
                    if (pieceBounds[i].intersect(cornerArea)){
                        misplaced=true;
                    }



                }
            }



        }
        while (misplaced);

        // Restores the full size so the next layout starts large again; rectangles already placed
        // keep any shrunken size.
        pieceSize = getMaxPuzzleSize();
        Log.v(logTag, "count cikl = "+ count);
        for (int i = 0; i < (alternateBitmaps.length); i++) {
            placedDrawables[i] = new BitmapDrawable(res, alternateBitmaps[i]);
            placedDrawables[i].setBounds(pieceBounds[i].left, pieceBounds[i].top, pieceBounds[i].right, pieceBounds[i].bottom);

        }

        // the drop target of each piece is the middle third of its slot
        for (int r = 0; r < trayLayout[2]; r++) {
            for (int c = 0; c < trayLayout[3]; c++) {

                int i = trayIndex[r][c];
                 Rect rect = placedDrawables[i].copyBounds();


                rect.left += rect.width()/3;
                rect.right -= rect.width()/3;
                rect.top += rect.height()/3;
                rect.bottom -= rect.height()/3;

                targetRects[i] = rect;


            }
        }



        // This copies references, so slotDrawables[i] is the same object as placedDrawables[i]
        // until surfaceChanged replaces an entry of placedDrawables.
        System.arraycopy(placedDrawables, 0, slotDrawables, 0, placedDrawables.length);

        int piecesHeight=0;

        // Sums the stacked heights when each piece's longer side is cellSize.
        for (int r = 0; r < bitmaps.length; ++r) {

            if (bitmaps[r].getWidth()>bitmaps[r].getHeight()){
                piecesHeight+= cellSize*bitmaps[r].getHeight()/bitmaps[r].getWidth();
            } else {
                piecesHeight+=cellSize;
            }
        }


        // Spreads the leftover height over one more gap than there are pieces. Example: height
        // 1080 and two square pieces of 307 give (1080 - 614) / 3 = 155.
        int emptySpace = (screenSize.y - piecesHeight) / (bitmaps.length+1);
        Log.v(logTag, "emtpySpace = " + emptySpace);

        // Height with fixed spacing gaps; it is used only to decide whether the stack must be
        // scaled down.
        int realLength =(bitmaps.length+1)*spacing+piecesHeight;


        // scale the board pieces down when they don't fit the screen height
        float ratio=1;
        // Example: height 1080 and four square pieces at cellSize 307 give piecesHeight = 1228
        // and realLength = 1278. ratio is then about 0.845 and emptySpace =
        // (int)(1080 - 1037.7) / 5 = 8.
        if((screenSize.y-realLength)<=0){

            ratio = ((float)screenSize.y)/realLength;

            emptySpace= (int)(screenSize.y-piecesHeight*ratio)/(bitmaps.length+1);
        }

        int previousBottom=0;


        for (int j = 0; j < bitmaps.length; j++) {
            int width;
            int height;
            pieceDrawables[j] = new BitmapDrawable(res, bitmaps[j]);
           boolean  landscape = false;

            if (bitmaps[j].getWidth()>bitmaps[j].getHeight()){
                landscape = true;
                width=(bitmaps[j].getWidth());
                height=(bitmaps[j].getHeight());
            } else {
                width=(bitmaps[j].getHeight());
                height=(bitmaps[j].getWidth());
            }

            // Integer division happens before ratio is applied. Example: 400x200 at cellSize 307
            // gives 61400 / 400 = 153.
            int scaledShort = (int)(height*cellSize/width*ratio);
            int scaledLong = (int)(cellSize*ratio);

            // pieces are stacked vertically on the board, separated by emptySpace
            int top = previousBottom+emptySpace;

            if (landscape){
                // Centres the piece horizontally within the board strip.
                int offsetX = ((boardRect.width()-scaledLong)/(2));
                previousBottom = scaledShort+top;
                pieceDrawables[j].setBounds(offsetX,
                        top,
                        scaledLong+offsetX,
                        previousBottom);

            } else {

                int offsetX = ((boardRect.width()-scaledShort)/2);
                previousBottom = scaledLong+top;
                pieceDrawables[j].setBounds(offsetX,
                        top,
                        scaledShort+offsetX,
                        previousBottom);
            }

        }

        // No bounds are set here, so it draws nothing until a drag gives it bounds.
        ghostDrawable = new BitmapDrawable(res, bitmaps[0]);
    }

    public PuzzleDrawThread getThread() {
        return thread;
    }


    // moves the active piece back towards homeBounds; arg1 == 1 snaps it there
    Handler returnHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {

            Rect newBox= pieceDrawables[activeIndex].copyBounds();

            newBox.offset(offsetX, offsetY);

            if (msg.arg1 == 1) {
                    newBox=homeBounds;
            }

            pieceDrawables[activeIndex].setBounds(newBox);


            return true;
        }
    });


    /**
     * Each message grows the active piece by 3 px on every side; a message with arg1 = 1 restores
     * pieceStartBounds instead.
     */
    Handler pulseHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Rect newBox = pieceDrawables[activeIndex].copyBounds();
            newBox.set(newBox.left-3,newBox.top-3,newBox.right+3,newBox.bottom+3);

            if (msg.arg1 == 1) {
                newBox=pieceStartBounds;
            }

            pieceDrawables[activeIndex].setBounds(newBox);
            return true;
        }
    });

    /**
     * Flies a piece to target over about 220 ms in steps of roughly 16 ms, each 1/13 of the
     * distance, then snaps it exactly. Example: a distance of 260 px moves 20 px per step. Integer
     * division truncates each step, and the snap covers the remainder.
     */
    public void beginPlacement(int index, Rect target){
        animating = true;
        // The piece is marked revealed while it flies back. That keeps ACTION_DOWN from grabbing
        // it and keeps the later draw loops from drawing it a second time; the worker thread
        // has the UI thread clear the flag once the piece is home.
        puzzle.setRevealed(index, true);
        Rect actual = pieceDrawables[index].copyBounds();

            offsetX = (target.left - actual.left) / 13;
            offsetY = (target.top - actual.top) / 13;

        Log.v(logTag,"beginplace left="+target.left);
        Log.v(logTag,"begtinplace top="+target.top);

        activeIndex = index;

        Log.v(logTag, "found = " + activeIndex);

        // The loop runs off the UI thread; wait(16) on the runnable's own monitor only serves as a
        // pause between steps.
        new Thread(new Runnable(){

            @Override
            public void run(){
                final long END_TIME = System.currentTimeMillis() + 220;
                while (System.currentTimeMillis() < END_TIME) {
                    synchronized (this) {
                        try {
                            returnHandler.sendEmptyMessage(1);

                            wait(16);
                        } catch(Exception e){}
                    }
                }

                Message message = new Message();
                message.arg1 = 1;
                returnHandler.sendMessage(message);

                // Posted after the snap message, so the UI thread clears these once the piece is home.
                returnHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This reads activeIndex when the runnable runs, not the index argument
                        // passed in.
                        puzzle.setRevealed(activeIndex, false);
                        draggedIndex = -1;

                        animating = false;
                    }
                });
            }


        }).start();
    }


    protected void createSoundPoolApi21() {
        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .build();
    }

    /**
     * Older constructor: up to 5 streams at once on the music stream, with quality 0.
     */
    protected void createLegacySoundPool() {
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * SoundPool.Builder and AudioAttributes exist from API 21, so older devices take the
     * constructor path.
     */
    protected void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createSoundPoolApi21();
        } else createLegacySoundPool();
    }



    /**
     * Always returns true, so the view keeps receiving the rest of each gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int evX = (int) event.getX();
        int evY = (int) event.getY();
        // Number of batched positions since the previous event; it is used only in ACTION_MOVE.
        int historyCount = event.getHistorySize();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // There is no break, so if several grab areas contain the point, the highest
                // matching index becomes draggedIndex.
                for (int i = 0; i < pieceDrawables.length; i++) {


                    Rect bounds = pieceDrawables[i].copyBounds();


                    // unexpanded keeps the bounds before widening as the target of the return.
                    Rect unexpanded = pieceDrawables[i].copyBounds();
                    // make very flat pieces easier to grab
                    if((bounds.height()*2)<bounds.width()){
                        bounds.set(bounds.left,bounds.centerY()-(bounds.width()/2),bounds.right,bounds.centerY()+(bounds.width()/2));
                    }

                    if (bounds.contains(evX, evY) && ((!puzzle.isRevealed(i))&&(!animating)))
                    {


                        draggedIndex = i;

                        homeBounds = unexpanded;

                        // Seeds the history with the touch point so the first move averages from
                        // here rather than from the previous drag.
                        for (int j = 0; j < touchHistoryCount; ++j) {
                            touchXHistory[j] = evX;
                            touchYHistory[j] = evY;
                        }

                        puzzle.onPieceHidden(draggedIndex, bounds.left, bounds.top);

                    }

                    // Tapping a placed piece whose row piece is locked fires onPieceTapped.
                    if (bounds.contains(evX, evY) && puzzle.isRevealed(i)){
                        if (puzzle.isLocked(puzzle.getRowPiece(i))) {
                            pieceTapCallback.onPieceTapped();

                        }
                    }
                }
                ghostDrawable.setAlpha(0);
                break;
            case MotionEvent.ACTION_MOVE:


                // Moves are ignored when no piece is grabbed.
                if ((draggedIndex < 0) || (draggedIndex >= pieceDrawables.length)) {
                    break;
                }
                // A piece that is placed, or flying home (marked revealed by beginPlacement), no
                // longer follows the finger.
                if (puzzle.isRevealed(draggedIndex)) break;



                // The raw touch point, not the smoothed one, decides the snap.
                if (targetRects[draggedIndex].contains(evX, evY)) {

                    ghostDrawable.setAlpha(0);
                    pieceDrawables[draggedIndex].setBounds(slotDrawables[draggedIndex].copyBounds());
                    puzzle.setRevealed(draggedIndex, true);


                    Log.v(logTag, "setPiece Lock - "+ draggedIndex);

                    boolean unplacedLeft = false;


                    for (int i = 0; i < pieceDrawables.length; i++) {
                        if (!puzzle.isRevealed(i)) {
                            unplacedLeft = true;
                        }
                    }

                    if (unplacedLeft){


                        // Only placements that leave pieces unplaced play this sound; the final
                        // piece gets the success sound in completeRound.
                        soundPool.play(rightPositionSound, 1, 1, 0, 0, 1f);

                    }

                    pieceStartBounds = pieceDrawables[draggedIndex].copyBounds();
                    Rect newBox = pieceDrawables[draggedIndex].copyBounds();


                    activeIndex = draggedIndex;

                    // short grow-and-shrink pulse of the placed piece
                    final long END_TIME_A = System.currentTimeMillis() + 144;
                    while (System.currentTimeMillis() < END_TIME_A) {
                        newBox.set(newBox.left-3,newBox.top-3,newBox.right+3,newBox.bottom+3);
                        pieceDrawables[activeIndex].setBounds(newBox);
                        try {
                            Thread.sleep(16);
                        } catch (InterruptedException e) {
                            // если не получилось, ошибка, продолжить обработку
                            e.printStackTrace();
                        }
                    }

                    final long END_TIME_B = System.currentTimeMillis() + 144;
                    while (System.currentTimeMillis() < END_TIME_B) {
                        newBox.set(newBox.left+3,newBox.top+3,newBox.right-3,newBox.bottom-3);
                        pieceDrawables[activeIndex].setBounds(newBox);
                        try {
                            Thread.sleep(16);
                        } catch (InterruptedException e) {
                            // если не получилось, ошибка, продолжить обработку
                            e.printStackTrace();
                        }
                    }

                    pieceDrawables[activeIndex].setBounds(pieceStartBounds);
                    // On a snap, both calls receive the slot's top-left corner.
                    puzzle.onPieceShown(draggedIndex, pieceDrawables[draggedIndex].copyBounds().left, pieceDrawables[draggedIndex].copyBounds().top);
                    puzzle.onBoardComplete(draggedIndex, pieceDrawables[draggedIndex].copyBounds().left, pieceDrawables[draggedIndex].copyBounds().top);

                    // onPieceMoved fires once per round, on the first correct placement.
                    if (firstMove==false){
                          pieceMoveCallback.onPieceMoved();
                        firstMove = true;

                    }

                    // After the last piece, the board is rebuilt and nothing stays grabbed; the
                    // early return skips the drag code below.
                    if (!unplacedLeft) {
                        completeRound();
                        draggedIndex = -1;

                    }
                    return true;
                }
                // The dragged piece takes its slot's width and height, so it resizes to the slot
                // while it moves.
                Rect temBounds = placedDrawables[draggedIndex].copyBounds();
                int puzzleWidth = temBounds.width();
                int puzzleHeight = temBounds.height();
                double multi = 1.3;
                // The current point is weighted by 1.3 and added to the three stored points, then
                // divided by 4.3; the compound assignment truncates back to int. Example: a
                // history of 100, 100, 100 with evX 200 gives 560 / 4.3 = 130.
                int xMoved = (int) (evX*multi);
                int yMoved = (int) (evY*multi);

                // Only when more than three batched points arrived are the stored points replaced,
                // and then by the oldest three.
                if (historyCount > touchHistoryCount) {
                    for (int i = 0; i < touchHistoryCount; ++i) {
                        touchXHistory[i] = (int) event.getHistoricalX(i);
                        touchYHistory[i] = (int) event.getHistoricalY(i);
                    }

                }

                // smooth the drag position with the recent touch history
                for (int i = 0; i < touchHistoryCount; ++i) {
                    xMoved+=touchXHistory[i];
                    yMoved+=touchYHistory[i];
                }




                xMoved/=(touchHistoryCount+multi);
                yMoved/=(touchHistoryCount+multi);

                // The history shifts left and the smoothed value is appended, so each output feeds
                // into the next average.
                for (int i = 0; i < touchHistoryCount-1; ++i) {
                    touchXHistory[i] = touchXHistory[i+1];
                    touchYHistory[i] = touchYHistory[i+1];
                }
                touchXHistory[touchHistoryCount-1] = xMoved;
                touchYHistory[touchHistoryCount-1] = yMoved;

                temBounds.left = xMoved - puzzleWidth/2;
                temBounds.top = yMoved - puzzleHeight/2;
                temBounds.right = xMoved + puzzleWidth/2;
                temBounds.bottom = yMoved + puzzleHeight/2;

                // The ghost is rebuilt on every move from the piece's bitmap. It sits halfway
                // between the piece's previous centre and its new one, at alpha 12 of 255.
                ghostDrawable = new BitmapDrawable(getResources(), pieceDrawables[draggedIndex].getBitmap());
                Rect ghostBounds = pieceDrawables[draggedIndex].copyBounds();

                ghostBounds.offset((temBounds.centerX() - ghostBounds.centerX())/2,
                        (temBounds.centerY() - ghostBounds.centerY())/2);

                ghostDrawable.setBounds(ghostBounds);
                ghostDrawable.setAlpha(12);



                pieceDrawables[draggedIndex].setBounds(temBounds);
                puzzle.onPieceShown(draggedIndex, temBounds.left, temBounds.top);
                break;
            case MotionEvent.ACTION_UP:
                // Here onBoardComplete receives the raw release point, unlike the snapped corner
                // it receives on placement.
                if ((draggedIndex >= 0) && (draggedIndex < pieceDrawables.length)) {

                    puzzle.onBoardComplete(draggedIndex, evX, evY);


                    // A piece not placed on release flies back to where it was grabbed.
                    // draggedIndex stays set until the piece is home.
                    if (!puzzle.isRevealed(draggedIndex)) {

                        beginPlacement(draggedIndex,homeBounds);

                        soundPool.play(wrongPositionSound, 1, 1, 0, 0, 1f);
                    }

                }
                ghostDrawable.setAlpha(0);
                break;

        }
        return true;
    }

    /**
     * Layers from bottom to top: cleared canvas, board strip, slots of auto-open row pieces,
     * placed pieces with highlights over locked ones still on the board, loose pieces, the dragged
     * piece, then the ghost.
     */
    protected void drawFrame(Canvas canvas) {

        // CLEAR mode wipes the pixels to transparent instead of blending over the old frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        canvas.drawRect(boardRect, paint);

        for (int i = 0; i < placedDrawables.length; i++) {

            if (puzzle.isAutoOpen(puzzle.getRowPiece(i))) {
                placedDrawables[i].draw(canvas);
            }
        }

        for (int i = 0; i < pieceDrawables.length; i++) {

            if (puzzle.isRevealed(i)) {

                pieceDrawables[i].draw(canvas);

            }

            // The highlight is a square centred on the piece, 4/5 of its half-height on each side.
            // Example: a piece 153 px tall gives 76 * 4 / 5 = 60, so a 120 px square.
            if ((boardRect.contains(pieceDrawables[i].getBounds()))&&(puzzle.isLocked(puzzle.getRowPiece(i)))){

                Rect temBounds = new Rect();
                Rect position = new Rect();
                position.set(pieceDrawables[i].getBounds());
                int baseSize = (position.centerY()-position.top)*4/5;

                temBounds.left = position.centerX()- baseSize;
                temBounds.right = position.centerX()+baseSize;
                temBounds.bottom = position.centerY()+baseSize;
                temBounds.top = position.centerY()-baseSize;

                highlightDrawable.setAlpha(255);
                highlightDrawable.setBounds(temBounds);
                highlightDrawable.draw(canvas);
            }
        }

        for (int i = 0; i < pieceDrawables.length; i++) {
            // Placed pieces were already drawn above, and the dragged piece is drawn in the next
            // loop.
            if ((puzzle.isRevealed(i))||(i==draggedIndex)) {
                continue;
            }

            pieceDrawables[i].draw(canvas);
        }

        // the dragged piece is drawn last so it stays on top
        for (int i = 0; i < pieceDrawables.length; i++) {
            if ((puzzle.isRevealed(i))||(i!=draggedIndex)) {
                continue;
            }

            pieceDrawables[i].draw(canvas);
        }

        ghostDrawable.draw(canvas);
    }

    /**
     * A Java Thread can run only once, so restarting means building a new PuzzleDrawThread; it is
     * started only if the surface exists, and otherwise surfaceCreated starts it.
     */
    public void restartThread() {
        thread = new PuzzleDrawThread(getHolder(), context, this);
        if (surfaceReady) thread.start();
    }

    /**
     * Must be called before the surface callbacks, since they read puzzle and the arrays allocated
     * here. Each array's length follows its image count. With the default startCount of 1, the
     * board is restricted and the bonus is off.
     */
    public void setPuzzle(PuzzleBoard puzzle) {

            Log.v(logTag, "setPuzzle");
        this.puzzle = puzzle;

        if (startCount>0){
            puzzle.setRestricted(true);
        } else{
            puzzle.setRestricted(false);
        }

        if (startCount>100){
            puzzle.setBonusEnabled(true);
        } else{
            puzzle.setBonusEnabled(false);
        }

        Bitmap[] bitmaps = puzzle.getPieceImages();
        Bitmap[] slotBitmaps = puzzle.getAlternateImages();

        placedDrawables = new BitmapDrawable[slotBitmaps.length];
        slotDrawables = new BitmapDrawable[slotBitmaps.length];
        pieceBounds = new Rect[slotBitmaps.length];

        pieceDrawables = new BitmapDrawable[bitmaps.length];
        targetRects = new Rect[bitmaps.length];
        pieceSlots = new int[slotBitmaps.length];

        random = new Random();

        highlightDrawable = new BitmapDrawable(getResources(),puzzle.getReward());
        layoutPieces();
    }

    /**
     * Swaps the display-size estimate for the real surface size, rederives the board and sizes,
     * and lays out again with fresh random positions.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {

        Log.v(logTag, "surfaceChanged");
        if (thread != null) {
            screenSize.set(width, height);
                boardRect.set(0, 0, screenSize.x / 5, screenSize.y);
                cellSize = boardRect.width() * 4 / 5;

            pieceSize = getMaxPuzzleSize();

            layoutPieces();

            // Pieces already revealed whose row piece is auto-open are snapped back onto their
            // newly placed slots; the loop covers the first getTrayColumns() indices.
            for (int i = 0; i < puzzle.getTrayColumns(); i++) {
                if (puzzle.isRevealed(i)&&puzzle.isAutoOpen(puzzle.getRowPiece(i))) {
                    pieceDrawables[i].setBounds(slotDrawables[i].copyBounds());
                }
            }

            // Replaces the images at lastIndex with the board's last piece and last alternate
            // while keeping their current bounds.
            if(puzzle.isAutoOpen(lastIndex) && needsRebuild && puzzle.isRevealed(lastIndex) == false)
            {
                Rect box = pieceDrawables[lastIndex].copyBounds();
                pieceDrawables[lastIndex] = new BitmapDrawable(getResources(), puzzle.getLastPiece());
                pieceDrawables[lastIndex].setBounds(box);


                Rect slotBox = placedDrawables[lastIndex].copyBounds();
                placedDrawables[lastIndex] = new BitmapDrawable(getResources(), puzzle.getLastAlternate());
                placedDrawables[lastIndex].setBounds(slotBox);
            }
            needsRebuild = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // at this point the surface is created and
        // we can safely start the game loop

        Log.v(logTag, "surfaceCreated");
        // Sounds are loaded before the thread starts, because surfaceDestroyed released the
        // previous pool.
        loadSounds();
        // surfaceReady is set first, so restartThread's start check passes when the thread was
        // cleared by an earlier surfaceDestroyed.
        surfaceReady = true;
        if (thread != null) {
            thread.setRunning(true);
            thread.start();
        } else restartThread();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.v(logTag, "surfaceDestroyed");

        // Stores the auto-open IDs in the same preferences file init reads; apply() writes
        // asynchronously.
        SharedPreferences.Editor editor = getContext().getSharedPreferences("general_pref", Context.MODE_PRIVATE).edit();
        editor.putStringSet("key_is_auto_open", puzzle.getAutoOpenIds());
        editor.apply();

        surfaceReady = false;


        soundPool.release();
        boolean retry = true;
        if (thread != null)
        {
            thread.requestStop();
            thread.stopThread();
            while (retry) {
                Log.v(logTag, "Ciklll!");
                try {
                    // join blocks until the draw thread ends, so nothing draws to the surface
                    // after this callback returns; an interrupt only causes another attempt.
                    thread.join();
                    retry = false;

                } catch (InterruptedException e) {

                    // we will try it again and again...
                    Log.v(logTag, "Error Survace Destroed" + " - " + e.getMessage());

                }
            }
            // Clearing the field makes the next surfaceCreated build a fresh thread through
            // restartThread.
            thread = null;
        }
    }
}
