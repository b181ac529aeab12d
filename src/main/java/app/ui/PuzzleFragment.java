/*
 * Hosts the puzzle surface and gives it a PuzzleBoard once the activity exists. The board's set of
 * auto-open ids comes from saved preferences, falling back to a default range chosen by the
 * free_version string. onCreateView must run before onActivityCreated, which reads the inflated
 * view. The instance is retained, and a setter swaps the activity's background image.
 */
package app.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltevik.puzzleanimals.MainActivity;
import com.zaltevik.puzzleanimals.PuzzleSurface;
import com.zaltevik.puzzleanimals.R;

import java.util.HashSet;
import java.util.Set;

public class PuzzleFragment extends Fragment {
    ImageView backgroundView;
    private View fragmentView;
    private PuzzleSurface puzzleSurface;
    private Set autoOpenKeys;
    private boolean freeVersion = true;
    SharedPreferences preferences;

    // Default set of open pieces: 0..53 in the free version, 0..73 otherwise.
    private void populateAutoOpenKeys() {
        // The version counts as free only when the resource string is exactly "yes".
        freeVersion = getString(R.string.free_version).equals("yes");
        if (freeVersion) {
            // The bounds are inclusive: 54 ids (0..53) in the free version and 74 (0..73)
            // otherwise.
            for (int i = 0; i <= 53; i++)
                autoOpenKeys.add(Integer.toString(i));
        } else {
            for (int i = 0; i <= 73; i++)
                autoOpenKeys.add(Integer.toString(i));
        }
    }

    @Override // android.app.Fragment
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs fragmentView, so onCreateView must have run first.
        puzzleSurface = fragmentView.findViewById(R.id.puzzleSurfaceView);
        // Drawing the surface on top with a transparent pixel format lets the background image
        // behind it show through.
        puzzleSurface.setZOrderOnTop(true);
        puzzleSurface.getHolder().setFormat(PixelFormat.TRANSPARENT);

        autoOpenKeys = new HashSet();
        populateAutoOpenKeys();
        preferences = getContext().getSharedPreferences("general_pref", Context.MODE_PRIVATE);
        // The stored set is used when the key exists. Otherwise the defaults built above are
        // returned and kept.
        autoOpenKeys = preferences.getStringSet("key_is_auto_open", autoOpenKeys);

        // A new board, with freshly random pieces, is built each time onActivityCreated runs.
        PuzzleBoard puzzleBoard = new PuzzleBoard(getResources(), MainActivity.appPackageName, autoOpenKeys);
        puzzleSurface.setPuzzle(puzzleBoard);

        // The background view is looked up in the activity's layout, not in this fragment's view.
        backgroundView = getActivity().findViewById(R.id.imageViewBackground);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes. The views and the board are still
        // rebuilt in onCreateView and onActivityCreated.
        setRetainInstance(true);
    }

    @Override // android.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragmentlayout, viewGroup, false);
        return fragmentView;
    }

    /**
     * Valid only after onActivityCreated has set backgroundView.
     */
    public void setBackgroundImage(int resID) {
        backgroundView.setImageResource(resID);
    }
}
