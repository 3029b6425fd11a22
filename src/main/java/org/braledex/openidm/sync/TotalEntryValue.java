package org.braledex.openidm.sync;

import java.io.Serializable;

/**
 * A count of entries of a reconciliation that is unknown ("?") until it is set.
 */
public class TotalEntryValue implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * -1 means unset, which is shown as "?".
     */
    private int total = -1;

    public boolean isSet() {
        return total >= 0;
    }

    public int getTotal() {
        return total;
    }

    void setTotal(int total) {
        this.total = total;
    }

    /**
     * Adds another count to this one; an unset count adds nothing.
     */
    public void add(TotalEntryValue other) {
        if (other != null && other.isSet()) {
            // Math.max makes an unset count start from 0. For example, unset plus 5 gives 5, and 3
            // plus 5 gives 8.
            total = Math.max(total, 0) + other.total;
        }
    }

    @Override
    public boolean equals(Object other) {
        // Two unset counts are equal, since both hold -1.
        return other instanceof TotalEntryValue && ((TotalEntryValue) other).total == total;
    }

    @Override
    public int hashCode() {
        return total;
    }
}
