package oracle.dbtools.rest.resource.generator.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorDataSource;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectType;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadataImpl;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * {@code object/action;type=create}: the generator the program registers under that type, made by
 * the program's own services in a scope holding an emulator connection, inserts a JSON body through
 * its PL/SQL block. Only the object metadata of the database's REST-enabled objects (Oracle
 * dictionary views) leads a request there, so the generator is called as the dispatcher would call
 * it, with the metadata of a table; Derby refuses the PL/SQL, and the generator's error handling
 * answers.
 */
class ObjectItemCreateGeneratorTest
{
    @Test
    void plsqlReachesTheDatabaseAndItsErrorIsAnswered() throws Exception
    {
        // The table must exist before the generator's PL/SQL runs, so the failure is a PL/SQL
        // syntax error, not a missing table.
        ConfigurationFolder.sql("objects", "HR", "create table emp (id int primary key, name varchar(20))");
        // The emulator connects to the same Derby database the table was created in.
        OracleEmulatorDataSource emulator = new OracleEmulatorDataSource();
        emulator.setURL(ConfigurationFolder.derbyURL("objects"));
        // The application is started with an empty folder only for its services. The try closes
        // the connection first, then the application.
        try (WebApplication app = WebApplication.start(ConfigurationFolder.create().root());
             Connection connection = emulator.getConnection("HR", "hr"))
        {
            // The generator is made in this scope so it runs on this connection.
            Services scope = app.services().extend().add(Connection.class, connection, DependencyConstraints.NO_CONSTRAINTS).build();
            // The generator is looked up by its source type, the name it is registered under.
            ResourceGenerator generator = scope.acquire(ResourceGenerator.class, DependencyConstraints.named("object/action;type=create"));
            // This metadata is built by hand because only Oracle dictionary views would produce
            // it. ID is the key, as in the table.
            JDBCTabularGeneratorMetadata emp = JDBCTabularGeneratorMetadataImpl.builder().objectName("EMP")
                .objectType(JDBCObjectType.TABLE).sourceType("object/action;type=create").column("ID", Integer.class)
                .column("NAME", String.class).keyFields(List.of("ID")).build();
            HttpServletRequest request = scope.acquire(HttpRequests.class).request("POST", URI.create("http://localhost/rest/hr/"),
                "emp/", "{\"id\":1,\"name\":\"KING\"}", "Content-Type", "application/json");

            // The generator throws instead of writing an error response.
            ServletResponseException error = assertThrows(ServletResponseException.class,
                () -> generator.service(emp, request, scope.acquire(HttpResponses.class).response(request)));
            assertEquals(500, error.statusCode());
            // 42X01 is Derby's syntax error, reached when Derby refuses the PL/SQL block.
            assertEquals("42X01", assertInstanceOf(SQLException.class, error.getCause()).getSQLState());
        }
    }
}
