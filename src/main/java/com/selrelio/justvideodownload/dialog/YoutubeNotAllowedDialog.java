/*
 * Alert dialog built on the shared common-alert layout that fills the whole window over a
 * transparent background. On creation it hides the soft keyboard of the calling Activity, and its
 * OK button only dismisses it. Each setup step sits in its own try block, so a failure is logged
 * and the remaining steps still run.
 */
package com.selrelio.justvideodownload.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.selrelio.justvideodownload.binding.DialogCommonAlertBinding;

import java.util.Objects;

public class YoutubeNotAllowedDialog
        extends AlertDialog
{
    public YoutubeNotAllowedDialog(Context context)
    {
        super(context);

        DialogCommonAlertBinding commonAlertBinding = DialogCommonAlertBinding
                .inflate(getLayoutInflater());
        setView(commonAlertBinding.getRoot());
        try
        {
            // getWindow() may be null this early; requireNonNull turns that into an exception that
            // the catch below logs, skipping only the sizing and background.
            Objects.requireNonNull(getWindow()).setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // The keyboard can only be hidden when the context is an Activity; any other context
            // fails the cast and this step is logged and skipped.
            InputMethodManager inputMethodManager = (InputMethodManager) ((Activity) context)
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocus = ((Activity) context).getCurrentFocus();
            if (currentFocus == null)
            {
                // With nothing focused, a new view supplies the window token so the hide call
                // still runs.
                currentFocus = new View(context);
            }
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        commonAlertBinding.okButton.setOnClickListener(view -> {
            dismiss();
        });
    }
}
