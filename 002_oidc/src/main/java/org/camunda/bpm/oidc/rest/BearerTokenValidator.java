package org.camunda.bpm.oidc.rest;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import org.camunda.bpm.oidc.OidcSettings;

/**
 * Validates signed JWTs against the issuer's keys: signature, issuer, expiry and not-before, and
 * the audience when one is set.
 */
public class BearerTokenValidator {

  protected final ConfigurableJWTProcessor<SecurityContext> processor;

  /**
   * @param audience the required audience, or null to accept any
   */
  public BearerTokenValidator(String issuer, String jwksUri, String audience) {
    // without an issuer, tokens of any issuer would pass
    if (issuer == null || jwksUri == null) {
      throw new IllegalArgumentException("The OIDC settings issuer and jwks-uri must be set");
    }
    processor = new DefaultJWTProcessor<>();
    try {
      processor.setJWSKeySelector(new JWSVerificationKeySelector<>(
          new HashSet<>(JWSAlgorithm.Family.SIGNATURE),
          JWKSourceBuilder.create(new URL(jwksUri)).build()));
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("The OIDC setting jwks-uri is not a URL: " + jwksUri, e);
    }
    processor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(
        audience == null ? null : Collections.singleton(audience),
        new JWTClaimsSet.Builder().issuer(issuer).build(),
        Collections.singleton("exp"), null));
  }

  public static BearerTokenValidator of(OidcSettings settings) {
    return new BearerTokenValidator(settings.get("issuer", null), settings.get("jwks-uri", null),
        settings.get("rest.audience", null));
  }

  /**
   * @return the token's claims, or null for any token that fails validation
   */
  public Map<String, Object> validate(String token) {
    try {
      return processor.process(token, null).getClaims();
    } catch (ParseException | BadJOSEException | JOSEException e) {
      return null;
    }
  }
}
