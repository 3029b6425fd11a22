package org.braledex.openidm.patch;

import static org.braledex.json.JsonValue.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.braledex.json.JsonException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.PatchOperation;

/**
 * Applies patch operations to a JSON value, in place.
 *
 * <ul>
 * <li>{@code add} sets the field, creating missing parent objects. When the field's parent is a list, the value is
 * inserted at the index ({@code -} appends, and a missing list is created). When the field already holds a list,
 * the value is appended to it (each element, for a list value).</li>
 * <li>{@code remove} without a value removes the field. With a value, it removes the elements equal to the value
 * (to any of them, for a list value) from a list field, or the field when its value equals the value.</li>
 * <li>{@code replace} sets the field (the list element, for an index into a list); without a value it removes the
 * field.</li>
 * <li>{@code increment} adds the number to the number held by the field.</li>
 * <li>{@code copy} and {@code move} replace the field with the value of the {@code from} field, which {@code move}
 * then removes.</li>
 * </ul>
 * A {@code transform} operation needs a script and is refused. Removing a field that is absent changes nothing.
 * A field token {@code [key=value]} stands for the index of the first element of a list whose {@code key} is
 * {@code value}, such as {@code /objects/[name=user]/schema} in the managed configuration.
 */
public final class JsonValuePatch {

    private static final String APPEND = "-";
    /**
     * Matches a whole token such as [name=user]. Group 1 is the key, which cannot be empty or hold
     * '=' or ']'. Group 2 is the value, which may be empty.
     */
    private static final Pattern ELEMENT_SELECTOR = Pattern.compile("\\[([^=\\]]+)=([^\\]]*)]");

    private JsonValuePatch() {
    }

    /**
     * Applies the operations in order to the target.
     *
     * @param target the value to change, in place
     * @param operations the operations
     * @return whether the target's content changed
     * @throws BadRequestException if an operation cannot be applied: its field does not fit the target, a
     *         {@code copy} or {@code move} source is absent, an {@code increment} field is not a number, or the
     *         operation is a {@code transform}; operations applied before it stay applied
     */
    public static boolean apply(JsonValue target, List<PatchOperation> operations) throws BadRequestException {
        if (target == null) {
            throw new BadRequestException("There is no value to patch");
        }
        // A deep copy, so the result compares content before and after. An operation that undoes
        // an earlier one reports no change.
        final JsonValue before = target.copy();
        for (PatchOperation operation : operations) {
            try {
                applyOne(target, operation);
            } catch (JsonException | IndexOutOfBoundsException | NumberFormatException e) {
                throw new BadRequestException("The patch operation " + operation + " failed: " + e.getMessage(), e);
            }
        }
        return !before.isEqualTo(target);
    }

    /**
     * Turns a list of patch operations, such as a patch file of a feature, into operations whose fields may hold
     * the element selectors {@code [key=value]}, resolved against the target when the operations are applied.
     *
     * @param patchList the operations as JSON
     * @return the operations
     * @throws BadRequestException if the list does not hold valid patch operations
     */
    public static List<PatchOperation> toEncodedPatchOperations(JsonValue patchList) throws BadRequestException {
        return PatchOperation.valueOfList(patchList);
    }

    /** Replaces the element selectors of a field by the indexes they select in the target. */
    private static JsonPointer resolve(JsonValue target, JsonPointer field) throws BadRequestException {
        if (field == null) {
            return null;
        }
        final String[] tokens = field.toList().toArray(new String[0]);
        JsonValue current = target;
        // Resolution stops once the path leaves the target and keeps the remaining tokens as
        // written, so an add can still create them.
        for (int i = 0; i < tokens.length && current != null; i++) {
            final Matcher selector = ELEMENT_SELECTOR.matcher(tokens[i]);
            // A selector token that is not directly under a list is kept as a literal key.
            if (current.isList() && selector.matches()) {
                int index = 0;
                // The first element whose key matches wins.
                while (index < current.size()
                        && !selector.group(2).equals(current.get(index).get(selector.group(1)).asString())) {
                    index++;
                }
                if (index == current.size()) {
                    throw new BadRequestException("No element of " + field.head(i) + " matches " + tokens[i]);
                }
                tokens[i] = String.valueOf(index);
            }
            // Descending by the resolved token lets a later selector match inside the selected
            // element. With user third in objects, /objects/[name=user]/schema becomes
            // /objects/2/schema.
            current = current.get(new JsonPointer(new String[] {tokens[i]}));
        }
        return new JsonPointer(tokens);
    }

    private static void applyOne(JsonValue target, PatchOperation operation) throws BadRequestException {
        // Resolved against the target as the earlier operations left it.
        final JsonPointer field = resolve(target, operation.getField());
        if (operation.isAdd()) {
            // The value is copied so the target never shares structure with the operation.
            add(target, field, operation.getValue().copy().getObject());
        } else if (operation.isRemove()) {
            remove(target, field, operation.getValue());
        } else if (operation.isReplace()) {
            replace(target, field, operation.getValue().copy().getObject());
        } else if (operation.isIncrement()) {
            increment(target, field, operation.getValue());
        } else if (operation.isCopy() || operation.isMove()) {
            final JsonPointer from = resolve(target, operation.getFrom());
            final JsonValue source = from == null ? null : target.get(from);
            if (source == null) {
                throw new BadRequestException("The field " + from + " to " + operation.getOperation()
                        + " from does not exist");
            }
            // Copied before a move removes the source, so the target holds its own structure.
            final Object value = source.copy().getObject();
            if (operation.isMove()) {
                target.remove(from);
            }
            // Goes through replace, so a source holding JSON null removes the destination field.
            replace(target, field, value);
        } else {
            throw new BadRequestException("The patch operation " + operation.getOperation() + " is not supported");
        }
    }

    private static void add(JsonValue target, JsonPointer field, Object value) {
        // An empty pointer names the whole target, which is replaced.
        if (field.isEmpty()) {
            target.setObject(value);
            return;
        }
        final JsonValue parent = target.get(field.parent());
        if (parent != null && parent.isList()) {
            parent.add(field.leaf(), value);
            return;
        }
        // Appending under a missing or null parent creates a one-element list there.
        if (APPEND.equals(field.leaf()) && (parent == null || parent.isNull())) {
            final List<Object> list = new ArrayList<>();
            list.add(value);
            target.putPermissive(field.parent(), list);
            return;
        }
        final JsonValue existing = target.get(field);
        // An existing list is extended, never replaced. A list value adds each of its elements.
        if (existing != null && existing.isList()) {
            if (value instanceof List) {
                ((List<?>) value).forEach(existing::add);
            } else {
                existing.add(value);
            }
        } else {
            target.putPermissive(field, value);
        }
    }

    private static void remove(JsonValue target, JsonPointer field, JsonValue value) {
        final JsonValue existing = target.get(field);
        if (existing == null) {
            return;
        }
        // Without a value the field is removed whatever it holds.
        if (value == null || value.isNull()) {
            target.remove(field);
        } else if (existing.isList()) {
            // Elements are removed in place by JSON equality, every matching occurrence.
            final List<JsonValue> unwanted = new ArrayList<>();
            if (value.isList()) {
                value.forEach(unwanted::add);
            } else {
                unwanted.add(value);
            }
            existing.asList().removeIf(element -> unwanted.stream().anyMatch(u -> u.isEqualTo(json(element))));
        } else if (existing.isEqualTo(value)) {
            target.remove(field);
        }
    }

    private static void replace(JsonValue target, JsonPointer field, Object value) {
        if (value == null) {
            target.remove(field);
            return;
        }
        final JsonValue parent = field.isEmpty() ? null : target.get(field.parent());
        if (parent != null && parent.isList()) {
            // Under a list the leaf is an index, and put overwrites that element rather than
            // inserting.
            parent.put(field.leaf(), value);
        } else {
            target.putPermissive(field, value);
        }
    }

    private static void increment(JsonValue target, JsonPointer field, JsonValue by) throws BadRequestException {
        final JsonValue existing = target.get(field);
        if (existing == null || !existing.isNumber()) {
            throw new BadRequestException("The field " + field + " to increment is not a number");
        }
        if (by == null || !by.isNumber()) {
            throw new BadRequestException("The increment of " + field + " is not a number");
        }
        final Number a = existing.asNumber();
        final Number b = by.asNumber();
        final Object sum;
        // Integral sums are exact and stay a long while they fit. Long.MAX_VALUE plus 1 is 2^63,
        // whose bit length is 64, so it stays a BigInteger.
        if (isIntegral(a) && isIntegral(b)) {
            final BigInteger total = new BigInteger(a.toString()).add(new BigInteger(b.toString()));
            sum = total.bitLength() < 64 ? (Object) total.longValue() : total;
        } else {
            // Summed through the decimal strings before turning to double, so 0.1 plus 0.2 gives
            // 0.3 rather than 0.30000000000000004.
            sum = new BigDecimal(a.toString()).add(new BigDecimal(b.toString())).doubleValue();
        }
        replace(target, field, sum);
    }

    private static boolean isIntegral(Number n) {
        // Float, Double and BigDecimal count as fractional, so 2.0 plus 1 gives the double 3.0.
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte
                || n instanceof BigInteger;
    }
}
