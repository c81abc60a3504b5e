/*
 * A single callback that carries only the uid and no rule values.
 */
package app.melnovel.support;

/**
 * Told when the rules of one uid changed or its app was removed.
 */
public interface UidRecords {
    void onUidRemoved(int uid);
}
