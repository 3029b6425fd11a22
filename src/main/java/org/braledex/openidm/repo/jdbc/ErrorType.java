package org.braledex.openidm.repo.jdbc;

/**
 * Kinds of database failure that the repository tells apart, whatever the vendor codes behind them.
 */
public enum ErrorType {
    /** A row with the same unique key (for example the same object id) exists already. */
    DUPLICATE_ENTRY,
    /** The statement names a column that the table does not have. */
    INVALID_COLUMN,
    /** The transaction was rolled back because of a deadlock, or a lock could not be had in time. */
    DEADLOCK_OR_TIMEOUT,
    /** The connection to the database failed or was closed. */
    CONNECTION_FAILURE
}
