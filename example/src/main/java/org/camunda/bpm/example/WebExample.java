/*
 * Assembles an embedded Tomcat around one in-memory engine. The engine is registered with the
 * runtime container, then a single root context gets the OIDC login servlet, three filters and two
 * Jersey applications. Requests under /api and /app pass the OIDC session filter and then the
 * webapp AuthenticationFilter, and /api/admin requests go on to the admin application.
 * /engine-rest requests pass the bearer-token filter before reaching the REST resources. Filters
 * matching the same pattern run in the order their maps were added. The settings file path reaches
 * the login servlet and both OIDC filters as their config-file init parameter.
 */
package org.camunda.bpm.example;

import jakarta.servlet.Filter;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.camunda.bpm.admin.impl.web.SetupResource;
import org.camunda.bpm.cockpit.Cockpit;
import org.camunda.bpm.cockpit.impl.DefaultCockpitRuntimeDelegate;
import org.camunda.bpm.container.RuntimeContainerDelegate;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.impl.cfg.StandaloneInMemProcessEngineConfiguration;
import org.camunda.bpm.engine.rest.impl.CamundaRestResources;
import org.camunda.bpm.oidc.rest.OidcBearerAuthenticationFilter;
import org.camunda.bpm.oidc.web.OidcAuthenticationFilter;
import org.camunda.bpm.oidc.web.OidcLoginServlet;
import org.camunda.bpm.webapp.impl.security.InitialAdminSetup;
import org.camunda.bpm.webapp.impl.security.auth.AuthenticationFilter;
import org.camunda.bpm.webapp.impl.security.auth.UserAuthenticationResource;
import org.camunda.bpm.webapp.impl.security.auth.UserPreferencesResource;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Does the servlet container's part for the REST and webapp jobs: serves the in-memory engine
 * 'default' (authorization enabled) on localhost with the OIDC login, the webapp's admin API
 * and the REST API. Arguments: the OIDC settings file and the port (default 8080).
 */
public class WebExample {

  public static void main(String[] args) throws Exception {
    // Blocks the main thread until the server shuts down. The port comes from the second argument,
    // or 8080 when it is absent.
    start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8080).getServer().await();
  }

  public static Tomcat start(String settingsFile, int port) throws Exception {
    ProcessEngine engine = new StandaloneInMemProcessEngineConfiguration()
        .setJdbcUrl("jdbc:h2:mem:web;DB_CLOSE_DELAY=-1")
        .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_CREATE_DROP)
        .setAuthorizationEnabled(true)
        .buildProcessEngine();
    // Registered before Tomcat starts, so the engine is known under its name default before any
    // request arrives.
    RuntimeContainerDelegate.INSTANCE.get().registerProcessEngine(engine);
    // the webapp's AuthenticationFilter finds the engines through it, as the webapp bootstrap sets it
    Cockpit.setCockpitRuntimeDelegate(new DefaultCockpitRuntimeDelegate());

    Tomcat tomcat = new Tomcat();
    // A temporary base directory holds Tomcat's work files.
    tomcat.setBaseDir(Files.createTempDirectory("web-example").toString());
    tomcat.setHostname("localhost");
    tomcat.setPort(port);
    // Binds the connector to the loopback address only, so no other host can reach the server.
    tomcat.getConnector().setProperty("address", "localhost");
    // Root context with the current directory as docBase; no static files are served from it.
    Context context = tomcat.addContext("", new File(".").getAbsolutePath());
    // the libraries find their services through the loader of this class, also under exec:java
    context.setParentClassLoader(WebExample.class.getClassLoader());

    Tomcat.addServlet(context, "login", new OidcLoginServlet())
        .addInitParameter("config-file", settingsFile);
    context.addServletMappingDecoded("/oidc/login", "login");

    addFilter(context, new OidcAuthenticationFilter(), settingsFile, "/api/*", "/app/*");
    addFilter(context, new AuthenticationFilter(), null, "/api/*", "/app/*");
    // The admin application joins user authentication, preferences and the guarded setup resource,
    // and reuses the REST API's configuration classes.
    ResourceConfig admin = new ResourceConfig(UserAuthenticationResource.class,
        UserPreferencesResource.class, InitialAdminSetupResource.class)
        .registerClasses(CamundaRestResources.getConfigurationClasses());
    Tomcat.addServlet(context, "admin", new ServletContainer(admin));
    context.addServletMappingDecoded("/api/admin/*", "admin");

    addFilter(context, new OidcBearerAuthenticationFilter(), settingsFile, "/engine-rest/*");
    ResourceConfig rest = new ResourceConfig(CamundaRestResources.getResourceClasses())
        .registerClasses(CamundaRestResources.getConfigurationClasses());
    Tomcat.addServlet(context, "rest", new ServletContainer(rest));
    context.addServletMappingDecoded("/engine-rest/*", "rest");

    // Started only after every servlet and filter is in place. The running server is returned so
    // callers can stop it.
    tomcat.start();
    return tomcat;
  }

  /**
   * The filter is named by its simple class name. Names must be unique in a context, so each
   * filter class can be added once.
   */
  protected static void addFilter(Context context, Filter filter, String settingsFile, String... urlPatterns) {
    FilterDef definition = new FilterDef();
    definition.setFilterName(filter.getClass().getSimpleName());
    definition.setFilter(filter);
    // A null settings file adds no init parameter, as happens for AuthenticationFilter.
    if (settingsFile != null) {
      definition.addInitParameter("config-file", settingsFile);
    }
    context.addFilterDef(definition);
    FilterMap mapping = new FilterMap();
    mapping.setFilterName(definition.getFilterName());
    for (String urlPattern : urlPatterns) {
      mapping.addURLPattern(urlPattern);
    }
    context.addFilterMap(mapping);
  }

  /**
   * The admin app's setup call, available only while InitialAdminSetup says so.
   */
  public static class InitialAdminSetupResource extends SetupResource {

    /**
     * Replaces the setup resource's availability check. A non-null reason stops the call with 403
     * and the reason as plain text; null lets the setup go on. For example, once the first admin
     * exists, the body reads "the group 'camunda-admin' has members".
     */
    @Override
    protected void ensureSetupAvailable(ProcessEngine processEngine) {
      String reason = InitialAdminSetup.getUnavailabilityReason(processEngine);
      if (reason != null) {
        throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
            .type(MediaType.TEXT_PLAIN_TYPE).entity(reason).build());
      }
    }
  }
}
