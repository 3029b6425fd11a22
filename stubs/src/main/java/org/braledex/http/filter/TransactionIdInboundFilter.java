// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.filter;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.TransactionId;
import org.braledex.services.context.Context;
import org.braledex.services.context.TransactionIdContext;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Gives each inbound request a {@link TransactionIdContext}. The id comes from the request header
 * {@value #TRANSACTION_ID_HEADER} when that header is trusted and holds a valid id, otherwise a fresh one is made.
 */
public final class TransactionIdInboundFilter implements Filter {

    /** The header that may carry the caller's transaction id. */
    public static final String TRANSACTION_ID_HEADER = "X-Braledex-TransactionId";

    private static final int MAX_LENGTH = 255;

    private final boolean trustHeader;

    /**
     * Creates the filter.
     *
     * @param trustHeader whether the transaction id sent by the caller is used
     */
    public TransactionIdInboundFilter(boolean trustHeader) {
        this.trustHeader = trustHeader;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        return next.handle(new TransactionIdContext(context, transactionId(request)), request);
    }

    private TransactionId transactionId(Request request) {
        if (trustHeader) {
            final String value = request.getHeaders().getFirst(TRANSACTION_ID_HEADER);
            if (isValid(value)) {
                return new TransactionId(value.trim());
            }
        }
        return new TransactionId();
    }

    private static boolean isValid(String value) {
        if (value == null || value.trim().isEmpty() || value.length() > MAX_LENGTH) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
