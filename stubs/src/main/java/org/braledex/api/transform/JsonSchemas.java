// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.transform;

import java.lang.annotation.Annotation;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;

import org.braledex.api.annotations.AdditionalProperties;
import org.braledex.api.annotations.Default;
import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.EnumTitle;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;
import org.braledex.json.JsonValue;

/**
 * Writes JSON schemas (as maps) for Java types, the way Jackson serializes them. Bean types become named
 * definitions, referenced with {@code $ref}; their properties take titles, descriptions, defaults and read-only
 * flags from the API annotations, and {@code @NotNull} makes a property required.
 */
final class JsonSchemas {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String NOT_NULL = "javax.validation.constraints.NotNull";

    private final Map<String, Map<String, Object>> definitions = new LinkedHashMap<>();

    /** @return the definitions made so far, by name */
    Map<String, Map<String, Object>> getDefinitions() {
        return definitions;
    }

    /**
     * Returns the definition name of a bean type, such as {@code urn:jsonschema:org:braledex:Foo}.
     *
     * @param type the type
     * @return its name
     */
    static String definitionName(Class<?> type) {
        return "urn:jsonschema:" + type.getName().replace('.', ':').replace('$', ':');
    }

    /**
     * Returns the schema of a type: inline for simple types, arrays and maps, a {@code $ref} for beans.
     *
     * @param type the type
     * @return the schema
     */
    Map<String, Object> schemaFor(Class<?> type) {
        return schemaFor(MAPPER.constructType(type));
    }

    private Map<String, Object> schemaFor(JavaType type) {
        final Map<String, Object> schema = new LinkedHashMap<>();
        final Class<?> raw = type.getRawClass();
        if (raw == String.class || raw == char.class || raw == Character.class || raw == UUID.class
                || raw == URI.class || raw == URL.class || CharSequence.class.isAssignableFrom(raw)) {
            schema.put("type", "string");
        } else if (raw.isEnum()) {
            enumSchema(raw, schema);
        } else if (raw == boolean.class || raw == Boolean.class) {
            schema.put("type", "boolean");
        } else if (raw == long.class || raw == Long.class || raw == BigInteger.class) {
            schema.put("type", "integer");
            schema.put("format", "int64");
        } else if (raw == int.class || raw == Integer.class || raw == short.class || raw == Short.class
                || raw == byte.class || raw == Byte.class) {
            schema.put("type", "integer");
        } else if (raw == float.class || raw == Float.class || raw == double.class || raw == Double.class
                || raw == BigDecimal.class || raw == Number.class) {
            schema.put("type", "number");
        } else if (Date.class.isAssignableFrom(raw) || Calendar.class.isAssignableFrom(raw)
                || Temporal.class.isAssignableFrom(raw)) {
            schema.put("type", "string");
            schema.put("format", "date-time");
        } else if (type.isArrayType() || type.isCollectionLikeType()) {
            schema.put("type", "array");
            final JavaType content = type.getContentType();
            schema.put("items", content == null ? new LinkedHashMap<>() : schemaFor(content));
        } else if (type.isMapLikeType()) {
            schema.put("type", "object");
            final JavaType content = type.getContentType();
            if (content != null && content.getRawClass() != Object.class) {
                schema.put("additionalProperties", schemaFor(content));
            }
        } else if (raw == Object.class || raw == JsonValue.class || JsonNode.class.isAssignableFrom(raw)
                || raw.isInterface() || raw.isPrimitive()) {
            // any JSON value
            return schema;
        } else {
            schema.put("$ref", "#/definitions/" + define(type));
        }
        return schema;
    }

    private static void enumSchema(Class<?> raw, Map<String, Object> schema) {
        final List<String> values = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
        boolean titled = false;
        for (Object constant : raw.getEnumConstants()) {
            values.add(MAPPER.convertValue(constant, String.class));
            String title = ((Enum<?>) constant).name();
            try {
                final EnumTitle enumTitle = raw.getField(((Enum<?>) constant).name()).getAnnotation(EnumTitle.class);
                if (enumTitle != null) {
                    title = enumTitle.value();
                    titled = true;
                }
            } catch (NoSuchFieldException e) {
                // constant fields always exist
            }
            titles.add(title);
        }
        schema.put("type", "string");
        schema.put("enum", values);
        if (titled) {
            final Map<String, Object> options = new LinkedHashMap<>();
            options.put("enum_titles", titles);
            schema.put("options", options);
        }
    }

    private String define(JavaType type) {
        final Class<?> raw = type.getRawClass();
        final String name = definitionName(raw);
        if (definitions.containsKey(name)) {
            return name;
        }
        final Map<String, Object> definition = new LinkedHashMap<>();
        definitions.put(name, definition);
        definition.put("type", "object");
        final Title title = raw.getAnnotation(Title.class);
        if (title != null) {
            definition.put("title", title.value());
        }
        final Description description = raw.getAnnotation(Description.class);
        if (description != null) {
            definition.put("description", description.value());
        }
        final Map<String, Object> properties = new LinkedHashMap<>();
        final List<String> required = new ArrayList<>();
        final BeanDescription bean = MAPPER.getSerializationConfig().introspect(type);
        for (BeanPropertyDefinition property : bean.findProperties()) {
            final JavaType propertyType = property.getPrimaryType();
            if (propertyType == null) {
                continue;
            }
            final Map<String, Object> propertySchema = new LinkedHashMap<>(schemaFor(propertyType));
            final Title propertyTitle = annotation(property, Title.class);
            if (propertyTitle != null) {
                propertySchema.put("title", propertyTitle.value());
            }
            final Description propertyDescription = annotation(property, Description.class);
            if (propertyDescription != null) {
                propertySchema.put("description", propertyDescription.value());
            }
            if (annotation(property, ReadOnly.class) != null) {
                propertySchema.put("readOnly", true);
            }
            final Default defaultValue = annotation(property, Default.class);
            if (defaultValue != null) {
                propertySchema.put("default", defaultValue.value());
            }
            if (hasAnnotationNamed(property, NOT_NULL)) {
                required.add(property.getName());
            }
            properties.put(property.getName(), propertySchema);
        }
        definition.put("properties", properties);
        if (!required.isEmpty()) {
            definition.put("required", required);
        }
        final AdditionalProperties additional = raw.getAnnotation(AdditionalProperties.class);
        if (additional != null) {
            definition.put("additionalProperties", schemaFor(additional.value()));
        }
        return name;
    }

    private static <A extends Annotation> A annotation(BeanPropertyDefinition property, Class<A> type) {
        for (AnnotatedMember member : members(property)) {
            final A found = member.getAnnotated().getAnnotation(type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean hasAnnotationNamed(BeanPropertyDefinition property, String annotationName) {
        for (AnnotatedMember member : members(property)) {
            for (Annotation annotation : member.getAnnotated().getAnnotations()) {
                if (annotation.annotationType().getName().equals(annotationName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<AnnotatedMember> members(BeanPropertyDefinition property) {
        final List<AnnotatedMember> members = new ArrayList<>();
        if (property.getField() != null) {
            members.add(property.getField());
        }
        if (property.getGetter() != null) {
            members.add(property.getGetter());
        }
        if (property.getSetter() != null) {
            members.add(property.getSetter());
        }
        return members;
    }

    /**
     * Turns a schema given as JSON into plain maps and lists.
     *
     * @param schema the schema
     * @return the schema as a map
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> plain(JsonValue schema) {
        final Object object = plainObject(schema);
        if (!(object instanceof Map)) {
            throw new IllegalStateException("A schema must be a JSON object: " + schema);
        }
        return (Map<String, Object>) object;
    }

    private static Object plainObject(Object value) {
        if (value instanceof JsonValue) {
            return plainObject(((JsonValue) value).getObject());
        } else if (value instanceof Map) {
            final Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plainObject(v)));
            return map;
        } else if (value instanceof Collection) {
            final List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                list.add(plainObject(o));
            }
            return list;
        }
        return value;
    }
}
