/*
 * Contract for loading data from an input stream into a named database object, with a Builder that
 * gathers schema, object name, string parameters and column aliases before build.
 */
package oracle.dbtools.common.jdbc.batch;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import oracle.dbtools.data.loadservice.ExitCode;

public interface BatchLoad {

    public static interface Builder {

        public BatchLoad build();

        public Builder columnAliases(Map<String, String> columnAliases);

        public Builder objectName(String objectName);

        public Builder parameters(Map<String, String> parameters);

        public Builder schemaName(String schemaName);

    }

    /**
     * Errors from the load are written to the given stream and the outcome is reported as an
     * ExitCode.
     */
    public ExitCode load(InputStream input, OutputStream errors);

}
