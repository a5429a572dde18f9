/*
 * Contract requiring implementations to define value equality and matching hash codes.
 */
package oracle.dbtools.url.mapping.db.targets;

public interface URLMappingTargetIdentifier {

  @Override
  boolean equals(Object obj);

  @Override
  int hashCode();

}
