/*
 * Tests the per-user preferences endpoint against an in-memory engine registered with the runtime
 * container under the name prefs. The resource is handed that name in get and put. Login is
 * simulated by putting Authentications for a user and engine into the thread-bound current slot,
 * which is cleared after each test. The tests cover a canonical JSON round trip, storage spread
 * over numbered user info entries plus a count key, the authentication check, and the refusal of
 * invalid or oversized documents.
 */
package org.camunda.bpm.webapp.impl.security.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.camunda.bpm.container.RuntimeContainerDelegate;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.impl.cfg.StandaloneInMemProcessEngineConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserPreferencesResourceTest {

  static ProcessEngine engine;

  /**
   * JUnit creates a new instance for each test method, so every test gets its own resource.
   */
  UserPreferencesResource resource = new UserPreferencesResource();

  @BeforeAll
  static void startEngine() {
    engine = new StandaloneInMemProcessEngineConfiguration()
        .setProcessEngineName("prefs")
        .setJdbcUrl("jdbc:h2:mem:prefs;DB_CLOSE_DELAY=-1")
        .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_CREATE_DROP)
        .setJobExecutorActivate(false)
        .buildProcessEngine();
    RuntimeContainerDelegate.INSTANCE.get().registerProcessEngine(engine);
  }

  @AfterAll
  static void closeEngine() {
    RuntimeContainerDelegate.INSTANCE.get().unregisterProcessEngine(engine);
    engine.close();
  }

  @AfterEach
  void logout() {
    Authentications.clearCurrent();
  }

  /**
   * Replaces the current authentication. Calls pass only when the engine name here matches the one
   * requested, as the unauthorized test shows.
   */
  static void login(String userId, String engineName) {
    Authentications authentications = new Authentications();
    authentications.addOrReplace(new UserAuthentication(userId, engineName));
    Authentications.setCurrent(authentications);
  }

  Response put(String json) throws IOException {
    return resource.put("prefs", new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  void storesAndReadsCanonicalDocument() throws IOException {
    login("empty", "prefs");
    // A user with nothing stored gets an empty object rather than an error.
    assertEquals("{}", resource.get("prefs").getEntity());

    login("demo", "prefs");
    assertEquals(204, put("{ \"theme\" : \"dark\", \"lists\": [1, {\"x\": null}] }").getStatus());
    Response response = resource.get("prefs");
    assertEquals(200, response.getStatus());
    // The stored form drops whitespace but keeps key order, nested arrays and null values.
    assertEquals("{\"theme\":\"dark\",\"lists\":[1,{\"x\":null}]}", response.getEntity());
    assertEquals("no-store", response.getHeaderString("Cache-Control"));
  }

  @Test
  void longDocumentRoundTripsAndShorterSaveDropsSurplusChunks() throws IOException {
    login("chunks", "prefs");
    // Each ä takes two bytes in UTF-8, so the value alone is 1200 bytes. The key fasti.prefs.5
    // shows the document was split into at least six chunks.
    String longDocument = "{\"note\":\"" + "ä".repeat(600) + "\"}";
    put(longDocument);
    assertEquals(longDocument, resource.get("prefs").getEntity());
    assertTrue(engine.getIdentityService().getUserInfoKeys("chunks").contains("fasti.prefs.5"));

    // A shorter save sets the count to 1 and removes every chunk beyond fasti.prefs.0.
    put("{\"note\":\"short\"}");
    assertEquals("{\"note\":\"short\"}", resource.get("prefs").getEntity());
    assertEquals("1", engine.getIdentityService().getUserInfo("chunks", UserPreferencesStore.COUNT_KEY));
    for (String key : engine.getIdentityService().getUserInfoKeys("chunks")) {
      assertTrue(key.equals(UserPreferencesStore.COUNT_KEY) || key.equals("fasti.prefs.0"), key);
    }
  }

  @Test
  void anonymousOrOtherEngineIsUnauthorized() throws IOException {
    assertEquals(401, resource.get("prefs").getStatus());
    assertEquals(401, put("{}").getStatus());

    login("demo", "other");
    assertEquals(401, resource.get("prefs").getStatus());
    assertEquals(401, put("{}").getStatus());
  }

  @Test
  void invalidDocumentsAreRefused() throws IOException {
    login("demo", "prefs");
    StringBuilder manyKeys = new StringBuilder("{");
    // i runs from 0 to MAX_KEYS inclusive, giving MAX_KEYS+1 keys, one over the limit named in the
    // message.
    for (int i = 0; i <= UserPreferencesResource.MAX_KEYS; i++) {
      manyKeys.append(i == 0 ? "" : ",").append("\"k").append(i).append("\":0");
    }
    // Nine nested arrays inside the object are refused as invalid JSON, while eight are accepted
    // just after the loop.
    String[][] cases = {
      {"{\"a\":", "Preferences are not valid JSON"},
      {"{} {}", "Preferences are not valid JSON"},
      {"[1]", "Preferences must be a JSON object"},
      {manyKeys + "}", "Preferences have more than 64 keys"},
      {"{\"\":1}", "Invalid preference key"},
      {"{\"a\":" + "[".repeat(9) + "]".repeat(9) + "}", "Preferences are not valid JSON"},
    };
    for (String[] c : cases) {
      Response response = put(c[0]);
      assertEquals(400, response.getStatus(), c[0]);
      assertEquals("{\"type\":\"InvalidRequestException\",\"message\":\"" + c[1] + "\"}",
          response.getEntity());
    }
    assertEquals(204, put("{\"a\":" + "[".repeat(8) + "]".repeat(8) + "}").getStatus());

    // The value alone reaches MAX_BYTES, so the quotes and key push the body past the limit. The
    // answer is 413, and its message names 32768.
    Response tooLarge = put("{\"a\":\"" + "x".repeat(UserPreferencesResource.MAX_BYTES) + "\"}");
    assertEquals(413, tooLarge.getStatus());
    assertTrue(((String) tooLarge.getEntity()).contains("larger than 32768 bytes"));
  }
}
