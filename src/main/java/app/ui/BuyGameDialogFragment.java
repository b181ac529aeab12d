package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltevik.puzzleanimals.R;

public class BuyGameDialogFragment extends o.c_2 implements View.OnClickListener {
    private final String logTag = "logtag";

    @Override // o.c_2
    public View o0(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        A1().setTitle(R.string.buygame_dialogname);
        // With a null root, layout attributes on the layout's root element are ignored.
        View view = inflater.inflate(R.layout.dialogbuygame, (ViewGroup) null);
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
        // Every click reaches the closing call below. Only Buy also opens the store page first.
        if (view.getId() == R.id.btnBuy) {
            Log.v("logtag", "Click Buy");
            // The store page targets this app's package name with ".full" appended.
            u1(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + t().getPackageName() + ".full")));
        }
        y1();
    }

    @Override // o.c_2, android.content.DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }
}
