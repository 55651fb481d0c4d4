/*
 * Exercises the Bearer provider directly against a shared mock identity provider and one engine.
 * The engine holds a Basic user 'basic' with password 'secret'. provider() builds settings with
 * the provider's issuer and jwks-uri, and any key-value pairs given override them. token() issues
 * tokens for subject 'alice' and audience 'api'. authenticate() sends one Authorization header
 * through extractAuthenticatedUser. The tests cover claim mapping, tokens that must fail, the
 * Basic fallback and the challenge headers.
 */
package org.camunda.bpm.oidc.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.impl.cfg.StandaloneInMemProcessEngineConfiguration;
import org.camunda.bpm.engine.rest.security.auth.AuthenticationResult;
import org.camunda.bpm.oidc.OidcSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class OidcBearerAuthenticationProviderTest {

  static MockOAuth2Server idp;
  static ProcessEngine engine;

  @BeforeAll
  static void start() {
    idp = new MockOAuth2Server();
    idp.start();
    engine = new StandaloneInMemProcessEngineConfiguration()
        .setProcessEngineName("bearer")
        .setJdbcUrl("jdbc:h2:mem:bearer;DB_CLOSE_DELAY=-1")
        .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_CREATE_DROP)
        .setJobExecutorActivate(false)
        .buildProcessEngine();
    // The only user stored in the engine, used by the Basic checks.
    User user = engine.getIdentityService().newUser("basic");
    user.setPassword("secret");
    engine.getIdentityService().saveUser(user);
  }

  @AfterAll
  static void stop() {
    engine.close();
    idp.shutdown();
  }

  static OidcBearerAuthenticationProvider provider(String... keysAndValues) {
    Properties properties = new Properties();
    properties.setProperty("issuer", idp.issuerUrl("default").toString());
    properties.setProperty("jwks-uri", idp.jwksUrl("default").toString());
    // Arguments come in key-value pairs, so an odd count throws on the missing value;
    // provider("rest.audience", "api") adds one setting.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return new OidcBearerAuthenticationProvider(new OidcSettings(properties));
  }

  static String token(Map<String, Object> claims, long expirySeconds) {
    // A negative expiry gives a token that has already expired.
    return idp.issueToken("default", "alice", "api", claims, expirySeconds).serialize();
  }

  static AuthenticationResult authenticate(OidcBearerAuthenticationProvider provider, String authorization) {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.addHeader("Authorization", authorization);
    return provider.extractAuthenticatedUser(request, engine);
  }

  static String basic(String user, String password) {
    return "Basic " + Base64.getEncoder().encodeToString(
        (user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void validTokenAuthenticatesWithMappedGroupsAndTenantsOnly() {
    String token = token(Map.of("groups", List.of("sales", "hr"), "tenant", "t1", "email", "a@x"), 3600);

    // The lowercase 'bearer' scheme is accepted too.
    AuthenticationResult plain = authenticate(provider(), "bearer " + token);
    assertTrue(plain.isAuthenticated());
    assertEquals("alice", plain.getAuthenticatedUser());
    // Without groups-claim and tenants-claim set, groups and tenants stay null instead of coming
    // from the token.
    assertNull(plain.getGroups());
    assertNull(plain.getTenants());

    // The tenant claim is a single string and becomes a one-element list, while the groups array
    // keeps its order.
    AuthenticationResult mapped = authenticate(provider("rest.user-id-claim", "email",
        "groups-claim", "groups", "tenants-claim", "tenant"), "Bearer " + token);
    assertEquals("a@x", mapped.getAuthenticatedUser());
    assertEquals(List.of("sales", "hr"), mapped.getGroups());
    assertEquals(List.of("t1"), mapped.getTenants());

    // rest.groups-claim overrides groups-claim, and the token has no 'roles' claim, so the groups
    // are an empty list, not null.
    AuthenticationResult restGroups = authenticate(provider("groups-claim", "groups",
        "rest.groups-claim", "roles"), "Bearer " + token);
    assertEquals(List.of(), restGroups.getGroups());
  }

  @Test
  void failingTokensAreUnsuccessfulAndBasicIsNeverTried() {
    OidcBearerAuthenticationProvider provider = provider("rest.audience", "api");
    String valid = token(Map.of(), 3600);
    // Splices another subject's payload between the valid token's header and signature, so the
    // signature no longer matches.
    String[] parts = valid.split("\\.");
    String otherPayload = idp.issueToken("default", "mallory", "api", Map.of(), 3600).serialize().split("\\.")[1];

    // Fails in turn on expiry, on the wrong audience for the required 'api', on signature, on
    // parsing, and on an empty token.
    String[] failing = {
      token(Map.of(), -3600),
      idp.issueToken("default", "alice", "other", Map.of(), 3600).serialize(),
      parts[0] + "." + otherPayload + "." + parts[2],
      "not-a-jwt",
      "",
    };
    for (String token : failing) {
      assertFalse(authenticate(provider, "Bearer " + token).isAuthenticated(), token);
    }
    assertFalse(authenticate(provider("issuer", "http://localhost/wrong"), "Bearer " + valid).isAuthenticated());
    // The token carries no email claim, so no user id is found.
    assertFalse(authenticate(provider("rest.user-id-claim", "email"), "Bearer " + valid).isAuthenticated());
    // The same provider accepts the unchanged token, so the failures above come from the tokens
    // alone.
    assertTrue(authenticate(provider, "Bearer " + valid).isAuthenticated());

    // The first Authorization header is a bad Bearer token; the valid Basic credentials in the
    // second header do not rescue the request.
    MockHttpServletRequest both = new MockHttpServletRequest();
    both.addHeader("Authorization", "Bearer x");
    both.addHeader("Authorization", basic("basic", "secret"));
    assertFalse(provider.extractAuthenticatedUser(both, engine).isAuthenticated());
  }

  @Test
  void basicOnlyWhenEnabledAndChallenges() {
    AuthenticationResult basic = authenticate(provider(), basic("basic", "secret"));
    assertTrue(basic.isAuthenticated());
    assertEquals("basic", basic.getAuthenticatedUser());
    // Only the right password authenticates, and rest.basic-enabled=false turns Basic off
    // altogether.
    assertFalse(authenticate(provider(), basic("basic", "wrong")).isAuthenticated());
    assertFalse(authenticate(provider("rest.basic-enabled", "false"), basic("basic", "secret")).isAuthenticated());

    MockHttpServletResponse enabled = new MockHttpServletResponse();
    provider().augmentResponseByAuthenticationChallenge(enabled, engine);
    // The realm is the engine name; a Basic challenge comes first while Basic is enabled.
    assertEquals(List.of("Basic realm=\"bearer\"", "Bearer realm=\"bearer\""),
        enabled.getHeaders("WWW-Authenticate"));

    MockHttpServletResponse noEngine = new MockHttpServletResponse();
    provider().augmentResponseByAuthenticationChallenge(noEngine, null);
    // Without an engine the realm is 'default', and only Bearer is offered.
    assertEquals(List.of("Bearer realm=\"default\""), noEngine.getHeaders("WWW-Authenticate"));

    MockHttpServletResponse disabled = new MockHttpServletResponse();
    provider("rest.basic-enabled", "false").augmentResponseByAuthenticationChallenge(disabled, engine);
    assertEquals(List.of("Bearer realm=\"bearer\""), disabled.getHeaders("WWW-Authenticate"));
  }
}
