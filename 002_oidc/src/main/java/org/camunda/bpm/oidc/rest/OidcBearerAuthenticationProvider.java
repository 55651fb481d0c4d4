/*
 * Authenticates REST calls from an OIDC bearer token, or through the inherited HTTP Basic handling
 * when that is enabled. extractAuthenticatedUser reads the Authorization header and hands any
 * bearer token to fromToken, which validates it and maps the user id, groups and tenants from its
 * claims.
 */
package org.camunda.bpm.oidc.rest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.rest.security.auth.AuthenticationResult;
import org.camunda.bpm.engine.rest.security.auth.impl.HttpBasicAuthenticationProvider;
import org.camunda.bpm.oidc.ClaimRules;
import org.camunda.bpm.oidc.OidcSettings;

/**
 * REST authentication provider accepting {@code Authorization: Bearer} OIDC tokens and
 * (optionally) keeping HTTP Basic for users/apps.
 */
public class OidcBearerAuthenticationProvider extends HttpBasicAuthenticationProvider {

  protected static final String BEARER_PREFIX = "Bearer ";

  protected final BearerTokenValidator validator;
  protected final ClaimRules claimRules;
  protected final String userIdClaim;
  protected final boolean basicEnabled;

  /**
   * Takes the user id claim from rest.user-id-claim (default sub) and the Basic fallback from
   * rest.basic-enabled (default true).
   */
  public OidcBearerAuthenticationProvider(OidcSettings settings) {
    this(BearerTokenValidator.of(settings), settings.claimRules(),
      settings.get("rest.user-id-claim", "sub"), settings.getBoolean("rest.basic-enabled", true));
  }

  public OidcBearerAuthenticationProvider(BearerTokenValidator validator, ClaimRules claimRules,
                                          String userIdClaim, boolean basicEnabled) {
    this.validator = validator;
    this.claimRules = claimRules;
    this.userIdClaim = userIdClaim;
    this.basicEnabled = basicEnabled;
  }

  public static boolean hasBearerToken(HttpServletRequest request) {
    String header = request.getHeader("Authorization");
    // The prefix test ignores case, so "bearer abc" matches, while a header of just "Bearer" is
    // shorter than the seven-character region and counts as no token.
    return header != null && header.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length());
  }

  @Override
  public AuthenticationResult extractAuthenticatedUser(HttpServletRequest request, ProcessEngine engine) {
    // A bearer header takes precedence over Basic, so a rejected token fails the request instead
    // of falling back.
    if (hasBearerToken(request)) {
      return fromToken(request.getHeader("Authorization")
        .substring(BEARER_PREFIX.length()).trim());
    }
    if (basicEnabled) {
      return super.extractAuthenticatedUser(request, engine);
    }
    return AuthenticationResult.unsuccessful();
  }

  public AuthenticationResult fromToken(String token) {
    // A blank token such as "Bearer   " trims to empty and fails without calling the validator; a
    // null claims map from the validator also means failure.
    Map<String, Object> claims = token.isEmpty() ? null : validator.validate(token);
    if (claims == null) {
      return AuthenticationResult.unsuccessful();
    }
    String userId = ClaimRules.string(claims, userIdClaim);
    // A token that validated but lacks the user id claim still fails.
    if (userId == null) {
      return AuthenticationResult.unsuccessful();
    }
    AuthenticationResult result = AuthenticationResult.successful(userId);
    String groupsClaim = claimRules.getRestGroupsClaim();
    // Groups and tenants are set only when the claim rules map them; otherwise the result leaves
    // them unset.
    if (claimRules.mapsGroups(groupsClaim)) {
      result.setGroups(claimRules.groups(claims, groupsClaim));
    }
    if (claimRules.mapsTenants()) {
      result.setTenants(claimRules.tenants(claims));
    }
    return result;
  }

  @Override
  public void augmentResponseByAuthenticationChallenge(HttpServletResponse response, ProcessEngine engine) {
    // The Basic challenge is added only when Basic is enabled and an engine is known, but the
    // Bearer challenge is always added, with realm "default" when there is no engine.
    if (basicEnabled && engine != null) {
      super.augmentResponseByAuthenticationChallenge(response, engine);
    }
    response.addHeader("WWW-Authenticate", "Bearer realm=\"" + (engine != null ? engine.getName(): "default") + "\"");
  }

  public boolean isBasicEnabled() {
    return basicEnabled;
  }

}
