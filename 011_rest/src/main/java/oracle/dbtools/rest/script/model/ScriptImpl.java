/*
 * Assembles a script. Callers add processes to a Builder in run order and may set a format
 * version, then build() yields an immutable script holding a copy of that list.
 */
package oracle.dbtools.rest.script.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.utils.Version;

/**
 * Immutable {@link Script}.
 */
public class ScriptImpl implements Script
{
    private ScriptImpl(Version version, List<SQLProcess> processes)
    {
        this.version = version;
        // Copying keeps the script fixed if the builder gets more processes afterwards; the order
        // of addition becomes the run order.
        this.processes = Collections.unmodifiableList(new ArrayList<>(processes));
    }

    @Override
    public Version version()
    {
        return version;
    }

    @Override
    public List<SQLProcess> sqlProcesses()
    {
        return processes;
    }

    @Override
    public String toString()
    {
        return "Script [version=" + version + ", processes=" + processes + "]";
    }

    /**
     * Collects the processes of a script.
     */
    public static class Builder implements Script.Builder
    {
        public Builder()
        {
        }

        @Override
        public Builder version(Version version)
        {
            // Optional; if it is never set the script's version is null, and calling it again
            // replaces the previous value.
            this.version = version;
            return this;
        }

        @Override
        public Builder addSQLProcess(SQLProcess process)
        {
            // Adding the same process twice lists it twice.
            processes.add(process);
            return this;
        }

        @Override
        public Script build()
        {
            return new ScriptImpl(version, processes);
        }

        private Version version;
        private final List<SQLProcess> processes = new ArrayList<>();
    }

    private final Version version;
    private final List<SQLProcess> processes;
}
