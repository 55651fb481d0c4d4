package org.camunda.bpm.example;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.StandaloneInMemProcessEngineConfiguration;
import org.camunda.bpm.engine.impl.el.QueryExpressionAllowList;

/**
 * Does the part of the engine's queries: evaluates each argument as a query expression against
 * the allow list, inside a command of an in-memory engine, and prints its value or why it was
 * rejected. The user comes from -Duser; -Dfunctions, -Dbeans and -Dproperties extend the list.
 */
public class QueryExpressionExample {

  public static void main(String[] args) {
    ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl)
        new StandaloneInMemProcessEngineConfiguration()
            .setJdbcUrl("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1")
            .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_CREATE_DROP);
    ProcessEngine engine = configuration.buildProcessEngine();
    try {
      engine.getIdentityService().setAuthenticatedUserId(System.getProperty("user"));
      QueryExpressionAllowList allowList = new QueryExpressionAllowList(
          QueryExpressionAllowList.parseNames(System.getProperty("functions")),
          QueryExpressionAllowList.parseNames(System.getProperty("beans")),
          QueryExpressionAllowList.parseNames(System.getProperty("properties")));

      for (String expression : args) {
        Object result;
        try {
          result = configuration.getCommandExecutorTxRequired().execute(
              commandContext -> allowList.evaluate(expression, configuration.getExpressionManager()));
        } catch (ProcessEngineException e) {
          result = e.getMessage();
        }
        System.out.println(expression + " -> " + result);
      }
    } finally {
      engine.close();
    }
  }
}
