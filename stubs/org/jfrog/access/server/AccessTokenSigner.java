// Stand-in for the sign-in server: its token signing key and the signing and checking of tokens.
package org.jfrog.access.server;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

/**
 * Signs tokens (RS256) with the server's RSA key, kept as a JSON web key in one file that is made
 * at first start, and checks signature and expiry of tokens that come back.
 */
final class AccessTokenSigner {

    private final RSAKey key;

    private AccessTokenSigner(RSAKey key) {
        this.key = key;
    }

    static AccessTokenSigner loadOrCreate(File keyFile) {
        try {
            if (keyFile.isFile()) {
                return new AccessTokenSigner(RSAKey.parse(Files.readString(keyFile.toPath(), StandardCharsets.UTF_8)));
            }
            RSAKey key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
            Files.createDirectories(keyFile.getParentFile().toPath());
            Files.writeString(keyFile.toPath(), key.toJSONString(), StandardCharsets.UTF_8);
            return new AccessTokenSigner(key);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read or write the token signing key " + keyFile, e);
        } catch (ParseException | JOSEException e) {
            throw new IllegalStateException("Bad token signing key " + keyFile, e);
        }
    }

    String sign(JWTClaimsSet claims) {
        try {
            SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
            jwt.sign(new RSASSASigner(key));
            return jwt.serialize();
        } catch (JOSEException e) {
            throw new IllegalStateException("Could not sign a token", e);
        }
    }

    /**
     * @return the claims of a token signed with this key and not expired, null with the reason
     * given to the consumer otherwise
     */
    JWTClaimsSet verify(String tokenValue, java.util.function.Consumer<String> reason) {
        try {
            SignedJWT jwt = SignedJWT.parse(tokenValue);
            if (!jwt.verify(new RSASSAVerifier(key.toRSAPublicKey()))) {
                reason.accept("Token signature is invalid");
                return null;
            }
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            if (claims.getExpirationTime() != null && claims.getExpirationTime().before(new Date())) {
                reason.accept("Token expired");
                return null;
            }
            return claims;
        } catch (ParseException | JOSEException | IllegalStateException e) {
            reason.accept("Token is not a signed JWT: " + e.getMessage());
            return null;
        }
    }
}
