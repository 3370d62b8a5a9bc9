package net.jalraro.eorder2.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Watches one EditText and reports (posted to the main thread) its new text whenever it differs from the text last reported.
 * What a listener writes into fields while it handles a report is not reported again (and setting
 * the same text again reports nothing), so listeners that write values back do not loop. One
 * EditText has at most one such watcher: a new one for the same field replaces the old one, as
 * happens when list rows are reused.
 */
public class EditTextChangedListener implements TextWatcher {
    private static final Map<EditText, WeakReference<EditTextChangedListener>> ATTACHED = new WeakHashMap<EditText, WeakReference<EditTextChangedListener>>();

    /** True on the main thread while a listener handles a report. */
    private static boolean reporting;

    private final Context context;
    private final EditText editText;
    private String lastText;
    private OnTextChangedListener onTextChangedListener;

    public EditTextChangedListener(Context context, EditText editText) {
        this.context = context;
        this.editText = editText;
        this.lastText = editText.getText().toString();
        WeakReference<EditTextChangedListener> previousRef = ATTACHED.put(editText, new WeakReference<EditTextChangedListener>(this));
        EditTextChangedListener previous = previousRef != null ? previousRef.get() : null;
        if (previous != null) {
            editText.removeTextChangedListener(previous);
        }
        editText.addTextChangedListener(this);
    }

    public Context getContext() {
        return context;
    }

    public EditText getEditText() {
        return editText;
    }

    public EditTextChangedListener setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
        return this;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        editText.setOnEditorActionListener(onEditorActionListener);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        final String text = s.toString();
        if (text.equals(lastText)) {
            return;
        }
        lastText = text;
        if (reporting) {
            return;
        }
        // Reported once the field's other watchers have taken the change (a listener reads the
        // values they set, e.g. the order line's quantity).
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onTextChangedListener != null) {
                    reporting = true;
                    try {
                        onTextChangedListener.onTextChanged(editText, text);
                    } finally {
                        reporting = false;
                    }
                }
            }
        });
    }

    /**
     * Receives the field and its new text.
     */
    public interface OnTextChangedListener {
        void onTextChanged(EditText editText, String text);
    }
}
