/*
 * One package-config migration step: it gates on the model version, then edits the string map in
 * place.
 */
package org.talleto.repo.converter;

import java.util.Map;

public interface PackagesConverter {

    boolean isInterested(long version);

    void convert(Map<String, String> packageTypeConfig);

}
