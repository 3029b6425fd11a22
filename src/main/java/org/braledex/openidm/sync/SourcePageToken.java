package org.braledex.openidm.sync;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.braledex.json.JsonValue;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * Class to keep track of where a source sync operation is in a paged operation.
 * Contains:
 * <ul>
 *     <li>paged query cookie values</li>
 *     <li>whether or not the next page has been scheduled</li>
 * </ul>
 */
public class SourcePageToken implements Serializable {

    /**
     * Tokens are Java-serialized, so changing fields without updating this value can break reading
     * tokens stored earlier.
     */
    private static final long serialVersionUID = 1L;

    /** Cookie value indicating that the operation is to be executed on the local node. */
    public static final String PAGING_COOKIE_TERMINAL = "PAGING_COOKIE_TERMINAL";

    /** Paging cookie of current page. */
    private final String currentPagingCookie;

    /** Paging cookie of next page. */
    private volatile String nextPagingCookie;

    /** Paging cookie of next page which will be used if reconciliation is restarted. */
    private volatile String recoverableNextPagingCookie;

    /** Has the next page of the query been scheduled to start executing underneath this paged token. */
    private volatile boolean nextPageScheduled;

    /**
     * Construct a new {@link SourcePageToken} instance with the cookie value for the
     * query that is being paged by this token.
     *
     * <p>The {@link #nextPagingCookie} value must be provided with {@link #setNextPagingCookie(String)}.
     * @param currentPagingCookie the non-null paging cookie of the current page
     */
    public SourcePageToken(String currentPagingCookie) {
        // A null current cookie is rejected here, which lets getCurrentPagingCookie promise it is
        // never null.
        this.currentPagingCookie = Objects.requireNonNull(currentPagingCookie);
    }

    /**
     * Set the cookie value for the current operation.
     *
     * <p>This value can be either:
     * <ul>
     *     <li>{@code null} - to indicate that the query has not yet returned a cookie</li>
     *     <li>{@link #PAGING_COOKIE_TERMINAL} - to indicated that the operation is to be
     *     executed on the local node </li>
     *     <li>any other value - the cookie that will be used by the next page of operations</li>
     * </ul>
     *
     * @param nextPagingCookie the paging cookie value that will be used to schedule
     * the next page.
     */
    public void setNextPagingCookie(String nextPagingCookie) {
        // Volatile so a cookie set by the thread running the query is seen by the thread
        // scheduling the next page.
        this.nextPagingCookie = nextPagingCookie;
    }

    /**
     * Return the paging cookie that was used to page to the current operation. Never {@code null}.
     */
    public String getCurrentPagingCookie() {
        return currentPagingCookie;
    }

    /**
     * Return the paging cookie that was used to page to the next operation. Null if
     * no next page has been scheduled yet.
     */
    public String getNextPagingCookie() {
        return nextPagingCookie;
    }

    /**
     * Indicate that the next page of the query has been scheduled to start executing. No further source sync operations
     * should be scheduled after this is called.
     */
    @VisibleForTesting
    public void nextPageScheduled() {
        // One-way flag: nothing in this class resets it to false.
        nextPageScheduled = true;
    }

    /**
     * Set the cookie value for recovery
     *
     * <p>This value can be either:
     * <ul>
     *     <li>{@code null} - to indicate that the query has not yet returned a cookie</li>
     *     <li>{@link #PAGING_COOKIE_TERMINAL} - to indicated that the operation is to be
     *     executed on the local node </li>
     *     <li>any other value - the cookie that will be used for resuming reconciliation in case
     *     reconciliation is restarted</li>
     * </ul>
     *
     * @param nextPagingCookie the paging cookie value that will be used to resume next reconciliation.
     */
    public void setRecoverableNextPagingCookie(String nextPagingCookie) {
        // Kept apart from the next cookie so restart resumes from a point that may differ from
        // where the next page was scheduled.
        this.recoverableNextPagingCookie = nextPagingCookie;
    }

    /**
     * Return the paging cookie that was supposed to be used if reconciliation is restarted. Null if
     * no next page has been scheduled yet.
     */
    public String getRecoverableNextPagingCookie() {
        return recoverableNextPagingCookie;
    }

    /**
     * Return whether the next page of the query has been scheduled to start executing.
     */
    public boolean isNextPageScheduled() {
        return nextPageScheduled;
    }

    /**
     * Convert to a {@link Map} instance that can reconstituted from a {@link JsonValue} field dump.
     * @return The map containing currentPagingCookie, nextPagingCookie, recoverableNextPagingCookie and
     * nextPageScheduled.
     */
    Map<String, Object> toMap() {
        // Null cookies are kept as null fields, so the map always holds all four keys.
        return JsonValue.object(JsonValue.field("currentPagingCookie", currentPagingCookie),
                JsonValue.field("nextPagingCookie", nextPagingCookie),
                JsonValue.field("recoverableNextPagingCookie", recoverableNextPagingCookie),
                JsonValue.field("nextPageScheduled", nextPageScheduled));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SourcePageToken that = (SourcePageToken) o;
        // All four fields take part, so two tokens for the same page differ once either has
        // scheduled its next page.
        return Objects.equals(currentPagingCookie, that.currentPagingCookie)
                && Objects.equals(nextPagingCookie, that.nextPagingCookie)
                && Objects.equals(nextPageScheduled, that.nextPageScheduled)
                && Objects.equals(recoverableNextPagingCookie, that.recoverableNextPagingCookie);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals so equal tokens hash alike.
        return Objects.hash(currentPagingCookie, nextPagingCookie, nextPageScheduled, recoverableNextPagingCookie);
    }

    @Override
    public String toString() {
        return "SourcePageToken instance with currentPagingCookie of " + currentPagingCookie
                + " and nextPagingCookie of " + nextPagingCookie + " and nextRecoverableNextPagingCookie of "
                + recoverableNextPagingCookie + " and nextPageScheduled of " + nextPageScheduled;
    }
}
