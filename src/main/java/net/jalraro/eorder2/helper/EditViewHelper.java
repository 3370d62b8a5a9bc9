package net.jalraro.eorder2.helper;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Fills an edit field with a starting text and reports each later change of its text.
 */
public class EditViewHelper implements TextWatcher {
    private final Context context;
    private final EditText editText;
    private OnTextChanged onTextChanged;

    public EditViewHelper(Context context, EditText editText, String initialText) {
        this.context = context;
        this.editText = editText;
        editText.setText(initialText == null ? "" : initialText);
        editText.addTextChangedListener(this);
    }

    public Context getContext() {
        return context;
    }

    public void setOnTextChanged(OnTextChanged onTextChanged) {
        this.onTextChanged = onTextChanged;
    }

    /** Stops reporting changes. */
    public void detach() {
        editText.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (onTextChanged != null) {
            onTextChanged.textChanged(editText, s.toString());
        }
    }

    /**
     * Receives the field and its new text.
     */
    public interface OnTextChanged {
        void textChanged(TextView view, String text);
    }
}
