/*
 * Static checks that classify a Spring Security authentication by prefixes on its access token's
 * subject or issuer, or by the user name "xray". Two of the methods read the current
 * SecurityContext; the others take the authentication as an argument. Authentications that are not
 * AccessTokenAuthentication, and tokens with a blank subject or issuer, always give false.
 */
package org.talleto.security.utils;

import org.apache.commons.lang3.StringUtils;
import org.talleto.security.access.AccessTokenAuthentication;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class AuthenticationUtils {
  private static final String TOKEN_PREFIX = "token:";

  private AuthenticationUtils() {}

  public static boolean isXrayAuthenticationUser(String currentUser, Authentication authentication) {
    // True for the plain user name "xray" even when the authentication is not a token.
    return "xray".equals(currentUser) || AuthenticationUtils.isXrayTokenAuthentication(authentication);
  }

  // Xray tokens are recognized by their subject prefix
  public static boolean isXrayTokenAuthentication(Authentication authentication) {
    if (authentication instanceof AccessTokenAuthentication accessToken) {
      String subject = accessToken.getAccessToken().getSubject();
      // A blank subject can match no prefix, so it returns false before the prefix tests.
      if (StringUtils.isBlank(subject)) {
        return false;
      }
      return subject.startsWith("jfxr@") ||
              subject.startsWith("jfxidx@") ||
              subject.startsWith("jfxana@") ||
              subject.startsWith("jfxpst@");
    }
    return false;
  }
  public static boolean isPipelinesAuthentication(Authentication authentication) {
    if (authentication instanceof AccessTokenAuthentication) {
      // Pipelines tokens are identified by their issuer, not their subject.
      String issuer = ((AccessTokenAuthentication) authentication).getAccessToken().getIssuer();
      if (StringUtils.isBlank(issuer)) {
        return false;
      }
      return issuer.startsWith("jfpip@");
    }
    return false;
  }

  public static boolean isAccessTokenAuthentication() {
    // Reads the authentication bound to the current thread's security context.
    return SecurityContextHolder.getContext().getAuthentication() instanceof AccessTokenAuthentication;
  }

  // Tokens generated from the Access service have a 'jfac@', 'jf-access@' or 'token:jfac@' prefix in the subject.
  public static boolean isAccessServiceTokenAuthentication() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication instanceof AccessTokenAuthentication accessToken) {
      String subject = accessToken.getAccessToken().getSubject();
      if (StringUtils.isBlank(subject)) {
        return false;
      }
      // The blank check above already guarantees a non-null subject here.
      return StringUtils.startsWith(subject, "jfac@") ||
              StringUtils.startsWith(subject, "jf-access@") ||
              StringUtils.startsWith(subject, "token:jfac@");

    }
    return false;
  }
}
