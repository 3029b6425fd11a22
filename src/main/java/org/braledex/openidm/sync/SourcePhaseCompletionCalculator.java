/*
 * Decides whether a recon's source phase finished by reshaping the reported page tokens and then
 * checking their cookie chain. isSourcePhaseComplete runs the steps in a fixed order. It throws if
 * any token lacks a current cookie. It then removes failed tokens if every failed page was retried
 * successfully, and otherwise reduces the list to empty. Next it collapses equal tokens when more
 * than one token ends at the terminal cookie. Finally it requires the terminal counts and the
 * cookie sets to agree.
 */
package org.braledex.openidm.sync;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assesses if the source phase of the reconciliation is complete, from the list
 * of SourcePageTokens. There are 3 main checks:
 * - SourcePageTokens all have the current paging cookie set: otherwise the state is unexpected and the
 * source phase can never be deemed successful
 * - SourcePageTokens indicate whether there was a failure or not, and if there was a failure, if any recovery took
 * place or not
 * - The first and last SourcePageTokens are appropriately linked (with possible de-duplication in case of recovery)
 */
@Component(name = SourcePhaseCompletionCalculator.NAME, service = SourcePhaseCompletionCalculator.class)
public class SourcePhaseCompletionCalculator {

    static final String NAME = "org.braledex.openidm.sync.sourcephasecompletioncalculator";
    private static final Logger logger = LoggerFactory.getLogger(SourcePhaseCompletionCalculator.class);

    /**
     * Example with T as the terminal cookie: tokens (T→A), (A→B) and (B→T) pass. T appears once as
     * a current cookie and once as a next cookie, and the current set {T,A,B} equals the next set
     * {A,B,T}. The recovery adjustment comes first so that failed tokens, whose null next cookie
     * would spoil the set comparison, are gone before the later checks.
     */
    boolean isSourcePhaseComplete(String reconId, List<SourcePageToken> sourcePageTokens) {
        logger.debug("Total set of sourcePageTokens: {}", sourcePageTokens);
        List<SourcePageToken> adjustedTokens = tokensAdjustedDueToPossibleSuccessfulRecovery(reconId, sourcePageTokens);
        logger.debug("SourcePageTokens adjusted due to successful recovery: {}", adjustedTokens);
        Collection<SourcePageToken> deDuplicatedTokens = tokensAdjustedDueToPossibleDuplicationInRecovery(adjustedTokens);
        logger.debug("De-duplicated SourcePageTokens: {}", deDuplicatedTokens);
        return sourcePagesAppropriatelyTerminated(deDuplicatedTokens) &&
            sourcePagesAppropriatelyLinked(deDuplicatedTokens);
    }

    /**
     * More than one token ending at T means a page was processed again during recovery. Copying
     * into a HashSet lets equal tokens count once, so the terminal count can fall back to one.
     * Losing the order is harmless because both later checks only count and compare sets.
     */
    private Collection<SourcePageToken> tokensAdjustedDueToPossibleDuplicationInRecovery(List<SourcePageToken> sourcePageTokens) {
        long numTerminals = sourcePageTokens.stream()
            .filter(sourcePageToken -> "PAGING_COOKIE_TERMINAL".equals(sourcePageToken.getNextPagingCookie()))
            .count();
        if (numTerminals > 1) {
            logger.warn("Found more than a single SourcePageToken with a terminal next paging cookie, thus indicating " +
                "source page duplication during recovery. The SourcePageTokens: {}", sourcePageTokens);
            return new HashSet<>(sourcePageTokens);
        }
        return sourcePageTokens;
    }

    private List<SourcePageToken> tokensAdjustedDueToPossibleSuccessfulRecovery(String reconId,
                                                                                   List<SourcePageToken> sourcePageTokens) {
        // An empty list passes this check. A single token with a null current cookie aborts the
        // whole calculation with IllegalStateException instead of returning false.
        if (!sourcePageTokensAllHaveCurrentPagingCookieSet(sourcePageTokens)) {
            logger.error("Unexpected state: Not all source page tokens have their current paging cookie set. This means " +
                        "that the source phase would never be marked complete for recon {}. The SourcePageToken list: {}",
                reconId, sourcePageTokens);
            throw new IllegalStateException("Unexpected state: Not all source page tokens have their current paging " +
                "cookie set. This means that the source phase would never be marked complete for recon " + reconId);
        }
        return sourcePageFailureHasOccurred(sourcePageTokens) ?
            recoveredSourcePageTokens(sourcePageTokens) : sourcePageTokens;
    }

    private boolean sourcePageTokensAllHaveCurrentPagingCookieSet(List<SourcePageToken> sourcePageTokens) {
        return sourcePageTokens.stream().noneMatch(this::sourcePageTokenHasNullCurrentPagingCookie);
    }

    private boolean sourcePageFailureHasOccurred(List<SourcePageToken> sourcePageTokens) {
        return sourcePageTokens.stream()
            .anyMatch(this::sourcePageTokenHasNullNextPagingCookie);
    }

    List<SourcePageToken> recoveredSourcePageTokens(List<SourcePageToken> sourcePageTokens) {
        // current paging cookies of the failed pages (those without a next paging cookie); the failures count as
        // recovered only if each of these cookies also appears on a token that has a next paging cookie
        List<String> currentCookieOfFailedTokens = sourcePageTokens.stream()
            .filter(this::sourcePageTokenHasNullNextPagingCookie)
            .map(SourcePageToken::getCurrentPagingCookie)
            .collect(Collectors.toList());
        // Counts tokens that reuse a failed page's current cookie but did get a next cookie.
        // Example: failed (A→null) plus (A→B) gives one failed cookie and recoveredCount 1, so the
        // failed token is removed. Without (A→B) the count is 0 and the result is empty.
        long recoveredCount = sourcePageTokens.stream()
            .filter(spt -> currentCookieOfFailedTokens.contains(spt.getCurrentPagingCookie()) && spt.getNextPagingCookie() != null)
            .count();
        // The empty list makes the completion check return false, because the terminal counts
        // become zero and the link check rejects empty input.
        return recoveredCount == currentCookieOfFailedTokens.size() ?
            removeFailedSourcePageTokens(currentCookieOfFailedTokens, sourcePageTokens) : Collections.emptyList();
    }

    private List<SourcePageToken> removeFailedSourcePageTokens(List<String> currentCookieOfFailedTokens,
                                                               List<SourcePageToken> sourcePageTokens) {
        return sourcePageTokens.stream()
            .filter(spt -> sourcePageTokenRecoveredOrNotFailed(currentCookieOfFailedTokens, spt))
            .collect(Collectors.toList());
    }

    private boolean sourcePageTokenRecoveredOrNotFailed(List<String> currentCookieOfFailedTokens, SourcePageToken sourcePageToken) {
        // Drops only a token whose current cookie belongs to a failed page and whose next cookie
        // is null. The token with the same current cookie and a next cookie is kept.
        return !currentCookieOfFailedTokens.contains(sourcePageToken.getCurrentPagingCookie()) ||
            sourcePageToken.getNextPagingCookie() != null;
    }

    private boolean sourcePageTokenHasNullCurrentPagingCookie(SourcePageToken sourcePageToken) {
        return sourcePageToken.getCurrentPagingCookie() == null;
    }

    private boolean sourcePageTokenHasNullNextPagingCookie(SourcePageToken sourcePageToken) {
        return sourcePageToken.getNextPagingCookie() == null;
    }

    private boolean sourcePagesAppropriatelyTerminated(Collection<SourcePageToken> sourcePageTokens) {
        int intialTokenFound = 0;
        int finalTokenFound = 0;
        for (SourcePageToken sourcePageToken : sourcePageTokens) {
            if ("PAGING_COOKIE_TERMINAL".equals(sourcePageToken.getCurrentPagingCookie())) {
                intialTokenFound++;
            }
            if ("PAGING_COOKIE_TERMINAL".equals(sourcePageToken.getNextPagingCookie())) {
                finalTokenFound++;
            }
        }
        // Exactly one token may start from T and exactly one may end at T. Zero means the chain
        // never started or never finished, and two or more means distinct tokens still share a
        // terminal end.
        return intialTokenFound == 1 && finalTokenFound == 1;
    }

    private boolean sourcePagesAppropriatelyLinked(Collection<SourcePageToken> sourcePageTokens) {
        Set<String> currentPageTokens = new HashSet<>(sourcePageTokens.size());
        Set<String> nextPageTokens = new HashSet<>(sourcePageTokens.size());
        for (SourcePageToken sourcePageToken : sourcePageTokens) {
            currentPageTokens.add(sourcePageToken.getCurrentPagingCookie());
            nextPageTokens.add(sourcePageToken.getNextPagingCookie());
        }
        // Every cookie handed out as a next cookie must also appear as a current cookie, and the
        // reverse. The isEmpty guard is needed because two empty sets would otherwise compare
        // equal.
        return !sourcePageTokens.isEmpty() && currentPageTokens.equals(nextPageTokens);
    }
}
