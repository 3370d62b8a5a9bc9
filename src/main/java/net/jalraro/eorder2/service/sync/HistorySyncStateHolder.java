/*
 * Stores history download progress as JSON objects in a key/value table through MapTableDao. User
 * history has one fixed key, and each sales point has its own key made of a prefix plus its owner
 * code or URI. setDownloadStateForAll overwrites every stored state at once with a single SQL
 * update on the json_objects table.
 */
package net.jalraro.eorder2.service.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Date;

import net.jalraro.eorder2.data.dao.MapTableDao;
import net.jalraro.eorder2.util.Utils;

public class HistorySyncStateHolder {

    /**
     * Per-sales-point keys start with this prefix, and setDownloadStateForAll finds those rows by
     * matching on it.
     */
    private static final String KEY_PREFIX_SP_HIST_DOWNLOAD_STATE = "sp_hist_down_state-";
    private static final String KEY_USER_HIST_DOWNLOAD_STATE = "user_hist_down_state";

    private final MapTableDao mapTableDao;

    public HistorySyncStateHolder(MapTableDao mapTableDao) {
        this.mapTableDao = mapTableDao;
    }

    public DownloadState getUserHistoryState() {
        return mapTableDao.readObject(KEY_USER_HIST_DOWNLOAD_STATE, DownloadState.class);
    }

    public void setUserHistoryState(DownloadState downloadState) {
        mapTableDao.insertOrReplaceObject(KEY_USER_HIST_DOWNLOAD_STATE, downloadState);
    }

    public DownloadState getSalesPointHistoryState(String ownerCodeOrUri) {
        return mapTableDao.readObject(makeKeyForSalesPointDownloadState(ownerCodeOrUri), DownloadState.class);
    }

    public void setSalesPointHistoryState(String ownerCodeOrUri, DownloadState downloadState) {
        mapTableDao.insertOrReplaceObject(makeKeyForSalesPointDownloadState(ownerCodeOrUri), downloadState);
    }

    /**
     * Serializes the state once with the shared ObjectMapper and turns a serialization failure
     * into an unchecked exception. The UPDATE changes only rows that already exist, so a sales
     * point that has never been saved still has no state afterwards.
     */
    public void setDownloadStateForAll(DownloadState downloadState) {
        String json;
        try {
            json = Utils.getObjectMapper().writeValueAsString(downloadState);
        }
        catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        mapTableDao.dbw.execSQL("UPDATE json_objects SET json_object = ? WHERE class LIKE ? OR class = ?",
                new String[] {json, KEY_PREFIX_SP_HIST_DOWNLOAD_STATE + "%", KEY_USER_HIST_DOWNLOAD_STATE});
    }


    private static String makeKeyForSalesPointDownloadState(String ownerCodeOrUri) {
        return KEY_PREFIX_SP_HIST_DOWNLOAD_STATE + ownerCodeOrUri;
    }


    /**
     * Progress of one history download: the date, an offset and a no-more-data flag, under the
     * JSON names below. Unknown properties in stored JSON are ignored on read and do not fail
     * deserialization.
     */
    @JsonIgnoreProperties (ignoreUnknown = true)
    public static class DownloadState {
        private static final String JSON_FIELD_DATE = "date";
        private static final String JSON_FIELD_OFFSET = "offset";
        private static final String JSON_FIELD_NO_MORE_DATA = "no_more_data";

        @JsonProperty (JSON_FIELD_DATE) public Date date;
        @JsonProperty (JSON_FIELD_OFFSET) public int offset;
        @JsonProperty (JSON_FIELD_NO_MORE_DATA) public boolean noMoreData;


        // No-argument constructor that Jackson uses when reading a stored state.
        public DownloadState() {

        }

        // Leaves noMoreData false.
        private DownloadState(Date date, int offset) {
            this.date = date;
            this.offset = offset;
        }
    } // DownloadState

}
