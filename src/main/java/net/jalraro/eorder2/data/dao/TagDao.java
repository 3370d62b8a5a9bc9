/*
 * Keeps the tags table in step with incoming tag lists and answers queries about tags and their
 * links to sales points. Inserts share one precompiled insert-or-replace statement, and deletions
 * share another precompiled statement that matches on division, group and name. Both are compiled
 * in the constructor on the writable connection. A list insert first deletes the entries flagged
 * deleted, then writes the rest, inside one transaction. The read methods build SQL piece by piece
 * and optionally filter by group, division or hidden flag, joining salespointtags to find tags
 * attached to sales points.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.TagsCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.TagsTable;
import net.jalraro.eorder2.entity.data.RevaluationReason;
import net.jalraro.eorder2.entity.data.Tag;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

public class TagDao extends BaseDao implements TagsTable, InsertOrReplaceItems<Tag> {
    private static final String LOG_TAG = TagDao.class.getSimpleName();

    /**
     * The array order sets bind indexes 1 to 8 in insertOrReplace: tag_id is 1,
     * tag_created_by_user is 5 and color is 8.
     */
    private static final String[] COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT = new String[] {
            "tag_id",
            "name",
            "group_name",
            "divisionid",
            "tag_created_by_user",
            "code",
            "hidden",
            "color"
    };

    private final SQLiteStatement insertOrReplaceStatement;
    private final SQLiteStatement deleteStatement;

    public TagDao(DbHelper dbHelper) {
        super(dbHelper);
        this.insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw,
                "tags", COLUMNS_FOR_INSERT_OR_REPLACE_STATEMENT);

        // Deletes match on division, group and name rather than tag_id, so a tag is found even
        // when its id was generated by makeTagId.
        this.deleteStatement = dbw.compileStatement("DELETE FROM tags" +
                " WHERE divisionid = ? AND group_name = ? AND name = ?");
    }

    /**
     * Insert or replace tags and remove deleted (tagEntity.deleted == true)
     * */
    @Override
    public void insertOrReplace(List<Tag> tagList) {
        // Passing false marks every tag written this way as not created by the user, which makes
        // it eligible for removeNotUserCreatedTags.
        insertOrReplace(tagList, false);
    }

    public void removeAllTags() {
        MLog.d(LOG_TAG, "DELETE FROM tags");
        dbw.execSQL("DELETE FROM tags");
    }

    /**
     * Removes only rows stored with the flag 0. Tags written with isCreatedByUser true survive.
     */
    public void removeNotUserCreatedTags() {
        MLog.d(LOG_TAG, "DELETE FROM tags" +
                " WHERE tag_created_by_user = 0");
        dbw.execSQL("DELETE FROM tags" +
                " WHERE tag_created_by_user = 0");
    }

    /**
     * A null or empty list returns at once. The isCreatedByUser flag is applied to every tag in
     * the list.
     */
    public void insertOrReplace(List<Tag> tagList, boolean isCreatedByUser) {
        if (Utils.isCollectionEmpty(tagList)) {
            return;
        }

        int isCreatedByUserValue = ObjectConverter.booleanToInt(isCreatedByUser);

        // Deleted entries are collected first and removed before any insert. deleteTags opens its
        // own transaction nested in this one, so a failure inside it rolls back the whole call.
        List<Tag> tagsToDeletion = EntityUtils.filterEntitiesByDeletedValue(tagList, true);

        dbw.beginTransactionNonExclusive();
        try {
            // remove tags from DB
            deleteTags(tagsToDeletion);

            // insert new or replace tags
            for (Tag entity : tagList) {
                if (entity.deleted)
                    continue;

                insertOrReplaceStatement.clearBindings();

                // A tag without an id gets one built from its fields. For example, name "Gold",
                // group "Class" and division "D1" give "Gold/Class/D1".
                if (!StringUtils.isEmpty(entity.getTagId())) {
                    insertOrReplaceStatement.bindString(1, entity.getTagId());
                } else {
                    insertOrReplaceStatement.bindString(1, makeTagId(entity));
                }
                // Android's bindString rejects null, so name, group and division must be set for
                // every tag that is not deleted.
                insertOrReplaceStatement.bindString(2, entity.getName());
                insertOrReplaceStatement.bindString(3, entity.getGroup());
                insertOrReplaceStatement.bindString(4, entity.getDivisionId());
                insertOrReplaceStatement.bindLong(5, isCreatedByUserValue);
                // An empty code or color leaves the column unbound, so after clearBindings it is
                // stored as NULL.
                if (!Utils.isStringEmpty(entity.getCode()))
                    insertOrReplaceStatement.bindString(6, entity.getCode());

                // The read queries treat hidden = 0 as visible, so this conversion must map false
                // to 0.
                insertOrReplaceStatement.bindLong(7, ObjectConverter.booleanToLong(entity.isHidden()));

                if (!Utils.isStringEmpty(entity.getColor()))
                    insertOrReplaceStatement.bindString(8, entity.getColor());

                insertOrReplaceStatement.execute();
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Wraps a single tag in a one-element list so it follows the same delete-or-write path.
     */
    public void insertOrReplace(Tag tag, boolean isCreatedByUser) {
        List<Tag> tags = new ArrayList<>(1);
        tags.add(tag);
        insertOrReplace(tags, isCreatedByUser);
    }

    /**
     *  Remove tags from DB
     * */
    public void deleteTags(Collection<Tag> tagList) {
        // A null or empty collection returns before a transaction is opened.
        if (Utils.isCollectionEmpty(tagList)) {
            return;
        }

        dbw.beginTransactionNonExclusive();
        try {
            for (Tag entity : tagList) {
                // Each tag is deleted by its division, group and name triple. Clearing first keeps
                // one tag's values from leaking into the next.
                deleteStatement.clearBindings();
                deleteStatement.bindString(1, entity.getDivisionId());
                deleteStatement.bindString(2, entity.getGroup());
                deleteStatement.bindString(3, entity.getName());
                deleteStatement.execute();
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * @param groupName if paramater is NULL, isn't check by group
     * */
    public List<String> readTags(String groupName, String divisionId) {
        // Each filter is added only when its argument is non-empty. For example, group "G" with an
        // empty division gives "SELECT name FROM tags  WHERE  group_name = ? " with args [G]. With
        // both empty there is no WHERE, and every tag name is returned.
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append("name");
        sql.append(" FROM ");
        sql.append("tags");
        sql.append(" ");

        List<String> args = new ArrayList<>(2);
        boolean isUseGroup = !Utils.isStringEmpty(groupName);
        boolean isUseDivision = !Utils.isStringEmpty(divisionId);

        if (isUseGroup || isUseDivision)
            sql.append(" WHERE ");

        if(isUseGroup) {
            sql.append(" ");
            sql.append("group_name");
            sql.append(" = ? ");
            args.add(groupName);
        }

        if(isUseDivision) {
            if(isUseGroup) {
                sql.append(" AND ");
            }
            sql.append(" ");
            sql.append("divisionid");
            sql.append(" = ? ");
            args.add(divisionId);
        }

        MLog.d(LOG_TAG, sql.toString());
        Cursor cursor = dbr.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
        TagsCursorWrapper wrapper = new TagsCursorWrapper(cursor);
        try {
            // Returns a new empty list when nothing matches, never null.
            if (wrapper.moveToFirst()) {
                return wrapper.getList(0);
            }

            return new ArrayList<>(0);
        } finally {
            wrapper.close();
        }
    }

    /**
     * The inner join keeps only tags linked to at least one sales point. GROUP BY tag_id turns a
     * tag linked to several sales points into one row. Returns null, not an empty list, when no
     * tag qualifies.
     */
    public List<Tag> getAllSalesPointsTags(boolean isIncludeHidden) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ");
        sql.append("tags");
        sql.append(" tgs INNER JOIN ");
        sql.append("salespointtags");
        sql.append(" stgs ON (stgs.");
        sql.append("tagid");
        sql.append(" = tgs.");
        sql.append("tag_id");
        sql.append(")");

        if(!isIncludeHidden) {
            sql.append(" WHERE tgs.");
            sql.append("hidden");
            sql.append(" = 0");
        }

        sql.append(" GROUP BY tgs.");
        sql.append("tag_id");
        sql.append(" ORDER BY ");
        sql.append("name");
        MLog.d(LOG_TAG, sql.toString());
        Cursor cursor = dbw.rawQuery(sql.toString(), null);
        TagsCursorWrapper wrapper = new TagsCursorWrapper(cursor);
        return getTagsByCursor(wrapper);
    }

    /**
     * Uses the same join and filter as getAllSalesPointsTags. Because of GROUP BY, each row counts
     * the links of one tag rather than giving a total, and the result is true when the value read
     * is above zero.
     */
    public boolean isAnySalesPointContainsTags(boolean isIncludeHidden) {
        StringBuilder sql = new StringBuilder("SELECT COUNT(1) FROM ");
        sql.append("tags");
        sql.append(" tgs INNER JOIN ");
        sql.append("salespointtags");
        sql.append(" stgs ON (stgs.");
        sql.append("tagid");
        sql.append(" = tgs.");
        sql.append("tag_id");
        sql.append(")");

        if(!isIncludeHidden) {
            sql.append(" WHERE tgs.");
            sql.append("hidden");
            sql.append(" = 0");
        }

        sql.append(" GROUP BY tgs.");
        sql.append("tag_id");
        return DataBaseUtils.readIntValue(dbr, sql.toString(), null) > 0;
    }

    /**
     * The sales point condition sits in the ON clause, so only that sales point's links take part
     * in the join. Hidden tags are dropped unless asked for, and the result is null when nothing
     * matches.
     */
    public List<Tag> getTagsBySalesPointId(String salesPointId, boolean isIncludeHidden) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ");
        sql.append("tags");
        sql.append(" tgs INNER JOIN ");
        sql.append("salespointtags");
        sql.append(" spt ON (spt.");
        sql.append("tagid");
        sql.append("=tgs.");
        sql.append("tag_id");
        sql.append(" AND spt.");
        sql.append("salespointid");
        sql.append("=?");
        sql.append(")");

        if(!isIncludeHidden) {
            sql.append(" WHERE tgs.");
            sql.append("hidden");
            sql.append(" = 0");
        }

        sql.append(" GROUP BY tgs.");
        sql.append("tag_id");
        sql.append(" ORDER BY ");
        sql.append("name");
        MLog.d(LOG_TAG, sql.toString());
        Cursor cursor = dbw.rawQuery(sql.toString(), new String[]{ salesPointId });
        TagsCursorWrapper wrapper = new TagsCursorWrapper(cursor);
        return getTagsByCursor(wrapper);
    }

    /**
     * Unlike readTags, both group and division are always part of the filter.
     */
    public List<String> getTagNames(String groupName, String divisionId) {
        String sql = "SELECT " +
                "name" +
                " FROM " +
                "tags" +
                " WHERE " +
                "group_name" +
                " = ? AND " +
                "divisionid" +
                " = ? ";

        return DataBaseUtils.readStringValues(dbr, sql, new String[]{groupName, divisionId});
    }

    /**
     * The group is fixed to revaluationreason, and the division filter is added only when a
     * division id is given. Each row becomes a RevaluationReason from name and code, and the code
     * may be NULL because an empty code is never bound on insert. Returns an empty list when
     * nothing matches.
     */
    public List<RevaluationReason> readRevaluationReasons(String divisionId) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append("name");
        sql.append(", ");
        sql.append("code");
        sql.append(" FROM ");
        sql.append("tags");
        sql.append(" ");

        List<String> args = new ArrayList<>(2);
        boolean isUseDivision = !Utils.isStringEmpty(divisionId);

        sql.append(" WHERE ");

        sql.append(" ");
        sql.append("group_name");
        sql.append(" = ? ");
        args.add("revaluationreason");

        if(isUseDivision) {
            sql.append(" AND ");
            sql.append(" ");
            sql.append("divisionid");
            sql.append(" = ? ");
            args.add(divisionId);
        }

        MLog.d(LOG_TAG, sql.toString());
        Cursor cursor = dbr.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
        TagsCursorWrapper wrapper = new TagsCursorWrapper(cursor);
        try {
            if (wrapper.moveToFirst()) {
                List<RevaluationReason> reasons = new ArrayList<>(wrapper.getCount());
                do {
                    reasons.add(new RevaluationReason(wrapper.getName(), wrapper.getCode()));
                } while (wrapper.moveToNext());
                return reasons;
            }

            return new ArrayList<>(0);
        } finally {
            wrapper.close();
        }
    }

    /**
     * Used only when a tag arrives without an id, so tags with the same name, group and division
     * map to the same generated id and replace each other.
     */
    private String makeTagId(Tag tag) {
        return tag.getName() + "/" +
                tag.getGroup() + "/" +
                tag.getDivisionId();
    }

    /**
     * Closes the wrapper whether it returns a list or null. Null means the cursor had no rows, and
     * the callers pass that null straight on.
     */
    private List<Tag> getTagsByCursor(TagsCursorWrapper wrapper) {
        try {
            if (!wrapper.moveToFirst()) {
                return null;
            }
            List<Tag> tags = new ArrayList<>();
            do {
                Tag tag = new Tag();
                tag.setTagId(wrapper.getTagId());
                tag.setDivisionId(wrapper.getDivisionId());
                tag.setName(wrapper.getName());
                tag.setGroup(wrapper.getGroup());
                tag.setCode(wrapper.getCode());
                tag.setHidden(wrapper.getHidden());
                tag.setColor(wrapper.getColor());
                tags.add(tag);
            } while (wrapper.moveToNext());

            return tags;
        } finally {
            wrapper.close();
        }
    }
}
