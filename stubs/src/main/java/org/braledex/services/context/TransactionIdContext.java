// Stand-in for the maker's library org.braledex.services.context: only the members this program calls.
package org.braledex.services.context;

import org.braledex.json.JsonValue;
import org.braledex.services.TransactionId;

/** Carries the transaction id that ties together the work (and audit records) of one request. */
public final class TransactionIdContext extends AbstractContext {

    private static final String TRANSACTION_ID = "transactionId";

    /**
     * Creates a transaction id context.
     *
     * @param parent the parent context
     * @param transactionId the transaction id
     */
    public TransactionIdContext(Context parent, TransactionId transactionId) {
        super(parent, "transactionId");
        data.put(TRANSACTION_ID, transactionId.getValue());
    }

    /**
     * Restores a saved transaction id context.
     *
     * @param savedContext the saved context
     * @param classLoader the class loader for saved contexts
     */
    public TransactionIdContext(JsonValue savedContext, ClassLoader classLoader) {
        super(savedContext, classLoader);
    }

    /** Returns the transaction id. */
    public TransactionId getTransactionId() {
        return new TransactionId(data.get(TRANSACTION_ID).asString());
    }
}
