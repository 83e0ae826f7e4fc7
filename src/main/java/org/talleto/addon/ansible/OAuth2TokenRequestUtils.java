/*
 * Builds an OAuth2 refresh-token POST request whose client id is read from the refresh token
 * itself. The token is parsed as a signed JWT and its azp claim becomes the client id. The request
 * then carries a UTF-8 form body holding the grant type, the client id and the token. If no client
 * id can be found, no request is built and null is returned.
 */
package org.talleto.addon.ansible;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.jfrog.common.ExceptionLogUtils;

/**
 * Utility class for creating OAuth2 token refresh requests.
 *
 */
@Slf4j
@UtilityClass
public class OAuth2TokenRequestUtils {

    /**
     * The grant type value and the token parameter name are both refresh_token, so the body reads
     * grant_type=refresh_token&client_id=<azp>&refresh_token=<token>.
     */
    private static final String OAUTH2_GRANT_TYPE = "grant_type";
    private static final String OAUTH2_GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
    private static final String OAUTH2_CLIENT_ID = "client_id";
    private static final String OAUTH2_REFRESH_TOKEN = "refresh_token";
    private static final String JWT_CLAIM_AZP = "azp";

    @Nullable
    public static HttpPost createRefreshTokenRequest(String authUrl, String refreshToken) {
        // Extract client_id from refresh token JWT
        String clientId = extractClientIdFromToken(refreshToken);
        if (clientId == null) {
            log.warn("Cannot create token request - unable to extract client_id from refresh token.");
            return null;
        }

        HttpPost request = new HttpPost(authUrl);
        request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());

        // Build form body
        request.setEntity(new UrlEncodedFormEntity(
                List.of(
                        new BasicNameValuePair(OAUTH2_GRANT_TYPE, OAUTH2_GRANT_TYPE_REFRESH_TOKEN),
                        new BasicNameValuePair(OAUTH2_CLIENT_ID, clientId),
                        new BasicNameValuePair(OAUTH2_REFRESH_TOKEN, refreshToken)
                ),
                StandardCharsets.UTF_8
        ));
        return request;
    }

    /**
     * Extract client_id from JWT refresh token's 'azp' claim.
     * The 'azp' (authorized party) claim contains the client_id that the token was issued to.
     */
    @Nullable
    private static String extractClientIdFromToken(String refreshToken) {
        // Any failure here is caught and logged, and null is returned; this covers a token that is
        // not a JWT, or an azp claim that is not a string.
        try {
            SignedJWT jwt = SignedJWT.parse(refreshToken);
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            String azp = claims.getStringClaim(JWT_CLAIM_AZP);
            // A blank azp counts as missing, so an azp of only spaces also ends in null.
            if (StringUtils.isNotBlank(azp)) {
                log.debug("Extracted client_id '{}' from JWT 'azp' claim", azp);
                return azp;
            }
            log.error("JWT refresh token does not contain 'azp' claim");
        } catch (Exception e) {
            ExceptionLogUtils.debugOrError(log, "Failed to parse refresh token as JWT to extract client_id", e);
        }
        return null;
    }
}
