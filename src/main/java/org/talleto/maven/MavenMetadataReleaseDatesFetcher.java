package org.talleto.maven;

import com.jfrog.ph.acl.service.PackageArtifactService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.jsoup.parser.StreamParser;

@Slf4j
@RequiredArgsConstructor
public class MavenMetadataReleaseDatesFetcher {

    private final PackageArtifactService packageArtifactService;

    /**
     * Gets the release dates given remote repository url for give set of versions
     *
     * @param remoteUrl   - remote url to be parsed for release dates
     * @param repoKey     - repoKey of repo
     * @param versionsSet - set of given versions to fetch their release dates
     * @return Map of version and their give release dates
     */
    public Map<String, Instant> fetchReleaseDates(String remoteUrl, String repoKey, Set<String> versionsSet) {
        CloseableHttpResponse datesResponse = null;

        try {
            HttpRequestBase requestForDates = new HttpGet(remoteUrl);
            datesResponse = packageArtifactService.executeRemoteHttpRequest(repoKey, requestForDates);
            // Only a 200 response is parsed. Any other status falls through to the empty map after
            // the response is closed in finally.
            if (datesResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return extractVersionDates(remoteUrl, versionsSet, datesResponse.getEntity().getContent());
            }
        } catch (Exception e) {
            // Any exception from the request or the parse is logged at debug level only and ends
            // in the empty map. It is never propagated to the caller.
            log.debug("Failed to fetch release dates for Maven curation for repoKey {}, remoteUrl {}", repoKey, remoteUrl, e);
        } finally {
            if (datesResponse != null) {
                try {
                    // The response is closed on every path: success, non-OK status and exception.
                    // A close failure is logged and swallowed, so it never replaces the result.
                    datesResponse.close();
                } catch (Exception e) {
                    log.warn("Failed to close HTTP response for Maven package curation with message: {}", e.getMessage());
                    log.debug("", e);
                }
            }
        }

        // Failed requests and non-OK responses are treated as if no release dates were found
        return Collections.emptyMap();
    }

    /**
     * Extracts the version-date mappings from a response stream represented by an {@link InputStream}.
     * <br> The given {@code versionsSet} is used in the extraction process whereby only version titles found within it are
     * processed successfully. All other version titles are completely ignored when finding these date mappings.
     *
     * @param url         - url of the particular page for parsing
     * @param versionsSet - valid version whose date need to parsed
     * @param is          - stream used for parsing the date with given set of versions
     * @return map of release dates
     */
    private Map<String, Instant> extractVersionDates(String url, Set<String> versionsSet, InputStream is) {
        Map<String, Instant> versionMap = new HashMap<>();
        StreamParser streamer = null;
        try (
                Reader inputReader = new InputStreamReader(is, Charset.defaultCharset());
                BufferedReader reader = new BufferedReader(inputReader)
        ) {
            // Anchors are pulled from the stream one at a time instead of parsing the whole page
            // into a document first.
            streamer = new StreamParser(Parser.htmlParser()).parse(reader, url);
            Element link;

            // One requested version whose date cannot be read aborts the whole scrape. Callers get
            // either every found date or none.
            while ((link = streamer.selectNext("a")) != null) {
                if (!processVersionLink(link, versionsSet, versionMap)) {
                    // Return empty map to avoid returning partial results retrieved
                    // from a catastrophic date scrape
                    return Collections.emptyMap();
                }

                // Each handled anchor is removed so parsed elements do not pile up in the streamed
                // document.
                link.remove();
            }
        } catch (IOException e) {
            log.debug("Something went wrong when try parsing release dates from {}", url, e);
            // Return empty map to avoid returning partial results retrieved
            // from a catastrophic date scrape
            return Collections.emptyMap();
        } finally {
            // This runs on every exit, including the early empty returns from inside the loop and
            // the IOException path.
            closeStreamer(streamer);
        }

        return versionMap;
    }

    /**
     * Processes a version href link and attempts to extract any date associated with it.
     * Links that do not refer to a version in the provided {@code versionsSet} are skipped.
     * When the date of a valid version link is missing or could not be consumed from the neighboring sibling,
     * the method returns {@code false}.
     *
     * @param link        the {@code HTML <a>} element
     * @param versionsSet the Set of currently active versions for the page.
     *                    Used for determining if a hyperlink reference conforms to a version link.
     * @param versionMap  the date map of versions
     * @return {@code true} if no validation errors occurred
     * which would lead to a potentially partial retrieved version-date map.
     * Otherwise, return {@code false} to indicate date extraction interruption.
     */
    private boolean processVersionLink(Element link, Set<String> versionsSet, Map<String, Instant> versionMap) {
        String version = link.attr("href");

        // Hrefs without a trailing slash, the parent link "../" and versions not in the set are
        // skipped. They never fail the scrape.
        if (!isValidVersionLink(version, versionsSet)) {
            return true;
        }

        // Drops the trailing slash that isValidVersionLink required, e.g. "1.2.0/" becomes
        // "1.2.0".
        String versionTitle = version.substring(0, version.length() - 1);
        log.debug("Found version link for: {}", versionTitle);

        // The date must be in the node directly after the anchor. An anchor that is the last child
        // fails the whole scrape.
        Node nextNode = link.nextSibling();
        if (nextNode == null) {
            log.debug("Could not find the date for version {}, stop parsing", versionTitle);
            return false;
        }

        return extractDateFromTextNode(nextNode, versionTitle, versionMap);
    }

    /**
     * Determines whether a given version string represents a valid version link.
     * <br><br>
     * It checks several conditions:
     * <ul>
     *   <li>The version string must not be null.</li>
     *   <li>The version string must end with a "/" character.</li>
     *   <li>The version string must not be "../".</li>
     *   <li>The version string (with the trailing "/" removed) must be contained in the provided versions set.</li>
     * </ul>
     *
     * @param version     The string representing the version, typically extracted
     *                    from an anchor tag's href attribute.
     * @param versionsSet The set of currently valid versions to check against.
     * @return {@code true} if the {@code version} string is a valid version link according to the criteria,
     * {@code false} otherwise.
     */
    private boolean isValidVersionLink(String version, Set<String> versionsSet) {
        return version != null &&
                version.endsWith("/") &&
                !version.equals("../") &&
                versionsSet.contains(version.substring(0, version.length() - 1));
    }

    /**
     * Attempts to extract a date from an adjacent sibling {@link TextNode}.
     * When validation could not obtain a successful date retrieval from the Node, validation errors are logged
     * and the method interrupts responses as error by returning {@code false}.
     * <br>
     * The expected structure is: {@code yyyy-MM-dd HH:mm [SPACE] [Remaining text ignored]}
     *
     * @param nextNode     node adjacent to the hyperlink with presumed date response,
     * @param versionTitle title or version currently being processed for date extraction,
     *                     held in {@code nextNode}.
     * @param versionMap   the Map used to hold valid date responses.
     * @return {@code true} if a validated date response is successfully retrieved, otherwise {@code false}.
     */
    private boolean extractDateFromTextNode(Node nextNode, String versionTitle, Map<String, Instant> versionMap) {
        // An element, such as a tag placed right after the anchor, fails the scrape even if a date
        // follows it.
        if (nextNode instanceof TextNode textNode) {
            String lineText = textNode.getWholeText();

            if (lineText.trim().isEmpty()) {
                log.debug("Parse Error: Version {} is missing date information.", versionTitle);
                return false;
            }

            // Runs of whitespace are split after trimming. Only the first two tokens form the
            // date, so "yyyy-MM-dd HH:mm 1234" yields "yyyy-MM-dd HH:mm" and the rest is dropped.
            String[] dateParts = lineText.trim().split("\\s++");

            // A date without a time token counts as a failure, not as a midnight date.
            if (dateParts.length < 2) {
                log.debug("Date parts not found for version: {}, returning empty map", versionTitle);
                return false;
            }

            var dateString = dateParts[0] + " " + dateParts[1];

            if (!parseVersionDate(versionMap, versionTitle, dateString)) {
                log.debug("Failed to parse date {} for version: {}, returning empty map", dateString, versionTitle);
                return false;
            }

            return true;
        }

        log.debug("Parse Error: The Date Node for Version '{}' is not a TextNode", versionTitle);
        return false;
    }

    /**
     * Closes a {@link StreamParser} to ensure that all resources are released to the reader.
     *
     * @param streamer the {@code StreamParser} to close
     */
    private void closeStreamer(StreamParser streamer) {
        if (streamer != null) {
            streamer.stop();
            streamer.close();
        }
    }

    /**
     * Parse the date published info of a version and put it into the version date map
     *
     * @param versionsDates The version date map that parser results get put in
     * @param versionTitle  The version needs to parse date for
     * @param dateString    The date text scraping from html page
     * @return {@code true} if the date was parsed, otherwise {@code false}
     */
    private boolean parseVersionDate(Map<String, Instant> versionsDates, String versionTitle, String dateString) {
        // SimpleDateFormat is created per call. It parses leniently, and in UTC because the
        // repository listing prints UTC timestamps.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = dateFormat.parse(dateString);
            // If a version's link appears twice, the date from the later link overwrites the
            // earlier one.
            versionsDates.put(versionTitle, date.toInstant());
        } catch (ParseException e) {
            log.debug("Failed to parse date: {} for version: {}", dateString, versionTitle, e);
            return false;
        }

        return true;
    }

}
