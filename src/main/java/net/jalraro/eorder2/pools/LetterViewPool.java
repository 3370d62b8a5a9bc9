/*
 * Pool of LetterView widgets, where each new item is built from the Context given to the
 * constructor.
 */
package net.jalraro.eorder2.pools;

import android.content.Context;

import net.jalraro.eorder2.tool.GenericPool;
import net.jalraro.eorder2.ui.widget.LetterView;

public class LetterViewPool extends GenericPool<LetterView> {
    private final Context context;

    public LetterViewPool(Context context) {
        this.context = context;
    }

    @Override
    protected LetterView onAllocatePoolItem() {
        return new LetterView(context);
    }
}
