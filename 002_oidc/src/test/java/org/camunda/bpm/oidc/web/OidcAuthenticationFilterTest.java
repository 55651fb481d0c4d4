/*
 * Tests the webapp filter that turns an OidcLogin stored in the session into the webapp's
 * authentication for the engine named 'webapp'. The engine is registered with the runtime
 * container and holds user bob with group 'eng' and tenant 'tn', which are used when the login
 * carries no groups or tenants. request() runs the filter with fresh flags. It checks that the
 * chain is always reached and that no engine authentication remains afterwards. authentication()
 * reads the stored authentication back from the session. The tests cover building it, authorized
 * apps, when it is rebuilt, and when the filter does nothing.
 */
package org.camunda.bpm.oidc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.FilterChain;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.camunda.bpm.container.RuntimeContainerDelegate;
import org.camunda.bpm.engine.AuthorizationService;
import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.authorization.Authorization;
import org.camunda.bpm.engine.authorization.Permissions;
import org.camunda.bpm.engine.authorization.Resources;
import org.camunda.bpm.engine.impl.cfg.StandaloneInMemProcessEngineConfiguration;
import org.camunda.bpm.engine.impl.identity.Authentication;
import org.camunda.bpm.oidc.OidcSettings;
import org.camunda.bpm.webapp.impl.security.auth.AuthenticationUtil;
import org.camunda.bpm.webapp.impl.security.auth.Authentications;
import org.camunda.bpm.webapp.impl.security.auth.UserAuthentication;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

class OidcAuthenticationFilterTest {

  /**
   * One engine for all tests, so each test that changes its configuration restores it.
   */
  static ProcessEngine engine;

  Authentication seen;
  boolean reached;
  /**
   * Records that the chain ran and which engine authentication was current while it ran.
   */
  FilterChain chain = (req, res) -> {
    reached = true;
    seen = engine.getIdentityService().getCurrentAuthentication();
  };

  @BeforeAll
  static void startEngine() {
    engine = new StandaloneInMemProcessEngineConfiguration()
        .setProcessEngineName("webapp")
        .setJdbcUrl("jdbc:h2:mem:webapp;DB_CLOSE_DELAY=-1")
        .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_CREATE_DROP)
        .setJobExecutorActivate(false)
        .buildProcessEngine();
    // Registration lets the filter find the engine by the name 'webapp' in the request path.
    RuntimeContainerDelegate.INSTANCE.get().registerProcessEngine(engine);
    IdentityService identityService = engine.getIdentityService();
    identityService.saveUser(identityService.newUser("bob"));
    identityService.saveGroup(identityService.newGroup("eng"));
    identityService.createMembership("bob", "eng");
    identityService.saveTenant(identityService.newTenant("tn"));
    identityService.createTenantUserMembership("tn", "bob");
  }

  @AfterAll
  static void closeEngine() {
    RuntimeContainerDelegate.INSTANCE.get().unregisterProcessEngine(engine);
    engine.close();
  }

  static OidcAuthenticationFilter filter(String loginEnabled) {
    Properties properties = new Properties();
    properties.setProperty("login.enabled", loginEnabled);
    OidcAuthenticationFilter filter = new OidcAuthenticationFilter();
    filter.init(new OidcSettings(properties));
    return filter;
  }

  static MockHttpSession session(OidcLogin login) {
    MockHttpSession session = new MockHttpSession();
    session.setAttribute(OidcLogin.SESSION_ATTRIBUTE, login);
    return session;
  }

  /**
   * Resets the flags first, since the chain only ever sets them.
   */
  void request(OidcAuthenticationFilter filter, MockHttpSession session, String uri) throws Exception {
    seen = null;
    reached = false;
    MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
    request.setSession(session);
    filter.doFilter(request, new MockHttpServletResponse(), chain);
    assertTrue(reached);
    assertNull(engine.getIdentityService().getCurrentAuthentication());
  }

  static UserAuthentication authentication(MockHttpSession session) {
    return (UserAuthentication) AuthenticationUtil.getAuthsFromSession(session)
        .getAuthenticationForProcessEngine("webapp");
  }

  @Test
  void buildsAuthenticationFromLoginOrEngine() throws Exception {
    // With authorization disabled, every app in AuthenticationUtil.APPS plus 'welcome' is
    // authorized.
    Set<String> allApps = new LinkedHashSet<>(List.of("welcome"));
    allApps.addAll(List.of(AuthenticationUtil.APPS));

    // Groups and tenants from the login are used as given, both on the identity service during the
    // chain and in the stored authentication.
    MockHttpSession session = session(new OidcLogin("alice", List.of("g"), List.of("t")));
    request(filter("true"), session, "/api/admin/auth/user/webapp");
    assertEquals("alice", seen.getUserId());
    assertEquals(List.of("g"), seen.getGroupIds());
    assertEquals(List.of("t"), seen.getTenantIds());
    UserAuthentication authentication = authentication(session);
    assertEquals("alice", authentication.getIdentityId());
    assertEquals(List.of("g"), authentication.getGroupIds());
    assertEquals(List.of("t"), authentication.getTenantIds());
    assertEquals(allApps, authentication.getAuthorizedApps());

    // Null groups and tenants fall back to bob's memberships in the engine. This path shape also
    // names the engine 'webapp'.
    MockHttpSession engineGroups = session(new OidcLogin("bob", null, null));
    request(filter("true"), engineGroups, "/app/next/webapp/x");
    assertEquals("bob", seen.getUserId());
    assertEquals(List.of("eng"), authentication(engineGroups).getGroupIds());
    assertEquals(List.of("tn"), authentication(engineGroups).getTenantIds());
  }

  @Test
  void authorizedAppsFollowAccessGrants() throws Exception {
    AuthorizationService authorizationService = engine.getAuthorizationService();
    // Grants alice ACCESS to the cockpit application only, then enables authorization checks on
    // the shared engine.
    Authorization grant = authorizationService.createNewAuthorization(Authorization.AUTH_TYPE_GRANT);
    grant.setUserId("alice");
    grant.setResource(Resources.APPLICATION);
    grant.setResourceId("cockpit");
    grant.addPermission(Permissions.ACCESS);
    grant = authorizationService.saveAuthorization(grant);
    engine.getProcessEngineConfiguration().setAuthorizationEnabled(true);
    try {
      MockHttpSession session = session(new OidcLogin("alice", new ArrayList<>(), null));
      request(filter("true"), session, "/api/admin/auth/user/webapp");
      // Only the granted app joins 'welcome' once authorization is enabled.
      assertEquals(Set.of("welcome", "cockpit"), authentication(session).getAuthorizedApps());
    } finally {
      // Restoring the flag and deleting the grant keep later tests on the shared engine
      // unaffected.
      engine.getProcessEngineConfiguration().setAuthorizationEnabled(false);
      authorizationService.deleteAuthorization(grant.getId());
    }
  }

  @Test
  void rebuildsOnlyWhenStaleOrForAnotherUser() throws Exception {
    OidcAuthenticationFilter filter = filter("true");
    OidcLogin login = new OidcLogin("alice", List.of("g"), List.of());
    MockHttpSession session = session(login);
    request(filter, session, "/api/admin/auth/user/webapp");
    UserAuthentication first = authentication(session);

    // A second request soon after reuses the stored authentication: the chain sees no engine
    // authentication, and the session keeps the same object.
    request(filter, session, "/api/admin/auth/user/webapp");
    assertNull(seen);
    assertSame(first, authentication(session));

    // Backdating this engine's build time by 301 000 ms makes the next request rebuild, so the
    // chain sees alice again and the session holds a new object.
    login.getBuiltAt().put("webapp", System.currentTimeMillis() - 301_000L);
    request(filter, session, "/api/admin/auth/user/webapp");
    assertEquals("alice", seen.getUserId());
    assertNotSame(first, authentication(session));

    // An authentication for another user replaces alice's in the session, and the next request
    // rebuilds it for the login's user.
    Authentications other = new Authentications();
    other.addOrReplace(new UserAuthentication("mallory", "webapp"));
    AuthenticationUtil.updateSession(session, other);
    request(filter, session, "/api/admin/auth/user/webapp");
    assertEquals("alice", authentication(session).getIdentityId());
  }

  @Test
  void passesStraightThrough() throws Exception {
    // Covers a session without a login, a filter with login disabled, and a path that names no
    // engine. Each still reaches the chain but stores no authentication.
    MockHttpSession[] sessions = {
      new MockHttpSession(), session(new OidcLogin("alice", null, null)),
      session(new OidcLogin("alice", null, null))};
    request(filter("true"), sessions[0], "/api/admin/auth/user/webapp");
    request(filter("false"), sessions[1], "/api/admin/auth/user/webapp");
    request(filter("true"), sessions[2], "/api/admin/other");
    for (MockHttpSession session : sessions) {
      assertNull(authentication(session));
    }
  }
}
