/*
 * Runs WebExample end to end over real HTTP: it starts the mock provider and Tomcat on a free
 * port, then steps through setup, the REST bearer check, browser login and preferences. The steps
 * depend on each other, so they run in this order in one test. The client keeps cookies and
 * follows redirects. As a result, the login call's trip to the provider and back leaves a session
 * cookie that the later admin calls reuse.
 */
package org.camunda.bpm.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebExampleTest {

  /**
   * ALWAYS follows redirects between the two servers' ports, and CookieManager keeps the session
   * cookie for the calls that follow.
   */
  HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.ALWAYS).build();
  String base;

  /**
   * Content-Type is sent even without a body. A null authorization leaves the header out.
   */
  HttpResponse<String> send(String method, String path, String json, String authorization) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
        .header("Content-Type", "application/json")
        .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    if (authorization != null) {
      request.header("Authorization", authorization);
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void servesTheRestAndWebappJobs(@TempDir Path dir) throws Exception {
    MockOAuth2Server idp = new MockOAuth2Server();
    idp.start();
    int port;
    // Port 0 asks the system for a free port. The socket is closed again so Tomcat can bind to
    // that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    base = "http://localhost:" + port;
    Path settings = Files.writeString(dir.resolve("oidc.properties"), String.join("\n",
        "issuer=" + idp.issuerUrl("default"), "jwks-uri=" + idp.jwksUrl("default"),
        "authorization-endpoint=" + idp.authorizationEndpointUrl("default"),
        "token-endpoint=" + idp.tokenEndpointUrl("default"), "client-id=webapp", "client-secret=s",
        "redirect-uri=" + base + "/oidc/login", "login.enabled=true"));
    Tomcat tomcat = WebExample.start(settings.toString(), port);
    try {
      String admin = "{\"profile\":{\"id\":\"admin\",\"firstName\":\"A\",\"lastName\":\"B\",\"email\":\"a@b.c\"},"
          + "\"credentials\":{\"password\":\"admin-pass\"}}";
      // The first setup call creates the admin. The second is refused with 403, because the admin
      // now belongs to camunda-admin.
      assertEquals(204, send("POST", "/api/admin/setup/default/user/create", admin, null).statusCode());
      HttpResponse<String> again = send("POST", "/api/admin/setup/default/user/create", admin, null);
      assertEquals(403, again.statusCode());
      assertEquals("the group 'camunda-admin' has members", again.body());

      HttpResponse<String> anonymous = send("GET", "/engine-rest/user", null, null);
      assertEquals(401, anonymous.statusCode());
      // Without a token the REST API answers 401 and challenges for a Bearer token in realm
      // default.
      assertTrue(anonymous.headers().allValues("WWW-Authenticate").contains("Bearer realm=\"default\""));
      // A token for subject demo from the provider's default issuer is accepted.
      String token = idp.issueToken("default", "demo").serialize();
      assertEquals(200, send("GET", "/engine-rest/user", null, "Bearer " + token).statusCode());

      // The response is ignored. Following the redirects to the provider and back to the callback
      // is what logs the session in.
      send("GET", "/oidc/login", null, null);
      HttpResponse<String> user = send("GET", "/api/admin/auth/user/default", null, null);
      assertEquals(200, user.statusCode());
      assertTrue(user.body().contains("\"userId\""), user.body());

      // Preferences are stored for the logged-in user and read back through the admin application.
      assertEquals(204, send("PUT", "/api/admin/auth/user/default/preferences", "{\"theme\":\"dark\"}", null).statusCode());
      assertEquals("{\"theme\":\"dark\"}", send("GET", "/api/admin/auth/user/default/preferences", null, null).body());
    } finally {
      // The server is stopped before it is destroyed, and the provider is shut down in the same
      // finally block.
      tomcat.stop();
      tomcat.destroy();
      idp.shutdown();
    }
  }
}
