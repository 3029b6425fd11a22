// Stand-in for the maker's library org.braledex.services: only the members this program calls.
package org.braledex.services;

import java.util.Objects;
import java.util.UUID;

/** The id of a transaction: one request and all the work done on its behalf. */
public final class TransactionId {

    private final String value;

    /** Creates a fresh transaction id. */
    public TransactionId() {
        this(UUID.randomUUID().toString());
    }

    /**
     * Creates a transaction id with the given value.
     *
     * @param value the value, not blank
     */
    public TransactionId(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("A transaction id must not be blank");
        }
        this.value = value;
    }

    /** Returns the value of this id. */
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TransactionId && value.equals(((TransactionId) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
