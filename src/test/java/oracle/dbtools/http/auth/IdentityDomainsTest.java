package oracle.dbtools.http.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * A schema alias whose {@code unified_pool_config} row names an identity domain and service: a
 * user signed in to another domain (or to none) keeps its name but loses its roles there, so a
 * protected resource of the schema refuses it; a user signed in to the schema's domain (the
 * {@code X-ORDS-IDENTITY-DOMAIN} and {@code X-ORDS-IDENTITY_SERVICE} headers at sign-in) keeps them.
 */
class IdentityDomainsTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The metadata table is built by hand; its one row ties the alias "hr" to the identity
        // domain "acme" and the service "rest".
        ConfigurationFolder.sql(DATABASE, "ORDS_PUBLIC_USER", "create schema ords_metadata", "create schema hr",
                "create table ords_metadata.unified_pool_config (uri varchar(100), type varchar(20), workspace_identifier varchar(128),"
                        + " schema_type varchar(20), tenant_id decimal(20), enc_key varchar(64) for bit data,"
                        + " mac_key varchar(64) for bit data, identity_domain varchar(64), service_name varchar(64))",
                "insert into ords_metadata.unified_pool_config (uri, type, workspace_identifier, schema_type, identity_domain, service_name)"
                        + " values ('hr', 'BASE_PATH', 'HR', 'ORDS', 'acme', 'rest')");
        // HR needs user_ords_privileges to exist; it stays empty.
        ConfigurationFolder.sql(DATABASE, "HR",
                "create table user_ords_privileges (id int, name varchar(255), label varchar(255), description varchar(4000))");
        ConfigurationFolder conf = ConfigurationFolder.create().settings("debug.printDebugToScreen", "false")
                .emulatorPool("ords", DATABASE, "ORDS_PUBLIC_USER").user("dev", "secret", "SQL Developer");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void onlyUsersOfTheSchemasIdentityDomainKeepTheirRoles() throws Exception
    {
        assertTrue(app.get(PROTECTED).headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic realm="));
        // null sends no identity headers at all, which counts as signed in to no domain.
        assertEquals(401, status(null));
        assertEquals(401, status("other"));
        // Only the domain in the row keeps dev's SQL Developer role; dev's name and password are
        // the same in all three requests.
        assertEquals(200, status("acme"));
    }

    private static int status(String domain) throws Exception
    {
        var request = app.request(PROTECTED).header("Authorization", WebApplication.basic("dev", "secret"));
        if (domain != null)
        {
            // The service is always "rest", so only the domain varies between calls.
            request.header("X-ORDS-IDENTITY-DOMAIN", domain).header("X-ORDS-IDENTITY_SERVICE", "rest");
        }
        return app.send(request).statusCode();
    }

    private static final String DATABASE = "identityDomains";

    private static final String PROTECTED = "ords/hr/oauth2/scopes/";

    private static WebApplication app;
}
