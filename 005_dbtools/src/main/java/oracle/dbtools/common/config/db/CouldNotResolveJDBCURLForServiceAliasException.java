/*
 * Checked SQLException subtype; its constructor takes a service alias and keeps no state.
 */
package oracle.dbtools.common.config.db;

import java.sql.SQLException;

public class CouldNotResolveJDBCURLForServiceAliasException extends SQLException
{
  public CouldNotResolveJDBCURLForServiceAliasException(String serviceAlias)
  {
  }
}
