/*
 * Runs the authorization-code login for the webapp in two requests on one session. A request
 * without a code stores a fresh state and nonce in the session and redirects to the authorization
 * endpoint. The callback takes both values back out and checks the state. It then exchanges the
 * code for an ID token, validates that token against the client id, and checks the nonce claim.
 * Only then does it store an OidcLogin with the user id and any mapped groups and tenants, and
 * redirect to the success URL. Every failed check ends in 401.
 */
package org.camunda.bpm.oidc.web;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.camunda.bpm.oidc.ClaimRules;
import org.camunda.bpm.oidc.OidcSettings;
import org.camunda.bpm.oidc.rest.BearerTokenValidator;

/**
 * Logs a webapp user in through the identity provider with the authorization-code flow and
 * stores the {@link OidcLogin} in the session, from which {@link OidcAuthenticationFilter}
 * builds the webapp authentication.
 */
public class OidcLoginServlet extends HttpServlet {

  /**
   * Session attribute keys; the class-name prefix keeps them apart from other attributes in the
   * same session.
   */
  protected static final String STATE = OidcLoginServlet.class.getName() + ".state";
  protected static final String NONCE = OidcLoginServlet.class.getName() + ".nonce";

  /**
   * One client and one random source serve all requests to this servlet.
   */
  protected final HttpClient httpClient = HttpClient.newHttpClient();
  protected final SecureRandom random = new SecureRandom();

  protected OidcSettings settings;
  protected BearerTokenValidator idTokenValidator;

  @Override
  public void init() throws ServletException {
    settings = OidcSettings.load(getInitParameter("config-file"));
    // The validator exists only when login is enabled; doGet answers 404 before reaching it
    // otherwise, so it is never used while null.
    if (settings.isLoginEnabled()) {
      // the ID token is issued to this client, so its audience is the client id
      idTokenValidator = new BearerTokenValidator(settings.get("issuer", null),
          settings.get("jwks-uri", null), settings.get("client-id", null));
    }
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    if (!settings.isLoginEnabled()) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    // getSession creates a session when none exists, since the state and nonce must outlive the
    // redirect.
    HttpSession session = request.getSession();
    String code = request.getParameter("code");
    if (code == null) {
      String state = randomValue();
      String nonce = randomValue();
      session.setAttribute(STATE, state);
      session.setAttribute(NONCE, nonce);
      // Only the query values are URL-encoded; the authorization endpoint is used as the base as
      // it stands.
      response.sendRedirect(settings.get("authorization-endpoint", null)
          + "?response_type=code&client_id=" + encode(settings.get("client-id", null))
          + "&redirect_uri=" + encode(settings.get("redirect-uri", null))
          + "&scope=openid&state=" + encode(state) + "&nonce=" + encode(nonce));
      return;
    }

    // state and nonce serve one login only
    Object state = session.getAttribute(STATE);
    Object nonce = session.getAttribute(NONCE);
    // Removal comes before the comparison, so even a failing callback uses up the pair, and a
    // repeated callback finds no state and gets 401.
    session.removeAttribute(STATE);
    session.removeAttribute(NONCE);
    if (state == null || !state.equals(request.getParameter("state"))) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    // Each step yields null on failure: a refused code, a token failing validation, or a missing
    // user-id claim, which defaults to 'sub'. Any of these reaches the 401 below.
    String idToken = fetchIdToken(code);
    Map<String, Object> claims = idToken == null ? null : idTokenValidator.validate(idToken);
    String userId = claims == null ? null : ClaimRules.string(claims, settings.get("user-id-claim", "sub"));
    if (userId == null || !nonce.equals(ClaimRules.string(claims, "nonce"))) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }

    // groups and tenants stay null unless mapped, so the engine's are used
    ClaimRules claimRules = settings.claimRules();
    // This is the login's groups claim, not the REST one; ClaimRules treats null or empty as
    // unmapped.
    String groupsClaim = settings.get("groups-claim", null);
    List<String> groups = claimRules.mapsGroups(groupsClaim) ? claimRules.groups(claims, groupsClaim) : null;
    List<String> tenants = claimRules.mapsTenants() ? claimRules.tenants(claims) : null;
    session.setAttribute(OidcLogin.SESSION_ATTRIBUTE, new OidcLogin(userId, groups, tenants));

    String successUrl = settings.get("login.success-url", "/app/welcome/default/");
    // A path starting with '/' gets the context path in front, so with context '/camunda' the
    // default becomes '/camunda/app/welcome/default/'; any other value is used unchanged.
    response.sendRedirect(successUrl.startsWith("/") ? request.getContextPath() + successUrl : successUrl);
  }

  /**
   * Exchanges the code at the token endpoint; null when the endpoint refuses it.
   */
  protected String fetchIdToken(String code) throws IOException {
    // The client credentials travel in the form body, each value encoded, with null settings sent
    // as empty.
    String form = "grant_type=authorization_code&code=" + encode(code)
        + "&redirect_uri=" + encode(settings.get("redirect-uri", null))
        + "&client_id=" + encode(settings.get("client-id", null))
        + "&client_secret=" + encode(settings.get("client-secret", null));
    HttpRequest request = HttpRequest.newBuilder(URI.create(settings.get("token-endpoint", null)))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form))
        .build();
    HttpResponse<String> response;
    try {
      response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    } catch (InterruptedException e) {
      // Restores the interrupt flag before turning the interruption into an IOException for doGet.
      Thread.currentThread().interrupt();
      throw new IOException("The token request was interrupted", e);
    }
    if (response.statusCode() != HttpServletResponse.SC_OK) {
      return null;
    }
    // A body without an id_token field gives null, and doGet then answers 401.
    return new ObjectMapper().readTree(response.body()).path("id_token").asText(null);
  }

  protected String randomValue() {
    // 24 random bytes give 32 URL-safe Base64 characters without padding.
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  protected static String encode(String value) {
    return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
  }
}
