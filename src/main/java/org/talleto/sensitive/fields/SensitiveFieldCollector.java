package org.talleto.sensitive.fields;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.sensitive.DynamicSensitive;
import org.talleto.sensitive.Sensitive;

/**
 * Recursively walks an object graph and returns descriptors for every instance field annotated with {@link Sensitive}
 * or {@link org.talleto.sensitive.DynamicSensitive}.
 *
 * <p><b>Thread-safety:</b> stateless — safe to call from any thread.
 *
 * <p><b>Reference cycles:</b> each {@code traverse} call shares an identity-based {@code visited} map.
 * Every object is processed at most once, so cycles terminate and an object reachable through several
 * references (for example two {@code Repo} objects sharing the same {@code Config}) is reported only
 * under the first path it is reached by.
 * Classes whose name starts with {@code "java."} are not traversed.
 */
@Slf4j
@UtilityClass
class SensitiveFieldCollector {

    /** Collects all sensitive field descriptors reachable from {@code root} using the default "»" path delimiter. */
    static List<SensitiveFieldDescriptor> collect(@Nullable Object root) {
        return collect(root, "»");
    }

    /**
     * Collects all sensitive field descriptors reachable from {@code root}.
     *
     * @param root          starting object; {@code null} returns an empty list
     * @param pathDelimiter string placed between field names in the concatenated descriptor path
     */
    static List<SensitiveFieldDescriptor> collect(@Nullable Object root, String pathDelimiter) {
        List<SensitiveFieldDescriptor> out = new ArrayList<>();
        // The depth limit comes from configuration, so how deep the scan goes can change without a
        // code change.
        int maxDepth = ConstantValues.sensitiveRepoConfigMaxRecursionDepth.getInt();
        traverse(root, 0, maxDepth, "", pathDelimiter, new IdentityHashMap<>(), out);
        return out;
    }

    /**
     * Collects all sensitive field descriptors reachable from {@code root} up to {@code maxDepth} hops.
     * Visited objects are tracked by identity (via an {@link IdentityHashMap}), so each object is
     * processed only once.
     *
     * <p>This method takes {@code maxDepth} as an explicit parameter for use in tests.
     *
     * @param root          starting object; {@code null} returns an empty list
     * @param maxDepth      maximum nesting depth (inclusive); depth is incremented before each recursive step
     * @param pathDelimiter string placed between field names in the concatenated descriptor path
     */
    @VisibleForTesting
    static List<SensitiveFieldDescriptor> collect(@Nullable Object root, int maxDepth, String pathDelimiter) {
        List<SensitiveFieldDescriptor> out = new ArrayList<>();
        traverse(root, 0, maxDepth, "", pathDelimiter, new IdentityHashMap<>(), out);
        return out;
    }

    private static void traverse(
            @Nullable Object obj,
            int depth,
            int maxDepth,
            String pathPrefix,
            String pathDelimiter,
            Map<Object, Object> visited,
            List<SensitiveFieldDescriptor> out) {

        // maxDepth is inclusive and the root is depth 0. With maxDepth 2, fields are read on the
        // root, its children and its grandchildren, but not on great-grandchildren. A negative
        // maxDepth or a null root gives an empty result.
        if (obj == null || depth > maxDepth) {
            return;
        }

        // Skip already-visited objects to guard against cycles; shared references are processed once.
        if (visited.containsKey(obj)) {
            return;
        }

        Class<?> clazz = obj.getClass();
        // This checks the runtime class, not the declared type. A field declared as Object that
        // holds an ArrayList is still skipped here.
        if (clazz.getName().startsWith("java.")) {
            return;
        }

        // The object is marked before its fields are walked, so a field that points back to it
        // stops at the visited check. Skipped java.* objects are never marked.
        visited.put(obj, obj);
        Class<?> current = clazz;
        // Walking the superclasses finds inherited private fields. The walk stops at the first
        // java.* class, so fields declared there are ignored. Arrays pass the name check but have
        // no declared fields, so they add nothing.
        while (current != null && !current.getName().startsWith("java.")) {
            collectFromDeclaredClass(obj, current, depth, maxDepth, pathPrefix, pathDelimiter, visited, out);
            current = current.getSuperclass();
        }
    }

    private static void collectFromDeclaredClass(
            Object obj,
            Class<?> current,
            int depth,
            int maxDepth,
            String pathPrefix,
            String pathDelimiter,
            Map<Object, Object> visited,
            List<SensitiveFieldDescriptor> out) {
        // Static fields are left out, so only per-instance values are ever reported or recursed
        // into.
        List<Field> instanceFields = Arrays.stream(current.getDeclaredFields())
                .filter(SensitiveFieldCollector::isNonStatic)
                .toList();

        instanceFields.stream()
                .filter(SensitiveFieldCollector::hasSensitiveAnnotation)
                .forEach(field -> addSensitiveStringDescriptor(
                        obj,
                        current,
                        field,
                        appendPath(pathPrefix, field.getName(), pathDelimiter),
                        out));

        // A field with both annotations is treated only as @Sensitive; its @DynamicSensitive is
        // ignored.
        instanceFields.stream()
                .filter(Predicate.not(SensitiveFieldCollector::hasSensitiveAnnotation))
                .filter(SensitiveFieldCollector::hasDynamicSensitiveAnnotation)
                .forEach(field -> addDynamicSensitiveDescriptor(
                        obj,
                        field,
                        appendPath(pathPrefix, field.getName(), pathDelimiter),
                        out));

        // Annotated fields are never recursed into. For each class, its own descriptors come
        // before those of nested objects. Subclass fields, including their nested objects, are
        // fully processed before superclass fields.
        instanceFields.stream()
                .filter(Predicate.not(SensitiveFieldCollector::hasSensitiveAnnotation))
                .filter(Predicate.not(SensitiveFieldCollector::hasDynamicSensitiveAnnotation))
                .filter(SensitiveFieldCollector::isNestedReferenceCandidate)
                .forEach(field -> recurseIntoField(
                        obj,
                        field,
                        appendPath(pathPrefix, field.getName(), pathDelimiter),
                        depth,
                        maxDepth,
                        pathDelimiter,
                        visited,
                        out));
    }

    private static String appendPath(String pathPrefix, String fieldName, String pathDelimiter) {
        // Top-level fields have no prefix. For example, prefix "resources", delimiter "»" and
        // field "password" give "resources»password".
        return pathPrefix.isEmpty() ? fieldName : (pathPrefix + pathDelimiter + fieldName);
    }

    private static boolean isNonStatic(Field field) {
        return !Modifier.isStatic(field.getModifiers());
    }

    private static boolean hasSensitiveAnnotation(Field field) {
        return field.isAnnotationPresent(Sensitive.class);
    }

    private static boolean hasDynamicSensitiveAnnotation(Field field) {
        return field.isAnnotationPresent(DynamicSensitive.class);
    }

    private static void addSensitiveStringDescriptor(
            Object obj,
            Class<?> declaringClass,
            Field field,
            String path,
            List<SensitiveFieldDescriptor> out) {
        // This aborts the whole collect call, so no partial list is returned for a misannotated
        // graph.
        if (field.getType() != String.class) {
            throw new IllegalArgumentException(
                    "@Sensitive must be used only on String fields; found " + field.getType().getSimpleName()
                    + " on " + declaringClass.getSimpleName() + "." + field.getName());
        }
        field.setAccessible(true);
        out.add(new SensitiveFieldDescriptor.SensitiveStringDescriptor(obj, field, field.getAnnotation(Sensitive.class), path));
    }

    private static void addDynamicSensitiveDescriptor(
            Object obj,
            Field field,
            String path,
            List<SensitiveFieldDescriptor> out) {
        field.setAccessible(true);
        out.add(new SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor(
                obj,
                field,
                field.getAnnotation(DynamicSensitive.class),
                path));
    }

    @SuppressWarnings("squid:S3011")
    private static void recurseIntoField(
            Object obj,
            Field field,
            String path,
            int depth,
            int maxDepth,
            String pathDelimiter,
            Map<Object, Object> visited,
            List<SensitiveFieldDescriptor> out) {
        try {
            field.setAccessible(true);
            Object child = field.get(obj);
            traverse(child, depth + 1, maxDepth, path, pathDelimiter, visited, out);
        } catch (ReflectiveOperationException ex) {
            // An unreadable field is skipped and the scan goes on, so any sensitive fields below
            // it are not reported.
            log.trace("Could not read field {} for sensitive scan: {}", field.getName(), ex.getMessage());
        }
    }

    /**
     * The decision uses the declared type. Elements of collections and maps are never scanned, so
     * sensitive fields inside list or map values are not found.
     */
    private static boolean isNestedReferenceCandidate(Field field) {
        Class<?> declaredType = field.getType();
        return !declaredType.isPrimitive()
                && declaredType != String.class
                && !declaredType.isEnum()
                && !Collection.class.isAssignableFrom(declaredType)
                && !Map.class.isAssignableFrom(declaredType)
                && !Number.class.isAssignableFrom(declaredType)
                && declaredType != Boolean.class;
    }
}
