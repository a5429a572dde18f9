/*
 * Loads per-directory content rules from a ".rules" resource in the default localization and
 * answers which rule, if any, applies to a path. Each non-blank, non-"#" line holds a pattern
 * followed by comma-separated options, where "ignore" marks the content as not served and
 * "privilege:<id>" names a required privilege. Rules are loaded once in the constructor and held
 * in file order, and match() returns the first one that matches.
 */
package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;

class ContentRules {

    ContentRules(Resources resources) {
        // Rules always come from the default localization, so a localized resource set cannot
        // change which rules apply.
        final Resources defaultResources = Localization.defaultLocalization().resources(resources);
        final Resource resource = defaultResources.get(RULES_FILE);

        InputStream in = null;
        try {
            // Without a rules file the set stays empty, and match() then returns null for every
            // path.
            if (resource != null) {
                in = resource.inputStream();
                rules.addAll(parse(in));
            }
        } catch (IOException e) {
            // A read failure aborts construction with an unrecoverable error rather than leaving
            // an empty rule set.
            throw UnrecoverableException.unrecoverable(e);
        } finally {
            Closeables.close(in);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ContentRules [rules=");
        builder.append(rules);
        builder.append("]");
        return builder.toString();
    }

    ContentRule match(String path) {
        // The set keeps file order, so the earliest matching line wins when patterns overlap.
        for (ContentRule rule : rules) {
            if (rule.matches(path)) {
                return rule;
            }
        }
        return null;
    }

    private List<ContentRule> parse(InputStream in) throws IOException {
        List<ContentRule> rules = new ArrayList<>();
        String text = StreamCopy.string(in);

        String [] lines = text.split("\\n");

        for (String line : lines) {
            line = line.trim();
            // Lines are trimmed first, so an indented "#" line is still a comment. Each parsed
            // rule is added to the field by rule().
            if (!line.isEmpty() && !line.startsWith(COMMENT_DELIMITER)) {
                ContentRule rule = parse(line);
                rule(rule);
            }
        }

        return rules;
    }

    private ContentRule parse(String text) {
        ContentRule rule = null;

        String [] patternAndParams = text.split("\\s+", 2);
        // A line with a pattern and no options yields null, which rule() then drops.
        if (patternAndParams.length == 2) {
            String pattern = patternAndParams[0];

            List<String> params = Collections.emptyList();
            params = Arrays.asList(patternAndParams[1].split(",\\s*"));

            if (params.size() > 0) {
                boolean ignore = false;
                String privilege = null;

                if (params.contains(IGNORE)) {
                    ignore = true;
                }

                for (String param : params) {
                    // When several privilege: options appear, the last one is kept.
                    if (param.startsWith(PRIVILEGE_PREFIX)) {
                        String id = param.substring(PRIVILEGE_PREFIX.length());
                        privilege = id;
                    }
                }

                rule = new ContentRule(pattern, ignore, privilege);
            }
        }
        return rule;
    }

    private void rule(ContentRule rule) {
        if (rule != null) {
            rules.add(rule);
        }
    }

    private final Set<ContentRule> rules = new LinkedHashSet<>();

    private static final String COMMENT_DELIMITER = "#";
    private static final String IGNORE = "ignore";
    private static final String PRIVILEGE_PREFIX = "privilege:";
    private static final String RULES_FILE = ".rules";

}
