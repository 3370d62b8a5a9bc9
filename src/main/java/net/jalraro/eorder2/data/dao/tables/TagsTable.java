/*
 * Names the table and columns for tags, each with a division, name, code, group, color and hidden
 * flag.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface TagsTable {
    String TABLE_TAGS = "tags";

    String COLUMN_TAG_ID = "tag_id";
    String COLUMN_DIVISION_ID = "divisionid";
    String COLUMN_NAME = "name";
    String COLUMN_CODE = "code";
    /**
     * The stored column is tag_created_by_user, which differs from the wording of the constant
     * name.
     */
    String COLUMN_IS_TAG_CREATED_BY_USER = "tag_created_by_user";
    String COLUMN_GROUP_NAME = "group_name";
    String COLUMN_COLOR = "color";
    String COLUMN_HIDDEN = "hidden";

}
