package net.jalraro.eorder2.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.entity.data.IPhotosMetaData;
import net.jalraro.eorder2.entity.data.ImageLocation;

/**
 * What a photo document says about its pictures: their locations on disk or in the cloud, where
 * they were taken (latitude and longitude as text), a note, tags, the pinned flag and the time of
 * the last change.
 */
public class PhotosMetaData implements IPhotosMetaData {

    private long imageId;
    private List<ImageLocation> imageLocations = new ArrayList<>();
    private String latitude;
    private String longitude;
    private String note;
    private List<String> tags;
    private boolean pinned;
    private Date lastModifiedDate;

    @Override
    public long getImageId() {
        return imageId;
    }

    public void setImageId(long imageId) {
        this.imageId = imageId;
    }

    @Override
    public List<ImageLocation> getImageLocations() {
        return imageLocations;
    }

    public void setImageLocations(List<ImageLocation> imageLocations) {
        this.imageLocations = imageLocations;
    }

    @Override
    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    @Override
    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    @Override
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }
}
