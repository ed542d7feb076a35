package ch.miveno.android.util;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Calls onEnterPressed with the field's text when the keyboard's action or the Enter key is used.
 */
public abstract class EnterKeyListener implements TextView.OnEditorActionListener {

    protected abstract void onEnterPressed(TextView v, CharSequence text);

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean enter = event == null ? actionId != 0
                : event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
        if (enter) {
            onEnterPressed(v, v.getText());
        }
        return enter;
    }
}
