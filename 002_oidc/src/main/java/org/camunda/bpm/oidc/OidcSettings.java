package org.camunda.bpm.oidc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The OIDC settings of the REST API and the webapp, read from one properties file.
 */
public class OidcSettings {

  protected final Properties properties;

  public OidcSettings(Properties properties) {
    this.properties = properties;
  }

  /**
   * Reads the settings from the properties file at the given path.
   */
  public static OidcSettings load(String configFile) {
    if (configFile == null) {
      throw new IllegalArgumentException("No OIDC config-file is set");
    }
    Properties properties = new Properties();
    try (InputStream in = Files.newInputStream(Paths.get(configFile))) {
      properties.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read the OIDC settings " + configFile, e);
    }
    return new OidcSettings(properties);
  }

  public String get(String key, String defaultValue) {
    String value = properties.getProperty(key);
    // a blank value counts as unset, so 'rest.audience=' leaves the audience unchecked
    return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = get(key, null);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public long getLong(String key, long defaultValue) {
    String value = get(key, null);
    return value == null ? defaultValue : Long.parseLong(value);
  }

  public boolean isLoginEnabled() {
    return getBoolean("login.enabled", false);
  }

  public ClaimRules claimRules() {
    return new ClaimRules(get("groups-claim", null), get("rest.groups-claim", null),
        get("tenants-claim", null));
  }
}
