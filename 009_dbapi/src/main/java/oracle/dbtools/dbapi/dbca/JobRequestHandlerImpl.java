package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Takes a user submitted DBCA request, validates it, writes a job status file and starts DBCA
 * for the job, returning the job ID so that the job status can be queried.
 */
@Provides
public class JobRequestHandlerImpl implements JobRequestHandler {
    @Inject
    protected JobRequestHandlerImpl(Log log, OracleBase oracleBase, JobRequestValidator validator) {
        // The injected instance of the Log class
        this.log = log;

        // The injected instance of the OracleBase class
        this.oracleBase = oracleBase;

        // Set up Jackson
        this.jsonMapper = new ObjectMapper();
        // Status files may carry fields this class does not map, so reading them must not fail on
        // unknown properties.
        this.jsonMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        this.jsonMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // The filter provider is needed whenever a JobRequest is serialized, including when it is
        // nested inside a saved JobStatus.
        this.jsonMapper.setFilterProvider(JobRequest.filterProvider());

        // Job Requests validator
        this.validator = validator;
    }


    @Override
    public String submitCreateDatabaseJob(OracleHome oracleHome, JobRequest jobRequest) {
        // jobSetup runs before validation, so a request that fails validation still leaves an
        // empty job directory behind.
        Path jobPath = jobSetup(oracleHome, jobRequest);
        submitCreateDatabaseJob(oracleHome, jobPath, jobRequest);
        return jobRequest.getJobId();
    }

    @Override
    public String submitDeleteDatabaseJob(OracleHome oracleHome, JobRequest jobRequest) {
        Path jobPath = jobSetup(oracleHome, jobRequest);
        submitDeleteDatabaseJob(oracleHome, jobPath, jobRequest);
        return jobRequest.getJobId();
    }
    /**
     * Checks for if a dbca.lck file exists within a job directory path
     *
     * @param oracleHome Oracle home whose job directory is checked
     */
    protected void checkDBCARunning(OracleHome oracleHome) {
        // The lock file lives in the Oracle home level job directory, not in a job's own
        // directory, so one running DBCA blocks new jobs for the whole home.
        Path dbcaLockFile = JobUtils.jobDirectoryPath(oracleBase, oracleHome).resolve(DBCA_LOCK_FILE);
        // This is only an existence check and is not atomic; two requests arriving together can
        // both pass before the script creates the lock.
        if (Files.exists(dbcaLockFile)) {
            throw new ServiceUnavailableException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCAlreadyRunning", "Invalid request parameters")));
        }
    }

    /**
     * Creates the object that will run the DBCA process
     *
     * @param dbcaCommandLine Arguments for the shell script dbca will use to run
     * @param jobPath         Place for the chmod to be set
     * @return the process builder
     */
    protected java.lang.ProcessBuilder processBuilder(List<String> dbcaCommandLine, Path jobPath) {
        // Owner read, write and execute, group read, nothing for others. The script must be
        // executable before the process starts, or start fails with an IOException.
        Set<PosixFilePermission> ownerExecutable = PosixFilePermissions.fromString("rwxr-----");
        try {
            // Element 0 is the absolute script path, so resolving it against jobPath yields that
            // same path.
            Files.setPosixFilePermissions(jobPath.resolve(dbcaCommandLine.get(0)), ownerExecutable);
        } catch (IOException e) {
            // A failure here is only logged; the later start call then reports the problem.
            log.fine(e);
        }
        // Set up DBCA process
        ProcessBuilder dbcaProcessBuilder = new java.lang.ProcessBuilder(dbcaCommandLine);
        dbcaProcessBuilder.redirectErrorStream(true);

        // Create empty log file for DBCA
        Path dbcaOutput = jobPath.resolve(DBCA_OUT_FILE);
        try {
            // Created with owner read/write and group read so the log is not readable by others.
            // createFile fails if dbca.out already exists, which is only logged.
            Files.createFile(dbcaOutput, PosixFilePermissions.asFileAttribute(defaultFilePermissions));
        } catch (IOException dbcaOutputException) {
            log.severe(dbcaOutputException);
        }
        // Stderr is merged into stdout, so everything DBCA prints lands in dbca.out, which
        // getJobStatus returns as the job log.
        dbcaProcessBuilder.redirectOutput(dbcaOutput.toFile());
        dbcaProcessBuilder.redirectErrorStream(true);
        return dbcaProcessBuilder;
    }

    /**
     * Goes through the jobRequest object and pulls the passwords out of it, then writes them to the DBCA process
     *
     * @param jobRequest Request object containing the passwords from the user
     * @param process    Wrapper for the commands and what is passed into the DBCA process
     * @throws IOException if writing to the process fails
     */
    protected void submitPasswordArguments(JobRequest jobRequest, Process process) throws IOException {
        // Send password(s) via STDIN - not exposing
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))) {
            // Each password goes on its own line in the order passwordArguments returns it.
            // Closing the writer closes the process stdin, which signals end of input.
            for (String passParam : jobRequest.passwordArguments()) {
                // The password value itself is never logged.
                log.fine("JobRequestHandlerImpl submitPasswordArguments dbca password argument ********");
                writer.write(passParam);
                writer.newLine();
                writer.flush();
            }
        }
    }

    /**
     * Creates a shell script that is the actual dbca command that will be used to run dbca
     * This shell script will be given a chmod to be run giving an at least ownership and exec privileges
     *
     * @param jobPath        Used to find the shell script destination
     * @param jobRequest     Given to retrieve the command line arguments necessary for running DBCA
     * @param dbcaLockFile   Lock file place holder reference set in the shell script
     * @param oracleHomeDbca Used to pull the location of the DBCA exe
     * @return command line running the shell script
     */
    private List<String> createShellScript(Path jobPath, JobRequest jobRequest, Path dbcaLockFile, Path oracleHomeDbca) {
        Path shellScriptPath = jobPath.resolve("runDBCA.sh");
        try (BufferedWriter bw = Files.newBufferedWriter(shellScriptPath);
             PrintWriter writer = new PrintWriter(bw)) {
            writer.println("#!/bin/sh");
            // The script creates the lock first and removes it last, so while DBCA runs
            // checkDBCARunning rejects new jobs for this home.
            writer.println("touch " + dbcaLockFile.toString());
            // The DBCA path is written unquoted, so a home path containing spaces or shell
            // characters would be split by the shell.
            writer.print(oracleHomeDbca.toString());
            for (String arg : jobRequest.dbcaCommandLineArguments()) {
                writer.print(" ");
                writer.print(escapeArgument(arg));
            }
            writer.println();
            // dbca.fin is touched whatever exit code DBCA returns; getJobStatus treats its
            // presence as completion.
            writer.println("touch " + jobPath.resolve("dbca.fin").toString());
            writer.println("rm " + dbcaLockFile.toString());
        } catch (IOException e) {
            throw new ServiceUnavailableException(e);
        }
        List<String> commands = new ArrayList<String>();
        commands.add(shellScriptPath.toString());
        return commands;
    }

    // Quotes an argument for the shell script, escaping characters special inside double quotes
    private String escapeArgument(String arg) {
        final char escapeCharacter = '\\';
        StringBuilder escapedArgs = new StringBuilder();
        for (char argChar : arg.toCharArray()) {
            // Inside double quotes the shell gives special meaning only to dollar, backslash,
            // backtick and double quote. For example, a$b"c becomes "a\$b\"c".
            if (argChar == '$' || argChar == escapeCharacter || argChar == '`' || argChar == '"') {
                escapedArgs.append(escapeCharacter);
            }
            escapedArgs.append(argChar);
        }
        return "\"" + escapedArgs + "\"";
    }

    /**
     * Prepare job path to run DBCA, confirms that previous job is not runnning &
     * creates the db/oracleHome level job directory
     *  @param oracleHome Information about the current oracle home logged on
     * @param jobRequest Includes everything about the user request & validations
     */
    private Path jobSetup(OracleHome oracleHome, JobRequest jobRequest) {
        // Confirm that there is not already a job running
        checkDBCARunning(oracleHome);

        // Create job identifier and an jobPath directory
        String jobId = Identifiers.randomIdentifier();
        // The directory is created here, before validation, with createIfNotFound set to true.
        Path jobPath = JobUtils.jobPath(oracleBase, oracleHome, jobId, true);
        jobRequest.setOracleHome(oracleHome);
        // The job ID is stored on the request so the status file and the caller both see it.
        jobRequest.setJobId(jobId);
        return jobPath;
    }


    /**
     * Removes old job files so there are only 10 job logs stored
     *
     * @param oracleHomeJobPath Oracle home level job directory
     */
    private void purgeJobDirectories(Path oracleHomeJobPath) {
        List<Path> jobDirectories = JobUtils.jobDirectories(oracleHomeJobPath, log);
        // Directories come back newest first, so indices from 10 up are the oldest. For example,
        // with 13 directories, indices 10 to 12 are deleted.
        if (jobDirectories.size() > MAX_JOB_DIRECTORIES) {
            log.fine("JobServlet purgeJobDirectories - Oracle Home job directory path " + oracleHomeJobPath +
                    " has more than the max number of directories: " + jobDirectories.size());

            for (int index = MAX_JOB_DIRECTORIES; index < jobDirectories.size(); index++) {
                try {
                    // A failed delete is logged and the loop continues with the next directory.
                    JobUtils.deleteJobDirectory(jobDirectories.get(index), log);
                } catch (IOException e) {
                    log.fine("JobServlet purgeJobDirectories IOException " + e.getMessage());
                }
            }
        }
    }

    /**
     * @param jobPath   Needed to create the dbca.out log file
     * @param jobRequest Where all of the validated commands that the user wants run
     */
    private void submitCommand(Path jobPath, JobRequest jobRequest) {
        Path oracleHomeBinDir = jobRequest.getOracleHome().path().resolve(BIN_DIR);

        // This check throws only when the bin path neither exists nor is a directory.
        if (!(Files.exists(oracleHomeBinDir) || Files.isDirectory(oracleHomeBinDir))) {
            throw new ForbiddenException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "NoDBCAExecutable", "Invalid request parameters")));
        }
        Path oracleHomeDbca = oracleHomeBinDir.resolve(DBCA_CMD);
        // This check throws only when dbca neither exists nor is executable.
        if (!(Files.exists(oracleHomeDbca) || Files.isExecutable(oracleHomeDbca))) {
            throw new ForbiddenException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "NoDBCAExecutable", "Invalid request parameters")));
        }

        // Absolute path to dbca.lock file
        Path dbcaLockFile = jobPath.getParent().resolve(DBCA_LOCK_FILE);

        // Setup DBCA process
        List<String> commands = createShellScript(jobPath, jobRequest, dbcaLockFile, oracleHomeDbca);
        ProcessBuilder dbcaProcessBuilder = processBuilder(commands, jobPath);

        log.fine("JobRequestHandlerImpl submitCommand dbca commands " + commands);

        try {
            // Execute DBCA process
            Process process = dbcaProcessBuilder.start();
            log.fine("JobRequestHandlerImpl submitCommand dbca process started.");
            // Update job status from pending to running as DBCA command has been submitted
            JobStatus jobStatus = JobUtils.getJobStatus(jobPath, jsonMapper);
            jobStatus.setStatus(JobStatus.Status.RUNNING);
            JobUtils.saveJobStatus(jobStatus, jobPath, jsonMapper);

            // Pass any required passwords as parameters to the DBCA process using STDIN
            submitPasswordArguments(jobRequest, process);

            // The lock may not exist yet, because the script creates it asynchronously after
            // start.
            log.fine("Does " + dbcaLockFile + " exist? " + Files.exists(dbcaLockFile));
        } catch (IOException e) {
            // Mark the job as failed
            JobStatus jobStatus = JobUtils.getJobStatus(jobPath, jsonMapper);
            jobStatus.setStatus(JobStatus.Status.FAILURE);
            // The IOException message is appended to the existing description.
            jobStatus.setDescription(jobStatus.getDescription() + " " + e.getMessage());
            JobUtils.saveJobStatus(jobStatus, jobPath, jsonMapper);
            log.severe(e);
        }
    }


    /*
     * Set up, validate and execute a Create Database job.
     */
    private void submitCreateDatabaseJob(OracleHome oracleHome, Path jobPath, JobRequest jobRequest) {
        // Set operation
        jobRequest.setOperation(JobRequest.Operation.CREATE);

        // Validate job request
        validator.validate(jobRequest);

        // Create job output object
        JobStatus outputWrapper = new JobStatus("Run DBCA to create database", jobRequest, Instant.now().toString(), null);

        // Save job status
        JobUtils.saveJobStatus(outputWrapper, jobPath, jsonMapper);

        // Submit DBCA job
        submitCommand(jobPath, jobRequest);

        // Purge old job directories
        purgeJobDirectories(JobUtils.jobDirectoryPath(oracleBase, oracleHome));
    }

    /*
     * Set up, validate and execute a Delete Database job
     */
    private void submitDeleteDatabaseJob(OracleHome oracleHome, Path jobPath, JobRequest jobRequest) {
        // Set operation
        jobRequest.setOperation(JobRequest.Operation.DELETE);

        // Validate job request
        validator.validate(jobRequest);

        // Create job output object
        JobStatus outputWrapper = new JobStatus("Running DBCA to Delete database", jobRequest, Instant.now().toString(), null);

        // Save job status
        JobUtils.saveJobStatus(outputWrapper, jobPath, jsonMapper);

        // Submit DBCA job
        submitCommand(jobPath, jobRequest);

        // Purge old job directories
        purgeJobDirectories(JobUtils.jobDirectoryPath(oracleBase, oracleHome));
    }


    /**
     * Owner read/write and group read, used for dbca.out.
     */
    private final Set<PosixFilePermission> defaultFilePermissions = PosixFilePermissions.fromString("rw-r-----");
    private final ObjectMapper jsonMapper;
    private final Log log;
    private final OracleBase oracleBase;
    private final JobRequestValidator validator;
    private static final String BIN_DIR = "bin";
    private static final String DBCA_CMD = "dbca";
    private static final String DBCA_LOCK_FILE = "dbca.lck";
    /**
     * Number of newest job directories kept per Oracle home.
     */
    private static final int MAX_JOB_DIRECTORIES = 10;

}
