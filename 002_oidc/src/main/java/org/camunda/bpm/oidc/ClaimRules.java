package org.camunda.bpm.oidc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Which token claims hold the groups and tenants, and how they are read.
 */
public class ClaimRules {

  protected final String groupsClaim;
  protected final String restGroupsClaim;
  protected final String tenantsClaim;

  public ClaimRules(String groupsClaim, String restGroupsClaim, String tenantsClaim) {
    this.groupsClaim = groupsClaim;
    this.restGroupsClaim = restGroupsClaim;
    this.tenantsClaim = tenantsClaim;
  }

  /**
   * The REST API's groups claim falls back to the login's.
   */
  public String getRestGroupsClaim() {
    return restGroupsClaim != null ? restGroupsClaim : groupsClaim;
  }

  /**
   * Groups come from the token only when a claim name is set; otherwise from the engine.
   */
  public boolean mapsGroups(String claim) {
    return claim != null && !claim.isEmpty();
  }

  public List<String> groups(Map<String, Object> claims, String claim) {
    return list(claims.get(claim));
  }

  public boolean mapsTenants() {
    return tenantsClaim != null && !tenantsClaim.isEmpty();
  }

  public List<String> tenants(Map<String, Object> claims) {
    return list(claims.get(tenantsClaim));
  }

  /**
   * The claim as a string, null when it is missing.
   */
  public static String string(Map<String, Object> claims, String name) {
    Object value = claims.get(name);
    return value == null ? null : value.toString();
  }

  /**
   * A JSON array of strings or a single string, as a list; a missing claim is an empty list.
   */
  protected static List<String> list(Object value) {
    if (value == null) {
      return Collections.emptyList();
    }
    if (!(value instanceof Collection)) {
      return Collections.singletonList(value.toString());
    }
    List<String> result = new ArrayList<>();
    for (Object entry : (Collection<?>) value) {
      if (entry != null) {
        result.add(entry.toString());
      }
    }
    return result;
  }
}
