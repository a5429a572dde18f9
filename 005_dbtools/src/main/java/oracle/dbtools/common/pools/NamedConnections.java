/*
 * Fixed connection names, each paired with a DependencyConstraints built by
 * DependencyConstraints.named, so lookups can use either the string or the constraint.
 */
package oracle.dbtools.common.pools;

import oracle.dbtools.common.di.DependencyConstraints;

public interface NamedConnections {
  public static final String                ADMIN                  = "admin";

  public static final String                APEX_SCHEMA            = "apex";
  /**
   * Same string as APEX_SCHEMA, so NAMED_APEX_SCHEMA and NAMED_APEX_WORKSPACE_ID_CONSTRAINT are
   * built from the same name "apex".
   */
  public static final String                APEX_WORKSPACE_ID      = "apex";
  public static final String                CDB_ADMIN              = "cdb_admin";

  public static final String                ORDS_ENABLED           = "ords";
  public static final String                PLSQL                  = "plsql";

  /**
   * Built from the string constants above, so changing a string also changes the name in its
   * constraint.
   */
  public static final DependencyConstraints NAMED_ADMIN_CONSTRAINT = DependencyConstraints.named(ADMIN);
  public static final DependencyConstraints NAMED_APEX_SCHEMA      = DependencyConstraints.named(NamedConnections.APEX_SCHEMA);

  public static final DependencyConstraints NAMED_APEX_WORKSPACE_ID_CONSTRAINT = DependencyConstraints.named(APEX_WORKSPACE_ID);
  public static final DependencyConstraints NAMED_CDB_ADMIN_CONSTRAINT         = DependencyConstraints.named(CDB_ADMIN);
  public static final DependencyConstraints NAMED_ORDS_ENABLED                 = DependencyConstraints.named(ORDS_ENABLED);
  public static final DependencyConstraints NAMED_PLSQL_CONSTRAINT             = DependencyConstraints.named(PLSQL);
}
