/*
 * Builds JDBC connections from a URL, service credentials and extra properties, using one of three
 * strategies: an Oracle data source, a DataSource created by reflection whose bean setters receive
 * the settings, or a Driver (DriverManager when none is given). Callers get a Builder, usually
 * filled from a Configuration by from(), and build() asks FactoryKind which strategy the factory
 * type and URL call for. Each concrete factory implements _connection(). getConnection() reaches
 * it only after checking the URL and the schema type. configure() pushes the same URL, credentials
 * and properties onto a UCP pool data source.
 */
package oracle.dbtools.common.config.db;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.common.wallet.WalletCredentials;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.datasource.OracleDataSource;
import oracle.ucp.jdbc.PoolDataSource;

public abstract class ConnectionFactory
  implements HasConnection
{
  private final ServiceCredentials credentials;
  protected final Properties properties;
  protected final String url;

  protected ConnectionFactory(String url, ServiceCredentials credentials, Properties properties)
  {
    this.url = url;
    this.credentials = credentials;
    // A null map is replaced by an empty SortedProperties, so later code can iterate
    // this.properties without a null check.
    this.properties = (properties == null ? new SortedProperties() : new SortedProperties(properties));
  }

  /**
   * Releases nothing at this level.
   */
  public void close()
    throws IOException
  {
  }

  public ServiceCredentials credentials()
  {
    return this.credentials;
  }

  /**
   * Points a UCP pool at the URL and credentials this factory uses. Credentials go through
   * OraclePoolConfiguration along with the properties, and the pool receives a new
   * SortedProperties instance rather than this factory's field.
   */
  public PoolDataSource configure(PoolDataSource pds)
    throws SQLException
  {
    pds.setURL(this.url);
    OraclePoolConfiguration.configureCredentials(pds, this.credentials, this.properties);
    pds.setConnectionProperties(new SortedProperties(this.properties));

    return pds;
  }

  /**
   * Checks run before delegating to the subclass. A factory without a URL fails with
   * IllegalStateException, and ADMINISTRATOR is rejected with IllegalArgumentException naming it.
   * Every other type, null included, gets the same connection from _connection(), since userType
   * changes nothing else.
   */
  public Connection getConnection(ConnectionSchemaType userType)
    throws SQLException
  {
    if (this.url == null)
      throw new IllegalStateException();
    if (ConnectionSchemaType.ADMINISTRATOR == userType)
      throw new IllegalArgumentException(userType.toString());
    return _connection();
  }

  /**
   * The returned builder carries over URL, credentials and properties but not factoryType or
   * stagingFolder. Unless factoryType is set again, build() on it picks the kind from the URL
   * prefix alone.
   */
  public Builder modify()
  {
    return new Builder()
      .url(this.url).credentials(this.credentials).properties(this.properties);
  }

  /**
   * Upper-cases the credential user name, for example scott becomes SCOTT; a null name stays null.
   */
  public String user() {
    String user = this.credentials.user();
    return user == null ? null : user.toUpperCase();
  }

  protected abstract Connection _connection()
    throws SQLException;

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Shortcut for builder().from(conf).build(); see Builder.from for the keys it reads.
   */
  public static ConnectionFactory from(Configuration conf)
  {
    return builder().from(conf).build();
  }

  /**
   * Instantiates the class by reflection. build() calls this only after FactoryKind has found the
   * type assignable to DataSource, so the cast holds there.
   */
  private static DataSource asDataSource(Class<?> factoryType) {
    return DataSource.class.cast(Reflections.newInstance(factoryType));
  }

  /**
   * A null type gives a null Driver, which DriverConnectionFactory answers by going through
   * DriverManager.
   */
  private static Driver asDriver(Class<?> factoryType) {
    if (factoryType == null) {
      return null;
    }
    return Driver.class.cast(Reflections.newInstance(factoryType));
  } private static final String DEFAULT_STAGING_FOLDER = System.getProperty("java.io.tmpdir") + File.separator + Version.INSTANCE.getProductAbbreviation() + "-wallet-cache";
  /**
   * Shared resolver that from() uses to turn a Configuration into a JDBC URL.
   */
  private static final DatabaseURLs URLS = new DatabaseURLs();

  /**
   * Chainable collector of URL, credentials, properties, factory type and staging folder. build()
   * does not reset it, so each call makes a new factory from the current values.
   */
  public static class Builder
  {
    public ConnectionFactory build()
    {
      // With no factory type, a URL starting with jdbc:oracle: gives ORACLE_DATA_SOURCE and any
      // other prefix gives DRIVER with a null driver. A DataSource class that is not an Oracle
      // data source gives DATA_SOURCE. The URL must be set, or kind() throws NullPointerException.
      ConnectionFactory.FactoryKind kind = ConnectionFactory.FactoryKind.kind(this.factoryType, this.url);
      switch (kind) {
      case ORACLE_DATA_SOURCE:
        // Only this branch uses the staging folder.
        return new OracleConnectionFactory(FallbackLog.log(), this.stagingFolder, this.url, this.credentials, this.properties);
      case DATA_SOURCE:
        DataSource dataSource = ConnectionFactory.asDataSource(this.factoryType);
        return new ConnectionFactory.DataSourceConnectionFactory(FallbackLog.log(), dataSource, this.url, this.credentials, this.properties);
      default:
        break;
      }
      // Reached for DRIVER; a null factory type leaves driver null here.
      Driver driver = ConnectionFactory.asDriver(this.factoryType);
      return new ConnectionFactory.DriverConnectionFactory(driver, this.url, this.credentials, this.properties);
    }

    public Builder factoryType(Class<?> factoryType)
    {
      this.factoryType = factoryType;
      return this;
    }

    /**
     * Reads the factory type, the URL from DatabaseURLs, db.username and db.password (the latter
     * through getPassword), and every configuration property, then feeds them through the same
     * setters a caller would use.
     */
    public Builder from(Configuration conf) {
      ConnectionFactoryType connectionFactoryType = ConnectionFactoryType.connectionFactoryType(conf);

      Class factoryType = connectionFactoryType.factoryType(conf);

      String url = ConnectionFactory.URLS.getURL(conf);

      String passwd = conf.getPassword("db.password");
      String username = conf.get("db.username");

      Properties properties = asProperties(conf);

      return factoryType(factoryType).url(url).user(username, passwd).properties(properties);
    }

    public Builder properties(Properties properties) {
      this.properties = new SortedProperties(properties);
      return this;
    }

    public Builder stagingFolder(Path stagingFolder) {
      this.stagingFolder = stagingFolder;
      return this;
    }

    public Builder url(String url) {
      this.url = url;
      return this;
    }

    public Builder user(String user, String password)
    {
      // A null password stays null instead of becoming an empty char array.
      return user(user, password == null ? null : password.toCharArray());
    }

    public Builder user(String user, char[] password)
    {
      return credentials(WalletCredentials.credentials(user, password));
    }

    /**
     * Copies each name returned by propertyNames(), with its conf.get value, into a sorted
     * Properties.
     */
    private Properties asProperties(Configuration conf) {
      Properties props = new SortedProperties();
      for (String name : conf.propertyNames()) {
        String value = conf.get(name);
        props.put(name, value);
      }

      return props;
    }

    public Builder credentials(ServiceCredentials credentials) {
      this.credentials = credentials;
      return this;
    }

    private ServiceCredentials credentials;
    private Class<?> factoryType = null;
    private Properties properties;
    /**
     * Defaults to a folder under java.io.tmpdir named after the product abbreviation plus
     * -wallet-cache.
     */
    private Path stagingFolder = Paths.get(DEFAULT_STAGING_FOLDER, new String[0]);
    private String url;
  }

  /**
   * One writable bean property of a DataSource: the setter found by introspection and its
   * parameter type, used to turn configuration text into a typed setter call.
   */
  static class Property
  {
    private final Log log;
    private final Method setter;
    private final Class<?> type;

    Property(Log log, Method setter, Class<?> type)
    {
      this.log = log;
      this.setter = setter;
      this.type = type;
    }

    /**
     * Null text leaves the property untouched. Otherwise the text is converted to the setter's
     * parameter type. Reflective failures are logged at fine and swallowed, so one bad value does
     * not stop the connection attempt.
     */
    void set(Object instance, String text) {
      if (text == null) {
        return;
      }

      Object value = PrimitiveTypes.valueOf(text, this.type);

      try
      {
        this.setter.invoke(instance, new Object[] { value });
      } catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
        this.log.fine(e);
      }
    }
  }

  private static class DataSourceConnectionFactory extends ConnectionFactory
  {
    private final DataSource dataSource;
    private final Map<String, ConnectionFactory.Property> writableProperties;

    /**
     * Introspects the data source class once and indexes every property that has a write method.
     * Read-only properties are skipped.
     */
    DataSourceConnectionFactory(Log log, DataSource dataSource, String url, ServiceCredentials credentials, Properties properties)
    {
      super(url, credentials, properties);
      this.dataSource = dataSource;

      Class type = dataSource.getClass();

      Map<String, ConnectionFactory.Property> writableProperties = new LinkedHashMap<>();
      try {
        PropertyDescriptor[] descriptors = Introspector.getBeanInfo(type).getPropertyDescriptors();
        for (PropertyDescriptor descriptor : descriptors) {
          String name = descriptor.getName();
          Method setter = descriptor.getWriteMethod();
          if (setter == null)
            continue;
          Class propertyType = setter.getParameterTypes()[0];
          ConnectionFactory.Property prop = new ConnectionFactory.Property(log, setter, propertyType);
          // Keys are upper-cased so setProperty matches regardless of case; for example the
          // configuration key url finds the bean property URL from setURL.
          writableProperties.put(name.toUpperCase(), prop);
        }
      } catch (IntrospectionException e) {
        // On failure the map stays empty, and every later setProperty call does nothing.
        log.fine(e);
      }

      this.writableProperties = writableProperties;
    }

    /**
     * Pushes url, user, password and then every configured property through the bean setters on
     * each call, so the shared data source reflects current settings before a connection is
     * requested.
     */
    protected Connection _connection() throws SQLException
    {
      String user = credentials().user();
      char[] password = credentials().password();

      setProperty("url", this.url);
      setProperty("user", user);
      if (password != null) {
    	setProperty("password", new String(password));
      }

      // Configured properties are applied after url, user and password. An entry with one of those
      // names overrides them in the setters, but not in the getConnection(user, password)
      // arguments below.
      for (Map.Entry prop : this.properties.entrySet()) {
        String name = prop.getKey().toString();
        String value = prop.getValue() == null ? null : prop.getValue().toString();
        setProperty(name, value);
      }

      // With both user and password they go as arguments; otherwise the data source relies on what
      // the setters stored.
      if ((user != null) && (password != null)) {
        return this.dataSource.getConnection(user, new String(password));
      }
      return this.dataSource.getConnection();
    }

    /**
     * Names with no matching setter are ignored.
     */
    private void setProperty(String name, String value)
    {
      ConnectionFactory.Property prop = this.writableProperties.get(name.toUpperCase());
      if (prop == null)
        return;
      prop.set(this.dataSource, value);
    }
  }

  private static class DriverConnectionFactory extends ConnectionFactory
  {
    private final Driver driver;

    DriverConnectionFactory(Driver driver, String url, ServiceCredentials credentials, Properties properties)
    {
      super(url, credentials, properties);
      this.driver = driver;
    }

    protected Connection _connection() throws SQLException
    {
      String user = credentials().user();
      char[] password = credentials().password();

      // this.properties becomes the defaults of a new Properties. user and password added here
      // shadow same-named entries in getProperty lookups, and the factory's own object is not
      // modified.
      Properties props = new Properties(this.properties);
      if (user != null) {
        props.setProperty("user", user);
      }

      if (password != null) {
        props.setProperty("password", new String(password));
      }

      // A null driver means the lookup is left to DriverManager, which chooses a registered driver
      // for the URL.
      if (this.driver == null) {
        return DriverManager.getConnection(this.url, props);
      }
      return this.driver.connect(this.url, props);
    }
  }

  private static enum FactoryKind
  {
    DATA_SOURCE, DRIVER, ORACLE_DATA_SOURCE;

    /**
     * An explicit type takes precedence over the URL. The Oracle check runs before the generic
     * DataSource check, so a class that is both gets ORACLE_DATA_SOURCE; anything else counts as a
     * Driver.
     */
    static FactoryKind kind(Class<?> factoryType, String url) { Objects.requireNonNull(url);

      if (factoryType == null) {
        return url.startsWith("jdbc:oracle:") ? ORACLE_DATA_SOURCE : DRIVER;
      }
      if (OracleDataSource.class.isAssignableFrom(factoryType)) {
        return ORACLE_DATA_SOURCE;
      }
      if (DataSource.class.isAssignableFrom(factoryType)) {
        return DATA_SOURCE;
      }
      return DRIVER;
    }
  }
}
