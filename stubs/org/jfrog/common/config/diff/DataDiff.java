// Stand-in for the outside config diff library: the members this program calls.
package org.jfrog.common.config.diff;

/**
 * One changed value between two configurations: the '»'-joined path of the changed field and its
 * old and new values.
 */
public class DataDiff<T> {

    private final String fieldName;
    private final T oldValue;
    private final T newValue;

    public DataDiff(String fieldName, T oldValue, T newValue) {
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String toString() {
        return fieldName + ": " + oldValue + " -> " + newValue;
    }
}
