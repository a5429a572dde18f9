package oracle.dbtools.dbapi.datapump;

/**
 * What a data pump job exports or imports: the whole database, schemas, tables or tablespaces.
 */
public enum DataPumpJobMode
{
    /**
     * DataPumpRequest stores job_mode trimmed and upper-cased, so it compares with these names.
     * SCHEMA is its default.
     */
    FULL, SCHEMA, TABLE, TABLESPACE
}
