/*
 * Checks the rules by which InitialAdminSetup decides whether the first administrator may still be
 * created. getUnavailabilityReason returns null while setup is allowed; otherwise it returns a
 * sentence naming the blocking condition. One in-memory H2 engine is built for the class, and its
 * configuration, users, groups and authorizations are shared by all tests. reset runs after each
 * test and restores authorization off, no admin users and only camunda-admin as admin group, then
 * deletes all rows. Tests change the configuration at runtime, and the next call already sees the
 * change.
 */
package org.camunda.bpm.webapp.impl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.camunda.bpm.engine.AuthorizationService;
import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.authorization.Authorization;
import org.camunda.bpm.engine.authorization.Groups;
import org.camunda.bpm.engine.authorization.Permissions;
import org.camunda.bpm.engine.authorization.Resources;
import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.StandaloneInMemProcessEngineConfiguration;
import org.camunda.bpm.engine.impl.identity.db.DbReadOnlyIdentityServiceProvider;
import org.camunda.bpm.engine.impl.persistence.GenericManagerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InitialAdminSetupTest {

  static ProcessEngine engine;
  static ProcessEngineConfigurationImpl configuration;
  static IdentityService identityService;
  static AuthorizationService authorizationService;

  /**
   * Each name gets its own H2 in-memory database. DB_CLOSE_DELAY=-1 keeps it alive between
   * connections, create-drop builds the schema on start and drops it on close, and the job
   * executor stays off so no background threads run.
   */
  static ProcessEngineConfigurationImpl inMemory(String name) {
    return (ProcessEngineConfigurationImpl) new StandaloneInMemProcessEngineConfiguration()
        .setProcessEngineName(name)
        .setJdbcUrl("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1")
        .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_CREATE_DROP)
        .setJobExecutorActivate(false);
  }

  @BeforeAll
  static void startEngine() {
    configuration = inMemory("setup");
    engine = configuration.buildProcessEngine();
    identityService = engine.getIdentityService();
    authorizationService = engine.getAuthorizationService();
  }

  @AfterAll
  static void closeEngine() {
    engine.close();
  }

  @AfterEach
  void reset() {
    configuration.setAuthorizationEnabled(false);
    // Fresh mutable lists are needed because a test adds to and removes from getAdminGroups in
    // place.
    configuration.setAdminUsers(new ArrayList<>());
    configuration.setAdminGroups(new ArrayList<>(List.of(Groups.CAMUNDA_ADMIN)));
    // Deletes every authorization, user and group, so rows left by one test cannot block setup in
    // the next.
    authorizationService.createAuthorizationQuery().list()
        .forEach(a -> authorizationService.deleteAuthorization(a.getId()));
    identityService.createUserQuery().list().forEach(u -> identityService.deleteUser(u.getId()));
    identityService.createGroupQuery().list().forEach(g -> identityService.deleteGroup(g.getId()));
  }

  void createUser(String id) {
    User user = identityService.newUser(id);
    identityService.saveUser(user);
  }

  void createGroup(String id) {
    Group group = identityService.newGroup(id);
    identityService.saveGroup(group);
  }

  /**
   * Grants CREATE on any authorization. A global authorization carries no user or group, so the
   * ids are set only for grant and revoke.
   */
  Authorization authorize(int type, String userId, String groupId) {
    Authorization authorization = authorizationService.createNewAuthorization(type);
    authorization.setResource(Resources.AUTHORIZATION);
    authorization.setResourceId(Authorization.ANY);
    if (type != Authorization.AUTH_TYPE_GLOBAL) {
      authorization.setUserId(userId);
      authorization.setGroupId(groupId);
    }
    authorization.addPermission(Permissions.CREATE);
    return authorizationService.saveAuthorization(authorization);
  }

  @Test
  void availableForEngineWithoutUsers() {
    // An engine with no users and authorization off is available: the reason is null.
    assertNull(InitialAdminSetup.getUnavailabilityReason(engine));
    assertTrue(InitialAdminSetup.isAvailable(engine));
  }

  @Test
  void readOnlyIdentityService() {
    // A separate engine uses the read-only database identity provider. It is closed in finally so
    // its database is dropped even when the assertion fails.
    ProcessEngineConfigurationImpl readOnly = inMemory("setup-read-only");
    readOnly.setIdentityProviderSessionFactory(
        new GenericManagerFactory(DbReadOnlyIdentityServiceProvider.class));
    ProcessEngine readOnlyEngine = readOnly.buildProcessEngine();
    try {
      assertEquals("the identity service is read-only, users are managed externally",
          InitialAdminSetup.getUnavailabilityReason(readOnlyEngine));
    } finally {
      readOnlyEngine.close();
    }
  }

  @Test
  void administratorsInConfigurationOrCamundaAdminMembers() {
    // A list holding a blank entry and "admin" counts as an administrator user being defined.
    configuration.setAdminUsers(List.of(" ", "admin"));
    assertEquals("an administrator user is defined in the process engine configuration",
        InitialAdminSetup.getUnavailabilityReason(engine));
    configuration.setAdminUsers(new ArrayList<>());

    // An extra group beside camunda-admin counts. camunda-admin alone, as reset leaves it, does
    // not, since the other tests get null.
    configuration.getAdminGroups().add("admins");
    assertEquals("an administrator group is defined in the process engine configuration",
        InitialAdminSetup.getUnavailabilityReason(engine));
    configuration.getAdminGroups().remove("admins");

    configuration.setAuthorizationEnabled(true);
    // An empty camunda-admin group does not block setup; it blocks only once it has a member.
    createGroup(Groups.CAMUNDA_ADMIN);
    assertNull(InitialAdminSetup.getUnavailabilityReason(engine));
    createUser("demo");
    identityService.createMembership("demo", Groups.CAMUNDA_ADMIN);
    assertEquals("the group 'camunda-admin' has members",
        InitialAdminSetup.getUnavailabilityReason(engine));
  }

  @Test
  void globalGrantCountsOnlyOnceUsersExist() {
    configuration.setAuthorizationEnabled(true);
    // A global CREATE grant is harmless while there are no users, but blocks as soon as one user
    // exists.
    authorize(Authorization.AUTH_TYPE_GLOBAL, null, null);
    assertNull(InitialAdminSetup.getUnavailabilityReason(engine));

    createUser("demo");
    assertEquals("everybody is permitted to create or change authorizations and users exist",
        InitialAdminSetup.getUnavailabilityReason(engine));
  }

  @Test
  void grantsToUsersAndGroups() {
    configuration.setAuthorizationEnabled(true);
    createUser("demo");
    // A revoke for a user and a grant to camunda-admin do not block. A grant to another group or
    // to a user does.
    authorize(Authorization.AUTH_TYPE_REVOKE, "demo", null);
    authorize(Authorization.AUTH_TYPE_GRANT, null, Groups.CAMUNDA_ADMIN);
    assertNull(InitialAdminSetup.getUnavailabilityReason(engine));

    Authorization toGroup = authorize(Authorization.AUTH_TYPE_GRANT, null, "others");
    assertEquals("a group other than 'camunda-admin' is permitted to create or change authorizations",
        InitialAdminSetup.getUnavailabilityReason(engine));
    // Removed so the next assertion sees only the user grant.
    authorizationService.deleteAuthorization(toGroup.getId());

    authorize(Authorization.AUTH_TYPE_GRANT, "demo", null);
    assertEquals("a user is permitted to create or change authorizations",
        InitialAdminSetup.getUnavailabilityReason(engine));
  }

  @Test
  void authorizationDisabledWhileUsersExist() {
    // Authorization off with no users still allows setup; adding a single user blocks it.
    assertNull(InitialAdminSetup.getUnavailabilityReason(engine));
    createUser("demo");
    assertEquals("authorization is disabled and users exist",
        InitialAdminSetup.getUnavailabilityReason(engine));
  }
}
