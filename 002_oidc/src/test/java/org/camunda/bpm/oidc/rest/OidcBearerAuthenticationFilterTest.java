/*
 * Runs the Bearer filter the way the REST host runs it. The test writes issuer and jwks-uri from a
 * mock identity provider into a temporary properties file, initialises the filter from it, and
 * registers an engine named 'rest' with the runtime container. The chain records the engine
 * authentication it sees, which shows that a valid token authenticates the request and that the
 * authentication is cleared afterwards. A request without a token is refused with a challenge and
 * never reaches the chain.
 */
package org.camunda.bpm.oidc.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import jakarta.servlet.FilterChain;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import org.camunda.bpm.container.RuntimeContainerDelegate;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.impl.cfg.StandaloneInMemProcessEngineConfiguration;
import org.camunda.bpm.engine.impl.identity.Authentication;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class OidcBearerAuthenticationFilterTest {

  @Test
  void authenticatesEngineRequestsAsTheRestHostRunsIt(@TempDir Path dir) throws Exception {
    MockOAuth2Server idp = new MockOAuth2Server();
    idp.start();
    ProcessEngine engine = new StandaloneInMemProcessEngineConfiguration()
        .setProcessEngineName("rest")
        .setJdbcUrl("jdbc:h2:mem:rest;DB_CLOSE_DELAY=-1")
        .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_CREATE_DROP)
        .setJobExecutorActivate(false)
        .buildProcessEngine();
    // Registered so the filter can look the engine up by the name 'rest' that follows the prefix
    // in the request paths.
    RuntimeContainerDelegate.INSTANCE.get().registerProcessEngine(engine);
    try {
      Path settings = Files.writeString(dir.resolve("oidc.properties"),
          "issuer=" + idp.issuerUrl("default") + "\njwks-uri=" + idp.jwksUrl("default") + "\n");
      MockFilterConfig config = new MockFilterConfig();
      config.addInitParameter("config-file", settings.toString());
      config.addInitParameter("rest-url-pattern-prefix", "/engine-rest");
      OidcBearerAuthenticationFilter filter = new OidcBearerAuthenticationFilter();
      filter.init(config);

      // A one-element array lets the chain lambda record what it saw.
      Authentication[] seen = new Authentication[1];
      FilterChain chain = (req, res) -> seen[0] = engine.getIdentityService().getCurrentAuthentication();

      MockHttpServletRequest request = new MockHttpServletRequest("GET", "/engine-rest/engine/rest/user");
      request.addHeader("Authorization", "Bearer " + idp.issueToken("default", "alice").serialize());
      filter.doFilter(request, new MockHttpServletResponse(), chain);
      assertEquals("alice", seen[0].getUserId());
      // After doFilter returns, no authentication is left on the identity service.
      assertNull(engine.getIdentityService().getCurrentAuthentication());

      seen[0] = null;
      MockHttpServletResponse refused = new MockHttpServletResponse();
      filter.doFilter(new MockHttpServletRequest("GET", "/engine-rest/engine/rest/user"), refused, chain);
      assertNull(seen[0]);
      assertEquals(401, refused.getStatus());
      // The second header is taken because a Basic challenge precedes the Bearer one when an
      // engine is found and Basic is enabled.
      assertEquals("Bearer realm=\"rest\"", refused.getHeaders("WWW-Authenticate").get(1));
    } finally {
      // Unregistering and closing run even when an assertion fails, so the container and the mock
      // server are not left running.
      RuntimeContainerDelegate.INSTANCE.get().unregisterProcessEngine(engine);
      engine.close();
      idp.shutdown();
    }
  }
}
