package org.braledex.openidm.selfservice.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

/**
 * Basic KBA configuration.
 *
 */
public final class KbaConfig {

    /**
     * Used when no secureHash is configured. It is unmodifiable because this one instance is
     * shared by every config built without a hash setting.
     */
    private static final Map<String, Object> DEFAULT_HASH_ALGORITHM =
            Collections.unmodifiableMap(JsonValue.object(JsonValue.field("algorithm", "SHA-256")));

    private final Map<String, Map<String, String>> questions;
    private final int minimumAnswersToDefine;
    private final int minimumAnswersToVerify;
    private final String kbaPropertyName;
    private final JsonPointer kbaPropertyPointer;
    private final JsonPointer kbaAttemptsPropertyName;
    private final Integer numberOfAttemptsAllowed;
    private final Map<String, Object> secureHash;

    /**
     * Creates an instance of the KBA config.
     *
     * @param questions the questions pool
     * @param minimumAnswersToDefine the minimum KBA answers required to define
     * @param minimumAnswersToVerify the minimum KBA answers required to verify
     * @param kbaPropertyName the name of the KBA property
     * @param kbaAttemptsPropertyName the property name used to tally KBA failed attempts during update
     * @param numberOfAttemptsAllowed the configured number of allowed attempts to carry out the update
     * @param secureHash the security hash configuration
     */
    @JsonCreator
    public KbaConfig(
            @JsonProperty("questions") Map<String, Map<String, String>> questions,
            @JsonProperty("minimumAnswersToDefine") Integer minimumAnswersToDefine,
            @JsonProperty("minimumAnswersToVerify") Integer minimumAnswersToVerify,
            @JsonProperty("kbaPropertyName") String kbaPropertyName,
            @JsonProperty("kbaAttemptsPropertyName") String kbaAttemptsPropertyName,
            @JsonProperty("numberOfAttemptsAllowed") Integer numberOfAttemptsAllowed,
            @JsonProperty("secureHash") Map<String, Object> secureHash) {
        // Unmodifiable view of the map passed in, so callers of getQuestions cannot change it.
        this.questions = Collections.unmodifiableMap(Objects.requireNonNull(questions));
        // Null check comes before unboxing to int, so a missing minimum fails with
        // NullPointerException.
        this.minimumAnswersToDefine = Objects.requireNonNull(minimumAnswersToDefine);
        this.minimumAnswersToVerify = Objects.requireNonNull(minimumAnswersToVerify);
        this.kbaPropertyName = Objects.requireNonNull(kbaPropertyName);
        // Derived once from the name. A plain name such as "kbaInfo" becomes a one-segment
        // pointer.
        this.kbaPropertyPointer = JsonPointer.ptr(this.kbaPropertyName);
        // A limit cannot be tracked without somewhere to store failed attempts, so this
        // combination is rejected. An attempts property without a limit is allowed.
        if (numberOfAttemptsAllowed != null && kbaAttemptsPropertyName == null) {
            throw new NullPointerException("kbaAttemptsPropertyName not configured");
        }
        this.kbaAttemptsPropertyName =
                (kbaAttemptsPropertyName != null ? JsonPointer.ptr(kbaAttemptsPropertyName) : null);
        // Kept as a nullable Integer. Null means no limit and is exposed as an empty Optional.
        this.numberOfAttemptsAllowed = numberOfAttemptsAllowed;
        // A configured map is stored as given, without copying or wrapping.
        this.secureHash = secureHash == null ? DEFAULT_HASH_ALGORITHM : secureHash;
    }

    /**
     * Gets the property name of the KBA property.
     *
     * @return the property name
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    public String getKbaPropertyName() {
        return kbaPropertyName;
    }

    /**
     * Gets the property pointer of the KBA value.
     *
     * @return the property pointer
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    public JsonPointer getKbaPropertyPointer() {
        return kbaPropertyPointer;
    }

    /**
     * Gets the property pointer of the KBA property used to tally KBA failed attempts during the update.
     *
     * @return the property pointer
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    public JsonPointer getKbaAttemptsPropertyName() {
        return kbaAttemptsPropertyName;
    }

    /**
     * Gets the number of attempts allowed before the KBA is locked out.
     *
     * @return the number of attempts allowed
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    public Optional<Integer> getNumberOfAttemptsAllowed() {
        return Optional.ofNullable(numberOfAttemptsAllowed);
    }

    /**
     * Gets the mapping of available question IDs to localized questions.
     *
     * @return a mapping of question IDs to questions
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    public Map<String, Map<String, String>> getQuestions() {
        return questions;
    }

    /**
     * Gets the minimum KBA answers required to define.
     *
     * @return the minimum KBA answers
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    public int getMinimumAnswersToDefine() {
        return minimumAnswersToDefine;
    }

    /**
     * Gets the minimum KBA answers required to verify.
     *
     * @return the minimum KBA answers
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    public int getMinimumAnswersToVerify() {
        return minimumAnswersToVerify;
    }

    /**
     * Gets the security hash configuration for answers.
     *
     * @return the config
     * @see com.fasterxml.jackson.annotation.JsonProperty
     */
    public Map<String, Object> getSecureHash() {
        return secureHash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KbaConfig)) {
            return false;
        }
        KbaConfig kbaConfig = (KbaConfig) o;
        // kbaPropertyPointer is derived from kbaPropertyName, so it is left out here and in
        // hashCode, keeping the two consistent.
        return Objects.equals(questions, kbaConfig.questions)
                && Objects.equals(minimumAnswersToDefine, kbaConfig.minimumAnswersToDefine)
                && Objects.equals(minimumAnswersToVerify, kbaConfig.minimumAnswersToVerify)
                && Objects.equals(kbaPropertyName, kbaConfig.kbaPropertyName)
                && Objects.equals(kbaAttemptsPropertyName, kbaConfig.kbaAttemptsPropertyName)
                && Objects.equals(numberOfAttemptsAllowed, kbaConfig.numberOfAttemptsAllowed)
                && Objects.equals(secureHash, kbaConfig.secureHash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(questions, minimumAnswersToDefine, minimumAnswersToVerify,
                kbaPropertyName, kbaAttemptsPropertyName, numberOfAttemptsAllowed,
                secureHash);
    }

}
