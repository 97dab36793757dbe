// Stand-in for the confirm-dialog library the app was built with (its scrambled g.c.a.a.e_2),
// which no registry here serves. It is not the library: it holds only the members HomeFragment
// and VideoListFragment call. build() makes a real android.app.Dialog, built in code without
// resources: a title, a message and a row of two buttons, negative (android.R.id.button2) then
// positive (android.R.id.button1). A button without a listener dismisses the dialog.
package confirm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ConfirmDialog {

    private final Context context;
    private Dialog dialog;
    private String title;
    private String message;
    private String negativeText;
    private String positiveText;
    private int negativeTextColor;
    private int positiveTextColor;
    private OnNegativeClickListener negativeListener;
    private OnPositiveClickListener positiveListener;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeText(String text) {
        this.negativeText = text;
    }

    /**
     * colorRes is a color resource id, not a color value.
     */
    public void setNegativeTextColor(int colorRes) {
        this.negativeTextColor = colorRes;
    }

    public void setOnNegativeClickListener(OnNegativeClickListener listener) {
        this.negativeListener = listener;
    }

    public void setPositiveText(String text) {
        this.positiveText = text;
    }

    /**
     * colorRes is a color resource id, not a color value.
     */
    public void setPositiveTextColor(int colorRes) {
        this.positiveTextColor = colorRes;
    }

    public void setOnPositiveClickListener(OnPositiveClickListener listener) {
        this.positiveListener = listener;
    }

    /**
     * Builds the dialog from the values set so far.
     */
    public void build() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = dp(20);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, dp(8));
        root.setMinimumWidth(dp(280));

        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(20);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(titleView);
        }
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(16);
            messageView.setPadding(0, dp(12), 0, dp(12));
            root.addView(messageView);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);

        final Button negativeButton = new Button(context);
        negativeButton.setId(android.R.id.button2);
        negativeButton.setText(negativeText);
        if (negativeTextColor != 0) {
            negativeButton.setTextColor(ContextCompat.getColor(context, negativeTextColor));
        }
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (negativeListener != null) {
                    negativeListener.onClick(view, dialog);
                } else {
                    dialog.dismiss();
                }
            }
        });

        final Button positiveButton = new Button(context);
        positiveButton.setId(android.R.id.button1);
        positiveButton.setText(positiveText);
        if (positiveTextColor != 0) {
            positiveButton.setTextColor(ContextCompat.getColor(context, positiveTextColor));
        }
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (positiveListener != null) {
                    positiveListener.onClick(view, dialog);
                } else {
                    dialog.dismiss();
                }
            }
        });

        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(root);
    }

    /**
     * Shows the built dialog, building it first when build() was not called.
     */
    public void show() {
        if (dialog == null) {
            build();
        }
        dialog.show();
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
