/*
 * Drives the OIDC login servlet through a full authorization-code round trip against an in-process
 * mock identity provider, started once for the whole class. Each test builds a servlet from a
 * properties file written into a temporary directory. The first GET on the servlet yields a
 * redirect to the provider, and that redirect is sent over real HTTP so the provider answers with
 * code and state. Those parameters are then replayed to the same servlet with the same session.
 * The session is the shared state between the two steps, and the refusal test tampers with it.
 */
package org.camunda.bpm.oidc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.web.util.UriComponentsBuilder;

class OidcLoginServletTest {

  /**
   * Must equal the redirect-uri in the settings, because authorize checks that the provider's
   * Location header begins with it.
   */
  static final String REDIRECT_URI = "http://localhost/oidc/login";

  /**
   * One provider serves every test; it is started before all tests and shut down after all of
   * them.
   */
  static MockOAuth2Server idp;

  @TempDir
  static Path dir;

  @BeforeAll
  static void startIdp() {
    idp = new MockOAuth2Server();
    idp.start();
  }

  @AfterAll
  static void stopIdp() {
    idp.shutdown();
  }

  /**
   * The file name carries the flag, so the "true" and "false" servlets get separate files, and a
   * later write of the same flag overwrites the earlier file. init must run before service, since
   * the servlet reads config-file there.
   */
  static OidcLoginServlet servlet(String loginEnabled) throws Exception {
    Path settings = Files.writeString(dir.resolve("oidc-" + loginEnabled + ".properties"), String.join("\n",
        "issuer=" + idp.issuerUrl("default"), "jwks-uri=" + idp.jwksUrl("default"),
        "authorization-endpoint=" + idp.authorizationEndpointUrl("default"),
        "token-endpoint=" + idp.tokenEndpointUrl("default"), "client-id=webapp", "client-secret=s",
        "redirect-uri=" + REDIRECT_URI, "groups-claim=groups", "login.enabled=" + loginEnabled));
    MockServletConfig config = new MockServletConfig();
    config.addInitParameter("config-file", settings.toString());
    OidcLoginServlet servlet = new OidcLoginServlet();
    servlet.init(config);
    return servlet;
  }

  /** Starts the login and lets the identity provider answer; gives the parameters of its redirect back. */
  static Map<String, String> authorize(OidcLoginServlet servlet, MockHttpSession session) throws Exception {
    MockHttpServletRequest start = new MockHttpServletRequest("GET", "/oidc/login");
    start.setSession(session);
    MockHttpServletResponse redirect = new MockHttpServletResponse();
    servlet.service(start, redirect);
    // The exact prefix pins the parameter order and encoding: response_type, client_id, the
    // percent-encoded redirect URI and scope=openid. The state comes last, and its random value is
    // not checked.
    assertTrue(redirect.getRedirectedUrl().startsWith(idp.authorizationEndpointUrl("default") + "?response_type=code&client_id=webapp&redirect_uri=http%3A%2F%2Flocalhost%2Foidc%2Flogin&scope=openid&state="));

    // The queued callback shapes the next token the provider issues: subject alice, audience
    // webapp, claim groups=[sales], lifetime 3600 seconds. The claim name matches groups-claim in
    // the settings.
    idp.enqueueCallback(new DefaultOAuth2TokenCallback("default", "alice", "JWT", List.of("webapp"),
        Map.of("groups", List.of("sales")), 3600));
    // The JDK client does not follow redirects by default, so the provider's redirect is read here
    // instead of being followed to localhost, where no server listens.
    HttpResponse<Void> back = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(redirect.getRedirectedUrl())).build(),
        HttpResponse.BodyHandlers.discarding());
    String location = back.headers().firstValue("Location").orElseThrow();
    assertTrue(location.startsWith(REDIRECT_URI + "?"), location);
    // One value per parameter name, such as code and state, ready to be passed to callback.
    return UriComponentsBuilder.fromUriString(location).build().getQueryParams().toSingleValueMap();
  }

  /**
   * Uses the same path as the start of the login; here the request carries the provider's
   * parameters and the session that authorize filled.
   */
  static MockHttpServletResponse callback(OidcLoginServlet servlet, MockHttpSession session,
      Map<String, String> parameters) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/oidc/login");
    request.setSession(session);
    request.setParameters(parameters);
    MockHttpServletResponse response = new MockHttpServletResponse();
    servlet.service(request, response);
    return response;
  }

  @Test
  void wholeFlowStoresTheLogin() throws Exception {
    OidcLoginServlet servlet = servlet("true");
    MockHttpSession session = new MockHttpSession();
    MockHttpServletResponse response = callback(servlet, session, authorize(servlet, session));

    // On success the servlet redirects to the welcome page of engine default and leaves an
    // OidcLogin in the session.
    assertEquals("/app/welcome/default/", response.getRedirectedUrl());
    OidcLogin login = OidcLogin.of(session);
    assertEquals("alice", login.getUserId());
    assertEquals(List.of("sales"), login.getGroups());
    // The token carried no tenants claim, so the tenants stay null rather than becoming an empty
    // list.
    assertNull(login.getTenants());
  }

  @Test
  void wrongStateOrNonceIsRefused() throws Exception {
    OidcLoginServlet servlet = servlet("true");
    MockHttpSession session = new MockHttpSession();
    Map<String, String> parameters = authorize(servlet, session);
    // A state that differs from the one stored in the session gives 401 and stores no login.
    parameters.put("state", "forged");
    assertEquals(401, callback(servlet, session, parameters).getStatus());
    assertNull(OidcLogin.of(session));

    // A fresh authorize on the same session replaces the stored state. Overwriting the nonce
    // afterwards means the token's nonce no longer matches.
    parameters = authorize(servlet, session);
    session.setAttribute(OidcLoginServlet.NONCE, "other");
    assertEquals(401, callback(servlet, session, parameters).getStatus());
    assertNull(OidcLogin.of(session));

    // With login.enabled=false the servlet answers 404 even to a request with no parameters.
    assertEquals(404, callback(servlet("false"), session, Map.of()).getStatus());
  }
}
