/*
 * Builds a sorted list of attribute diffs between two objects of the same class, replacing values
 * under sensitive fields with a fixed mask. The raw diff comes from the supplied DiffFunctions.
 * Sensitive fields are then collected separately from the old and the new object and translated
 * from Java field names into the diff's element names. Each side of a diff is checked against its
 * own object's path set, and dynamic fields add one path per leaf their handler reports, or the
 * whole field when that lookup fails. Added or removed entries are masked whole when anything
 * under their parent is sensitive.
 */
package org.talleto.sensitive.fields;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffResult;
import org.talleto.api.config.DynamicSensitiveValueHandler;
import org.talleto.util.DiffEntry;
import org.jfrog.common.config.diff.DiffElement;
import org.jfrog.common.config.diff.DiffFunctions;

/**
 * Utility for computing sensitive-field-aware diffs.
 *
 * <p>Uses {@link SensitiveFieldCollector} to discover sensitive attributes at runtime and masks
 * their values before they enter the diff result.</p>
 *
 * <p>Sensitive field paths are resolved to the {@link DiffElement} names used by generated
 * diff functions.</p>
 */
@UtilityClass
@Slf4j
public class SensitiveDiffUtil {

    private static final String MASK = "***";
    /**
     * The collector is asked to use this same delimiter, so collector paths and generated diff
     * names can be compared directly.
     */
    private static final String PATH_DELIMITER = "»";

    /**
     * Computes the diff between two objects with all sensitive field values masked.
     * <p>
     * If either object is null or the types don't match, an empty list is returned.
     */
    public static <T> List<DiffEntry> maskedDiff(DiffFunctions diffFunctions, T oldObject, T newObject) {
        if (oldObject == null || newObject == null || oldObject.getClass() != newObject.getClass()) {
            return List.of();
        }
        DiffResult<?> diffResult = diffFor(diffFunctions, oldObject, newObject);
        if (diffResult.getDiffs().isEmpty()) {
            return List.of();
        }
        // Sensitive-field detection is runtime-based, so values are masked before insertion into DiffEntry.
        Set<String> oldSensitivePaths = sensitivePaths(oldObject);
        // Each side gets its own set because dynamic handlers derive leaf paths from the current
        // value, so the old and new objects may mark different paths.
        Set<String> newSensitivePaths = sensitivePaths(newObject);
        // Sorting by attribute name gives an order that does not depend on the order the diff
        // functions emitted.
        return diffResult.getDiffs()
                .stream()
                .map(diff -> toMaskedEntry(diff, oldSensitivePaths, newSensitivePaths))
                .sorted(Comparator.comparing(DiffEntry::getAttributeName))
                .toList();
    }

    private static <T> DiffResult<?> diffFor(DiffFunctions diffFunctions, T oldObject, T newObject) {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) oldObject.getClass();
        // Looks up by the exact runtime class of the old object; a null result means no generated
        // function exists for that class.
        DiffResult<?> result = diffFunctions.diffFor(type, oldObject, newObject);
        if (result == null) {
            throw new IllegalArgumentException(
                "No diff function registered for type %s — ensure the correct @GenerateDiffFunction DiffFunctionsImpl is supplied."
                    .formatted(type.getName()));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static DiffEntry toMaskedEntry(Diff<?> diff, Set<String> oldSensitivePaths, Set<String> newSensitivePaths) {
        // The left value is checked against the old object's paths and the right value against the
        // new object's paths.
        String path = diff.getFieldName();
        return new DiffEntry(
                path,
                getMaskedValueIfSensitive(path, diff.getLeft(), oldSensitivePaths),
                getMaskedValueIfSensitive(path, diff.getRight(), newSensitivePaths));
    }

    private static Object getMaskedValueIfSensitive(String path, Object rawValue, Set<String> sensitivePaths) {
        if (rawValue == null) {
            return null;
        }
        // Example: with sensitive path "ldap»password", both "ldap»password" and "ldap»password»x"
        // are masked, but "ldap»passwordHint" is not, because the prefix test appends the
        // delimiter.
        if (sensitivePaths.contains(path) ||
                sensitivePaths.stream().anyMatch(p -> path.startsWith(p + PATH_DELIMITER))) {
            return MASK;
        }
        // If the path is like xxx»$$new|$$deleted, check if there are any sensitive
        // attributes under this subtree.
        // Only mask (almost) fully, if that’s the case; otherwise, the masking will
        // degenerate to the following:
        //  - Added entry: {
        //      someNonSensitiveAttr: AAA
        //      someSensitiveAttr: BBB
        //    }
        //  - => [ xxx»$$new: { someNonSensitiveAttr: AAA }, xxx»$$new»someSensitiveAttr: *** ]
        if (path.endsWith(PATH_DELIMITER + "$$new") || path.endsWith(PATH_DELIMITER + "$$deleted")) {
            return maskAddedOrRemovedEntry(path, rawValue, sensitivePaths);
        }
        return rawValue;
    }

    private static Object maskAddedOrRemovedEntry(String path, Object rawValue, Set<String> sensitivePaths) {
        // Example: for "servers»$$new" the prefix is "servers»", so any sensitive path under
        // servers, not only one under the added entry, masks the whole value.
        String entryPrefix = path.substring(0, path.lastIndexOf(PATH_DELIMITER)) + PATH_DELIMITER;
        boolean hasSensitiveDescendant = sensitivePaths.stream().anyMatch(key -> key.startsWith(entryPrefix));
        if (!hasSensitiveDescendant) {
            return rawValue;
        }
        log.debug("Fully masking added/removed {} because it contains a sensitive descendant",
                rawValue.getClass().getSimpleName());
        return MASK;
    }

    private static Set<String> sensitivePaths(Object root) {
        Set<String> paths = new HashSet<>();
        for (SensitiveFieldDescriptor descriptor : SensitiveFieldCollector.collect(root, PATH_DELIMITER)) {
            // A pattern switch must be exhaustive, so these two cases cover every
            // SensitiveFieldDescriptor subtype the compiler accepts.
            switch (descriptor) {
                case SensitiveFieldDescriptor.SensitiveStringDescriptor stringField ->
                        paths.add(toGeneratedDiffPath(root.getClass(), stringField.getPath()));
                case SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor dynamicField ->
                        addDynamicSensitivePaths(root.getClass(), dynamicField, paths);
            }
        }
        return paths;
    }

    private static void addDynamicSensitivePaths(
            Class<?> rootClass,
            SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor dynamicField,
            Set<String> paths) {
        // Computed outside the try, so a path that cannot be mapped to fields throws out of
        // maskedDiff instead of falling back to masking the field.
        String dynamicFieldPath = toGeneratedDiffPath(rootClass, dynamicField.getPath());
        try {
            Object value = readFieldValue(dynamicField);
            // A null field value has nothing beneath it to mask, so this side gets no paths for
            // the field.
            if (value == null) {
                return;
            }
            DynamicSensitiveValueHandler<Object> handler =
                    DynamicSensitiveHandlerResolver.resolve(
                            dynamicField.annotation().handler());
            // Leaf paths are relative to the field and are appended as-is, without the field-name
            // translation. Example: field path "cfg" and leaf "auth»token" give "cfg»auth»token".
            for (String relativeLeafPath : handler.sensitiveLeafPaths(value, PATH_DELIMITER)) {
                paths.add(dynamicFieldPath + PATH_DELIMITER + relativeLeafPath);
            }
        } catch (RuntimeException e) {
            // Fail closed: mask the whole field when its sensitive leaf paths cannot be resolved.
            log.warn("Could not process @DynamicSensitive field {} for diff masking — masking the entire field to fail closed",
                    dynamicField.getField(), e);
            paths.add(dynamicFieldPath);
        }
    }

    private static String toGeneratedDiffPath(Class<?> rootClass, String collectorPath) {
        // String.split takes a regex, but this delimiter has no special meaning in one, so the
        // split is literal.
        String[] segments = collectorPath.split(PATH_DELIMITER);
        StringBuilder diffPath = new StringBuilder();
        Class<?> currentClass = rootClass;
        // Each segment is looked up on the declared type of the previous segment's field, and
        // replaced by its @DiffElement name when one is set. Example: "repo»password", with
        // password annotated name "pwd", becomes "repo»pwd".
        for (String segment : segments) {
            Field field = findFieldInHierarchy(currentClass, segment);
            String diffSegment = generatedDiffFieldName(field);
            if (!diffPath.isEmpty()) {
                diffPath.append(PATH_DELIMITER);
            }
            diffPath.append(diffSegment);
            currentClass = field.getType();
        }
        return diffPath.toString();
    }

    private static Field findFieldInHierarchy(Class<?> type, String fieldName) {
        Class<?> current = type;
        // The search stops at java.* classes. A segment that is unmatched, or that follows a field
        // declared with a JDK type, ends in IllegalArgumentException.
        while (current != null && !current.getName().startsWith("java.")) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new IllegalArgumentException("Could not resolve sensitive diff path segment '" +
                fieldName + "' on " + type.getName());
    }

    private static String generatedDiffFieldName(Field field) {
        DiffElement diffElement = field.getAnnotation(DiffElement.class);
        // A missing annotation or a blank name falls back to the Java field name.
        if (diffElement != null && !diffElement.name().isBlank()) {
            return diffElement.name();
        }
        return field.getName();
    }

    private static Object readFieldValue(SensitiveFieldDescriptor descriptor) {
        Field field = descriptor.getField();
        try {
            // An IllegalAccessException is rethrown as IllegalStateException.
            // addDynamicSensitivePaths catches that as a RuntimeException and masks the whole
            // field.
            return field.get(descriptor.getParent());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not read @DynamicSensitive field " + field.getName(), e);
        }
    }
}
