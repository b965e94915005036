/*
 * Wraps Dialog so callers show it through open(), which only calls show(); both constructors pass
 * straight to Dialog.
 */
package dialogs.base;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that screens open through open().
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void open() {
        show();
    }
}
