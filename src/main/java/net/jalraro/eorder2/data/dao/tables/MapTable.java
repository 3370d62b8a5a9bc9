/*
 * Names the json_objects table with class and json_object columns.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for map objects
 */
public interface MapTable {

    String TABLE_JSON_OBJECTS = "json_objects";

    String COLUMN_CLASS = "class";
    String COLUMN_JSON_OBJECT = "json_object";

    /**
     * Both columns, in declaration order.
     */
    String[] COLUMNS = new String[]{COLUMN_CLASS, COLUMN_JSON_OBJECT};

}
