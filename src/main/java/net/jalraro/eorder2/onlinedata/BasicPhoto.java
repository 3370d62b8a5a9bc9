/*
 * Mutable holder for one photo record, filled through setters and read through the getters
 * declared in IPhoto. The annotations on those interface methods set the JSON keys and the date
 * format used for serialization. Only the URL list gets a default. Every other getter returns
 * null, or false for pinned, until its setter has been called.
 */
package net.jalraro.eorder2.onlinedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.entity.data.SmartLocation;

public class BasicPhoto implements IPhoto {
    private String photoId;
    private String salesPointId;
    private String visitId;
    private Date created;
    private Date sentDate;
    private String divisionId;

    /**
     * May be null until getUrls is first called, which replaces null with an empty list.
     */
    private List<String> urls;
    private String note;
    private boolean pinned;


    private List<String> tags;

    private SmartLocation location;


    @Override
    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    @Override
    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    @Override
    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    @Override
    public String getSalesPointId() {
        return salesPointId;
    }

    public void setSalesPointId(String salesPointId) {
        this.salesPointId = salesPointId;
    }

    /**
     * Never returns null: a null list is replaced by an empty ArrayList that is stored in the
     * field. Items added to the returned list therefore stay with this photo, and the photo
     * serializes with an empty url array.
     */
    @Override
    public List<String> getUrls() {
        if(urls == null){
            urls = new ArrayList<>(0);
        }
        return urls;
    }

    /**
     * Null is accepted here; the next getUrls call replaces it with an empty list.
     */
    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Unlike getUrls, this returns null when no tags have been set.
     */
    @Override
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public SmartLocation getLocation() {
        return location;
    }

    public void setLocation(SmartLocation location) {
        this.location = location;
    }

    @Override
    public String getDivisionId() {
        return divisionId;
    }

    public void setDivisionId(String divisionId) {
        this.divisionId = divisionId;
    }

    @Override
    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}
