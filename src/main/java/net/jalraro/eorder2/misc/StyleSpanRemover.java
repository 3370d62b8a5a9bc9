package net.jalraro.eorder2.misc;

import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

/**
 * Removes text styling (bold/italic, underline, strike-through spans) from part of a text.
 */
public class StyleSpanRemover {

    /**
     * Removes every style span that touches the range start..end. A text that holds no spans
     * (null or plain) is left as it is.
     */
    public void RemoveAll(CharSequence text, int start, int end) {
        if (!(text instanceof Spannable)) {
            return;
        }
        Spannable spannable = (Spannable) text;
        removeSpans(spannable, start, end, StyleSpan.class);
        removeSpans(spannable, start, end, UnderlineSpan.class);
        removeSpans(spannable, start, end, StrikethroughSpan.class);
    }

    private <T> void removeSpans(Spannable text, int start, int end, Class<T> type) {
        T[] spans = text.getSpans(start, end, type);
        for (T span : spans) {
            text.removeSpan(span);
        }
    }
}
