package org.talleto.build.addon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jfrog.build.api.rest.artifacts.BuildArtifactsMapping;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.talleto.fs.FileInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves path {@code String} matching mappings and capture groups with respect to a set of candidate {@code FileInfo}
 * values
 */
public class BuildArtifactsMappingsResolver {

    private static final Logger log = LoggerFactory.getLogger(BuildArtifactsMappingsResolver.class);
    /**
     * Matches $1, $2 and so on; $0 and leading zeros are not placeholders, and "$12" is read as
     * the single number 12.
     */
    private static final Pattern PLACE_HOLDER_PATTERN = Pattern.compile("\\$([1-9]\\d*)");

    /**
     * @param fileInfos set of {@code FileInfo} values
     * @param mappings  list of mappings
     * @return map of file infos to their resolved relative paths or {@code null} if {@code fileInfos} is null/empty
     * @throws IllegalArgumentException if the mapping patterns have errors
     */
    public static Map<FileInfo, String> resolve(Set<FileInfo> fileInfos, List<BuildArtifactsMapping> mappings) {
        // Null or empty fileInfos returns null, not an empty map, so callers must check for null.
        if (fileInfos != null && !fileInfos.isEmpty()) {
            // Null mappings maps every file to its own relative path; an empty, non-null list
            // instead yields an empty map.
            Map<FileInfo, String> resultMap = isNoMappings(fileInfos, mappings);
            if (resultMap != null) {
                return resultMap;
            }
            resultMap = Maps.newHashMap();
            // A file keeps the path from the first mapping that matches it, so list order sets
            // priority.
            for (BuildArtifactsMapping mapping : mappings) {
                String mappingInput = mapping.getInput();
                if (StringUtils.isBlank(mappingInput)) {
                    log.warn("Skipping empty mapping input pattern");
                    continue;
                }
                matchMappingArtifacts(mapping, fileInfos, resultMap);
            }
            return resultMap;
        }
        return null;
    }

    private static Map<FileInfo, String> isNoMappings(Set<FileInfo> fileInfos, List<BuildArtifactsMapping> mappings) {
        if (mappings == null) {
            // return all files without any conditions
            Map<FileInfo, String> resultMap = Maps.newHashMap();
            for (FileInfo fileInfo : fileInfos) {
                resultMap.put(fileInfo, fileInfo.getRelPath());
            }
            return resultMap;
        } else {
            return null;
        }
    }

    private static void matchMappingArtifacts(BuildArtifactsMapping mapping, Set<FileInfo> fileInfos,
            Map<FileInfo, String> resultMap) {
        // match the mapping input pattern with all file infos
        Pattern mappingInputPattern = Pattern.compile(mapping.getInput());
        // filter the file infos relative path that matches the pattern; if matched, add to result map based output
        for (FileInfo fileInfo : fileInfos) {
            String relPath = fileInfo.getRelPath();
            Matcher fileInfoMatcher = mappingInputPattern.matcher(relPath);
            // matches() requires the whole relative path to match, not just a substring.
            if (fileInfoMatcher.matches()) {
                String mappingOutput = mapping.getOutput();
                // if output is blank, add the file info to result if absent
                if (StringUtils.isBlank(mappingOutput)) {
                    if (!resultMap.containsKey(fileInfo)) {
                        resultMap.put(fileInfo, relPath);
                    }
                } else {
                    mapToOutputPath(mapping, fileInfo, resultMap, fileInfoMatcher);
                }
            }
        }
    }

    private static void mapToOutputPath(BuildArtifactsMapping mapping, FileInfo fileInfo,
            Map<FileInfo, String> resultMap, Matcher fileInfoMatcher) {
        // mapping output not blank, match place holders and transform based on file info capture groups
        // search array of place holders
        Pattern mappingInputPattern = Pattern.compile(mapping.getInput());
        // Counting groups needs no successful match, so an empty input is enough.
        int inputGroupsNum = mappingInputPattern.matcher("").groupCount();
        List<String> placeHoldersList = getPlaceHoldersList(mapping, inputGroupsNum);
        // replace array of captured groups
        // replaced string from mapping output
        List<String> replacementList = Lists.newArrayList();
        for (int i = 1; i <= inputGroupsNum; i++) {
            // A group that did not take part in the match returns null, and replaceEach then
            // leaves that placeholder as literal text.
            replacementList.add(fileInfoMatcher.group(i));
        }
        // higher numbers first, so "$10" is not taken as "$1" followed by "0"
        Collections.reverse(placeHoldersList);
        Collections.reverse(replacementList);
        String[] searchArray = placeHoldersList.toArray(new String[placeHoldersList.size()]);
        String[] replacementArray = replacementList.toArray(new String[replacementList.size()]);
        // For input "(.+)/(.+)\.jar", output "$2/$1.jar" and path "lib/a.jar", the result is
        // "a/lib.jar".
        String replacedRelPath = StringUtils.replaceEach(mapping.getOutput(), searchArray, replacementArray);
        if (!resultMap.containsKey(fileInfo)) {
            resultMap.put(fileInfo, replacedRelPath);
        }
    }

    private static List<String> getPlaceHoldersList(BuildArtifactsMapping mapping, int inputGroupsNum) {
        List<String> placeHoldersList = Lists.newLinkedList();
        Matcher placeHoldersMatcher;
        String mappingOutput = mapping.getOutput();
        // With no capture groups, a non-blank output is used verbatim, so every matched file maps
        // to the same path.
        if (StringUtils.isBlank(mappingOutput) || (inputGroupsNum <= 0)) {
            return placeHoldersList;
        }
        placeHoldersMatcher = PLACE_HOLDER_PATTERN.matcher(mappingOutput);
        while (placeHoldersMatcher.find()) {
            // extract the place holder's number from the output pattern
            String group = placeHoldersMatcher.group(1);
            // check for valid integer for place holder number
            int placeHolderGroupNum;
            try {
                // The pattern admits only digits, so this fails only on overflow, e.g.
                // "$99999999999".
                placeHolderGroupNum = Integer.parseInt(group);
                if (placeHolderGroupNum > inputGroupsNum) {
                    String errorMessage = String.format("Place holder number '%s' exceeds the number of capture "
                                    + "groups ('%s') in the matching mapping input '%s'", placeHolderGroupNum,
                            inputGroupsNum, mapping.getInput());
                    throw new IllegalArgumentException(errorMessage);
                }
            } catch (NumberFormatException e) {
                String errorMessage = String.format("Place holder '%s' from mapping output '%s' is not a valid number",
                        group, mappingOutput);
                throw new IllegalArgumentException(errorMessage);
            }
            // extract the place holder matched by the regexp
            String placeHolderKey = "$" + group;
            // keep distinct place holders (no need to replace a place holder twice)
            if (!placeHoldersList.contains(placeHolderKey)) {
                placeHoldersList.add(placeHolderKey);
            }
        }
        // Together with the range check above, every group from $1 to $n must appear; with two
        // groups, "$1/$1" has one distinct placeholder and is rejected.
        if (placeHoldersList.size() != inputGroupsNum) {
            String errorMessage = String.format("Number of place holders in output pattern (%s) is different "
                            + "from the number of groups (%s) in input pattern",
                    placeHoldersList.size(), inputGroupsNum);
            throw new IllegalArgumentException(errorMessage);
        }
        // sort the place holders so they line up with the captured groups order
        Collections.sort(placeHoldersList, (a, b) -> Integer.compare(Integer.parseInt(a.substring(1)),
                Integer.parseInt(b.substring(1))));
        return placeHoldersList;
    }


}
