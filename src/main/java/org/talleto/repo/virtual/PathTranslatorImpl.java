package org.talleto.repo.virtual;

import org.springframework.stereotype.Component;

/**
 * The path translator of virtual repositories: their members share the virtual repository's layout, so
 * paths pass unchanged.
 */
@Component
public class PathTranslatorImpl implements PathTranslator {
}
