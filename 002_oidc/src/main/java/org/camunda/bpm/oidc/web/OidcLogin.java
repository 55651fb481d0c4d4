package org.camunda.bpm.oidc.web;

import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user that signed in through the identity provider, kept in the session.
 */
public class OidcLogin implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String SESSION_ATTRIBUTE = OidcLogin.class.getName();

  protected final String userId;
  // null when the login does not map them, so the engine's are used
  protected final List<String> groups;
  protected final List<String> tenants;
  // engine name to the time its webapp authentication was built
  protected final Map<String, Long> builtAt = new HashMap<>();

  public OidcLogin(String userId, List<String> groups, List<String> tenants) {
    this.userId = userId;
    this.groups = groups;
    this.tenants = tenants;
  }

  /**
   * @return the login stored in the session, or null for a null session or none stored
   */
  public static OidcLogin of(HttpSession session) {
    return session == null ? null : (OidcLogin) session.getAttribute(SESSION_ATTRIBUTE);
  }

  public String getUserId() {
    return userId;
  }

  public List<String> getGroups() {
    return groups;
  }

  public List<String> getTenants() {
    return tenants;
  }

  public Map<String, Long> getBuiltAt() {
    return builtAt;
  }
}
