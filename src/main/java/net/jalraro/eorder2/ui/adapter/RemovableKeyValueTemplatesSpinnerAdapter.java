/*
 * Backs a spinner with SpinnerItem entries, each pairing a display name with an optional object
 * and a removable flag. The closed spinner shows only the selected name, while drop-down rows
 * reuse a ViewHolder and show a remove button and divider only for removable items. Clicking
 * remove asks the optional listener, and unless it returns false the item at that position is
 * dropped and the adapter refreshed. getCount and getItem are overridden to read the internal list
 * rather than ArrayAdapter's own storage.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;

public class RemovableKeyValueTemplatesSpinnerAdapter<T> extends ArrayAdapter {
	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Holds entries in display order; every position passed to getItem or removeItem indexes this
	 * list.
	 */
	private final List<SpinnerItem<T>> items = new ArrayList<SpinnerItem<T>>();
	private OnRemoveButtonClickedListener<T> onRemoveButtonClickedListener;

	public RemovableKeyValueTemplatesSpinnerAdapter(Context context) {
		super(context, R.layout.spinner_item_string);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Builds a new list and skips entries whose object is null, so its size can be smaller than
	 * getCount.
	 */
	public List<T> getItems() {
		List<T> result = new ArrayList<T>(items.size());
		for (SpinnerItem<T> item : items) {
			if (item.object != null) {
				result.add(item.object);
			}
		}
		return result;
	}

	public void setOnRemoveButtonClickedListener(OnRemoveButtonClickedListener<T> onRemoveButtonClickedListener) {
		this.onRemoveButtonClickedListener = onRemoveButtonClickedListener;
	}

	/**
	 * Replaces all entries, and null or empty input just clears them; neither this nor addItems
	 * calls notifyDataSetChanged, so the caller must.
	 */
	public void setItems(Collection<SpinnerItem<T>> items) {
		this.items.clear();
		if (!Utils.isCollectionEmpty(items)) {
			this.items.addAll(items);
		}
	}

	public void addItems(Collection<SpinnerItem<T>> items) {
		if (Utils.isCollectionEmpty(items)) {
			return;
		}
		this.items.addAll(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored here, so a new view is inflated on every call.
		View result = inflater.inflate(R.layout.view_spinner_2, parent, false);
		((TextView)result.findViewById(R.id.atv_text)).setText(getItem(position).name);
		return result;
	}

	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.spinner_item_string_removable, parent, false);

			holder = new ViewHolder();
			holder.prepare(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final SpinnerItem<T> item = getItem(position);

		holder.name.setText(item.name);
		ViewUtils.setVisibility(holder.removeBtn, item.removable);
		ViewUtils.setVisibility(holder.divider, item.removable);
		// The listener is set again on each bind because a reused row would otherwise keep the
		// item and position of its earlier bind.
		holder.removeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean removeItem = true;
				if (onRemoveButtonClickedListener != null) {
					removeItem = onRemoveButtonClickedListener
							.onRemoveButtonClicked(item, position);
				}
				if (removeItem) {
					// removeItem ignores a position at or past the list size.
					removeItem(position);
					notifyDataSetChanged();
				}
			}
		});

		return convertView;
	}

	@Override
	public SpinnerItem<T> getItem(int position) {
		return items.get(position);
	}

	public void removeItem(int position) {
		if (items.size() <= position) {
			return;
		}
		items.remove(position);
	}

	/**
	 * Removes only the first entry whose non-null object equals the argument, so entries with a
	 * null object are never removed this way.
	 */
	public void removeItem(T object) {
		for (Iterator<SpinnerItem<T>> iterator = items.iterator(); iterator.hasNext(); ) {
			SpinnerItem<T> item = iterator.next();
			if (item.object != null && item.object.equals(object)) {
				iterator.remove();
				break;
			}
		}
	}

	private class ViewHolder {
		AdvancedTextView name;
		View divider;
		View removeBtn;

		private void prepare(View view) {
			name = (AdvancedTextView) view.findViewById(R.id.atv_text);
			removeBtn = view.findViewById(R.id.remove);
			divider = view.findViewById(R.id.divider);
		}
	}

	public interface OnRemoveButtonClickedListener<T> {
		boolean onRemoveButtonClicked(SpinnerItem<T> item, int position);
	}

	public static class SpinnerItem<T> {
		public String name;
		public T object;
		/**
		 * Defaults to true, so items made with the other two constructors show the remove button.
		 */
		public boolean removable = true;

		public SpinnerItem() { }

		public SpinnerItem(String name, T object) {
			this.name = name;
			this.object = object;
		}

		public SpinnerItem(String name, T object, boolean removable) {
			this.name = name;
			this.object = object;
			this.removable = removable;
		}
	}
}
