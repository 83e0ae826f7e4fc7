package org.talleto.sensitive.fields;

import java.lang.reflect.Field;

import org.talleto.sensitive.DynamicSensitive;
import org.talleto.sensitive.Sensitive;

/**
 * Descriptor for a sensitive field found on an object graph.
 * Each supported annotation type (e.g. {@link Sensitive} String fields,
 * {@link org.talleto.sensitive.DynamicSensitive} object fields) has its own
 * permitted subtype, all sharing the same contract:
 * an annotation instance (with per-field metadata), the actual reflective {@link Field},
 * and the {@code parent} instance that owns the field.
 */
public sealed interface SensitiveFieldDescriptor
        permits SensitiveFieldDescriptor.SensitiveStringDescriptor,
                SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor {

    /** The reflective field that holds the sensitive value or sub-graph. */
    Field getField();

    /** The instance on which {@link #getField()} must be read or written. */
    Object getParent();

    /**
     * The path to the field within the root object graph, field names joined by the path delimiter.
     * For example, {@code "password"}, {@code "resources»adminAccount»password"}.
     */
    String getPath();

    /**
     * Value object for a {@link Sensitive}-annotated String field.
     */
    record SensitiveStringDescriptor(
            Object parent,
            Field field,
            Sensitive annotation,
            String path
    ) implements SensitiveFieldDescriptor {
        /**
         * Records already generate field(), parent() and path(). These getters satisfy the
         * interface, and annotation() stays reachable only through the record type.
         */
        @Override
        public Field getField() {
            return field;
        }

        @Override
        public Object getParent() {
            // This is the object that directly owns the field, not the root. Writes through
            // getField() on it change the live graph.
            return parent;
        }

        @Override
        public String getPath() {
            return path;
        }
    }

    /**
     * Value object for a {@link org.talleto.sensitive.DynamicSensitive}-annotated object field.
     */
    record DynamicSensitiveObjectDescriptor(
            Object parent,
            Field field,
            DynamicSensitive annotation,
            String path
    ) implements SensitiveFieldDescriptor {
        /**
         * This mirrors SensitiveStringDescriptor. The annotation type differs, so handlers can
         * tell the two apart with instanceof.
         */
        @Override
        public Field getField() {
            return field;
        }

        @Override
        public Object getParent() {
            return parent;
        }

        @Override
        public String getPath() {
            return path;
        }
    }
}
