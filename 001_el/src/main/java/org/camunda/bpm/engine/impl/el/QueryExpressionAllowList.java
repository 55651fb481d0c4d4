package org.camunda.bpm.engine.impl.el;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.camunda.bpm.engine.BadUserRequestException;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.impl.juel.AstBoolean;
import org.camunda.bpm.impl.juel.AstBracket;
import org.camunda.bpm.impl.juel.AstDot;
import org.camunda.bpm.impl.juel.AstEval;
import org.camunda.bpm.impl.juel.AstFunction;
import org.camunda.bpm.impl.juel.AstIdentifier;
import org.camunda.bpm.impl.juel.AstMethod;
import org.camunda.bpm.impl.juel.AstNull;
import org.camunda.bpm.impl.juel.AstNumber;
import org.camunda.bpm.impl.juel.AstString;
import org.camunda.bpm.impl.juel.AstText;
import org.camunda.bpm.impl.juel.AstUnary;
import org.camunda.bpm.impl.juel.Bindings;
import org.camunda.bpm.impl.juel.Builder;
import org.camunda.bpm.impl.juel.ExpressionNode;
import org.camunda.bpm.impl.juel.Node;
import org.camunda.bpm.impl.juel.Tree;
import org.camunda.bpm.impl.juel.TreeBuilderException;
import org.camunda.bpm.impl.juel.jakarta.el.ELContext;
import org.camunda.bpm.impl.juel.jakarta.el.ELException;
import org.camunda.bpm.impl.juel.jakarta.el.ELResolver;
import org.camunda.bpm.impl.juel.jakarta.el.ExpressionFactory;
import org.camunda.bpm.impl.juel.jakarta.el.FunctionMapper;
import org.joda.time.DateTime;

/**
 * Expression security for query expressions. Instead of blocking inputs on a
 * list of known-bad patterns, this validator uses an <em>allow list</em>: a
 * query expression must follow a known structure and consist only of a defined
 * list of allowed elements. Expressions that use anything else -- including
 * constructs that are not known in advance -- are rejected.
 *
 * <p>A query expression is accepted when it is plain text, or when it consists
 * of exactly one {@code ${...}} expression without any surrounding text and all
 * parts of this expression are either a literal, a call to an allowed function
 * or method, an allowed bean, or a property that is explicitly allowed. Every
 * other expression is rejected.
 *
 * <p>Accepted expression:
 *
 * <pre>{@code ${dateTime().withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).minusDays(14)}}</pre>
 *
 * <p>The lists of allowed functions, beans and properties can be extended in
 * the process engine configuration.
 */
public class QueryExpressionAllowList implements QueryExpressionValidator {

  public static final String DATE_TIME_FUNCTION = "dateTime";
  public static final String TO_DATE_METHOD = "toDate";

  /**
   * Functions that are allowed in query expressions out of the box.
   */
  public static final Set<String> DEFAULT_FUNCTIONS = unmodifiableSet(
    "currentUser", "currentUserGroups", "now",
    DATE_TIME_FUNCTION);

  /**
   * Date/time methods that may be called on a {@link DateTime} value.
   */
  public static final Set<String> DEFAULT_DATE_TIME_METHODS = unmodifiableSet(
    "plusYears", "plusMonths", "plusWeeks", "plusDays", "plusHours",
    "plusMinutes", "plusSeconds", "plusMillis",
    "minusYears", "minusMonths", "minusWeeks", "minusDays", "minusHours",
    "minusMinutes", "minusSeconds", "minusMillis",
    "withYear", "withWeekyear", "withMonthOfYear", "withWeekOfWeekyear",
    "withDayOfYear", "withDayOfMonth", "withDayOfWeek", "withHourOfDay",
    "withMinuteOfHour", "withSecondOfMinute", "withMillisOfSecond",
    "withMillisOfDay", "withMillis", "withDate", "withTime",
    "withTimeAtStartOfDay",
    TO_DATE_METHOD);

  protected final Set<String> additionalFunctions;
  protected final Set<String> beans;
  protected final Set<String> properties;

  /**
   * The kind of a validated expression value. Date/time methods may only be
   * called on date/time and custom values, not on plain values.
   */
  protected enum ValueKind {
    PLAIN, DATE_TIME, CUSTOM
  }

  /**
   * Method invocations are needed for chained calls such as 'dateTime().minusDays(14)'.
   */
  protected final Builder treeBuilder = new Builder(
    Builder.Feature.METHOD_INVOCATIONS, Builder.Feature.VARARGS);

  public QueryExpressionAllowList() {
    // With no extensions, only the default functions and date/time methods are allowed, and no
    // beans or properties.
    this(null, null, null);
  }

  /**
   * @param additionalFunctions names of additional trusted functions and
   *   methods
   * @param beans names of beans and variables a query expression may refer to
   * @param properties names of allowed bean properties
   */
  public QueryExpressionAllowList(Collection<String> additionalFunctions,
      Collection<String> beans, Collection<String> properties) {
    // Null collections become empty sets; the copies are unmodifiable, so later changes to the
    // arguments do not affect this instance.
    this.additionalFunctions =
        copyOf(additionalFunctions);
    this.beans = copyOf(beans);
    this.properties = copyOf(properties);
  }

  /**
   * Parses a comma-separated list of names into trimmed set entries.
   */
  public static Set<String> parseNames(String commaSeparatedNames) {
    if (commaSeparatedNames == null) {
      return Collections.emptySet();
    }
    // Empty segments are dropped by copyOf, e.g. ' a,,b ' gives {a, b}.
    return copyOf(Arrays.asList(commaSeparatedNames.split(",")));
  }

  public Set<String> getAdditionalFunctions() {
    return additionalFunctions;
  }

  public Set<String> getBeans() {
    return beans;
  }

  public Set<String> getProperties() {
    return properties;
  }

  @Override
  public void validate(String expression) {
    parse(expression);
  }

  /**
   * Parses the expression and checks it against the allow list.
   *
   * @return the parsed and validated expression tree
   * @throws BadUserRequestException if the expression is not allowed
   */
  protected Tree parse(String expression) {
    if (expression == null) {
      throw new BadUserRequestException("A query expression must not be null.");
    }

    Tree tree;
    try {
      tree = treeBuilder.build(expression);
    } catch (TreeBuilderException | StackOverflowError e) {
      throw rejected(expression, "it is not a valid expression");
    }

    ExpressionNode root = tree.getRoot();
    // Text without '${...}' is accepted as-is.
    if (root instanceof AstText) {
      return tree;
    }
    // Only an immediate '${...}' with a single child is accepted; deferred '#{...}' and composite
    // text mixing literals and expressions fall through to the rejection below.
    if (root instanceof AstEval && !((AstEval) root).isDeferred()
        && root.getCardinality() == 1) {
      try {
        // checkValue recurses once per nesting level, so a parseable but deeply nested expression
        // can still overflow here.
        checkValue(expression, root.getChild(0));
      } catch (StackOverflowError e) {
        throw rejected(expression, "it is nested too deeply");
      }
      return tree;
    }

    throw rejected(expression,
        "it must consist of exactly one '${...}' expression without any surrounding text");
  }

  protected ValueKind checkValue(String expression, Node node) {
    if (node instanceof AstString
        || node instanceof AstNumber
        || node instanceof AstBoolean
        || node instanceof AstNull) {
      return ValueKind.PLAIN;
    }

    if (node instanceof AstUnary) {
      // Only a negated number literal such as -5 counts as a literal; 'not', 'empty' and negation
      // of anything else are rejected.
      if (((AstUnary) node).getOperator() == AstUnary.NEG
          && node.getChild(0) instanceof AstNumber) {
        return ValueKind.PLAIN;
      }
      throw rejected(expression, "operators are not allowed");
    }

    if (node instanceof AstFunction) {
      return checkFunction(expression, (AstFunction) node);
    }

    if (node instanceof AstMethod) {
      return checkMethod(expression, (AstMethod) node);
    }

    if (node instanceof AstIdentifier) {
      String name = ((AstIdentifier) node).getName();
      if (!beans.contains(name)) {
        throw rejected(expression, "the variable or bean '" + name + "' is not allowed");
      }
      return ValueKind.CUSTOM;
    }

    if (node instanceof AstDot) {
      String name = propertyName((AstDot) node);
      if (!properties.contains(name)) {
        throw rejected(expression, "the property '" + name + "' is not allowed");
      }
      checkValue(expression, node.getChild(0));
      return ValueKind.CUSTOM;
    }

    if (node instanceof AstBracket) {
      // The index must be a number literal, so a name cannot reach a property through
      // 'base['name']' and skip the property check.
      if (!(node.getChild(1) instanceof AstNumber)) {
        throw rejected(expression, "only a number is allowed in '[...]'");
      }
      ValueKind base = checkValue(expression, node.getChild(0));
      // Indexing into a date/time value yields PLAIN, so date/time methods cannot be chained on
      // the result.
      return base == ValueKind.CUSTOM ? ValueKind.CUSTOM : ValueKind.PLAIN;
    }

    throw rejected(expression,
        "it uses a construct that is not allowed in query expressions");
  }

  protected ValueKind checkFunction(String expression, AstFunction function) {
    String name = function.getName();
    if (DEFAULT_FUNCTIONS.contains(name)) {
      if (function.getParamCount() != 0) {
        throw rejected(expression, "the function '" + name + "' does not take arguments");
      }
      // Only dateTime() yields DATE_TIME; the other defaults yield PLAIN, so 'now().plusDays(1)'
      // is rejected unless plusDays is an additional function.
      return DATE_TIME_FUNCTION.equals(name) ? ValueKind.DATE_TIME : ValueKind.PLAIN;
    }
    if (additionalFunctions.contains(name)) {
      // Child 0 of a function node holds its parameter list.
      checkArguments(expression, function.getChild(0), function.getParamCount());
      return ValueKind.CUSTOM;
    }
    throw rejected(expression, "the function '" + name + "' is not allowed");
  }

  protected ValueKind checkMethod(String expression, AstMethod method) {
    Node property = method.getChild(0);
    // Calls must use the 'base.name(...)' form; 'base['name']()' is rejected because the name is
    // not fixed at parse time.
    if (!(property instanceof AstDot)) {
      throw rejected(expression, "a method must be called by its name");
    }
    String name = propertyName((AstDot) property);

    // The base and arguments are checked before the method name, so a disallowed sub-expression is
    // reported first.
    ValueKind base = checkValue(expression, property.getChild(0));
    Node arguments = method.getChild(1);
    checkArguments(expression, arguments, arguments.getCardinality());

    // Additional functions may be called as methods on any base, plain values included.
    if (additionalFunctions.contains(name)) {
      return ValueKind.CUSTOM;
    }
    // CUSTOM bases are accepted because their type is unknown until evaluation, where
    // isMethodAllowed requires an actual DateTime.
    if (DEFAULT_DATE_TIME_METHODS.contains(name) && base != ValueKind.PLAIN) {
      // date/time methods are not allowed on plain values; toDate returns a plain value
      return TO_DATE_METHOD.equals(name) ? ValueKind.PLAIN : ValueKind.DATE_TIME;
    }
    throw rejected(expression, "the method '" + name + "' is not allowed here");
  }

  /**
   * AstDot has no getter for its name; its structure is "prefix.name", and a name holds no '.'.
   */
  protected String propertyName(AstDot dot) {
    StringBuilder structure = new StringBuilder();
    dot.appendStructure(structure, null);
    return structure.substring(structure.lastIndexOf(".") + 1);
  }

  protected void checkArguments(String expression, Node arguments, int count) {
    for (int i = 0; i < count; i++) {
      checkValue(expression, arguments.getChild(i));
    }
  }

  /**
   * Returned rather than thrown, so callers write 'throw rejected(...)' and the compiler sees the
   * branch end.
   */
  protected BadUserRequestException rejected(String expression, String reason) {
    return new BadUserRequestException("The query expression '" + expression
        + "' is not allowed: " + reason + ". Query expressions are restricted to an allow-list,"
        + " which can be extended in the process engine configuration.");
  }

  /**
   * Parses and evaluates the query expression using the expression manager.
   * Every function resolution, property access and method invocation is checked
   * against the allow list again at evaluation time.
   */
  public Object evaluate(String expression, ExpressionManager expressionManager) {
    Tree tree = parse(expression);

    if (!(expressionManager instanceof JuelExpressionManager)) {
      throw new ProcessEngineException("The query expression '" + expression
          + "' cannot be evaluated: the query expression allow-list supports "
          + JuelExpressionManager.class.getSimpleName() + " only. Configure a "
          + QueryExpressionValidator.class.getSimpleName() + " that matches the"
          + " expression manager in use.");
    }

    JuelExpressionManager juelExpressionManager = (JuelExpressionManager) expressionManager;
    // Must run before reading functionMapper, elResolver and expressionFactory below.
    juelExpressionManager.ensureInitialized();

    // These wrappers repeat the checks at evaluation time, because the parse-time value kinds
    // cannot prove the runtime types.
    FunctionMapper functionMapper = new AllowListFunctionMapper(
        juelExpressionManager.functionMapper);
    ELContext elContext = new ProcessEngineElContext(functionMapper,
        new AllowListElResolver(juelExpressionManager.elResolver));
    elContext.putContext(ExpressionFactory.class, juelExpressionManager.expressionFactory);

    try {
      // Functions are resolved through the allow-list mapper, which returns null for names that
      // are not allowed.
      Bindings bindings = tree.bind(functionMapper, null);
      return tree.getRoot().getValue(bindings, elContext, Object.class);
    } catch (ELException e) {
      throw new ProcessEngineException("Error while evaluating query expression '"
          + expression + "'. Cause: " + e.getMessage(), e);
    }
  }

  protected boolean isFunctionAllowed(String name) {
    return DEFAULT_FUNCTIONS.contains(name) || additionalFunctions.contains(name);
  }

  protected boolean isMethodAllowed(Object base, String name) {
    // Checked before the name, so even an allowed name is refused on these bases.
    if (isReflectionEntryPoint(base)) {
      return false;
    }
    return additionalFunctions.contains(name)
        || (DEFAULT_DATE_TIME_METHODS.contains(name) && base instanceof DateTime);
  }

  protected boolean isPropertyAllowed(Object base, Object property) {
    if (isReflectionEntryPoint(base)) {
      return false;
    }
    // A number property is an index; it is allowed only on lists and arrays, so maps cannot be
    // read by number key.
    if (property instanceof Number) {
      return base instanceof List || base.getClass().isArray();
    }
    // Any property that is neither a Number nor an allowed String is refused.
    return property instanceof String && properties.contains(property);
  }

  /**
   * Reflection entry points -- classes, class loaders, members, the runtime
   * and processes -- are never allowed as the base of a property access or
   * method invocation.
   */
  protected boolean isReflectionEntryPoint(Object base) {
    return base instanceof Class || base instanceof ClassLoader
        || base instanceof Member || base instanceof Runtime
        || base instanceof ProcessBuilder || base instanceof Process;
  }

  /**
   * Resolves only functions that are part of the allow list.
   */
  protected class AllowListFunctionMapper extends FunctionMapper {

    protected final FunctionMapper delegate;

    public AllowListFunctionMapper(FunctionMapper delegate) {
      this.delegate = delegate;
    }

    @Override
    public Method resolveFunction(String prefix, String localName) {
      // The allow list must hold prefixed functions with their prefix, e.g. 'fn:foo' rather than
      // 'foo'.
      String name = prefix != null && !prefix.isEmpty() ? prefix + ":" + localName : localName;
      if (!isFunctionAllowed(name)) {
        return null;
      }
      return delegate.resolveFunction(prefix, localName);
    }
  }

  /**
   * Resolves only allowed beans, properties and methods; all values are
   * read-only.
   */
  protected class AllowListElResolver extends ELResolver {

    protected final ELResolver delegate;

    public AllowListElResolver(ELResolver delegate) {
      this.delegate = delegate;
    }

    @Override
    public Object getValue(ELContext context, Object base, Object property) {
      // A null base means a top-level variable or bean lookup.
      if (base == null) {
        if (!(property instanceof String) || !beans.contains(property)) {
          throw new ELException("The variable or bean '" + property
              + "' is not allowed in query expressions");
        }
      } else if (!isPropertyAllowed(base, property)) {
        throw new ELException("The property '" + property + "' of "
            + base.getClass().getName() + " is not allowed in query expressions");
      }
      return delegate.getValue(context, base, property);
    }

    @Override
    public Object invoke(ELContext context, Object base, Object method,
        Class<?>[] paramTypes, Object[] params) {
      // A null base or non-String method name is always refused.
      if (base != null && method instanceof String
          && isMethodAllowed(base, (String) method)) {
        return delegate.invoke(context, base, method, paramTypes, params);
      }
      throw new ELException("The method '" + method + "' of "
          + (base == null ? null : base.getClass().getName())
          + " is not allowed in query expressions");
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
      throw new ELException("Query expressions cannot assign values");
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
      // Always read-only, so no expression can assign a value through this resolver.
      return true;
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
      // No type information is exposed for any property.
      return null;
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
      return null;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
      return null;
    }
  }

  protected static Set<String> unmodifiableSet(String... names) {
    // LinkedHashSet keeps the declared order when the set is iterated.
    return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(names)));
  }

  protected static Set<String> copyOf(Collection<String> names) {
    Set<String> copy = new LinkedHashSet<>();
    if (names != null) {
      for (String name : names) {
        // Null and blank entries are skipped and the rest trimmed, so ' x ' matches the name 'x'.
        if (name != null && !name.trim().isEmpty()) {
          copy.add(name.trim());
        }
      }
    }
    return Collections.unmodifiableSet(copy);
  }
}
