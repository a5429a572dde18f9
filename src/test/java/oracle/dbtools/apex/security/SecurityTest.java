/*
 * Each test runs check(), which builds a gateway context over a connection made by database() and
 * asks Security to judge it. check() returns 0 for a valid request or the error code otherwise.
 * database() assembles dynamic proxies through proxy(). The connection hands out a NAME_RESOLVE
 * statement answered from RESOLVED, an argument query with no rows, and metadata with a URL and
 * user name. The resolve statement and the binds map are created per connection. The last name
 * bound with setString is the one that execute and getString look up.
 */
package oracle.dbtools.apex.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.apex.GatewayContexts;
import oracle.dbtools.apex.ModApexContext;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.dbtools.testing.Settings;

/**
 * Whether the PL/SQL gateway may run the procedure a request names, judged on the name the
 * database resolves it to. The resolution ({@code DBMS_UTILITY.NAME_RESOLVE}) only an Oracle
 * database does, so here a database double resolves a few names as Oracle would.
 */
class SecurityTest
{
    @Test
    void ordinaryProcedureIsAllowed() throws Exception
    {
        // HR.EMP_PKG.LIST resolves and, with no settings, passes every check.
        assertEquals(0, check("hr.emp_pkg.list"));
    }

    @Test
    void proceduresOnTheExclusionListsAreForbidden() throws Exception
    {
        // With no settings at all, the SYS.DBMS_OUTPUT resolution is forbidden. The second call
        // shows that the pattern hr.emp_pkg.* in the configured exclusion list catches a procedure
        // that is otherwise allowed.
        assertEquals(403, check("dbms_output.put_line"));
        assertEquals(403, check("hr.emp_pkg.list", "security.exclusionList", "hr.emp_pkg.*"));
    }

    @Test
    void proceduresMissingFromTheInclusionListAreForbidden() throws Exception
    {
        // Neither hr.public_* nor hr.web.* matches HR.EMP_PKG.LIST, so an inclusion list that is
        // present but not matched forbids the call.
        assertEquals(403, check("hr.emp_pkg.list", "security.inclusionList", "hr.public_*, hr.web.*"));
    }

    @Test
    void resolvedNamesWithForbiddenCharactersAreForbidden() throws Exception
    {
        // The request name itself is plain, but it resolves to procedure "EMP LIST" with no
        // package, and the space in the resolved name is what fails.
        assertEquals(403, check("hr.emp_synonym"));
    }

    @Test
    void javaScriptValidationAllowsOnlyATrueResult() throws Exception
    {
        String type = "security.validationFunctionType";
        String script = "security.requestValidationFunction";
        assertEquals(0, check("hr.emp_pkg.list", type, "javascript", script, "function isValid(request) { return true; }"));
        // A function body without a return statement yields undefined rather than true, which
        // counts as invalid.
        assertEquals(403, check("hr.emp_pkg.list", type, "javascript", script, "function isValid(request) { }"));
    }

    @Test
    void unresolvedProcedureIsNotFound() throws Exception
    {
        // Not in RESOLVED, so execute throws ORA-06564, which Security turns into 404 rather than
        // 403.
        assertEquals(404, check("no_such_procedure"));
    }

    /**
     * @return 0 when the request is valid, else the error code
     */
    private static int check(String procedure, String... settings) throws Exception
    {
        try (ModApexContext ctx = GatewayContexts.context(GatewayContexts.request("GET", procedure, null), database(), Settings.of(settings)))
        {
            Security security = new Security(ctx);
            boolean valid = security.isValidRequest();
            // Guards the contract that isValidRequest is true exactly when the error code is 0.
            assertTrue(valid == (security.getErrorCode() == 0));
            return security.getErrorCode();
        }
    }

    /**
     * A connection whose {@code NAME_RESOLVE} call gives the schema, package and procedure of the
     * names in {@link #RESOLVED} (and ORA-06564 for others), and whose argument query gives no rows.
     */
    private static Connection database()
    {
        Map<String, String> binds = new HashMap<>();
        CallableStatement resolve = proxy(OracleCallableStatement.class, (name, args) -> {
            switch (name)
            {
            case "setString":
                // setString(index, value) keeps only the value, overwriting one map entry, so the
                // lookup uses the last string bound before execute.
                binds.put("name", (String) args[1]);
                return null;
            case "execute":
                if (!RESOLVED.containsKey(binds.get("name")))
                {
                    // Carries SQLState 42000 and vendor code 6564, so code reading either sees the
                    // Oracle "does not exist" error.
                    throw new SQLException("ORA-06564: object " + binds.get("name") + " does not exist", "42000", 6564);
                }
                return true;
            case "getString":
                // Output parameters 2, 3 and 4 map to entries 0, 1 and 2. For example,
                // getString(3) on hr.emp_pkg.list gives "EMP_PKG".
                return RESOLVED.get(binds.get("name"))[(Integer) args[0] - 2];
            default:
                return null;
            }
        });
        CallableStatement other = proxy(CallableStatement.class, (name, args) -> null);
        ResultSet noRows = proxy(ResultSet.class, (name, args) -> null);
        // Every method of noRows answers null, so next() falls back to false and the argument
        // query yields no rows.
        PreparedStatement arguments = proxy(PreparedStatement.class, (name, args) -> "executeQuery".equals(name) ? noRows : null);
        DatabaseMetaData metaData = proxy(DatabaseMetaData.class,
                (name, args) -> "getURL".equals(name) ? "jdbc:double:security" : "getUserName".equals(name) ? "HR" : null);
        return proxy(OracleConnection.class, (name, args) -> {
            switch (name)
            {
            case "prepareCall":
                // Calls are told apart only by whether their SQL text contains NAME_RESOLVE; every
                // other call gets the inert statement.
                return ((String) args[0]).contains("NAME_RESOLVE") ? resolve : other;
            case "prepareStatement":
                return arguments;
            case "getMetaData":
                return metaData;
            default:
                return null;
            }
        });
    }

    private interface Answer
    {
        Object answer(String method, Object[] args) throws SQLException;
    }

    private static <T> T proxy(Class<T> type, Answer answer)
    {
        return type.cast(Proxy.newProxyInstance(SecurityTest.class.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
            Object value = answer.answer(method.getName(), args);
            Class<?> returned = method.getReturnType();
            // Returning null for a primitive return type would fail when unboxed, so boolean, int
            // and long methods get false, 0 and 0L instead.
            if (value == null && returned.isPrimitive() && returned != void.class)
            {
                return returned == boolean.class ? false : returned == int.class ? 0 : returned == long.class ? 0L : null;
            }
            return value;
        }));
    }

    /**
     * Map.of forbids null keys and values but not null array elements, which is how hr.emp_synonym
     * gets a null package.
     */
    private static final Map<String, String[]> RESOLVED = Map.of(
            "hr.emp_pkg.list", new String[] { "HR", "EMP_PKG", "LIST" },
            "dbms_output.put_line", new String[] { "SYS", "DBMS_OUTPUT", "PUT_LINE" },
            "hr.emp_synonym", new String[] { "HR", null, "EMP LIST" });
}
