package oracle.dbtools.common.pools;

import java.util.Set;

import oracle.dbtools.common.di.DependencyConstraints;

/**
 * Lets pool and schema types state whether a connection may be injected for them and under which
 * constraints.
 */
public interface MaybeInjectable {

  /**
   * Returns the set of constraints required for injection with this type.
   * 
   * @return the set of constraints required for injection with this type
   */
  public Set<DependencyConstraints> injectionConstraints();

  /**
   * Returns true if type allows injecting a connection, false otherwise.
   * 
   * @return true if type allows injecting a connection, false otherwise
   */
  public boolean injectsConnection();
}
