package oracle.dbtools.common.pools;

import java.util.Collections;
import java.util.Set;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.util.Arrays;

public enum SchemaType implements MaybeInjectable {
  APEX, ORDS, ORDS_AND_APEX, UNKNOWN;

  private static final Set<DependencyConstraints> APEX_SCHEMA = Arrays
      .asSet(new DependencyConstraints[] { NamedConnections.NAMED_APEX_SCHEMA });

  private static final Set<DependencyConstraints> DO_NOT_INJECT        = Collections.emptySet();

  private static final Set<DependencyConstraints> ORDS_AND_APEX_SCHEMA = Arrays
      .asSet(new DependencyConstraints[] { DependencyConstraints.NO_CONSTRAINTS, NamedConnections.NAMED_APEX_SCHEMA, NamedConnections.NAMED_ORDS_ENABLED });

  private static final Set<DependencyConstraints> ORDS_ENABLED         = Arrays
      .asSet(new DependencyConstraints[] { DependencyConstraints.NO_CONSTRAINTS, NamedConnections.NAMED_ORDS_ENABLED });

  /** Returns true if this type has its own crypto keys, false otherwise. */
  public boolean hasOwnCryptoKeys() {
    return this == ORDS || this == ORDS_AND_APEX;
  }

  /** Returns true if this type has PLSQL Gateway tables, false otherwise. */
  public boolean hasPLSQLGateway() {
    return this == APEX || this == ORDS_AND_APEX;
  }

  /** Returns true if this type has an APEX tenant identifier, false otherwise. */
  public boolean hasTenantIdentifier() {
    return this == APEX || this == ORDS_AND_APEX;
  }

  /** {@inheritDoc} */
  @Override
  public Set<DependencyConstraints> injectionConstraints() {
    // ORDS_AND_APEX offers the union of the ORDS and APEX qualifiers plus unqualified injection;
    // APEX alone is never injected unqualified.
    switch (this) {
      case ORDS_AND_APEX:
        return ORDS_AND_APEX_SCHEMA;
      case ORDS:
        return ORDS_ENABLED;
      case APEX:
        return APEX_SCHEMA;
      default:
        return DO_NOT_INJECT;
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean injectsConnection() {
    return this != UNKNOWN;
  }

  /** Returns true if this type represents an ORDS enabled schema, false otherwise. */
  public boolean isOrdsEnabled() {
    return this == ORDS || this == ORDS_AND_APEX;
  }

  /** Returns true if this type requires crypto keys, false otherwise. */
  public boolean requiresCryptoKeys() {
    return this != UNKNOWN;
  }

  /**
   * UNKNOWN has no text form and throws here.
   */
  public String value() {
    switch (this) {
      case ORDS_AND_APEX:
        return "BOTH";
      case ORDS:
        return "ORDS";
      case APEX:
        return "APEX";
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Null maps to UNKNOWN, "ORDS_AND_APEX" is accepted as an alias of "BOTH", and matching is
   * case-sensitive; any other text throws.
   */
  public static SchemaType value(String text) {
    if (text == null) {
      return SchemaType.UNKNOWN;
    }
    if (text.equals("ORDS")) {
      return SchemaType.ORDS;
    }
    if (text.equals("APEX")) {
      return SchemaType.APEX;
    }
    if (text.equals("BOTH") || text.equals("ORDS_AND_APEX")) {
      return SchemaType.ORDS_AND_APEX;
    }
    throw new IllegalArgumentException(text);
  }
}
