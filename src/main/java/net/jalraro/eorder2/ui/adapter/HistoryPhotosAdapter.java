/*
 * Feeds a sticky-header grid with history photos grouped under week headers. generateItems and
 * generateHeaders go through the same collection, so each photo both becomes a grid cell and adds
 * one to the count of its week's header. Headers are appended in the order their week first
 * appears. The grid matches header counts to item positions in order, so the photos of one week
 * should arrive next to each other. addHistoryPhotos extends both lists and, through headersMap,
 * updates an existing week's header rather than adding a second one.
 */
package net.jalraro.eorder2.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.HistoryPhoto;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Adapter for history photos grouped by week
 */
public class HistoryPhotosAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

    private final List<HistoryPhotoItem> items = new ArrayList<>();
    private final List<HistoryPhotoHeader> headers = new ArrayList<>();
    /**
     * Keyed by the ISO-formatted Monday of each week, so all photos from the same week find the
     * same header.
     */
    private final Map<String, HistoryPhotoHeader> headersMap = new HashMap<>();
    private OnHistoryPhotoClickListener onHistoryPhotoClickListener;

    /**
     * Formats the header range, for example "03-04  -  03-10".
     */
    private SimpleDateFormat weekDateFormat = new SimpleDateFormat("MM-dd", Locale.ENGLISH);
    private SimpleDateFormat dateFormat = DateUtils.getNewIsoDateFormat();

    /**
     * Fills this adapter with all history photos
     *
     * @param historyPhotos Collection of history photos to set to this adapter
     */
    public void setHistoryPhotos(Collection<HistoryPhoto> historyPhotos) {
        // Replaces everything; passing null or an empty collection leaves the adapter with no
        // items and no headers.
        items.clear();
        items.addAll(generateItems(historyPhotos));
        headers.clear();
        headersMap.clear();

        generateHeaders(historyPhotos);
    }

    /**
     * Adds given photo list to the end of list
     *
     * @param historyPhotos List of history photos to add
     */
    public void addHistoryPhotos(Collection<HistoryPhoto> historyPhotos) {
        // headersMap is kept here, so photos from a week already shown raise that header's count
        // instead of creating a duplicate header.
        items.addAll(generateItems(historyPhotos));
        generateHeaders(historyPhotos);
    }

    public OnHistoryPhotoClickListener getOnHistoryPhotoClickListener() {
        return onHistoryPhotoClickListener;
    }

    public void setOnHistoryPhotoClickListener(OnHistoryPhotoClickListener onHistoryPhotoClickListener) {
        this.onHistoryPhotoClickListener = onHistoryPhotoClickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HistoryPhotoItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses convertView and its holder when the grid supplies one, and inflates a new row
        // only otherwise.
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_historyphoto, parent, false);
            holder = new ViewHolder();
            holder.prepare(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final HistoryPhotoItem item = getItem(position);

        // Requests an image URL sized to 120dp in pixels; Glide then centre-crops it into the cell
        // with a cross-fade.
        String imageUrl = Utils.extractImageUrl(item.historyPhoto.photoUrl, Utils.convertDpToPixels(parent.getContext(), 120));

        Glide.with(parent.getContext())
                .load(imageUrl)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imageView);

        // The listener is set again on each bind, so a reused view reports the photo now shown in
        // it rather than an earlier one.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onHistoryPhotoClickListener != null) {
                    onHistoryPhotoClickListener.onHistoryPhotoClicked(item.historyPhoto);
                }
            }
        });

        return convertView;
    }

    @Override
    public int getCountForHeader(int header) {
        // Tells the grid how many consecutive items fall under this header.
        return headers.get(header).itemsCount;
    }

    @Override
    public int getNumHeaders() {
        return headers.size();
    }

    public HistoryPhotoHeader getHeader(int position) {
        return headers.get(position);
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_header, viewGroup, false);
            holder = new HeaderViewHolder();
            holder.prepare(view);
            view.setTag(holder);

        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        HistoryPhotoHeader header = getHeader(position);
        holder.header.setText(weekDateFormat.format(header.mondayDate) + "  -  " + weekDateFormat.format(header.sundayDate));

        return view;
    }

    private void generateHeaders(Collection<HistoryPhoto> historyPhotos) {
        if (CollectionUtils.isEmpty(historyPhotos)) {
            return;
        }

        for (HistoryPhoto historyPhoto : historyPhotos) {

            // The Monday of the photo's week serves as both the grouping key and the start of the
            // header's range; the Sunday is stored only when the header is first created.
            Date mondayDate = DateUtils.getMondayDate(historyPhoto.updated);
            String headerKey = dateFormat.format(mondayDate);

            HistoryPhotoHeader headerStructure = headersMap.get(headerKey);
            if (headerStructure == null) {
                headerStructure = new HistoryPhotoHeader();
                headerStructure.mondayDate = mondayDate;
                headerStructure.sundayDate = DateUtils.getSundayDate(historyPhoto.updated);
                headerStructure.itemsCount = 1;

                headers.add(headerStructure);
                headersMap.put(headerKey, headerStructure);
            } else {
                headerStructure.itemsCount += 1;
            }

        }
    }

    private static List<HistoryPhotoItem> generateItems(Collection<HistoryPhoto> historyPhotos) {
        if (CollectionUtils.isEmpty(historyPhotos)) {
            return new ArrayList<>(0);
        }

        List<HistoryPhotoItem> allItems = new ArrayList<>(historyPhotos.size());
        for (HistoryPhoto historyPhoto : historyPhotos) {
            allItems.add(new HistoryPhotoItem(historyPhoto));
        }

        return allItems;
    }

    private static class ViewHolder {
        ImageView imageView;

        void prepare(View view) {
            imageView = (ImageView) view.findViewById(R.id.image);
        }
    }

    private static class HeaderViewHolder {
        TextView header;

        void prepare(View view) {
            header = (TextView) view.findViewById(R.id.header);
        }
    }

    private static class HistoryPhotoItem {
        HistoryPhoto historyPhoto;

        public HistoryPhotoItem(HistoryPhoto historyPhoto) {
            this.historyPhoto = historyPhoto;
        }
    }

    private static class HistoryPhotoHeader {
        Date mondayDate;
        Date sundayDate;
        int itemsCount;
    }

    /**
     * Interface for handlers on history photo click
     */
    public interface OnHistoryPhotoClickListener {

        /**
         * Callback invoked when history photo view is clicked
         *
         * @param historyPhoto History photo
         */
        void onHistoryPhotoClicked(HistoryPhoto historyPhoto);
    }
}
