/*
 * Serves a per-user JSON preferences document for a named process engine over GET and PUT. Both
 * methods take the user id from the current Authentications for that engine and answer 401 when
 * there is no user or no engine of that name. PUT reads a bounded body, runs it through validate,
 * which parses it, checks its shape, keys and depth and re-serializes it, and hands that canonical
 * string to UserPreferencesStore. GET returns the stored string, or an empty object when nothing
 * is stored.
 */
package org.camunda.bpm.webapp.impl.security.auth;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.webapp.impl.util.ProcessEngineUtil;

/**
 * Stores the current user's preferences within the engine's identity store.
 * Identified users only - anonymous callers are rejected, since preferences
 * belong to a user.
 */
@Path(UserPreferencesResource.PATH)
public class UserPreferencesResource {

  public static final String PATH = "/auth/user/{processEngineName}/preferences";

  /** Maximum size, in bytes, of the serialized preferences document. */
  public static final int MAX_BYTES = 32 * 1024;

  /** Maximum number of keys at the top level. */
  public static final int MAX_KEYS = 64;

  /** Maximum nesting depth of the document. */
  public static final int MAX_DEPTH = 8;

  /**
   * Keys must be 1 to 128 characters with no control characters.
   */
  static final Pattern KEY = Pattern.compile("[^\\p{Cntrl}]{1,128}");

  /**
   * The parser allows one level more than MAX_DEPTH because the root object is itself a level
   * while depth counts only value levels; values one level too deep still parse and get the
   * specific depth message, deeper ones fail as invalid JSON. Trailing tokens make input such as
   * "{} {}" fail.
   */
  protected static final ObjectMapper MAPPER = new ObjectMapper(JsonFactory.builder()
      .streamReadConstraints(StreamReadConstraints.builder()
          .maxNestingDepth(MAX_DEPTH + 1)
          .build())
      .build())
      .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response get(@PathParam("processEngineName") String processEngineName) {
    String userId = currentUser(processEngineName);
    // The engine is looked up only for an identified user, so a missing user and an unknown engine
    // both give 401.
    ProcessEngine engine = userId == null ? null : ProcessEngineUtil.lookupProcessEngine(processEngineName);
    if (engine == null) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    String value = new UserPreferencesStore(engine).load(userId);

    // no-store keeps a user's preferences out of shared caches.
    return Response.ok(value == null ? "{}" : value, MediaType.APPLICATION_JSON_TYPE)
        .header("Cache-Control", "no-store")
        .build();
  }

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  public Response put(@PathParam("processEngineName") String processEngineName,
      InputStream body) throws IOException {
    String userId = currentUser(processEngineName);
    ProcessEngine engine = userId == null ? null : ProcessEngineUtil.lookupProcessEngine(processEngineName);
    if (engine == null) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    // Reading one byte past the limit tells an exactly 32768-byte body from a larger one without
    // reading the whole stream. A missing body becomes an empty string, which validate rejects.
    byte[] bytes = body == null ? new byte[0] : body.readNBytes(MAX_BYTES + 1);
    if (bytes.length > MAX_BYTES) {
      return error(Response.Status.REQUEST_ENTITY_TOO_LARGE, "Preferences are larger than " + MAX_BYTES + " bytes");
    }

    String normalized;
    try {
      normalized = validate(new String(bytes, StandardCharsets.UTF_8));
    } catch (IllegalArgumentException e) {
      return error(Response.Status.BAD_REQUEST, e.getMessage());
    }

    // The normalized form is stored, not the raw body, so formatting in the request is dropped.
    new UserPreferencesStore(engine).save(userId, normalized);

    return Response.noContent().build();
  }

  /**
   * Validates a preferences document and returns its canonical serialization.
   */
  static String validate(String json) {
    JsonNode root;
    try {
      root = MAPPER.readTree(json);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Preferences are not valid JSON");
    }
    if (root == null || !root.isObject()) {
      throw new IllegalArgumentException("Preferences must be a JSON object");
    }

    ObjectNode object = (ObjectNode) root;
    // Only the top level is limited; keys of nested objects are neither counted nor matched
    // against KEY.
    if (object.size() > MAX_KEYS) {
      throw new IllegalArgumentException("Preferences have more than " + MAX_KEYS + " keys");
    }
    Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> field = fields.next();
      if (!KEY.matcher(field.getKey()).matches()) {
        throw new IllegalArgumentException("Invalid preference key");
      }
      if (depth(field.getValue()) > MAX_DEPTH) {
        throw new IllegalArgumentException("Preference values are nested too deeply");
      }
    }

    String serialized;
    try {
      serialized = MAPPER.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Preferences are not valid JSON");
    }
    // The stored form can differ in length from the request body, so the limit is checked again on
    // what will actually be saved.
    if (serialized.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
      throw new IllegalArgumentException("Preferences are larger than " + MAX_BYTES + " bytes");
    }
    return serialized;
  }

  /**
   * Counts container levels below the node: a scalar is 0, [1] is 1 and {"x":[1]} is 2.
   */
  static int depth(JsonNode node) {
    if (!node.isContainerNode()) {
      return 0;
    }
    int max = 0;
    for (JsonNode child : node) {
      max = Math.max(max, depth(child));
    }
    return max + 1;
  }

  protected String currentUser(String processEngineName) {
    Authentications auth = Authentications.getCurrent();
    // No authentication context yields null, which the callers turn into 401.
    if (auth == null) {
      return null;
    }
    Authentication authentication = auth.getAuthenticationForProcessEngine(processEngineName);
    return authentication == null ? null : authentication.getIdentityId();
  }

  /**
   * Errors are JSON objects with type and message fields.
   */
  protected Response error(Response.Status status, String message) {
    return Response.status(status)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(MAPPER.createObjectNode()
            .put("type", "InvalidRequestException")
            .put("message", message)
            .toString())
        .build();
  }

}
