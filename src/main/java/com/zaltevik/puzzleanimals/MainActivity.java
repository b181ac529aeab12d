/*
 * Hosts the puzzle screen and answers PuzzleSurface's callbacks. onCreate stores the package name,
 * inflates the layout, keeps the PuzzleFragment and wires the settings button to a settings
 * dialog. A won round moves to the next background, a tap on a piece opens the buy dialog, and a
 * piece move adds one to a count in the "general_pref" preferences.
 */
package com.zaltevik.puzzleanimals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import app.ui.BuyGameDialogFragment;
import app.ui.PuzzleFragment;
import app.ui.SettingsDialogFragment;

public class MainActivity extends Activity implements PuzzleSurface.WinRoundCallback,
        PuzzleSurface.PieceTapCallback, PuzzleSurface.PieceMoveCallback {

    /** Read by PuzzleFragment to find the pieces' drawables, so it is set before the layout. */
    public static String appPackageName;

    /**
     * The won-round cycle walks these in order and wraps around, starting from background0 because
     * backgroundIndex starts at 0.
     */
    private static final int[] BACKGROUNDS = {
            R.drawable.background0, R.drawable.background1, R.drawable.background2};

    private int backgroundIndex = 0;
    private PuzzleFragment puzzleFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPackageName = getPackageName();
        setContentView(R.layout.activity_main);
        puzzleFragment = (PuzzleFragment) getFragmentManager().findFragmentById(R.id.puzzleFragment);

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SettingsDialogFragment().show(getFragmentManager(), "settings");
            }
        });
    }

    @Override // PuzzleSurface.WinRoundCallback
    public void onRoundWon() {
        // With three backgrounds the index goes 0, 1, 2 and back to 0, since (2 + 1) % 3 = 0.
        backgroundIndex = (backgroundIndex + 1) % BACKGROUNDS.length;
        puzzleFragment.setBackgroundImage(BACKGROUNDS[backgroundIndex]);
    }

    @Override // PuzzleSurface.PieceTapCallback
    public void onPieceTapped() {
        new BuyGameDialogFragment().show(getFragmentManager(), "buygame");
    }

    /** Counts the rounds that were started, read by PuzzleSurface at the next start. */
    @Override // PuzzleSurface.PieceMoveCallback
    public void onPieceMoved() {
        SharedPreferences preferences = getSharedPreferences("general_pref", MODE_PRIVATE);
        // A missing count_start reads as 1, so the first call stores 2; each later call adds one
        // to the stored value.
        preferences.edit().putInt("count_start", preferences.getInt("count_start", 1) + 1).apply();
    }
}
