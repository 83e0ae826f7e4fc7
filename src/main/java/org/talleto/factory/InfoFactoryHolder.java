package org.talleto.factory;

import java.util.Objects;

/**
 * Holds the program's {@link InfoFactory}, so that code outside the Spring beans can create
 * information objects. The start binds it before any bean uses it.
 */
public final class InfoFactoryHolder {

    private static volatile InfoFactory infoFactory;

    private InfoFactoryHolder() {
    }

    public static void set(InfoFactory factory) {
        infoFactory = factory;
    }

    public static InfoFactory get() {
        return Objects.requireNonNull(infoFactory, "No InfoFactory is bound");
    }
}
