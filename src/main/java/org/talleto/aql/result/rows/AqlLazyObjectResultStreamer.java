package org.talleto.aql.result.rows;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import jakarta.annotation.Nullable;

import org.talleto.aql.result.AqlLazyResult;

/**
 * Reads the rows of a lazy result as objects of a row class; the class needs a public constructor
 * taking the raw row (field name to value).
 *
 * @param <T> the row class
 */
public class AqlLazyObjectResultStreamer<T> {

    private final AqlLazyResult<?> result;
    private final Constructor<T> rowConstructor;

    public AqlLazyObjectResultStreamer(AqlLazyResult<?> result, Class<T> rowClass) {
        this.result = result;
        try {
            this.rowConstructor = rowClass.getConstructor(Map.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Row class " + rowClass.getName() + " has no public constructor taking a Map", e);
        }
    }

    /**
     * @return the next row, null after the last one
     */
    @Nullable
    public T getRow() {
        Map<String, Object> raw = result.nextRawRow();
        if (raw == null) {
            return null;
        }
        try {
            return rowConstructor.newInstance(raw);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Failed to create row " + rowConstructor.getDeclaringClass().getName(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to read row: " + e.getCause().getMessage(), e.getCause());
        }
    }
}
