package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Utilities for jobs.
 */
public class JobUtils {
    private static final String JOBS_DIR = "jobs";
    private static final String ORA_DATA_DIR = "oradata";

    public static final String JOBS_STATUS_FILE = "status.json";
    public static final String DBCA_OUT_FILE = "dbca.out";
    public static final String DBCA_FINISHED_FILE = "dbca.fin";

    /**
     * please note jobPath along with any files and directories within it will be permanently deleted
     * This deletes the job files and directories inside of the job directory itself that way there is
     * not useless empty directories within the job path
     * @param jobDirPath Directory to be destroyed
     * @param log Reporting mostly from the the destroyer
     * @throws IOException if walking or deleting fails
     */
    public static void deleteJobDirectory(Path jobDirPath, Log log) throws IOException {
        // Reverse order puts children before their parent, so each directory is already empty when
        // it is deleted.
        List<Path> paths = Files.walk(jobDirPath)
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
        for (Path path : paths) {
            // Each path is logged before it is deleted.
            log.fine("JobUtils deleteJobDirectory about to delete " + path);
           Files.deleteIfExists(path);
        }
    }

    /**
     * @param jobPath Directory containing the job directories
     * @param log Logger for errors
     * @return List of all job directories within the jobPath directory, newest first
     */
    public static List<Path> jobDirectories(final Path jobPath, Log log) {

        final List<Path> entries = new ArrayList<Path>();

        // A missing or unreadable directory is logged and gives an empty list.
        try (DirectoryStream<Path> jobsDirStream = Files.newDirectoryStream(jobPath)) {
            for (Path p : jobsDirStream) {
                // check that this directory has a status.json file
                Path jobStatusJson = p.resolve(JOBS_STATUS_FILE);
                // Only directories that contain status.json count as jobs, so stray entries such
                // as dbca.lck are never listed or purged.
                if (Files.exists(jobStatusJson)) {
                    entries.add(p);
                }
            }
        } catch (IOException e) {
            log.fine(e);
        }

        final Comparator<Path> cmp = new Comparator<Path>() {
            @Override
            public int compare(Path o1, Path o2) {
                try {
                    // Directories are compared by their own modification time, not by the job
                    // start time.
                    return Files.getLastModifiedTime(o1).compareTo(Files.getLastModifiedTime(o2));
                } catch (IOException e) {
                    log.finest(e.getMessage());
                }
                // If either time cannot be read, the two are treated as equal.
                return 0;
            }
        };
        // Reversing the ascending comparator puts the newest directory first, which is the order
        // purgeJobDirectories relies on.
        Collections.sort(entries, cmp.reversed());
        return entries;
    }

    /**
     * Builds the path String for the passed in path and the target base path
     * then returns the completed path as a Path object
     * @param oracleBase Base path to the central Oracle installation
     * @param oracleHome Base path to the current Oracle home
     * @return the Oracle home level job directory
     */
    public static Path jobDirectoryPath(OracleBase oracleBase, OracleHome oracleHome) {
        // Gives ORACLE_BASE/oradata/jobs/<home name>, one job area per Oracle home.
        return oracleBase.path().resolve(ORA_DATA_DIR + File.separator + JOBS_DIR).resolve(oracleHome.name());
    }

    /**
     * Resolves the directory of a job, optionally creating it.
     *
     * @param oracleBase Base path to the central Oracle installation
     * @param oracleHome Current Oracle home
     * @param jobId Job identifier
     * @param createIfNotFound whether a missing directory is created
     * @return the job directory
     */
    public static Path jobPath(OracleBase oracleBase, OracleHome oracleHome, String jobId, boolean createIfNotFound) {
        // A null ID is treated the same as an unknown job.
        if (jobId == null) {
            throw new NotFoundException(Reason.reason("ERROR", new TranslatableMessage(DBAPIMessages.class, "JobNotFound", "")));
        }

        Path jobPath = jobDirectoryPath(oracleBase, oracleHome).resolve(jobId);
        if (!Files.exists(jobPath)) {
            if (!createIfNotFound) {
                throw new NotFoundException(Reason.reason("ERROR", new TranslatableMessage(DBAPIMessages.class, "JobNotFound", "")));
            }

            try {
                // Missing parent directories are created as well.
                Files.createDirectories(jobPath);
            } catch (IOException e) {
                throw new InternalServerException(e);
            }
        }
        return jobPath;
    }

    /**
     * Reads the job status, adding the current DBCA log and marking the job completed once DBCA has finished.
     *
     * @param jobPath Job directory
     * @param jsonMapper Mapper for the status file
     * @return the job status
     */
    public static JobStatus getJobStatus(Path jobPath, ObjectMapper jsonMapper) {
        try (InputStream statusFile = Files.newInputStream(jobPath.resolve(JOBS_STATUS_FILE))) {
            JobStatus jobStatus = jsonMapper.readValue(statusFile, JobStatus.class);

            // Get the latest DBCA log
            // Note that this loads the file repeatedly from the start.
            Path dbcaOut = jobPath.resolve(DBCA_OUT_FILE);
            // Without dbca.out, the log stored in the status file is kept.
            if (Files.exists(dbcaOut)) {
                // Clearing first keeps lines from an earlier read from being duplicated.
                jobStatus.getDBCALog().clear();
                jobStatus.getDBCALog().addAll(Files.readAllLines(dbcaOut));
            }

            // Once COMPLETED, the status is final and not checked again.
            if (jobStatus.getStatus() != JobStatus.Status.COMPLETED) {
                JobStatus.Status existingStatus = jobStatus.getStatus();
                Path dbcaFinishedFile = jobPath.resolve(DBCA_FINISHED_FILE);
                if (Files.exists(dbcaFinishedFile)) {
                    jobStatus.setStatus(JobStatus.Status.COMPLETED);
                    BasicFileAttributes dbcaFinFileAttrs = Files.readAttributes(dbcaFinishedFile, BasicFileAttributes.class);
                    // The finish time is when dbca.fin was last modified, not when the status was
                    // read.
                    jobStatus.setFinished(dbcaFinFileAttrs.lastModifiedTime().toString());
                }
                // Saving only on a change keeps polling reads from rewriting the file each time.
                // The save also persists the DBCA log just read.
                if (jobStatus.getStatus() != existingStatus) {
                    saveJobStatus(jobStatus, jobPath, jsonMapper);
                }
            }

            return jobStatus;
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * Writes the job status file, replacing any existing one.
     *
     * @param outputWrapper Job status to save
     * @param jobPath Job directory
     * @param jsonMapper Mapper for the status file
     */
    public static void saveJobStatus(JobStatus outputWrapper, Path jobPath, ObjectMapper jsonMapper) {
        Path jobStatus = jobPath.resolve(JOBS_STATUS_FILE); 
        try {
            // The file is deleted and then rewritten, not replaced atomically; a read in between
            // fails with InternalServerException.
            Files.deleteIfExists(jobStatus);
        }
        catch(IOException ex){
            throw new InternalServerException(ex);
        }

        try (OutputStream statusFile = Files.newOutputStream(jobPath.resolve(JOBS_STATUS_FILE))) {
            // Links are cleared on the caller's object too, so it has no links after a save.
            outputWrapper.getLinks().clear();  // We don't want links to go the output file.
            jsonMapper.writeValue(statusFile, outputWrapper);
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }
}
