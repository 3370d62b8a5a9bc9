/*
 * Plain holder for a reminder about one image: an id, where the image is, a comment, when it was
 * last updated and its tags.
 */
package net.jalraro.eorder2.entity.data;

import java.util.Date;
import java.util.List;

public class ImageReminder  {
    public String id;
    public ImageLocation imgLocation;
    public String comment;
    public Date lastUpdated;
    public List<String> tags;



}
