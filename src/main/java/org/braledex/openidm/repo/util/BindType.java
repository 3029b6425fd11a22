package org.braledex.openidm.repo.util;

/**
 * How the value of a bind token is set on a statement. A token is written {@code ${name}} for the default type
 * and {@code ${<prefix>:name}} for the others.
 */
public enum BindType {
    /** Text (the default): strings, and booleans as {@code "true"}/{@code "false"}; numbers as numbers. */
    STRING(null),
    /** An int. */
    INT("int"),
    /** A long. */
    LONG("long"),
    /** A decimal number. */
    NUMBER("number"),
    /** A boolean. */
    BOOL("bool"),
    /** A list of values, expanded to one placeholder per element. */
    LIST("list");

    /**
     * Null for STRING, whose tokens carry no prefix.
     */
    private final String prefix;

    BindType(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Writes the token of a bind name.
     *
     * @param name the bind name
     * @return {@code ${name}} or {@code ${prefix:name}}
     */
    public String toToken(String name) {
        // LONG with name "id" gives "${long:id}"; STRING gives "${id}".
        return prefix == null ? "${" + name + "}" : "${" + prefix + ":" + name + "}";
    }

    /**
     * Returns the type of a token's prefix.
     *
     * @param prefix the prefix, or null
     * @return the type; the default type for null or an unknown prefix
     */
    public static BindType fromPrefix(String prefix) {
        // Prefixes match case-sensitively. STRING is never matched here, since its prefix is null.
        // An unknown prefix such as "Int" quietly gives STRING.
        if (prefix != null) {
            for (BindType type : values()) {
                if (prefix.equals(type.prefix)) {
                    return type;
                }
            }
        }
        return STRING;
    }
}
