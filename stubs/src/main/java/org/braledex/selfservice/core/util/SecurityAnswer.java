// Stand-in for the maker's library org.braledex.selfservice: only the members this program calls.
package org.braledex.selfservice.core.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ResourceException;
import org.braledex.selfservice.core.crypto.CryptoService;

/**
 * Checks and hashes the security answers (KBA) a user defines. The input is a list of entries, each naming either
 * a configured question ({@code questionId}) or its own question ({@code customQuestion}), with an
 * {@code answer}. Answers are replaced by salted hashes in place; answers that are already hashed are kept.
 */
public class SecurityAnswer {

    private static final String QUESTION_ID = "questionId";
    private static final String CUSTOM_QUESTION = "customQuestion";
    private static final String ANSWER = "answer";
    private static final String DEFAULT_ALGORITHM = "SHA-256";

    /**
     * Checks the entries and hashes their answers in place.
     *
     * @param cryptoService the hashing service
     * @param secureHash the hash settings ({@code {"algorithm": "SHA-256"}}; SHA-256 when absent)
     * @param kbaInput the entries; changed in place
     * @param questions the configured questions, by id
     * @throws ResourceException (bad request) if an entry is not valid
     */
    public void verifyAndHashInput(CryptoService cryptoService, JsonValue secureHash, JsonValue kbaInput,
            Map<String, Map<String, String>> questions) throws ResourceException {
        if (kbaInput == null || !kbaInput.isList()) {
            throw new BadRequestException("Security answers must be a list");
        }
        final String algorithm = secureHash == null || secureHash.isNull()
                ? DEFAULT_ALGORITHM
                : secureHash.get("algorithm").defaultTo(DEFAULT_ALGORITHM).asString();
        final Set<String> usedQuestions = new HashSet<>();
        for (int i = 0; i < kbaInput.size(); i++) {
            final JsonValue entry = kbaInput.get(i);
            if (!entry.isMap()) {
                throw new BadRequestException("Security answer " + i + " must be an object");
            }
            final String questionId = entry.get(QUESTION_ID).isString() ? entry.get(QUESTION_ID).asString() : null;
            final String customQuestion = entry.get(CUSTOM_QUESTION).isString()
                    ? entry.get(CUSTOM_QUESTION).asString() : null;
            if ((questionId == null) == (customQuestion == null)) {
                throw new BadRequestException("Security answer " + i
                        + " must have either a questionId or a customQuestion");
            }
            if (questionId != null && (questions == null || !questions.containsKey(questionId))) {
                throw new BadRequestException("Unknown security question " + questionId);
            }
            if (customQuestion != null && customQuestion.trim().isEmpty()) {
                throw new BadRequestException("Custom security question " + i + " must not be blank");
            }
            final String question = questionId != null ? "id:" + questionId : "custom:" + customQuestion.trim();
            if (!usedQuestions.add(question)) {
                throw new BadRequestException("Security question " + question.substring(question.indexOf(':') + 1)
                        + " is answered twice");
            }
            final JsonValue answer = entry.get(ANSWER);
            if (cryptoService.isHashed(answer)) {
                continue;
            }
            if (!answer.isString() || answer.asString().trim().isEmpty()) {
                throw new BadRequestException("Security answer " + i + " must not be blank");
            }
            entry.put(ANSWER, cryptoService.hash(answer.asString(), algorithm).getObject());
        }
    }
}
