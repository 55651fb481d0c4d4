/*
 * Turns an OIDC login stored in the HTTP session into the webapp's per-engine authentication. For
 * each request it resolves the addressed engine, then rebuilds the UserAuthentication when it is
 * missing, belongs to another user or is older than the refresh interval, and stores it with its
 * build time in the session. After a rebuild it also sets that engine's identity for the rest of
 * the chain. Groups and tenants come from the login when present and otherwise from the engine.
 * Requests without a login or an addressed engine pass through.
 */
package org.camunda.bpm.oidc.web;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.camunda.bpm.engine.AuthorizationService;
import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.authorization.Permissions;
import org.camunda.bpm.engine.authorization.Resources;
import org.camunda.bpm.oidc.OidcSettings;
import org.camunda.bpm.webapp.impl.security.auth.Authentication;
import org.camunda.bpm.webapp.impl.security.auth.AuthenticationUtil;
import org.camunda.bpm.webapp.impl.security.auth.Authentications;
import org.camunda.bpm.webapp.impl.security.auth.ContainerBasedAuthenticationFilter;
import org.camunda.bpm.webapp.impl.security.auth.UserAuthentication;

public class OidcAuthenticationFilter extends ContainerBasedAuthenticationFilter {

  // matches /api/admin/auth/user/{engine}
  protected static final Pattern API_AUTH_USER = Pattern.compile("/api/admin/auth/user/([^/]+)");

  // matches /app/next/{engine}/...
  protected static final Pattern NEXT_APP = Pattern.compile("/app/next/([^/]+)/.*");

  protected boolean enabled;

  // interval after which the webapp authentication is rebuilt
  protected long refreshMillis;

  // cache validation time that never expires
  protected static final Date NEVER = new Date(Long.MAX_VALUE);

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // Loads settings from the file named by the config-file init parameter; the overload below
    // must run before doFilter relies on enabled or refreshMillis.
    init(OidcSettings.load(filterConfig.getInitParameter("config-file")));
  }

  public void init(OidcSettings settings) {
    enabled = settings.isLoginEnabled();
    // Converts seconds to milliseconds and clamps negatives to zero: the default 300 gives 300000
    // ms, and 0 makes a build stale as soon as the clock has moved on.
    refreshMillis = Math.max(0L, settings.getLong("authorization-refresh-seconds", 300L)) * 1000L;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    if (!enabled) {
      chain.doFilter(request, response);
      return;
    }

    final HttpServletRequest req = (HttpServletRequest) request;
    HttpSession session = req.getSession(false);
    OidcLogin login = OidcLogin.of(session);
    // which engine does the request address?
    String engineName = login == null ? null : extractEngineName(req);
    // Without a login no engine name is looked up, and without an addressed engine the request
    // passes through unchanged.
    ProcessEngine engine = engineName == null ? null : getAddressedEngine(engineName);
    if (engine == null) {
      chain.doFilter(request, response);
      return;
    }

    // Prefers the authentications bound to the current request and otherwise reads them from the
    // session.
    Authentications authentications = Authentications.getCurrent();
    if (authentications == null) {
      authentications = AuthenticationUtil.getAuthsFromSession(session);
    }
    boolean built = false;

    // Locking the session keeps concurrent requests of one session from rebuilding and storing the
    // authentication at the same time.
    synchronized (session) {
      Authentication authentication = authentications.getAuthenticationForProcessEngine(engineName);
      Long builtAt = login.getBuiltAt().get(engine.getName());
      // Build times are kept per engine name; with refreshMillis 300000, a build made 301 seconds
      // ago is stale.
      boolean stale = builtAt == null || (System.currentTimeMillis() - builtAt) > refreshMillis;

      // Rebuilds when this engine has no authentication, when it belongs to a user other than the
      // login's, or when it is stale, then records the build time and writes the authentications
      // back to the session.
      if (authentication == null || !login.getUserId().equals(authentication.getIdentityId()) || stale) {
        authentications.addOrReplace(createAuthentication(engine, login));
        login.getBuiltAt().put(engine.getName(), System.currentTimeMillis());
        AuthenticationUtil.updateSession(session, authentications);

        built = true;
      }
    }
    // Requests that reuse an existing authentication continue without setting the engine's
    // identity here.
    if (!built) {
      chain.doFilter(request, response);
      return;
    }

    // with the "addressed" engine as this filter does not know about other engines:
    IdentityService identityService = engine.getIdentityService();
    // Sets the identity on the addressed engine only while the chain runs; the finally clears it
    // even if the chain throws.
    identityService.setAuthentication(login.getUserId(), groups(engine, login), tenants(engine, login));
    try {
      chain.doFilter(request, response);
    } finally {
      identityService.clearAuthentication();
    }
  }

  // also resolves the engine from the login call and next-app URLs when the super implementation finds none
  @Override
  protected String extractEngineName(final HttpServletRequest request) {
    // The patterns are tried only when the inherited lookup yields null, and each must match the
    // whole URI: /app/next/default/tasks gives default, but /app/next/default without a trailing
    // slash gives none.
    final String requestUri = getRequestUri(request);
    String engineName = super.extractEngineName(request);
    if (engineName == null && requestUri != null) {
      Matcher matcher = API_AUTH_USER.matcher(requestUri);
      if (matcher.matches()) {
        return matcher.group(1);
      }
      matcher = NEXT_APP.matcher(requestUri);
      if (matcher.matches()) {
        return matcher.group(1);
      }
    }
    return engineName;
  }

  protected UserAuthentication createAuthentication(ProcessEngine engine, OidcLogin login) {
    String userId = login.getUserId();
    List<String> groups = groups(engine, login);
    List<String> tenants = tenants(engine, login);

    IdentityService identityService = engine.getIdentityService();
    // Clears any identity already set on this engine's identity service before the authorization
    // checks below.
    identityService.clearAuthentication();

    final Set<String> apps = new LinkedHashSet<>();
    apps.add(AuthenticationUtil.APP_WELCOME);
    AuthorizationService authorizationService = engine.getAuthorizationService();
    // The welcome app is always included. With authorization disabled, every app in APPS is
    // granted; otherwise only the apps the user or its groups may ACCESS are granted. The
    // LinkedHashSet keeps this order and drops duplicates.
    for (String app : AuthenticationUtil.APPS) {
      if (!engine.getProcessEngineConfiguration().isAuthorizationEnabled()
          || authorizationService.isUserAuthorized(userId, groups,
            Permissions.ACCESS, Resources.APPLICATION, app)) {
        apps.add(app);
      }
    }

    UserAuthentication result = new UserAuthentication(userId, engine.getName());

    result.setGroupIds(groups);
    result.setTenantIds(tenants);
    result.setAuthorizedApps(apps);
    // The webapp's cache check never expires, so freshness depends only on the refreshMillis
    // rebuild in doFilter.
    result.setCacheValidationTime(NEVER);

    return result;
  }

  protected List<String> groups(ProcessEngine engine, OidcLogin login) {
    // A null list from the login, not an empty one, falls back to the groups the engine stores for
    // the user; tenants below follow the same rule.
    return login.getGroups() != null ? login.getGroups() : AuthenticationUtil.getGroupsOfUser(engine, login.getUserId());
  }

  protected List<String> tenants(ProcessEngine engine, OidcLogin login) {
    return login.getTenants() != null ? login.getTenants() : AuthenticationUtil.getTenantsOfUser(engine, login.getUserId());
  }

}
