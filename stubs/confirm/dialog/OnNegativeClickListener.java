// Part of the stand-in for the confirm-dialog library the app was built with (its scrambled
// g.c.a.a.f_2), which no registry here serves: called when the negative button is clicked.
package confirm.dialog;

import android.app.Dialog;
import android.view.View;

public interface OnNegativeClickListener {
    void onClick(View view, Dialog dialog);
}
