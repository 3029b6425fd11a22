package org.braledex.openidm.sync;

import org.braledex.openidm.config.enhanced.InvalidException;

/**
 * The kind of the links a mapping reads and writes: named after the mapping that defines them, with the
 * case sensitivity of its ids. A mapping may use the links of its reverse mapping, in the other direction.
 */
public class LinkType {

    /** How a mapping's direction relates to that of the mapping whose links it uses. */
    public enum Match {
        /** Same source and target: firstId is the source. */
        MATCH_EXACT,
        /** Source and target swapped: firstId is the target. */
        MATCH_REVERSE;

        /**
         * @param mapping the mapping that uses the links
         * @param linkDefiner the mapping the links are named after
         * @return how their directions relate
         */
        public static Match getLinkTypeMatch(ObjectMapping mapping, ObjectMapping linkDefiner) {
            // The exact match is tested first, so a mapping whose source and target sets are equal
            // always counts as exact. Any other pairing throws InvalidException.
            if (mapping.getSourceObjectSet().equals(linkDefiner.getSourceObjectSet())
                    && mapping.getTargetObjectSet().equals(linkDefiner.getTargetObjectSet())) {
                return MATCH_EXACT;
            }
            if (mapping.getSourceObjectSet().equals(linkDefiner.getTargetObjectSet())
                    && mapping.getTargetObjectSet().equals(linkDefiner.getSourceObjectSet())) {
                return MATCH_REVERSE;
            }
            throw new InvalidException("Mapping " + mapping.getName() + " cannot use the links of "
                    + linkDefiner.getName() + ": their object sets do not match");
        }
    }

    private final String name;
    private final boolean firstCaseSensitive;
    private final boolean secondCaseSensitive;
    private final Match match;

    public LinkType(String name, boolean sourceIdsCaseSensitive, boolean targetIdsCaseSensitive, Match match) {
        // The case flags follow the link definer's direction: the source flag applies to firstId
        // and the target flag to secondId, whatever the match.
        this.name = name;
        this.firstCaseSensitive = sourceIdsCaseSensitive;
        this.secondCaseSensitive = targetIdsCaseSensitive;
        this.match = match;
    }

    public String getName() {
        return name;
    }

    public boolean useReverse() {
        return match == Match.MATCH_REVERSE;
    }

    public String normalizeSourceId(String id) {
        // For a reverse link type, this mapping's source is stored as secondId and takes the
        // second flag. For example, with definer A to B and case-insensitive B ids, a mapping B to
        // A normalizes source "Bob" to "bob".
        return normalize(id, useReverse() ? secondCaseSensitive : firstCaseSensitive);
    }

    public String normalizeTargetId(String id) {
        return normalize(id, useReverse() ? firstCaseSensitive : secondCaseSensitive);
    }

    private static String normalize(String id, boolean caseSensitive) {
        // Null passes through unchanged. toLowerCase() uses the default locale.
        return id == null || caseSensitive ? id : id.toLowerCase();
    }
}
