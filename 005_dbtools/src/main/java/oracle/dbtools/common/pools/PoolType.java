package oracle.dbtools.common.pools;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.di.DependencyConstraints;

/**
 * Enumerated pool types.
 * 
 */
public enum PoolType implements MaybeInjectable {

  /**
   * An APEX admin listener connection pool.
   */
  APEX_LISTENER("_al"),

  /**
   * The APEX scoped REST public user.
   */
  APEX_REST_PUBLIC_USER("_rt"),

  /**
   * A locally resolved pool.
   */
  LOCAL(""),

  /**
   * The ORDS public user.
   */
  ORDS_PUBLIC_USER("_pu"),

  /**
   * The pool type of a file name that is not suffixed with one of the recognized pool type identifiers.
   */
  PLSQL(""),
  /**
   * A remotely resolved pool.
   */
  REMOTE("");

  /**
   * An empty constraint set means the type offers nothing for injection.
   */
  private static final Set<DependencyConstraints> DO_NOT_INJECT         = Collections.emptySet();
  private static final String                     FILE_EXTENSION        = ".xml";
  private static final Set<DependencyConstraints> INJECT_NON_LEGACY_POOL;
  private static final List<String>               SUFFIXES;
  static {
    INJECT_NON_LEGACY_POOL = new LinkedHashSet<>(Arrays.asList(new DependencyConstraints[] { DependencyConstraints.NO_CONSTRAINTS }));
    // Only non-empty suffixes are listed; LOCAL, PLSQL and REMOTE share "" and cannot be told
    // apart by file name.
    SUFFIXES = Arrays.asList(APEX_LISTENER.suffix, APEX_REST_PUBLIC_USER.suffix, ORDS_PUBLIC_USER.suffix);
  }

  /**
   * Returns the base pool name of the named pool, without file extension and pool type suffix.
   * 
   * @param name the name of the pool
   * @return the base pool name of the named pool, without file extension and pool type suffix
   */
  public static String basePoolName(String name) {
    // Only a trailing ".xml" and then one recognized suffix are removed. Example: "db_pu.xml"
    // gives "db", while "my_pool.xml" keeps "my_pool" because "_pool" is not recognized.
    String basePool = stripFileExtension(name);
    final String suffix = suffix(basePool);
    if (SUFFIXES.contains(suffix)) {
      basePool = basePool.substring(0, basePool.length() - suffix.length());
    }
    return basePool;
  }

  /**
   * Returns the pool type for the named pool. If the name does not conform to the given naming convention, the pool is
   * considered a {@code PLSQL} pool.
   * 
   * <p>
   * A PLSQL file name is not suffixed with one of the recognized pool type identifiers.
   * 
   * @param fileName the name of the file
   * @return the pool type for the named pool. If the name does not conform to the given naming convention, the pool is
   *         considered a {@code PLSQL} pool
   */
  public static final PoolType poolType(CharSequence fileName) {
    final String name = stripFileExtension(fileName);
    final String suffix = suffix(name);
    if (suffix != null) {
      for (final PoolType poolType : PoolType.values()) {
        // Empty suffixes are skipped, so an unrecognized or missing suffix always maps to PLSQL,
        // never LOCAL or REMOTE.
        if (!poolType.suffix.isEmpty() && poolType.suffix.equals(suffix)) {
          return poolType;
        }
      }
    }
    return PoolType.PLSQL;
  }

  private static String stripFileExtension(CharSequence fileName) {
    String text = fileName.toString();
    if (text.endsWith(FILE_EXTENSION)) {
      text = text.substring(0, text.length() - FILE_EXTENSION.length());
    }
    return text;
  }

  private static String suffix(String name) {
    // The suffix starts at the last underscore and includes it, matching the "_xx" form of the
    // constants; a name without an underscore has no suffix.
    final int suffix = name.lastIndexOf('_');
    if (suffix != -1) {
      final String text = name.substring(suffix);
      return text;
    }
    return null;
  }

  private final String suffix;

  // enum ctor
  PoolType(String suffix) {
    this.suffix = suffix;
  }
  /** {@inheritDoc} */
  @Override
  public Set<DependencyConstraints> injectionConstraints() {
    if (injectsConnection()) {
      return INJECT_NON_LEGACY_POOL;
    }
    return DO_NOT_INJECT;
  }

  /** {@inheritDoc} */
  @Override
  public boolean injectsConnection() {
    // Only LOCAL and REMOTE are non-legacy, so they are the only pool types that inject a
    // connection.
    return !isLegacy();
  }

  public boolean isLegacy() {
    return this != LOCAL && this != REMOTE;
  }

  /**
   * Returns the pool name for the given name with respect to this pool type.
   * 
   * @param name the pool name
   * @return the pool name for the given name with respect to this pool type
   */
  public String poolName(String name) {
    final String basePool = basePoolName(name);
    final StringBuilder b = new StringBuilder(name.length());
    // The base name is lower-cased but this type's suffix is appended as is. Example:
    // PLSQL.poolName("DB_pu") gives "db", and ORDS_PUBLIC_USER.poolName("Db") gives "db_pu".
    b.append(basePool.toLowerCase());
    b.append(suffix);
    return b.toString();
  }
}
