/*
 * Decides whether the one-time creation of an initial administrator may proceed:
 * getUnavailabilityReason returns the first reason that blocks it, or null when none applies, and
 * isAvailable only tests for that null. The checks run in a fixed order: a read-only identity
 * service, then admin users or groups in the engine configuration, then members of the
 * camunda-admin group, then global authorizations on the AUTHORIZATION resource. Disabled
 * authorization and global create or update grants block setup only once some user exists.
 */
package org.camunda.bpm.webapp.impl.security;

import java.util.List;

import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.authorization.Authorization;
import org.camunda.bpm.engine.authorization.Groups;
import org.camunda.bpm.engine.authorization.Permissions;
import org.camunda.bpm.engine.authorization.Resources;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class InitialAdminSetup {

  public static boolean isAvailable(ProcessEngine processEngine) {
    return getUnavailabilityReason(processEngine) == null;
  }

  public static String getUnavailabilityReason(ProcessEngine processEngine) {
    IdentityService identityService = processEngine.getIdentityService();

    if (identityService.isReadOnly()) {
      return "the identity service is read-only, users are managed externally";
    }

    ProcessEngineConfiguration configuration = processEngine.getProcessEngineConfiguration();
    if (configuration instanceof ProcessEngineConfigurationImpl) {

      ProcessEngineConfigurationImpl configurationImpl = (ProcessEngineConfigurationImpl) configuration;
      // Passing null as the allowed id means any non-blank configured admin user blocks setup,
      // while for groups only camunda-admin is tolerated.
      if (containsPrincipalOtherThan(configurationImpl.getAdminUsers(), null)) {
        return "an administrator user is defined in the process engine configuration";
      }
      if (containsPrincipalOtherThan(configurationImpl.getAdminGroups(), Groups.CAMUNDA_ADMIN)) {
        return "an administrator group is defined in the process engine configuration";
      }
    }

    if (identityService.createUserQuery().memberOfGroup(Groups.CAMUNDA_ADMIN).count() > 0) {
      return "the group 'camunda-admin' has members";
    }

    // with authorization disabled, every existing user is unrestricted; a global grant
    // to create or change authorizations has the same effect
    boolean everybodyPermitted = !configuration.isAuthorizationEnabled();
    String everybodyPermittedReason = "authorization is disabled and users exist";

    // Only authorizations whose resource id is ANY are read, so grants on a single authorization
    // record never block setup.
    List<Authorization> globalAuthorizations = processEngine.getAuthorizationService().createAuthorizationQuery()
      .resourceType(Resources.AUTHORIZATION)
      .resourceId(Authorization.ANY)
      .list();

    for (Authorization authorization : globalAuthorizations) {
      if(!permitsAuthorizationManagement(authorization)) {
        continue;
      }

      // A global grant reaches every user, so it does not return at once; it only matters if users
      // exist. If authorization is already disabled, the first reason is kept.
      if(authorization.getAuthorizationType() == Authorization.AUTH_TYPE_GLOBAL) {
        if(!everybodyPermitted) {
          everybodyPermitted = true;
          everybodyPermittedReason = "everybody is permitted to create or change authorizations and users exist";
        }
        continue;
      }

      // A grant to one named user blocks setup regardless of how many users exist.
      if(authorization.getUserId() != null) {
        return "a user is permitted to create or change authorizations";
      }

      // Grants to camunda-admin are tolerated because that group was already found to have no
      // members.
      if(authorization.getGroupId() != null && !Groups.CAMUNDA_ADMIN.equals(authorization.getGroupId())) {
        return "a group other than 'camunda-admin' is permitted to create or change authorizations";
      }
    }

    // Example: authorization disabled and zero users returns null, so setup stays available.
    if (everybodyPermitted && identityService.createUserQuery().count() > 0) {
      return everybodyPermittedReason;
    }

    return null;
  }

  protected static boolean permitsAuthorizationManagement(Authorization authorization) {
    int authorizationType = authorization.getAuthorizationType();
    // Revoke authorizations are excluded even though they may list CREATE or UPDATE.
    if (authorizationType != Authorization.AUTH_TYPE_GLOBAL && authorizationType != Authorization.AUTH_TYPE_GRANT) {
      return false;
    }
    return authorization.isPermissionGranted(Permissions.CREATE) || authorization.isPermissionGranted(Permissions.UPDATE);
  }

  protected static boolean containsPrincipalOtherThan(List<String> principalIds, String allowedId) {
    if (principalIds == null) {
      return false;
    }
    for (String principalId : principalIds) {
      // Null, blank and whitespace-only ids are ignored, so [" ", "camunda-admin"] with allowed id
      // camunda-admin gives false.
      if (principalId != null && !principalId.trim().isEmpty() && !principalId.equals(allowedId)) {
        return true;
      }
    }
    return false;
  }
}
