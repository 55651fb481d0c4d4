/*
 * Tests the query expression allow list against one in-memory engine whose bean map holds a Period
 * bean. The tests call validate on accepted expressions and on one expression for each rejection
 * reason, and check each reason in the BadUserRequestException message. They run evaluate as an
 * engine command, so results come from the engine's expression manager. The extended list adds a
 * method, a bean and some properties, and shows that names passing validation can still fail once
 * evaluated against their actual run-time types.
 */
package org.camunda.bpm.engine.impl.el;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.camunda.bpm.engine.BadUserRequestException;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.StandaloneInMemProcessEngineConfiguration;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryExpressionAllowListTest {

  /**
   * All tests share these: startEngine builds them once and closeEngine closes them, so every test
   * evaluates against the same engine and bean map.
   */
  static ProcessEngine engine;
  static ProcessEngineConfigurationImpl configuration;

  /** A bean for expressions; its type property exposes a Class. */
  public static class Period {
    public int getDays() {
      return 14;
    }

    public Class<?> getType() {
      return Period.class;
    }
  }

  @BeforeAll
  static void startEngine() {
    Map<Object, Object> beans = new HashMap<>();
    // The expressions below resolve the bean by the name 'period', and an allow list must list
    // that name before it passes.
    beans.put("period", new Period());
    // An in-memory H2 database that DB_CLOSE_DELAY=-1 keeps open for the engine's life, with the
    // schema created on build, dropped on close, and no job executor running.
    configuration = (ProcessEngineConfigurationImpl) new StandaloneInMemProcessEngineConfiguration()
        .setJdbcUrl("jdbc:h2:mem:el;DB_CLOSE_DELAY=-1")
        .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_CREATE_DROP)
        .setJobExecutorActivate(false);
    configuration.setBeans(beans);
    engine = configuration.buildProcessEngine();
  }

  @AfterAll
  static void closeEngine() {
    engine.close();
  }

  /**
   * The three lists hold extra method names, bean names and property names, in that order. '
   * period,,' still admits the bean: the rejection test fails '${period.secret}' on the property,
   * not the bean.
   */
  QueryExpressionAllowList extended = new QueryExpressionAllowList(
      QueryExpressionAllowList.parseNames("getName"),
      QueryExpressionAllowList.parseNames(" period,,"),
      QueryExpressionAllowList.parseNames("days, type,name"));

  /**
   * Runs the evaluation as a command through the transaction-required executor, so it happens
   * inside a command context of the shared engine.
   */
  Object evaluate(QueryExpressionAllowList allowList, String expression) {
    return configuration.getCommandExecutorTxRequired().execute(
        commandContext -> allowList.evaluate(expression, configuration.getExpressionManager()));
  }

  /**
   * Passes only if validate throws BadUserRequestException with a message containing the reason;
   * the actual message becomes the failure text.
   */
  void assertRejected(QueryExpressionAllowList allowList, String expression, String reason) {
    BadUserRequestException e = assertThrows(BadUserRequestException.class,
        () -> allowList.validate(expression));
    assertTrue(e.getMessage().contains(reason), e.getMessage());
  }

  @Test
  void validateAcceptsTextAndOneExpressionOfAllowedParts() {
    QueryExpressionAllowList allowList = new QueryExpressionAllowList();
    allowList.validate("plain text");
    allowList.validate("${dateTime().withHourOfDay(0).minusDays(-14).toDate()}");
    allowList.validate("${currentUserGroups()}");
    allowList.validate("${-5}");
    allowList.validate("${dateTime()[0]}");
  }

  @Test
  void validateRejectsEachRuleWithItsReason() {
    QueryExpressionAllowList allowList = new QueryExpressionAllowList();
    // Text around the expression and the '#{...}' form both break the one-expression rule. A minus
    // sign passes only before a number literal, and an index passes only as a number, whether read
    // or called.
    String single = "exactly one '${...}' expression";
    assertRejected(allowList, "user ${currentUser()}", single);
    assertRejected(allowList, "#{currentUser()}", single);
    assertRejected(allowList, "${1 + 2}", "it uses a construct");
    assertRejected(allowList, "${!true}", "operators are not allowed");
    assertRejected(allowList, "${-period}", "operators are not allowed");
    assertRejected(allowList, "${exec()}", "the function 'exec' is not allowed");
    assertRejected(allowList, "${dateTime(1)}", "does not take arguments");
    assertRejected(allowList, "${now().plusDays(1)}", "the method 'plusDays' is not allowed here");
    assertRejected(allowList, "${dateTime()['x']}", "only a number is allowed");
    assertRejected(allowList, "${dateTime()['minusDays'](1)}", "called by its name");
    assertRejected(allowList, "${period}", "the variable or bean 'period' is not allowed");
    assertRejected(extended, "${period.secret}", "the property 'secret' is not allowed");
    assertRejected(allowList, "${dateTime(}", "not a valid expression");
    assertThrows(BadUserRequestException.class, () -> allowList.validate(null));
  }

  @Test
  void evaluateDocumentedExpressionAndCurrentUser() {
    QueryExpressionAllowList allowList = new QueryExpressionAllowList();
    Object value = evaluate(allowList, "${dateTime().withHourOfDay(0).withMinuteOfHour(0)"
        + ".withSecondOfMinute(0).withMillisOfSecond(0).minusDays(14)}");
    // The expression zeroes hour, minute, second and millisecond and then subtracts 14 days, the
    // same instant as the start of today minus 14 days.
    assertEquals(DateTime.now().withTimeAtStartOfDay().minusDays(14), value);

    // The finally block clears the user so it cannot leak into later tests on the shared engine.
    engine.getIdentityService().setAuthenticatedUserId("demo");
    try {
      assertEquals("demo", evaluate(allowList, "${currentUser()}"));
    } finally {
      engine.getIdentityService().clearAuthentication();
    }
  }

  @Test
  void evaluateListedBeanAndPropertyAndRefusesAtRunTime() {
    // getDays returns an int, so comparing longValue keeps the assertion independent of the
    // numeric type the evaluation yields.
    assertEquals(14L, ((Number) evaluate(extended, "${period.days}")).longValue());

    // the parse-time kinds allow these; only the run-time types refuse them
    assertThrows(ProcessEngineException.class, () -> evaluate(extended, "${period.minusDays(1)}"));
    assertThrows(ProcessEngineException.class, () -> evaluate(extended, "${period.type.name}"));
    assertThrows(ProcessEngineException.class, () -> evaluate(extended, "${period.type.getName()}"));
    // The default lists do not admit the bean at all, so this fails with a
    // BadUserRequestException, not a run-time engine error.
    assertThrows(BadUserRequestException.class,
        () -> evaluate(new QueryExpressionAllowList(), "${period.days}"));
  }

  @Test
  void evaluateRequiresJuelExpressionManager() {
    // A proxy ExpressionManager whose every method returns null; evaluate refuses it with a
    // ProcessEngineException.
    ExpressionManager other = (ExpressionManager) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {ExpressionManager.class}, (p, m, a) -> null);
    assertThrows(ProcessEngineException.class,
        () -> new QueryExpressionAllowList().evaluate("${now()}", other));
  }

  @Test
  void extendedListsLetAdditionalNamesThrough() {
    // Surrounding spaces and empty entries are dropped, so both strings parse to the same names.
    assertEquals(QueryExpressionAllowList.parseNames("a,b"), QueryExpressionAllowList.parseNames(" a,,b "));
    QueryExpressionAllowList allowList = new QueryExpressionAllowList(
        QueryExpressionAllowList.parseNames("plusDays"), QueryExpressionAllowList.parseNames("period"),
        QueryExpressionAllowList.parseNames("days"));
    allowList.validate("${now().plusDays(1)}");
    allowList.validate("${period.days}");
  }
}
