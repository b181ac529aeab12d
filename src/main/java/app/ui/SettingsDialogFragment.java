/*
 * Builds a settings dialog from a custom layout with three link buttons and a cancel button. The
 * ad-free button opens a full-version address from resources, the rate button opens this app's
 * store page, and the third button opens another address from resources. Each link uses
 * ACTION_VIEW and shows a toast if no app can open it. The ad-free row is hidden unless the
 * free_version string is "yes".
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaltevik.puzzleanimals.R;

public class SettingsDialogFragment extends DialogFragment {
    private ImageButton adFreeButton;
    private ImageButton rateButton;
    private ImageButton ourAppButton;

    @Override // android.app.DialogFragment
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This uses the same exact-match "yes" test as the puzzle fragment, so the two screens
        // agree on the version.
        boolean isFreeVersion = getString(R.string.free_version).equals("yes"); 

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called.
        View view = inflater.inflate(R.layout.dialogsetting, null);
        
        adFreeButton = view.findViewById(R.id.btnAdFree);
        rateButton = view.findViewById(R.id.btnRateMe);
        ourAppButton = view.findViewById(R.id.btnOurApp);
        LinearLayout linearLayoutAdFree = view.findViewById(R.id.linearlayout_adfree);
        
        adFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // The try covers both building the intent and starting it, so a missing handler
                // ends in a toast instead of a crash.
                try {
                intent = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse(getString(R.string.address_fullversion)));
                startActivity(intent);
                } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), 
                    getString(R.string.no_open_gp), 
                    Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    // Unlike the buy dialog, this link uses the package name with no ".full"
                    // suffix, so it rates this app itself.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), 
                        getString(R.string.no_open_gp), 
                        Toast.LENGTH_SHORT).show();
                }
            }
        });

        ourAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    // This shows the same no_open_gp toast as the other buttons when the address
                    // cannot be opened.
                    intent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.address_zaltevik)));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), 
                        getString(R.string.no_open_gp), 
                        Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialogBuilder.setView(view)
                .setTitle(R.string.title_settings)
                .setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        // In the non-free version the whole ad-free row is hidden, so its button cannot be
        // reached.
        if (!isFreeVersion) {
            linearLayoutAdFree.setVisibility(View.GONE);
        }
        
        // create() builds the dialog once per onCreateDialog call. The button listeners above are
        // bound to this inflated view.
        return dialogBuilder.create();
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override // android.app.DialogFragment, android.content.DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
