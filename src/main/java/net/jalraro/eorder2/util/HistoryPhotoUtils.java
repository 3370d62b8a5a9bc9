/*
 * Derives ids and source labels for history photos, and translates between internal source keys
 * and their localized names through the app's string resources. getSourceByHistoryPhoto picks a
 * key, getNiceSourceNameBySource turns it into display text, and getSourceByNiceSourceName maps
 * chosen labels back to keys.
 */
package net.jalraro.eorder2.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.HistoryPhoto;

public class HistoryPhotoUtils {
    public static List<String> getHistoryPhotoIds(Collection<HistoryPhoto> historyPhotos){
        if(CollectionUtils.isEmpty(historyPhotos)){
            return new ArrayList<String>(0);
        }

        List<String> result = new ArrayList<>(historyPhotos.size());

        for(HistoryPhoto historyPhoto : historyPhotos){
            result.add(generateHistoryPhotoId(historyPhoto));
        }

        return result;
    }

    /**
     * Joins kind, object id and position. Kind "photo", object id "42" and position 3 give "photo-
     * 42-3", with a space after the first dash.
     */
    public static String generateHistoryPhotoId(HistoryPhoto historyPhoto){
        return historyPhoto.kind + "- " + historyPhoto.objectId + "-" + historyPhoto.position;
    }

    /**
     * Form filling photos whose header is a list with a non-empty name are grouped under that
     * name. All others use their kind.
     */
    public static String getSourceByHistoryPhoto(HistoryPhoto historyPhoto){
        if(historyPhoto.kind.equals("formfilling")
                && historyPhoto.header != null && historyPhoto.header.list && !StringUtils.isEmpty(historyPhoto.header.name)){
            return historyPhoto.header.name;
        } else {
            return historyPhoto.kind;
        }
    }

    /**
     * Maps the four known keys to localized strings. Any other source, such as a header name, is
     * returned as is.
     */
    public static String getNiceSourceNameBySource(Context context, String source){
        if(source.equals("formfilling")){
            return context.getString(R.string.form_fillings);
        } else if(source.equals("photo")){
            return context.getString(R.string.photos);
        } else if(source.equals("taskresult")){
            return context.getString(R.string.task_results);
        } else if(source.equals("task")){
            return context.getString(R.string.tasks);
        } else {
            return source;
        }
    }

    /**
     * Inverse of getNiceSourceNameBySource. Text matching none of the four localized labels passes
     * through unchanged, so header names keep their value both ways.
     */
    public static String getSourceByNiceSourceName(Context context, String niceSourceName){
        if(niceSourceName.equals(context.getString(R.string.form_fillings))){
            return "formfilling";
        } else if(niceSourceName.equals(context.getString(R.string.photos))){
            return "photo";
        } else if(niceSourceName.equals(context.getString(R.string.task_results))){
            return "taskresult";
        } else if(niceSourceName.equals(context.getString(R.string.tasks))){
            return "task";
        } else {
            return niceSourceName;
        }
    }

    /**
     * Converts each label in input order.
     */
    public static List<String> getSourcesByNiceSourceNames(Context context,Collection<String> niceSourceNames){
        if(CollectionUtils.isEmpty(niceSourceNames)){
            return new ArrayList<String>(0);
        }

        List<String> result = new ArrayList<String>(niceSourceNames.size());

        for(String niceSourceName : niceSourceNames){
            result.add(getSourceByNiceSourceName(context, niceSourceName));
        }

        return result;
    }
}
