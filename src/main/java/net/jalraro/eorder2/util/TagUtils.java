/*
 * Builds Tag objects from names that share a group and a division, and extracts tag ids. getTagIds
 * returns null, not an empty list, for null or empty input. generateTags needs a non-null name
 * list and sets only the name, group and division.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.entity.data.Tag;

public class TagUtils {

    public static final String TAG_NAME_PHOTO_CREATED_TAGS = "created_photo_tags";


    public static List<Tag> generateTags(List<String> tagNames, String group, String divisionId) {
        List<Tag> tags = new ArrayList<>(tagNames.size());

        for (String tagName : tagNames) {
            Tag tag = new Tag();
            tag.setName(tagName);
            tag.setGroup(group);
            tag.setDivisionId(divisionId);

            tags.add(tag);
        }

        return tags;
    }

    public static List<String> getTagIds(List<Tag> tags) {
        if (tags == null || tags.isEmpty()) {
            return null;
        }

        List<String> tagIds = new ArrayList<>();
        for (Tag tag : tags) {
            tagIds.add(tag.getTagId());
        }

        return tagIds;
    }
}
