/*
 * Lists the languages from LanguageUtils as clickable rows and reports the picked language code to
 * a listener. The item list is built from the language map in the constructor and rebuilt on each
 * notifyDataSetChanged. Each row stores its language code in a keyed view tag, and the adapter,
 * acting as the click handler, reads that tag back on a tap. Row order follows the map's entry
 * iteration order.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.util.LanguageUtils;

public class LanguagesAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context context;
    private final List<Item> items = new ArrayList<>();
    private OnLanguagePickListener onLanguagePickListener;

    public LanguagesAdapter(Context context) {
        this.context = context;

        generateItems();
    }

    public void setOnLanguagePickListener(OnLanguagePickListener onLanguagePickListener) {
        this.onLanguagePickListener = onLanguagePickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids describe places in the list, not particular
        // languages, and can change after a rebuild.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Item item = getItem(position);

        ViewHolder viewHolder;

        // A new row is inflated and its text view cached in a holder on the plain tag; a recycled
        // row takes that holder back.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_normal, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.prepare(view);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The code goes under a keyed tag so it does not collide with the holder on the plain tag.
        // It is rewritten on every bind because a recycled row may have shown another language.
        view.setTag(R.id.TAG_ID, item.languageCode);
        view.setOnClickListener(this);

        // Draw from data
        viewHolder.name.setText(item.languageName);

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is rebuilt before the base class notifies observers, so they read the fresh
        // items.
        generateItems();
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // The tag was set in getView; without a listener the tap is simply ignored.
        String languageCode = (String) view.getTag(R.id.TAG_ID);

        if (onLanguagePickListener != null) {
            onLanguagePickListener.onLanguagePicked(languageCode);
        }
    }

    /**
     * Clearing first keeps repeated rebuilds from duplicating entries; each map key becomes the
     * code and each value the shown name.
     */
    private void generateItems() {
        items.clear();

        for (Map.Entry<String, String> entry: LanguageUtils.getLanguagesMap(context).entrySet()) {
            items.add(new Item(entry.getKey(), entry.getValue()));
        }
    }

    private static class ViewHolder {

        TextView name;

        void prepare(View view) {
            name = (TextView) view.findViewById(R.id.atv_text);
        }
    }

    private static class Item {

        String languageCode;
        String languageName;

        public Item(String languageCode, String languageName) {
            this.languageCode = languageCode;
            this.languageName = languageName;
        }
    }

    public interface OnLanguagePickListener {
        void onLanguagePicked(String languageCode);
    }
}
