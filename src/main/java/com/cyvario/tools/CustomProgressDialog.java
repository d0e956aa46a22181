/*
 * Shows a centred progress dialog whose image plays a frame animation once the window gains focus,
 * with a message set through setMessage.
 */
package com.cyvario.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdador.teenpattipro.R;

public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context, int iTheme) {

        // The dialog_custome style is always used; the iTheme argument is not passed on.
        super(context, R.style.dialog_custome);
        setContentView(R.layout.custome_progress_dialog);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ImageView ivProgress = findViewById(R.id.progress_image);
        try {

            // A missing view or a background that is not an AnimationDrawable throws here; the
            // catch only logs it.
            AnimationDrawable animation = (AnimationDrawable) ivProgress.getBackground();
            animation.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMessage(String strMessage) {
        TextView tvMsg = findViewById(R.id.progress_text);

        // Nothing happens if the layout has no progress_text view.
        if (tvMsg != null) {
            tvMsg.setText(strMessage);
        }
    }

}
