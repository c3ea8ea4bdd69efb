/*
 * Operations a statement can map to; name() appears in metric names.
 */
package java.com.chronon.apm.db.sql.parse;

public enum SQLOperation {
    insert, update, delete, create, drop, alter, call, exec, select, show, set
}
