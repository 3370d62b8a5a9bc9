/*
 * Read-only view of one photo's metadata: id, image locations, coordinates given as strings, tags,
 * note, pinned flag and modification date.
 */
package net.jalraro.eorder2.entity.data;

import java.util.Date;
import java.util.List;

public interface IPhotosMetaData {
    long getImageId();
    List<ImageLocation> getImageLocations();
    String getLongitude();
    String getLatitude();
    List<String> getTags();
    String getNote();
    boolean isPinned();
    Date getLastModifiedDate();
}
