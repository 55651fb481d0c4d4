package org.camunda.bpm.engine.impl.el;

/**
 * Validates expressions that are used in queries (see
 * {@link QueryExpressionAllowList}).
 */
public interface QueryExpressionValidator {

  /**
   * Validates the given query expression.
   *
   * @throws org.camunda.bpm.engine.BadUserRequestException if the expression
   *   is not allowed and must be rejected
   */
  void validate(String expression);
}
