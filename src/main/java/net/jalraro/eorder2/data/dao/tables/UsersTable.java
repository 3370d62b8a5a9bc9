/*
 * Table and column names for users, each with an id, full name, admin flag and email.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface UsersTable {
    String TABLE_USERS = "users";

    String COLUMN_USER_ID = "user_id";
    String COLUMN_FULLNAME = "fullname";
    String COLUMN_IS_ADMIN = "is_admin";
    String COLUMN_EMAIL = "email";
}
