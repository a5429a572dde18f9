/*
 * Stops a servlet web application's class loader from being held by JVM-wide state. setup runs at
 * start: it swaps the thread's context class loader for the topmost ancestor loader, touches three
 * JDK facilities so they initialise under that loader, and then restores the original loader.
 * teardown runs at shutdown. It deregisters each JDBC driver whose class was defined by the
 * current context class loader, then unregisters each platform MBean whose class loader is the web
 * application's loader or a descendant of it. Failures inside each counter-measure and each
 * deregistration are logged at fine level and swallowed.
 */
package oracle.dbtools.entrypoint;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbtools.common.util.Log;

import sun.awt.AppContext;

/**
 * Utility class primarily intended to tackle problems in the context of using the Servlet API.
 */
class PermGenLeaks {
    /**
     * Prepares the system early so that such problems are avoided after the {@code setup} method
     * has been called.
     */
    static synchronized void setup() {
        // Both setup and teardown are static synchronized and share the class lock, so calls from
        // different listener instances cannot interleave.
        contextClassLoaderOffenders();
    }

    /**
     * Deregisters the JDBC drivers and MBeans that belong to the web application.
     */
    static synchronized void teardown() {
        // Drivers go first, then MBeans; each step swallows its own failures, so the MBean step
        // still runs if a driver deregistration throws.
        deregisterJDBCDrivers();
        deregisterMBeans();
    }

    private static void contextClassLoaderOffenders() {
        final ClassLoader active = Thread.currentThread().getContextClassLoader();
        try {
            final ClassLoader root = rootClassLoader();
            // Set before the facilities are touched, so any context loader they capture during
            // class initialisation is the root loader; the finally block restores the caller's
            // loader even if a step throws.
            Thread.currentThread().setContextClassLoader(root);

            sunAwtAppContext(root);
            documentBuilderFactory(root);
            jaasConfiguration(root);
        } finally {
            Thread.currentThread().setContextClassLoader(active);
        }
    }

    private static void deregisterJDBCDrivers() {
        final Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            final Driver driver = drivers.nextElement();
            // Compares against the context class loader at call time, so drivers only match when
            // teardown runs on a thread whose context loader is the web application's.
            if (isLoadedByWebApp(driver)) {
                try {
                    DriverManager.deregisterDriver(driver);
                } catch (final Throwable t) {
                    LOG.fine(t);
                }
            }
        }
    }

    private static void deregisterMBeans() {
        // Only unregister MBeans loaded within the web application's ClassLoader
        final ClassLoader webAppClassLoader = webAppClassLoader();
        try {
            final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            final Set<ObjectName> allMBeanNames = mBeanServer
                    .queryNames(new ObjectName("*:*"), null);
            for (final ObjectName objectName : allMBeanNames) {
                try {
                    final ClassLoader mBeanClassLoader = mBeanServer.getClassLoaderFor(objectName);
                    // A null MBean class loader gives false, so such MBeans stay registered.
                    if (withinClassLoader(webAppClassLoader, mBeanClassLoader)) {
                        mBeanServer.unregisterMBean(objectName);
                    }
                } catch (final Throwable t) {
                    LOG.fine(t);
                }
            }
        } catch (final Throwable t) {
            // Catches failures of the wildcard query itself; per-MBean failures are caught inside
            // the loop so one failing MBean does not stop the rest.
            LOG.fine(t);
        }
    }

    private static void documentBuilderFactory(ClassLoader root) {
        try {
            // Apply the javax.xml.parsers.DocumentBuilderFactory PermGen leak counter-measure
            DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (final Throwable t) {
            LOG.fine(
                    "Failed to apply the javax.xml.parsers.DocumentBuilderFactory PermGen leak counter-measure");
            LOG.fine(t);
        }
    }

    private static boolean isLoadedByWebApp(Object instance) {
        return instance != null
                && instance.getClass().getClassLoader() == Thread.currentThread()
                        .getContextClassLoader();
    }

    private static void jaasConfiguration(ClassLoader root) {
        try {
            // Apply the javax.security.auth.login.Configuration PermGen leak counter-measure
            Class.forName("javax.security.auth.login.Configuration", true, root);
        } catch (final Throwable t) {
            LOG.fine(
                    "Failed to apply the javax.security.auth.login.Configuration PermGen leak counter-measure");
            LOG.fine(t);
        }
    }

    private static ClassLoader rootClassLoader() {
        // Navigate up the parent class loaders to the topmost ancestor ClassLoader
        ClassLoader root = Thread.currentThread().getContextClassLoader();
        // Expects a non-null context class loader; for a chain webapp → system → platform, the
        // loop stops at platform, whose parent is null.
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }

    private static void sunAwtAppContext(ClassLoader root) {
        try {
            // Apply the sun.awt.AppContext PermGen leak counter-measure
            final Class<?> clazz = Class.forName("sun.awt.AppContext", true, root);
            final Method method = clazz.getDeclaredMethod("getAppContext");
            method.invoke(null);
            AppContext.getAppContext();
        } catch (final Throwable t) {
            LOG.fine(
                    "Failed to apply the sun.awt.AppContext PermGen leak counter-measure");
            LOG.fine(t);
        }
    }

    private static ClassLoader webAppClassLoader() {
        return PermGenLeaks.class.getClassLoader();
    }

    private static boolean withinClassLoader(ClassLoader scope, ClassLoader classLoader) {
        // Climb the ClassLoader parents in order to check whether the ClassLoader is within scope
        ClassLoader current = classLoader;
        // True when scope is classLoader itself or one of its ancestors; an MBean loaded by a
        // child of the web application loader matches, one loaded by the system loader does not.
        while (current != null) {
            if (current == scope) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    private static final Log LOG = Log.get(PermGenLeaks.class);
}
