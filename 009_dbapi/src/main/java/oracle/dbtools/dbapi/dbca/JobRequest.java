package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.VersionTracker;

/**
 * Representation of request send to DBCA Servlet.
 *
 * It has bean NamingStrategy set to SnakeCase which should enable jackson to read snake case
 * from a request and map it to the java fields
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonFilter(JobRequest.JOB_REQUEST_FILTER_NAME)
@JsonPropertyOrder({
    "operation",
    "container_configuration",
    "create_as_container_database",
    "database_system_identifier",
    "global_database_name",
    "response_file",
    "template_name",
    "total_memory", 
    "username"
})
public class JobRequest {
    // Shared by JobRequest and ContainerConfig so one filter strips password fields at both
    // levels.
    public static final String JOB_REQUEST_FILTER_NAME = "JobRequestFilter";
    
    /** Job identifier */
    private String jobId;

    /** Request operation */
    private Operation operation;
    
    /** 
     * The ORACLE_HOME to the job for running scripts
     * 
     */
    private OracleHome oracleHome;
        
    /** 
     * The password to use for database previously created using DBCA
     * tool. 
     * 
     */
    private String password;
    
    /** 
     * The system identifier to use for the new database. 
     * 
     */
    private String databaseSystemIdentifier;

    /** 
     * The global database name to use for the new database. 
     * 
     */
    private String globalDatabaseName;
              
    /** 
     * The username to use for database previously created using DBCA
     * tool. 
     * 
     */
    private String username;
    
    /** 
     * The system user password to use for the new database. 
     * 
     */
    private String systemUserPassword;

    /**
     * The template name to use for the new database.
     */
    private String templateName;

    /**
     * The sys user password to use for the new database. 
     * 
     */
    private String sysUserPassword;
    
    /** 
     * Response file passed to the DBCA tool
     * 
     */ 
    private String responseFile;

    /** 
     * The amount of total memory to use for the new database. 
     * 
     */
    private Integer totalMemory;


    /**
     * Configuration of the container database
     */
    private ContainerConfig containerConfiguration;
    
    // The JSON values are the upper case constant names, so only CREATE and DELETE are accepted
    // when reading a request.
    public enum Operation {
        @JsonProperty("CREATE") CREATE,
        @JsonProperty("DELETE") DELETE
    }

    /** Create the DBCA command arguments based on the job request, without the passwords.
     * 
     * @return list containing the dbca command with its arguments
     */
    public List<String> dbcaCommandLineArguments() {
        List<String> dbcaCmd;
        dbcaCmd = new ArrayList<String>();
        
        dbcaCmd.add("-silent");
                
        switch(getOperation()) {
        case CREATE:
            addCreateDatabaseArguments(dbcaCmd);
            
            break;
        case DELETE:
            addDeleteDatabaseArguments(dbcaCmd);
            
            break;
        }
        return dbcaCmd;
    }

    public ContainerConfig getContainerConfiguration() {
        return containerConfiguration;
    }

    public String getDatabaseSystemIdentifier() {
        return databaseSystemIdentifier;
    }

    public String getGlobalDatabaseName() {
        return globalDatabaseName;
    }

    @JsonIgnore
    public String getJobId() {
        return jobId;
    }
    
    public Operation getOperation() {
        return operation;
    }

    @JsonIgnore
    public OracleHome getOracleHome() {
        return oracleHome;
    }

    public String getPassword() {
        return password;
    }

    public String getResponseFile() {
        return responseFile;
    }

    public String getSystemUserPassword() {
        return systemUserPassword;
    }

    public String getSysUserPassword() {
        return sysUserPassword;
    }
    
    public String getTemplateName() {
        return templateName;
    }
    
    public Integer getTotalMemory() {
        return totalMemory;
    }

    public String getUsername() {
        return username;
    }

    /** Create list containing the passwords provided for the DBCA command.
     * 
     * @return list containing the dbca command arguments containing the passwords provided. 
     */
    public List<String> passwordArguments() {
        List<String> dbcaCmd = new ArrayList<String>();
        
        // As in dbcaCommandLineArguments, a null operation throws a NullPointerException here.
        switch(getOperation()) {
        case CREATE:
            addCreateDatabasePasswordArguments(dbcaCmd);
            break;
        case DELETE:
            addDeleteDatabasePasswordArguments(dbcaCmd);
            break;
        }
        return dbcaCmd;
    }

    public void setGlobalDatabaseName(String databaseName) {
        this.globalDatabaseName = databaseName;
    }

    @JsonIgnore
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }
    
    @JsonIgnore
    public void setOracleHome(OracleHome oracleHome) {
        this.oracleHome = oracleHome;
    }
    
    // Each option is added only when its value is set; an empty string counts as unset. A zero
    // totalMemory is still passed because only null is skipped.
    private void addCreateDatabaseArguments(List<String> dbcaCmd) {
        // Create Database Arguments
        dbcaCmd.add("-createDatabase");
        
        if (!NullOrEmpty.nullOrEmpty(getTemplateName())) {
            dbcaCmd.add("-templateName");
            dbcaCmd.add(getTemplateName());
        }
                
        if (!NullOrEmpty.nullOrEmpty(getGlobalDatabaseName())) { 
            dbcaCmd.add("-gdbname");
            dbcaCmd.add(getGlobalDatabaseName());
        }
        
        if (!NullOrEmpty.nullOrEmpty(getDatabaseSystemIdentifier())) { 
            dbcaCmd.add("-sid");
            dbcaCmd.add(getDatabaseSystemIdentifier());
        }
        
        if (!NullOrEmpty.nullOrEmpty(getResponseFile())) {
            dbcaCmd.add("-responseFile");
            dbcaCmd.add(getResponseFile());
        }
                
        if (getTotalMemory() != null) {
            dbcaCmd.add("-totalMemory");
            dbcaCmd.add(getTotalMemory().toString());
        }
        
        // Container database arguments, depending on the Oracle Home version
        if (VersionTracker.checkVersion(this.oracleHome.version(),  null , new Version("12")) && getContainerConfiguration() != null) {
            dbcaCmd.add("-createAsContainerDatabase");
            dbcaCmd.add("true");
            
            if (getContainerConfiguration().getNumberOfPDBs() != null) {
                dbcaCmd.add("-numberofPDBs");
                dbcaCmd.add(getContainerConfiguration().getNumberOfPDBs().toString());
            }
            if (!NullOrEmpty.nullOrEmpty(getContainerConfiguration().getPdbName())) {
                dbcaCmd.add("-pdbName");
                dbcaCmd.add(getContainerConfiguration().getPdbName());
            }
        } 
    }

    private void addCreateDatabasePasswordArguments(List<String> dbcaCmd) {
        // This outer check repeats the inner ones, so removing it does not change which passwords
        // are added.
        if (passwordsForCreateProvided()) {
            if (!NullOrEmpty.nullOrEmpty(getSysUserPassword())) {
                dbcaCmd.add(getSysUserPassword());
            }
            
            if (!NullOrEmpty.nullOrEmpty(getSystemUserPassword())) {
                dbcaCmd.add(getSystemUserPassword());
            }
                        
            if (getContainerConfiguration() != null) {
                if (!NullOrEmpty.nullOrEmpty(getContainerConfiguration().getPDBAdministratorPassword())) {
                    dbcaCmd.add(getContainerConfiguration().getPDBAdministratorPassword());
                }
            }
        }
    }

    private void addDeleteDatabaseArguments(List<String> dbcaCmd) {
        // Delete Database Arguments
        dbcaCmd.add("-deleteDatabase");
        
        if (!NullOrEmpty.nullOrEmpty(getGlobalDatabaseName())) {
            // For delete, the global database name is passed as the source database, not with the
            // gdbname flag used on create.
            dbcaCmd.add("-sourceDB");
            dbcaCmd.add(getGlobalDatabaseName());
        }
        
        if (!NullOrEmpty.nullOrEmpty(getUsername())) {
            dbcaCmd.add("-sysDBAUserName");
            dbcaCmd.add(getUsername());
        }
    }

    private void addDeleteDatabasePasswordArguments(List<String> dbcaCmd) {
        if (!NullOrEmpty.nullOrEmpty(getPassword())) {
            dbcaCmd.add(getPassword());
        }
    }

    private boolean passwordsForCreateProvided() {
        if (!NullOrEmpty.nullOrEmpty(getSysUserPassword())) {
            return true;
        }
        
        if (!NullOrEmpty.nullOrEmpty(getSystemUserPassword())) {
            return true;
        }
        
        if (getContainerConfiguration() != null) {
            if (!NullOrEmpty.nullOrEmpty(getContainerConfiguration().getPDBAdministratorPassword())) {
               return true;
            }
        }
        return false;
    }
    
    // Leaves out the four password properties by their JSON names when this request is serialized,
    // so the written form holds no secrets. A new password field must be added to this list too.
    public static FilterProvider filterProvider() {
        SimpleFilterProvider filterProvider = new SimpleFilterProvider();
        filterProvider.addFilter(JOB_REQUEST_FILTER_NAME, SimpleBeanPropertyFilter.serializeAllExcept("system_user_password", "sys_user_password", "password", "pdb_administrator_password") );
        return filterProvider;
    }

    /**
     * Additional arguments for Container Database creation
     */
    @JsonFilter(JOB_REQUEST_FILTER_NAME)
    class ContainerConfig {
        
        /** 
         * The number of Pluggable Databases. 
         * 
         */
        @JsonProperty("number_of_pdbs")
        private Integer numberOfPDBs;
        
        /** 
         * Administrator password for the new pluggable databases. 
         * 
         */
        @JsonProperty("pdb_administrator_password")
        private String pdbAdministratorPassword;

        /** 
         * The Pluggable Database name to use for the new
         * databases.
         * 
         */
        @JsonProperty("pdb_name")
        private String pdbName;
        
        public ContainerConfig() {
        }

        public Integer getNumberOfPDBs() {
            return numberOfPDBs;
        }

        @JsonProperty("pdb_administrator_password")
        public String getPDBAdministratorPassword() {
            return pdbAdministratorPassword;
        }
        
        public String getPdbName() {
            return pdbName;
        }
    }
}
