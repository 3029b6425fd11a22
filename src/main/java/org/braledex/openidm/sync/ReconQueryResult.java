/*
 * Pairs a result iterable with an optional paging cookie; constructors leave absent parts null,
 * and setters fill them in later.
 */
package org.braledex.openidm.sync;

import java.util.Collection;
import java.util.Iterator;

public class ReconQueryResult {
    private ResultIterable resultIterable;
    private String pagingCookie;

    protected ReconQueryResult() {
        this.resultIterable = null;
        this.pagingCookie = null;
    }

    protected ReconQueryResult(ResultIterable resultIterable) {
        this.resultIterable = resultIterable;
        this.pagingCookie = null;
    }

    protected ReconQueryResult(ResultIterable resultIterable, String cookie) {
        this.resultIterable = resultIterable;
        this.pagingCookie = cookie;
    }

    /**
     * This and getIterator delegate to the iterable, so one must be set first, either by a
     * constructor or by setResultIterable.
     */
    Collection<String> getAllIds() {
        return resultIterable.getAllIds();
    }

    ResultIterable getResultIterable() {
        return resultIterable;
    }

    public Iterator<ResultEntry> getIterator() {
        return resultIterable.iterator();
    }

    public String getPagingCookie() {
        return pagingCookie;
    }

    void setResultIterable(ResultIterable resultIterable) {
        this.resultIterable = resultIterable;
    }

    public void setPagingCookie(String pagingCookie) {
        this.pagingCookie = pagingCookie;
    }

}
