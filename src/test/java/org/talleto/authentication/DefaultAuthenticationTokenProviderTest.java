/*
 * Starts a program in a temporary home and checks that its AuthenticationTokenProvider bean is the
 * default one, which rejects both getting a token and invalidating tokens for a remote storage URL
 * with NotImplementedException.
 */
package org.talleto.authentication;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.test.TestProgram;
import org.jfrog.storage.authentication.AuthenticationTokenProvider;

class DefaultAuthenticationTokenProviderTest {

    @Test
    void remoteStorageTokensAreNotSupported(@TempDir File homeDir) {
        // try-with-resources closes the program even when an assertion fails.
        try (TestProgram program = TestProgram.start(homeDir)) {
            AuthenticationTokenProvider provider = program.bean(AuthenticationTokenProvider.class);
            assertInstanceOf(DefaultAuthenticationTokenProvider.class, provider);
            assertThrows(NotImplementedException.class, () -> provider.getToken("https://storage.example.org", "k"));
            assertThrows(NotImplementedException.class, () -> provider.invalidateTokens("https://storage.example.org"));
        }
    }
}
