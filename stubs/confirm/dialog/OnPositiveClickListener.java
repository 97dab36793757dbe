// Part of the stand-in for the confirm-dialog library the app was built with (its scrambled
// g.c.a.a.g_2), which no registry here serves: called when the positive button is clicked.
package confirm.dialog;

import android.app.Dialog;
import android.view.View;

public interface OnPositiveClickListener {
    void onClick(View view, Dialog dialog);
}
