/*
 * Builds a new single-line EditText each time the mode is created, sets it as the bar's custom
 * view and focuses it. A TextWatcher and an EnterKeyListener both route into textEntered. The
 * field exists only from onCreateActionMode on, so getEditText returns null before the mode has
 * started.
 */
package ch.miveno.android.util;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

/**
 * An action mode whose bar holds a search field. Every change of the text is reported with submit
 * false, the keyboard's search action with submit true; finished runs when the mode ends.
 */
public abstract class SearchActionMode implements ActionMode.Callback {
    private final Context context;
    /**
     * Replaced by a fresh field on every onCreateActionMode; null until the first one.
     */
    private EditText editText;

    public SearchActionMode(Context context) {
        this.context = context;
    }

    protected abstract void textEntered(ActionMode mode, CharSequence text, boolean submit);

    protected abstract void finished();

    public EditText getEditText() {
        return editText;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, including text set in code through setText, so textEntered
                // also sees programmatic changes.
                textEntered(mode, s, false);
            }
        });
        editText.setOnEditorActionListener(new EnterKeyListener() {
            @Override
            protected void onEnterPressed(TextView v, CharSequence text) {
                // EnterKeyListener returns true for this action, so the editor action counts as
                // handled and the keyboard does not act on it further.
                textEntered(mode, text, true);
            }
        });
        mode.setCustomView(editText);
        editText.requestFocus();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The mode shows no menu items, so false reports that the menu did not change.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        finished();
    }
}
