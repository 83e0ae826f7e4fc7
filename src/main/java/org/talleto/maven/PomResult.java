package org.talleto.maven;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.w3c.dom.Document;

/**
 * A POM found in (or generated for) an archive: its text and its parsed form.
 */
@Getter
@AllArgsConstructor
public class PomResult {

    private final String pomAsString;
    private final Document pomAsModel;
}
