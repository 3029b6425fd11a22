package org.braledex.openidm.sync;

import java.util.ArrayDeque;
import java.util.Deque;

import org.braledex.services.context.Context;

/**
 * A thing for providing the active context down to the object mapping processing code.
 *
 */
public final class ObjectSetContext {

    private ObjectSetContext() { }

    /** Per-thread stack of contexts. */
    private static ThreadLocal<Deque<Context>> stack = new ThreadLocal<Deque<Context>>() {
        @Override
        protected Deque<Context> initialValue() {
            return new ArrayDeque<>();
        }
    };

    /**
     * Push a context to the top of the thread-local stack
     */
    public static void push(Context context) {
        stack.get().push(context);
    }

    /**
     * Remove the context at the top of the thread-local stack
     */
    public static Context pop() {
        // Throws NoSuchElementException on an empty stack, so each pop must follow a push on the
        // same thread.
        return stack.get().pop();
    }

    /**
     * Get the context at the top of the thread-local stack
     *
     * @return The current context
     */
    public static Context get() {
        // Returns null rather than throwing when nothing has been pushed on this thread.
        return stack.get().peekFirst();
    }

    /**
     * Clear the stack.
     */
    public static void clear() {
        stack.get().clear();
    }
}
