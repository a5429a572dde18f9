/*
 * Loads role mapping rules from role-mapping.xml in the configuration folder and answers role
 * mapping queries with them. Each property key becomes a source pattern, and its comma-delimited
 * value becomes the target roles of a RoleNamePattern rule. The built RoleMappingsImpl does all
 * the mapping, and both query methods delegate to it. Rules are read only once, at construction.
 */
package oracle.dbtools.auth.roles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Role mappings backed by an XML file.
 */
@Provides(RoleMappings.class)
@ApplicationScoped
public class FileRoleMappings implements RoleMappings {
    private final RoleMappingsImpl mappings;

    /**
     * For example, key 'dba' with value 'A,B' adds a rule mapping 'dba' to roles A and B.
     */
    FileRoleMappings(Log log, Map<String, String> rules) {
        RoleMappingsImpl.Builder mappings = new RoleMappingsImpl.Builder(log);
        for (Map.Entry<String, String> rule : rules.entrySet()) {
            String from = rule.getKey();
            String[] to = Text.commaDelimited(rule.getValue());
            RoleMappingRule mapping = new RoleNamePattern(from, to);
            mappings.add(mapping);
        }
        this.mappings = mappings.build();
    }

    @Inject
    FileRoleMappings(Log log, @Optional @Named("conf-folder") Path confFolder) {
        this(log, read(log, confFolder));
    }

    @Override
    public Collection<String> mapRoles(Iterable<String> existingRoles) {
        return this.mappings.mapRoles(existingRoles);
    }

    @Override
    public Collection<String> sourceRoles(String role) {
        return this.mappings.sourceRoles(role);
    }

    /**
     * A missing folder, a missing file or an IOException while loading all yield an empty map and
     * therefore no rules; the exception is only logged at fine level.
     */
    private static Map<String, String> read(Log log, Path confFolder) {
        if (confFolder != null) {
            try {
                Path file = confFolder.resolve("role-mapping.xml");
                if (Files.exists(file)) {
                    SortedProperties props = new SortedProperties();
                    ConfigFiles.load(props, file);
                    return Maps.asMap(props);
                }
            }
            catch (IOException e) {
                log.fine(e);
            }
        }
        return Maps.empty();
    }
}
