package org.talleto.security.ssh.algorithms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.common.NamedResource;

/**
 * Picks SSH algorithms from configuration. A non-empty include list selects from every supported
 * algorithm. Otherwise the defaults are used, minus the exclude list.
 */
@Slf4j
public abstract class AbstractAlgorithm<T extends NamedResource> {

    /**
     * The final list of algorithms to use
     * @return List of algorithms
     */
    public List<T> setUpAlgorithms() {
        final List<String> include = getInclude();

        final List<T> algorithms;
        if (!include.isEmpty()) {
            // toMap throws IllegalStateException if two algorithms report the same name.
            final Map<String, T> avail = getAll().stream()
                    .collect(Collectors.toMap(T::getName, Function.identity()));
            algorithms = includeOnly(avail);
        } else {
            final Map<String, T> avail = getDefaults().stream()
                    .collect(Collectors.toMap(T::getName, Function.identity()));
            algorithms = filterAlgorithmByBlackList(avail);
        }
        return algorithms;
    }

    /**
     * Filters out the algorithms on the blacklist
     * @param algorithms The algorithms to filter, Map of (algorithm name, algorithm)
     * @return Filtered list of algorithms
     */
    List<T> filterAlgorithmByBlackList(Map<String, T> algorithms) {
        final List<String> exclude = getExclude();
        if (!exclude.isEmpty()) {
            // Each configured name is trimmed before matching, so "a, b" excludes b. The result
            // comes out in the map's iteration order.
            return algorithms.entrySet().stream()
                    .filter(algorithm -> exclude.stream().noneMatch(name -> name.trim().equals(algorithm.getKey())))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
        }
        // Copied into a new list, so callers can change it without touching the shared defaults.
        return new ArrayList<>(algorithms.values());
    }

    /**
     * Includes only specific algorithms (whitelist)
     * @param algorithms The algorithms to check
     * @return List of included algorithms
     */
    List<T> includeOnly(Map<String, T> algorithms) {
        // The output follows the include list's order. A name listed twice is added twice, and an
        // unknown name is only logged.
        final List<T> list = new ArrayList<>();
        List<String> requestedAlgorithms = getInclude();
        for (String requested : requestedAlgorithms) {
            // Blank entries, e.g. the middle one in "a,,b", are skipped.
            if (StringUtils.isNotBlank(requested)) {
                algorithms.entrySet().stream()
                    .filter(alg -> requested.trim().equals(alg.getKey()))
                    .findFirst()
                    .map(Map.Entry::getValue)
                    .ifPresentOrElse(list::add, () -> log.warn("Unable to find algorithm {}", requested));
            }
        }
        return list;
    }

    /**
     * Splits on commas without trimming; later matching trims. Blank input gives an empty list,
     * which turns that filter off.
     */
    List<String> split(String split) {
        if (StringUtils.isBlank(split)) {
            return Collections.emptyList();
        }
        return Arrays.asList(split.split(","));
    }

    /**
     * A list of algorithms to include. If set, exclusion is ignored.
     * @return List of algorithm names
     */
    @NonNull
    abstract List<String> getInclude();

    /**
     * A list of algorithms to exclude
     * @return List of algorithm names
     */
    @NonNull
    abstract List<String> getExclude();

    /**
     * All algorithms sshd supports
     * @return List of all algorithm classes
     */
    @NonNull
    abstract List<T> getAll();

    /**
     * Any algorithms supported by default without configuration.
     * @return List of algorithms
     */
    @NonNull
    abstract List<T> getDefaults();
}
