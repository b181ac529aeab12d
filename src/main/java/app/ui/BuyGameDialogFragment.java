/*
 * A dialog with a Buy button and a Close button. Buy tries to open a store page for a package
 * derived from this app's own package name. If no app can handle the link, it shows a short toast.
 * Either button then dismisses the dialog.
 */
package app.ui;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zaltevik.puzzleanimals.R;

public class BuyGameDialogFragment extends DialogFragment implements View.OnClickListener {
    private final String logTag = "logtag";

    @Override // android.app.DialogFragment
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.buygame_dialogname);
        // Inflated with a null parent because the dialog supplies the container for the returned
        // view.
        View view = inflater.inflate(R.layout.dialogbuygame, null);
        view.findViewById(R.id.btnBuy).setOnClickListener(this);
        view.findViewById(R.id.btnClose).setOnClickListener(this);
        return view;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (view.getId() == R.id.btnBuy) {
            Log.v(logTag, "Click Buy");
            try {
                // The store link appends ".full" to this app's package name. For example, package
                // x.y opens the page for x.y.full.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + ".full")));
            } catch (ActivityNotFoundException e) {
                // When no activity can handle ACTION_VIEW for the link, a toast replaces the crash
                // the exception would cause.
                Toast.makeText(getContext(), getString(R.string.no_open_gp), Toast.LENGTH_SHORT).show();
            }
        }
        // Dismiss runs for both buttons, including after a buy attempt that failed.
        dismiss();
    }

    @Override // android.app.DialogFragment, android.content.DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }
}
