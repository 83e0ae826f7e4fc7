/*
 * diff starts a commons-lang DiffBuilder and, for two objects of the same class, walks them with
 * diffFields, diffValue and diffMaps, which call each other and add one diff for each differing
 * leaf path. A depth counter and an identity map of the objects on the current path stop runaway
 * or cyclic walks. Field lists are worked out once per class and kept in a static concurrent cache
 * shared by all calls. Excluded field names apply only to the top-level object.
 */
package org.talleto.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jfrog.common.config.diff.DiffElement;

/**
 * Field-by-field diff of two configuration objects, the engine behind the config
 * {@link org.jfrog.common.config.diff.DiffFunctions} implementations.
 * <p>
 * Diff names are paths of field names joined by '»' (a field annotated with {@link DiffElement}
 * uses its name). Objects are walked field by field (static and transient fields skipped); maps
 * are walked by key, and a key found on one side only gives the diff "path»key»$$new" (null, new
 * value) or "path»key»$$deleted" (old value, null). Values of simple types, collections and
 * objects whose two sides are of different classes are compared whole with equals.
 */
public final class ReflectiveConfigDiff {

    private static final String DELIMITER = "»";
    private static final String NEW_MARKER = "$$new";
    private static final String DELETED_MARKER = "$$deleted";
    /**
     * Below this depth a differing value is reported whole instead of being walked further.
     */
    private static final int MAX_DEPTH = 64;
    /**
     * Shared by all threads; each entry is computed once per class.
     */
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private ReflectiveConfigDiff() {
    }

    /**
     * @param left           the old object
     * @param right          the new object
     * @param excludedFields names of top-level fields left out of the diff
     */
    public static <T> DiffResult<T> diff(T left, T right, Set<String> excludedFields) {
        // Turning off the equals test makes the builder keep every appended diff even when the two
        // objects are equal by equals.
        DiffBuilder<T> builder = DiffBuilder.<T>builder()
                .setLeft(left)
                .setRight(right)
                .setStyle(ToStringStyle.SHORT_PREFIX_STYLE)
                .setTestObjectsEquals(false)
                .build();
        // Objects of different classes, or null, are compared whole under the empty path.
        if (left != null && right != null && left.getClass() == right.getClass()) {
            diffFields("", left, right, excludedFields, builder, new IdentityHashMap<>(), 0);
        } else if (!Objects.equals(left, right)) {
            builder.append("", left, right);
        }
        return builder.build();
    }

    private static void diffValue(String path, Object left, Object right, DiffBuilder<?> builder,
            IdentityHashMap<Object, Boolean> visiting, int depth) {
        // Equal values add nothing, which also ends the walk down that branch.
        if (left == right || Objects.equals(left, right)) {
            return;
        }
        // Leaves: a null side, differing classes, simple types, collections, arrays, or anything
        // past MAX_DEPTH.
        if (left == null || right == null || left.getClass() != right.getClass() || isSimple(left.getClass())
                || left instanceof Collection || left.getClass().isArray() || depth > MAX_DEPTH) {
            builder.append(path, left, right);
            return;
        }
        if (left instanceof Map<?, ?> leftMap) {
            // The classes are already known to be equal here, so the cast of the right side is to
            // a map too.
            diffMaps(path, leftMap, (Map<?, ?>) right, builder, visiting, depth);
            return;
        }
        // An object already on the current path is a cycle and is skipped without a diff.
        if (visiting.containsKey(left)) {
            return;
        }
        visiting.put(left, Boolean.TRUE);
        try {
            // Nested objects use no exclusions.
            diffFields(path, left, right, Set.of(), builder, visiting, depth);
        } finally {
            // Removed on the way out, so the same object reached again by another path is still
            // compared.
            visiting.remove(left);
        }
    }

    private static void diffMaps(String path, Map<?, ?> left, Map<?, ?> right, DiffBuilder<?> builder,
            IdentityHashMap<Object, Boolean> visiting, int depth) {
        // Left keys come first in their order, then keys found only on the right.
        Set<Object> keys = new LinkedHashSet<>(left.keySet());
        keys.addAll(right.keySet());
        for (Object key : keys) {
            // For example, path "repos" and key "libs" give "repos»libs"; a key only on the right
            // gives "repos»libs»$$new".
            String keyPath = join(path, String.valueOf(key));
            boolean inLeft = left.containsKey(key);
            boolean inRight = right.containsKey(key);
            if (inLeft && inRight) {
                // Keys on both sides are compared one level deeper.
                diffValue(keyPath, left.get(key), right.get(key), builder, visiting, depth + 1);
            } else if (inRight) {
                builder.append(join(keyPath, NEW_MARKER), null, right.get(key));
            } else {
                builder.append(join(keyPath, DELETED_MARKER), left.get(key), null);
            }
        }
    }

    private static void diffFields(String path, Object left, Object right, Set<String> excludedFields,
            DiffBuilder<?> builder, IdentityHashMap<Object, Boolean> visiting, int depth) {
        for (Field field : fieldsOf(left.getClass())) {
            if (excludedFields.contains(field.getName())) {
                continue;
            }
            Object leftValue = read(field, left);
            Object rightValue = read(field, right);
            diffValue(join(path, diffName(field)), leftValue, rightValue, builder, visiting, depth + 1);
        }
    }

    private static List<Field> fieldsOf(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> fields = new ArrayList<>();
            List<Class<?>> hierarchy = new ArrayList<>();
            // The walk stops at the first class whose name starts with java.; inserting at the
            // front puts superclass fields first.
            for (Class<?> c = t; c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            for (Class<?> c : hierarchy) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Static, transient and synthetic fields are left out of the diff.
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            // Cached as an unmodifiable list.
            return List.copyOf(fields);
        });
    }

    private static Object read(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            // Wrapped unchecked, which ends the whole diff.
            throw new IllegalStateException("Cannot read field " + field, e);
        }
    }

    private static String diffName(Field field) {
        DiffElement element = field.getAnnotation(DiffElement.class);
        // An annotation with a blank name falls back to the field name.
        return element != null && !element.name().isBlank() ? element.name() : field.getName();
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type.isEnum() || CharSequence.class.isAssignableFrom(type)
                || Number.class.isAssignableFrom(type) || Boolean.class == type || Character.class == type
                || Date.class.isAssignableFrom(type) || Temporal.class.isAssignableFrom(type)
                || type.getName().startsWith("java.") && !Map.class.isAssignableFrom(type);
    }

    private static String join(String path, String segment) {
        // An empty path gives the segment alone, so top-level names have no leading delimiter.
        return path.isEmpty() ? segment : path + DELIMITER + segment;
    }
}
