// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * A secret: something kept by a secret store and handed out for a {@link Purpose}.
 */
public abstract class Secret {

    private final String stableId;
    private final Instant expiryTime;

    /**
     * Creates a secret.
     *
     * @param stableId an id that stays the same for this secret (such as a key alias or hash)
     * @param expiryTime when the secret stops being valid, or {@code null} for never
     */
    protected Secret(String stableId, Instant expiryTime) {
        this.stableId = Objects.requireNonNull(stableId, "stableId");
        this.expiryTime = expiryTime;
    }

    /** @return the stable id of this secret */
    public String getStableId() {
        return stableId;
    }

    /** @return when the secret stops being valid, if it does */
    public Optional<Instant> getExpiryTime() {
        return Optional.ofNullable(expiryTime);
    }

    /**
     * Whether the secret has expired.
     *
     * @param clock the clock
     * @return whether its expiry time has passed
     */
    public boolean isExpired(Clock clock) {
        return expiryTime != null && !clock.instant().isBefore(expiryTime);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + stableId + "]";
    }
}
