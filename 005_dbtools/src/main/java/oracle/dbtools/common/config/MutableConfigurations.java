package oracle.dbtools.common.config;

import java.io.IOException;

/**
 * {@link Configurations} that can be replaced as a whole.
 */
public interface MutableConfigurations extends Configurations
{
    /**
     * Replaces the configurations: every named configuration given is stored, and every one not
     * given is removed.
     *
     * @param newConfigurations the new configurations
     * @throws IOException if they cannot be stored
     */
    void update(Configurations newConfigurations) throws IOException;
}
