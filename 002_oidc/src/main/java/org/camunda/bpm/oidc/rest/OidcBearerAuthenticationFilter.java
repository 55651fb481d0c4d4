package org.camunda.bpm.oidc.rest;

import jakarta.servlet.FilterConfig;

import org.camunda.bpm.engine.rest.security.auth.ProcessEngineAuthenticationFilter;
import org.camunda.bpm.oidc.OidcSettings;

/**
 * The REST API's authentication filter with the OIDC Bearer provider, which the parent cannot
 * create, since it needs the settings of the init-param config-file.
 */
public class OidcBearerAuthenticationFilter extends ProcessEngineAuthenticationFilter {

  @Override
  public void init(FilterConfig filterConfig) {
    authenticationProvider = new OidcBearerAuthenticationProvider(
        OidcSettings.load(filterConfig.getInitParameter("config-file")));
    servletPathPrefix = filterConfig.getInitParameter(SERVLET_PATH_PREFIX);
  }
}
