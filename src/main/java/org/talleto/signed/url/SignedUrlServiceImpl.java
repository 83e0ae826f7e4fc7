/*
 * Keeps an HMAC signing key in the configs store and uses it to issue and check HS256 JWTs that
 * bind a repoKey/path to an issuer, an expiry and optional extra claims. init creates a random key
 * when none is stored; setSigningKey and getSigningKey convert between raw bytes and stored hex
 * text, encrypting with the home's master wrapper when one exists. createSignedUrl validates the
 * path and lifetime, builds the token and appends it as the sig query parameter. verifySignedToken
 * reverses this by checking signature, expiry and path checksum. Export and import move the raw
 * key bytes through a file under the settings base directory.
 */
package org.talleto.signed.url;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.UriBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.config.CentralConfigKey;
import org.talleto.io.checksum.ChecksumUtils;
import org.talleto.sapi.common.BaseSettings;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.security.InternalSecurityService;
import org.talleto.signature.IssuerModel;
import org.talleto.signature.SignedUrlService;
import org.talleto.spring.Reloadable;
import org.talleto.storage.StorageException;
import org.talleto.storage.fs.service.ConfigsService;
import org.jfrog.common.ArgUtils;
import org.jfrog.common.ClockUtils;
import org.jfrog.config.Home;
import org.jfrog.security.crypto.EncryptionWrapper;
import org.jfrog.storage.binstore.exceptions.SignedUrlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manages the signing secret key and handles the url signing and verification functionality
 */
@Service
@Reloadable(beanClass = SignedUrlService.class, initAfter = InternalSecurityService.class, listenOn = CentralConfigKey.none)
public class SignedUrlServiceImpl implements SignedUrlService {

    private static final Logger log = LoggerFactory.getLogger(SignedUrlServiceImpl.class);

    //path should be in the format of repoKey/path
    private static final Pattern PATTERN = Pattern.compile("[^/]+(/[^/]+)+/?");
    /**
     * File name for the exported key, placed under baseDir/etc/security by getSigningKeyFile.
     */
    private static final String URL_SIGNING_KEY_FILE = "url.signing.key";
    /**
     * Configs-store key whose value is the hex-encoded signing key, encrypted when a master
     * wrapper exists.
     */
    private static final String SIGNING_KEY_PROPERTY = "artifactory.security.url.signing.key";
    /**
     * Prefix added to the issuer on verification when the token was not marked as a UI request.
     */
    private static final String SIGNED_USER = "signed:";

    /**
     * Claim holding the checksum of the signed path, compared again on verification.
     */
    private static final String PATH_CHECKSUM_CLAIM = "sum";
    /**
     * Optional claim, written only for a non-blank internal repo key and read back into
     * IssuerModel.
     */
    public static final String INTERNAL_REPO = "internal_repo";
    /**
     * Claim holding "true" or "false" as a string; verification parses it back with
     * Boolean.valueOf.
     */
    private static final String UI_REQUEST_CLAIM = "ui.request";

    @Autowired
    private InternalSecurityService securityService;

    @Autowired
    private ConfigsService configsService;

    @Autowired
    CentralConfigService centralConfigService;

    /**
     * Creates a key only when none is stored, so an existing key and the tokens signed with it
     * survive restarts; failures are logged and rethrown so startup sees them.
     */
    public void init() {
        try {
            if (getSigningKey() == null) {
                // no signing key stored yet, generate a new one
                createAndStoreSigningKey();
            }
        } catch (Exception e) {
            log.error("Failed to initialize URL signing key", e);
            throw e;
        }
    }

    /**
     * Replaces any stored key, so tokens signed with the previous key stop verifying.
     */
    public void createAndStoreSigningKey() {
        byte[] signingKey = generateRandomBytes();
        setSigningKey(signingKey);
    }

    /**
     * Stores the key as hex text, encrypted when the home has a master wrapper, and stamps it with
     * the current time; storage errors are logged and rethrown.
     */
    public void setSigningKey(byte[] signingKey) {
        try {
            String encryptedConfig = encryptConfig(Hex.encodeHexString(signingKey), ContextHelper.get().getArtifactoryHome());
            configsService.addOrUpdateConfig(SIGNING_KEY_PROPERTY, encryptedConfig, System.currentTimeMillis());
        } catch (Exception e) {
            log.warn("Unable to set a URL signing key, reason: {}", e.getMessage());
            log.debug("Unable to set a URL signing key", e);
            throw e;
        }
    }

    /**
     * Reverses setSigningKey: decrypt first, then hex-decode. A blank or missing value gives null,
     * which callers treat as no key; bad hex is wrapped in a RuntimeException.
     */
    @Nullable
    public byte[] getSigningKey() {
        String config = configsService.getConfig(SIGNING_KEY_PROPERTY);
        if (StringUtils.isBlank(config)) {
            return null;
        }
        try {
            String dec = decryptConfig(config, ContextHelper.get().getArtifactoryHome());
            return Hex.decodeHex(dec.toCharArray());
        } catch (DecoderException e) {
            log.warn("Unable to get URL signing key, reason: {}", e.getMessage());
            log.debug("Unable to get URL signing key", e);
            throw new RuntimeException(e);
        } catch (Exception e) {
            log.warn("Unable to get URL signing key, reason: {}", e.getMessage());
            log.debug("Unable to get URL signing key", e);
            throw e;
        }
    }

    /**
     * Forwards to the five-argument overload with no internal repo key, passing the boolean flag
     * unchanged.
     */
    @Nonnull
    @Override
    public String createSignedUrl(String serverUrl, @Nonnull String path, Long validForSeconds, boolean isUiRequest) {
        return createSignedUrl(serverUrl, path, null, validForSeconds, isUiRequest);
    }

    /**
     * Both checks run before any token is built, so a bad path or lifetime fails without reading
     * the key.
     */
    @Override
    @Nonnull
    public String createSignedUrl(@Nonnull String serverUrl, @Nonnull String path,
                                  @Nullable String internalRepoKey, @Nullable Long validForSeconds, boolean useOriginPrincipal) {
        requireValidPath(path);
        requireValidExpiry(validForSeconds);
        // A null lifetime falls back to the configured default, which requireValidExpiry has not
        // bounded against the maximum.
        long validFor = null != validForSeconds ? validForSeconds : ConstantValues.signedUrlValidForSeconds.getLong();
        // The result is the server URL with the path appended and the token as the sig query
        // parameter.
        return UriBuilder.fromPath(serverUrl)
                .path(path)
                .queryParam("sig", generateToken(path, internalRepoKey, validFor, useOriginPrincipal))
                .toString();
    }

    /**
     * The generated JWT signed token (JWS) contains the following claims in its body:
     * <p>
     * "iat" (Issued At) Claim - the time at which the token was issued (timestamp)
     * "exp" (Expiration Time) Claim  - the time at which the token expires (timestamp)
     * "iss" (Issuer) Claim  - the username of the request creator
     * "sum" (Checksum) Custom Claim  - the checksum of the requested URL
     *                      NOTE: validation will fail in case of an attempt to sign a <path>, and an attempt to use this
     *                            token with a different <path>.
     */
    private String generateToken(@Nonnull String path, @Nullable String internalRepoKey, long validFor, boolean isUiRequest) {
        // Claims are built before the key is read, so a missing key fails only after this work,
        // with a SignedUrlException.
        JWSHeader header = new JWSHeader(JWSAlgorithm.HS256);
        // Example: validFor 3600 gives an expiry 3,600,000 ms after the current clock reading.
        JWTClaimsSet.Builder claimsSetBuilder = new JWTClaimsSet.Builder()
                .issueTime(new Date())
                .expirationTime(new Date(ClockUtils.epochMillis() + validFor * 1000))
                .issuer(securityService.currentUsername())
                .claim(PATH_CHECKSUM_CLAIM, calculateSha2(path))
                .claim(UI_REQUEST_CLAIM, String.valueOf(isUiRequest));

        // Blank keys are left out, so getStringClaim(INTERNAL_REPO) returns null during
        // verification.
        if (StringUtils.isNotBlank(internalRepoKey)) {
            claimsSetBuilder.claim(INTERNAL_REPO, internalRepoKey);
        }

        SignedJWT signedJWT = new SignedJWT(header, claimsSetBuilder.build());

        byte[] signingKey = getSigningKey();
        if (null == signingKey) {
            throw new SignedUrlException("Unable to find the URL signing key");
        }
        try {
            // MACSigner needs at least 256 bits; generated keys have 288, but an imported shorter
            // key ends in the KeyLengthException branch.
            JWSSigner signer = new MACSigner(signingKey);
            signedJWT.sign(signer);
            return signedJWT.serialize();
        } catch (KeyLengthException ke) {
            throw new SignedUrlException("The secret key length is shorter than the minimum 256-bit requirement", ke);
        } catch (JOSEException je) {
            throw new SignedUrlException("The signed token couldn't be signed", je);
        }
    }

    /**
     * Null skips both checks. Otherwise, example with a 86400 s maximum: 0 fails the positive
     * check, 86400 passes, 86401 fails.
     */
    private void requireValidExpiry(Long validForSeconds) {
        if (null == validForSeconds) {
            return;
        }
        ArgUtils.requirePositive(validForSeconds, "The URL should be valid for a positive number of seconds");
        Long maxValidForSeconds = centralConfigService.getDescriptor().getSignedUrlConfig().getMaxValidForSeconds();
        ArgUtils.requireSatisfies(validForSeconds, v -> v <= maxValidForSeconds,
                "URL maximum validity period is " + maxValidForSeconds + " seconds");
    }

    /**
     * Checks run in a fixed order: path format, key present, parse, signature, expiry, path
     * checksum. Each failure raises a SignedUrlException with its own message.
     */
    public IssuerModel verifySignedToken(@Nonnull String repoPath, @Nonnull String signedToken) {
        log.debug("Verify Signed URL for repoPath: '{}'", repoPath);

        requireValidPath(repoPath);
        ArgUtils.requireNonBlank(signedToken, "Signature should not be blank");

        byte[] signingKey = getSigningKey();
        if (null == signingKey) {
            throw new SignedUrlException("Unable to find the URL signing key");
        }

        try {
            SignedJWT signedJWT = SignedJWT.parse(signedToken);
            JWSVerifier verifier = new MACVerifier(signingKey);
            if (!signedJWT.verify(verifier)) {
                throw new SignedUrlException("Verification of the signature failed");
            }
            JWTClaimsSet claimsSet = signedJWT.getJWTClaimsSet();
            // A token without an expiry claim passes this check and does not expire here.
            if (null != claimsSet.getExpirationTime() &&
                    claimsSet.getExpirationTime().before(new Date(ClockUtils.epochMillis()))) {
                throw new SignedUrlException("The signed token has been expired");
            }
            // The checksum is computed the same way as at signing, so any change to the path, even
            // a trailing slash such as libs/a versus libs/a/, causes a mismatch.
            if (!calculateSha2(repoPath).equals(claimsSet.getClaim(PATH_CHECKSUM_CLAIM))) {
                throw new SignedUrlException("The signed token refers to a different path than " +
                        repoPath + " (Checksum mismatch)");
            }
            // Example: issuer u with ui.request "false" yields principal signed:u; with "true" it
            // stays u.
            boolean isUiRequest = Boolean.valueOf((String) claimsSet.getClaim(UI_REQUEST_CLAIM));
            String tokenIssuer = claimsSet.getIssuer();
            return new IssuerModel(
                    isUiRequest ? tokenIssuer : SIGNED_USER + tokenIssuer,
                    claimsSet.getStringClaim(INTERNAL_REPO));
        } catch (SignedUrlException e) {
            // Rethrown unchanged so the specific messages above are not replaced by the generic
            // parse message below.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a malformed token or an unexpected claim type, is
            // reported as a parse failure with the cause attached.
            throw new SignedUrlException("Couldn't parse into a valid signed token", e);
        }
    }

    /**
     * Requires at least two non-empty segments separated by slashes, with an optional trailing
     * slash, for example libs/a/b.jar; a bare repo key like libs fails.
     */
    private void requireValidPath(String path) {
        ArgUtils.requireNonBlank(path, "invalid input, path cannot be empty");
        ArgUtils.requireMatches(path, PATTERN, "Invalid input, path should be in the format of repoKey/path");
    }

    /**
     * Hashes the UTF-8 bytes of the path, so signing and verification give the same value on any
     * platform charset.
     */
    private String calculateSha2(String path) {
        return ChecksumUtils.calculateSha2(new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * NoSuchAlgorithmException is wrapped as unchecked because callers cannot recover from a
     * missing HmacSHA256 provider.
     */
    private byte[] generateRandomBytes() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("HmacSHA256");
            // generates a 36 bytes long key
            generator.init(288);
            SecretKey secretKey = generator.generateKey();
            return secretKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Without a master wrapper, the hex key is stored as plain text.
     */
    private String encryptConfig(String config, Home home) {
        EncryptionWrapper masterEncryptionWrapper = home.getMasterEncryptionWrapper();
        if (masterEncryptionWrapper == null) {
            return config;
        }
        return masterEncryptionWrapper.encryptIfNeeded(config);
    }

    /**
     * A null config passes through unchanged, as does any value when no master wrapper exists.
     */
    private String decryptConfig(@Nullable String config, Home home) {
        EncryptionWrapper masterEncryptionWrapper = home.getMasterEncryptionWrapper();
        if (config != null && masterEncryptionWrapper != null) {
            return masterEncryptionWrapper.decryptIfNeeded(config).getDecryptedData();
        }
        return config;
    }

    /**
     * Writes the raw key bytes, not hex and not encrypted. A missing key is only logged at debug
     * level, and write failures are recorded on the status holder instead of thrown.
     */
    @Override
    public void exportTo(ExportSettings settings) {
        MutableStatusHolder statusHolder = settings.getStatusHolder();
        statusHolder.status("Exporting URL signing key...", log);
        try {
            byte[] signingKey = getSigningKey();
            if (signingKey == null) {
                statusHolder.debug("No URL signing key found. Nothing to export.", log);
                return;
            }
            try {
                FileUtils.writeByteArrayToFile(getSigningKeyFile(settings), signingKey);
            } catch (IOException e) {
                statusHolder.error("Failed to create/write to file " + URL_SIGNING_KEY_FILE, log);
            }
        } catch (StorageException e) {
            // Only StorageException is caught here; other runtime errors from getSigningKey still
            // propagate.
            statusHolder.error("Failed to read URL signing key from table", e, log);
        }
    }

    /**
     * Reads raw bytes in the format exportTo writes and stores them through setSigningKey,
     * overwriting any current key. A missing file or a directory at that path skips the import.
     */
    @Override
    public void importFrom(ImportSettings settings) {
        MutableStatusHolder statusHolder = settings.getStatusHolder();
        statusHolder.status("Importing URL signing key...", log);
        try {
            File signingKeyFile = getSigningKeyFile(settings);
            if (!signingKeyFile.exists() || !signingKeyFile.isFile()) {
                statusHolder.status("Can't find " + URL_SIGNING_KEY_FILE + ". skipping URL signing key import", log);
                return;
            }
            byte[] signingKey = FileUtils.readFileToByteArray(signingKeyFile);
            this.setSigningKey(signingKey);
        } catch (StorageException e) {
            statusHolder.error("Failed to set URL signing key", e, log);
        } catch (IOException e) {
            statusHolder.error("Failed to read URL signing key from: " + URL_SIGNING_KEY_FILE, e, log);
        }
    }

    /**
     * Resolves baseDir/etc/security/url.signing.key from the settings' absolute base directory,
     * shared by export and import.
     */
    private File getSigningKeyFile(BaseSettings settings) {
        return Paths.get(settings.getBaseDir().getAbsolutePath(), "etc", "security", URL_SIGNING_KEY_FILE).toFile();
    }
}
