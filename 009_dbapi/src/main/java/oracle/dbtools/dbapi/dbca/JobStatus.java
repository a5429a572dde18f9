package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;

/**
 * The status of a DBCA job, kept as {@code status.json} in the job folder: what the job does, its
 * request (without passwords), when it started and finished, its state and the output of DBCA.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({ "status", "description", "started", "finished", "request", "dbca_log", "links" })
public class JobStatus
{
    /**
     * The states of a job.
     */
    public enum Status
    {
        PENDING, RUNNING, COMPLETED, FAILURE
    }

    // Used when reading status.json. The status stays null until setStatus is called.
    JobStatus()
    {
    }

    /**
     * A pending job.
     *
     * @param description what the job does
     * @param request the request of the job
     * @param started when it started
     * @param finished when it finished, null while it runs
     */
    public JobStatus(String description, JobRequest request, String started, String finished)
    {
        this.description = description;
        this.request = request;
        this.started = started;
        this.finished = finished;
        // Every job built here starts PENDING, even when a finished time is passed.
        this.status = Status.PENDING;
    }

    /**
     * The lines DBCA printed.
     */
    @JsonProperty("dbca_log")
    public ArrayList<String> getDBCALog()
    {
        // This is the live list, not a copy, so changes made through it change the status.
        return dbcaLog;
    }

    @JsonProperty("description")
    public String getDescription()
    {
        return description;
    }

    @JsonProperty("finished")
    public String getFinished()
    {
        return finished;
    }

    /**
     * The links of the job resource; they are not saved.
     */
    @JsonProperty("links")
    public List<Hyperlink> getLinks()
    {
        // This is the live list, not a copy.
        return links;
    }

    @JsonProperty("request")
    public JobRequest getRequest()
    {
        return request;
    }

    @JsonProperty("started")
    public String getStarted()
    {
        return started;
    }

    @JsonProperty("status")
    public Status getStatus()
    {
        return status;
    }

    @JsonProperty("dbca_log")
    public void setDBCALog(List<String> log)
    {
        // The list object is kept and its contents replaced. A null log leaves it empty, so
        // getDBCALog never gives null.
        dbcaLog.clear();
        if (log != null)
        {
            dbcaLog.addAll(log);
        }
    }

    @JsonProperty("description")
    public void setDescription(String description)
    {
        this.description = description;
    }

    @JsonProperty("finished")
    public void setFinished(String finished)
    {
        this.finished = finished;
    }

    @JsonProperty("links")
    public void setLinks(List<Hyperlink> links)
    {
        this.links.clear();
        if (links != null)
        {
            this.links.addAll(links);
        }
    }

    // JsonIgnore makes Jackson bind links only through the List setter. This overload takes the
    // set's values.
    @JsonIgnore
    public void setLinks(HyperlinkSet links)
    {
        this.links.clear();
        if (links != null)
        {
            this.links.addAll(links.values());
        }
    }

    @JsonProperty("request")
    public void setRequest(JobRequest request)
    {
        this.request = request;
    }

    @JsonProperty("started")
    public void setStarted(String started)
    {
        this.started = started;
    }

    @JsonProperty("status")
    public void setStatus(Status status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        // The request and log are left out of this text.
        return "JobStatus [status=" + status + ", description=" + description + ", started=" + started + ", finished=" + finished + "]";
    }

    // The lists are final and created here, so neither getter returns null.
    private final ArrayList<String> dbcaLog = new ArrayList<>();

    private String description;

    private String finished;

    private final List<Hyperlink> links = new ArrayList<>();

    private JobRequest request;

    private String started;

    private Status status;
}
