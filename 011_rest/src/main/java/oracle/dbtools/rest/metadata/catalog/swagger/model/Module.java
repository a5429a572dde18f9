/*
 * Holds one module as public fields (name, prefix, item count, status, comments and id) together
 * with its templates, which are keyed by string.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.rest.metadata.catalog.swagger.Template;

public class Module {
    public String name;
    public String prefix;
    public Integer items;
    public String status;
    public String comments;
    public Integer id;

    public Map<String, Template> getTemplates() {
        return templates;
    }

    public void setTemplates(Map<String, Template> newTemplates) {
        this.templates = newTemplates;
    }

    /**
     * A TreeMap keeps the templates sorted by key, but setTemplates replaces it with whatever map
     * the caller passes.
     */
    Map<String, Template> templates = new TreeMap<>();
}
