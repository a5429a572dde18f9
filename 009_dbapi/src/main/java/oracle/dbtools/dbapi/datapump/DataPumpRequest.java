package oracle.dbtools.dbapi.datapump;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The body of a data pump request, in snake case JSON:
 *
 * <pre>
 * {"operation": "EXPORT", "job_mode": "SCHEMA", "filter": "HR,SCOTT", "datapump_dir": "DATA_PUMP_DIR",
 *  "file_name": "HR.DMP", "threads": 2,
 *  "schema_expressions": [{"expression": "IN ('HR')"}], "name_expressions": [], "tablespace_expressions": []}
 * </pre>
 *
 * The job and log file names are set by the server. Names that end up in the job script (file,
 * directory) are checked when they are read, so they cannot break out of the script's literals.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataPumpRequest
{
    /**
     * The directory object given for the files, or null when none was given.
     */
    public String getDataPumpDir()
    {
        return dataPumpDir;
    }

    /**
     * The directory object the files are read from and written to: the given one, or
     * {@code DATA_PUMP_DIR}.
     */
    @JsonIgnore
    public String getDirectory()
    {
        // The setter stores only null or a name that matches DIRECTORY, so this always returns a
        // simple SQL name.
        return dataPumpDir != null ? dataPumpDir : DEFAULT_DIRECTORY;
    }

    /**
     * The dump file name, or null when not given.
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * The dump file name for an export: the given one, or {@code <job name>.DMP}.
     */
    @JsonIgnore
    public String getExportFileName()
    {
        // Needs the job name to be set first, because it forms the default name. For example, job
        // EXP_HR gives EXP_HR.DMP.
        return fileName != null ? fileName : jobName + ".DMP";
    }

    public String getFilter()
    {
        return filter;
    }

    public String getJobMode()
    {
        return jobMode;
    }

    public String getJobName()
    {
        return jobName;
    }

    public String getLogFileName()
    {
        return logFileName;
    }

    public List<MetadataFilterExpression> getNameExpressions()
    {
        return nameExpressions;
    }

    public String getOperation()
    {
        return operation;
    }

    public List<MetadataFilterExpression> getSchemaExpressions()
    {
        return schemaExpressions;
    }

    public List<MetadataFilterExpression> getTablespaceExpressions()
    {
        return tablespaceExpressions;
    }

    /**
     * The degree of parallelism, 1 when not given.
     */
    public Integer getThreads()
    {
        // Only a missing value becomes 1; any other given number is returned as it is.
        return threads == null ? 1 : threads;
    }

    @JsonProperty("datapump_dir")
    public void setDataPumpDir(String dataPumpDir)
    {
        // The check runs while the body is read, so an invalid name makes the whole request body
        // fail to read.
        this.dataPumpDir = dataPumpDir == null ? null : check(dataPumpDir, DIRECTORY, "datapump_dir");
    }

    @JsonProperty("file_name")
    public void setFileName(String fileName)
    {
        // No slash, quote or space can pass, which keeps the name a bare file name inside the
        // directory and the script's literal.
        this.fileName = fileName == null ? null : check(fileName, FILE_NAME, "file_name");
    }

    @JsonProperty("job_mode")
    public void setJobMode(String jobMode)
    {
        // " schema " is stored as SCHEMA. An explicit null in the body replaces the SCHEMA default
        // with null.
        this.jobMode = jobMode == null ? null : jobMode.trim().toUpperCase();
    }

    @JsonIgnore
    public void setJobName(String jobName)
    {
        // Hidden from JSON, so only the server sets the job name.
        this.jobName = jobName;
    }

    @JsonIgnore
    public void setLogFileName(String logFileName)
    {
        this.logFileName = logFileName;
    }

    @JsonProperty("name_expressions")
    public void setNameExpressions(List<MetadataFilterExpression> expressions)
    {
        // The list is copied and null becomes an empty list, so the setter never stores null or
        // the caller's list.
        this.nameExpressions = expressions == null ? new ArrayList<>() : new ArrayList<>(expressions);
    }

    @JsonProperty("schema_expressions")
    public void setSchemaExpressions(List<MetadataFilterExpression> expressions)
    {
        this.schemaExpressions = expressions == null ? new ArrayList<>() : new ArrayList<>(expressions);
    }

    @JsonProperty("tablespace_expressions")
    public void setTablespaceExpressions(List<MetadataFilterExpression> expressions)
    {
        this.tablespaceExpressions = expressions == null ? new ArrayList<>() : new ArrayList<>(expressions);
    }

    @Override
    public String toString()
    {
        // Leaves out the three filter expression lists.
        return "DataPumpRequest [operation=" + operation + ", jobMode=" + jobMode + ", jobName=" + jobName + ", dataPumpDir=" + dataPumpDir
                + ", fileName=" + fileName + ", logFileName=" + logFileName + ", filter=" + filter + ", threads=" + threads + "]";
    }

    /**
     * Returns the value so that setters can check and assign in one expression.
     */
    private static String check(String value, Pattern pattern, String name)
    {
        if (!pattern.matcher(value).matches())
        {
            throw new IllegalArgumentException("Not a valid " + name + ": " + value);
        }
        return value;
    }

    @JsonProperty("filter")
    String filter;

    @JsonProperty("operation")
    String operation;

    @JsonProperty("threads")
    Integer threads;

    /**
     * The field is ignored and the setter carries the JSON name, so the body is read through the
     * setter's copy and null handling.
     */
    @JsonIgnore
    List<MetadataFilterExpression> nameExpressions = new ArrayList<>();

    @JsonIgnore
    List<MetadataFilterExpression> schemaExpressions = new ArrayList<>();

    @JsonIgnore
    List<MetadataFilterExpression> tablespaceExpressions = new ArrayList<>();

    private String dataPumpDir;

    private String fileName;

    /**
     * Used when the body has no job_mode.
     */
    private String jobMode = DataPumpJobMode.SCHEMA.name();

    private String jobName;

    private String logFileName;

    /**
     * Used by getDirectory when no datapump_dir is given.
     */
    private static final String DEFAULT_DIRECTORY = "DATA_PUMP_DIR";

    /** A simple SQL name, as directory object names are. */
    private static final Pattern DIRECTORY = Pattern.compile("^[A-Za-z][A-Za-z0-9_$#]{0,127}$");

    /** A file name without folders, quotes or spaces; {@code %U} and {@code %L} are allowed. */
    private static final Pattern FILE_NAME = Pattern.compile("^[A-Za-z0-9_.$#%-]{1,255}$");
}
