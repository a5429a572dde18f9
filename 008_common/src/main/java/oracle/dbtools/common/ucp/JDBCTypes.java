package oracle.dbtools.common.ucp;

import java.sql.SQLException;
import java.sql.Wrapper;

import oracle.jdbc.proxy._Proxy_;

/**
 * Utilities for dealing with JDBC interfaces.
 * <ul>
 * <li>{@link JDBCTypes#downcast(Object, Class)}</li>
 * <li>{@link JDBCTypes#unwrap(Object, Class)}</li>
 * <li>{@link JDBCTypes#isInstanceOf(Class, Object)}</li>
 * </ul>
 */
@SuppressWarnings("unchecked")
public abstract class JDBCTypes {

  private JDBCTypes() {
  }

  /**
   * First attempts to access the instance via the Java type hierarchy and falls back to
   * {@link Wrapper} if that doesn't succeed.
   * @param <T> The declared type of the instance
   * @param <S> The type to cast to
   * @param instance The object to cast from in the type hierarchy
   * @param subType The sub-class to cast to
   * @throws ClassCastException Fails if neither strategy succeeds
   */
  public static <T, S extends T> S downcast(final T instance, final Class<S> subType)
          throws ClassCastException {
    // When the instance is not of the sub-type, it falls through to unwrapping.
    if (subType.isAssignableFrom(instance.getClass())) {
      return (S)instance;
    }
    return unwrap(instance, subType);
  }

  /**
   * Casts instances to their underlying class via the {@link Wrapper} interface. Some wrappers are
   * implemented by Java proxies such as {@link _Proxy_#_getDelegate_()}. Note the semantics of
   * {@link Wrapper#unwrap(Class)} are leveraged.
   * @param <T> The declared type of the instance
   * @param <S> The type to cast to
   * @param instance The object to cast from in the type hierarchy
   * @param subType The sub-class to cast to
   * @throws ClassCastException if the type cannot be obtained
   */
  public static <T, S extends T> S unwrap(final T instance, final Class<S> subType)
          throws ClassCastException {
    // Proxy delegates are returned without a type check. A mismatch then surfaces only where the
    // caller uses the result.
    if (instance instanceof _Proxy_) {
      final _Proxy_ proxy = (_Proxy_)instance;
      final S delegate = (S)proxy._getDelegate_();
      return delegate;
    }
    if (instance instanceof Wrapper) {
      try {
        final S unwrapped = ((Wrapper)instance).unwrap(subType);
        return unwrapped;
      }
      catch (final SQLException e) {
        final ClassCastException cce =
                new ClassCastException("Cannot cast: " + instance.getClass() + " to: " + subType);
        cce.initCause(e);
        throw cce;
      }
    }
    throw new ClassCastException("Cannot cast: " + instance.getClass() + " to: " + subType);
  }

  /**
   * Checks an instance of type is really an instance of the target type. This may try to remove any
   * intermediate wrappers as implemented by special classes under {@link JDBCTypes}
   * @param <T> instance type
   * @param <S> expected target sub-type
   * @param expectedSubType target type
   * @param instance object to check
   * @return true if the type can be cast to the target type
   */
  public static <T, S extends T> boolean isInstanceOf(final Class<S> expectedSubType, final T instance) {
    if (instance == null) {
      return false;
    }
    if (expectedSubType.isAssignableFrom(instance.getClass())) {
      return true;
    }
    // After an exact-type check fails, tries unwrapping and checks the real type it produces. Any
    // ClassCastException counts as "not an instance".
    try {
      final Object cast = JDBCTypes.downcast(instance, expectedSubType);
      final Class<?> actualType = cast.getClass();
      final boolean isInstanceOf = expectedSubType.isAssignableFrom(actualType);
      return isInstanceOf;
    }
    catch (final ClassCastException e) {
      return false;
    }
  }
}
