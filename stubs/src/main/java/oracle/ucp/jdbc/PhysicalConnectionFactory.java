// Stand-in for the vendor's connection pool: a helper of the pool data source, not a vendor type.
package oracle.ucp.jdbc;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Makes the physical connections of a pool through its connection factory class: a
 * {@link DataSource}, created by reflection and given the URL, user, password, factory properties
 * and connection properties through its bean setters (names matched ignoring case), or a
 * {@link Driver}, given the URL and the connection properties with the user and password.
 */
final class PhysicalConnectionFactory
{
    private final Properties connectionProperties;

    private final DataSource dataSource;

    private final Driver driver;

    private final String password;

    private final String url;

    private final String user;

    private PhysicalConnectionFactory(final DataSource dataSource, final Driver driver, final String url,
            final String user, final String password, final Properties connectionProperties)
    {
        this.dataSource = dataSource;
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.password = password;
        this.connectionProperties = connectionProperties;
    }

    /**
     * Makes a physical connection.
     * @param requestUser the account to connect as, or null for the pool's default account
     * @param requestPassword the password of that account
     * @return the connection
     * @throws SQLException if the connection cannot be made
     */
    Connection connect(final String requestUser, final String requestPassword) throws SQLException
    {
        final String connectUser = requestUser == null ? this.user : requestUser;
        final String connectPassword = requestUser == null ? this.password : requestPassword;
        final Connection conn;
        if (this.dataSource != null)
        {
            conn = connectUser != null && connectPassword != null
                    ? this.dataSource.getConnection(connectUser, connectPassword)
                    : this.dataSource.getConnection();
        }
        else
        {
            final Properties props = new Properties();
            props.putAll(this.connectionProperties);
            if (connectUser != null)
            {
                props.setProperty("user", connectUser);
            }
            if (connectPassword != null)
            {
                props.setProperty("password", connectPassword);
            }
            conn = this.driver.connect(this.url, props);
            if (conn == null)
            {
                throw new SQLException("The driver " + this.driver.getClass().getName() + " does not accept the URL: "
                        + this.url);
            }
        }
        if (conn == null)
        {
            throw new SQLException("The connection factory gave no connection");
        }
        return conn;
    }

    /**
     * Creates the connection factory the settings name and configures it.
     * @param settings the pool's settings
     * @return the factory
     * @throws SQLException if the class cannot be loaded, created or configured
     */
    static PhysicalConnectionFactory create(final PoolDataSourceImpl settings) throws SQLException
    {
        final String className = settings.getConnectionFactoryClassName();
        if (className == null)
        {
            throw new SQLException("No connection factory class is set on the pool");
        }
        final Object instance = instantiate(className);
        final Properties connectionProperties = settings.getConnectionProperties();
        if (instance instanceof DataSource)
        {
            final DataSource ds = (DataSource) instance;
            final Map<String, Method> setters = setters(ds.getClass());
            set(ds, setters, "url", settings.getURL());
            set(ds, setters, "user", settings.getUser());
            set(ds, setters, "password", settings.getPassword());
            for (final String name : settings.getConnectionFactoryProperties().stringPropertyNames())
            {
                final String value = settings.getConnectionFactoryProperty(name);
                if (!set(ds, setters, name, value))
                {
                    throw new SQLException("The connection factory " + className + " has no property: " + name);
                }
            }
            final Method connectionPropertiesSetter = setters.get("CONNECTIONPROPERTIES");
            if (connectionPropertiesSetter != null
                    && connectionPropertiesSetter.getParameterTypes()[0] == Properties.class)
            {
                invoke(ds, connectionPropertiesSetter, connectionProperties);
            }
            if (settings.getLoginTimeout() > 0)
            {
                ds.setLoginTimeout(settings.getLoginTimeout());
            }
            return new PhysicalConnectionFactory(ds, null, settings.getURL(), settings.getUser(),
                    settings.getPassword(), connectionProperties);
        }
        if (instance instanceof Driver)
        {
            if (settings.getURL() == null)
            {
                throw new SQLException("No URL is set on the pool");
            }
            return new PhysicalConnectionFactory(null, (Driver) instance, settings.getURL(), settings.getUser(),
                    settings.getPassword(), connectionProperties);
        }
        throw new SQLException(className + " is neither a javax.sql.DataSource nor a java.sql.Driver");
    }

    private static Object instantiate(final String className) throws SQLException
    {
        try
        {
            Class<?> type;
            final ClassLoader context = Thread.currentThread().getContextClassLoader();
            try
            {
                type = Class.forName(className, true,
                        context == null ? PhysicalConnectionFactory.class.getClassLoader() : context);
            }
            catch (final ClassNotFoundException e)
            {
                type = Class.forName(className, true, PhysicalConnectionFactory.class.getClassLoader());
            }
            return type.getDeclaredConstructor().newInstance();
        }
        catch (final ReflectiveOperationException | LinkageError e)
        {
            throw new SQLException("Cannot create the connection factory " + className + ": " + e, e);
        }
    }

    private static void invoke(final Object target, final Method setter, final Object value) throws SQLException
    {
        try
        {
            setter.invoke(target, value);
        }
        catch (final InvocationTargetException e)
        {
            if (e.getCause() instanceof SQLException)
            {
                throw (SQLException) e.getCause();
            }
            throw new SQLException("Cannot set " + setter.getName() + ": " + e.getCause(), e.getCause());
        }
        catch (final IllegalAccessException e)
        {
            throw new SQLException("Cannot set " + setter.getName() + ": " + e, e);
        }
    }

    /**
     * Sets a bean property, named ignoring case, from its text form.
     * @return false if the target has no such property
     */
    static boolean set(final Object target, final Map<String, Method> setters, final String name,
            final String value) throws SQLException
    {
        final Method setter = setters.get(name.toUpperCase(Locale.ROOT));
        if (setter == null)
        {
            return false;
        }
        if (value != null)
        {
            invoke(target, setter, convert(setter, value));
        }
        return true;
    }

    private static Object convert(final Method setter, final String value) throws SQLException
    {
        final Class<?> type = setter.getParameterTypes()[0];
        try
        {
            if (type == String.class || type == Object.class)
            {
                return value;
            }
            if (type == int.class || type == Integer.class)
            {
                return Integer.valueOf(value.trim());
            }
            if (type == long.class || type == Long.class)
            {
                return Long.valueOf(value.trim());
            }
            if (type == short.class || type == Short.class)
            {
                return Short.valueOf(value.trim());
            }
            if (type == boolean.class || type == Boolean.class)
            {
                return Boolean.valueOf(value.trim());
            }
            if (type == char[].class)
            {
                return value.toCharArray();
            }
        }
        catch (final NumberFormatException e)
        {
            throw new SQLException("Not a number for " + setter.getName() + ": " + value, e);
        }
        throw new SQLException("Cannot convert text to " + type.getName() + " for " + setter.getName());
    }

    /**
     * @return the bean setters of the type, by property name in upper case
     */
    static Map<String, Method> setters(final Class<?> type) throws SQLException
    {
        try
        {
            final Map<String, Method> setters = new HashMap<>();
            for (final PropertyDescriptor descriptor : Introspector.getBeanInfo(type).getPropertyDescriptors())
            {
                final Method setter = descriptor.getWriteMethod();
                if (setter != null)
                {
                    setters.put(descriptor.getName().toUpperCase(Locale.ROOT), setter);
                }
            }
            return setters;
        }
        catch (final IntrospectionException e)
        {
            throw new SQLException("Cannot read the properties of " + type.getName() + ": " + e, e);
        }
    }
}
