/*
 * Loads text templates from a Resources set and compiles them with a TashTemplates engine. A
 * template is found by path, its stream is read fully into a string and closed, and the text is
 * compiled with a lookup for partials. Unless a lookup is supplied, partials come from the
 * "_partials" sub-folder of the same resources. The nested lookup serves them, compiling each one
 * the same way but with no partial lookup of its own. A missing template or partial is logged as a
 * warning and yields null rather than an exception.
 */
package oracle.dbtools.common.tash;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Lookup;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Exposes TASH templates from {@link Resources}.
 */
public class TashResources {

  public TashResources(final Log log, final IOStreams streams, final TashTemplates templates,
          final Resources templateResources) {
    // Builds the partial lookup from the same template resources, rebased onto the "_partials"
    // sub-folder, so templates and their partials share one root.
    this(log, streams, templates, templateResources, partials(log, streams, templates, templateResources, "_partials"));
  }

  public TashResources(final Log log, final IOStreams streams, final TashTemplates templates,
          final Resources templateResources, final Lookup<TashTemplate> partials) {
    this.log = log;
    this.streams = streams;
    this.templates = templates;
    this.templateResources = templateResources;
    this.partials = partials;
  }

  public TashResources(final Log log, final Resources templateResources) {
    // Falls back to the shared stream helper and the default template engine held in the static
    // fields.
    this(log, STREAMS, TEMPLATES, templateResources);
  }

  /**
   * Returns null, not an exception, when the path has no resource; IOException comes only from
   * reading or compiling a resource that exists.
   */
  public TashTemplate template(final String path) throws IOException {
    final Resource resource = templateResources.get(path);
    if (resource == null) {
      log.warning("Could not find template named: " + path);
      return null;
    }
    return tashTemplate(streams, templates, partials, resource);
  }

  private static Lookup<TashTemplate> partials(final Log log, final IOStreams streams,
          final TashTemplates templates, final Resources resources, final String subFolder) {
    final Resources partials = ResourcesContainer.builder(resources).base(subFolder).build();
    return new PartialResources(streams, partials, log, templates);
  }

  private static TashTemplate tashTemplate(final IOStreams streams, final TashTemplates templates,
          final Lookup<TashTemplate> partials, final Resource resource) throws IOException {
    final InputStream content = resource.inputStream();
    try {
      final String text = streams.asString(content);
      final TashTemplate template = templates.template(text, partials);
      return template;

    } finally {
      // Runs whether reading or compiling succeeds or throws, so the resource stream is never left
      // open by this method.
      Closeables.close(content);
    }
  }
private static final IOStreams STREAMS = IOStreamsProvider.getInstance();
  private static final TashTemplates TEMPLATES = new TashTemplatesProvider();

  private final Log log;
  private final Lookup<TashTemplate> partials;
  private final IOStreams streams;
  private final Resources templateResources;
  private final TashTemplates templates;

  private static final class PartialResources implements Lookup<TashTemplate> {
    private final Log log;
    private final Resources partials;
    private final IOStreams streams;
    private final TashTemplates templates;

    private PartialResources(final IOStreams streams, final Resources partials, final Log log,
            final TashTemplates templates) {
      this.streams = streams;
      this.partials = partials;
      this.log = log;
      this.templates = templates;
    }

    @Override
    public TashTemplate get(final Object key) {
      final Resource resource = partials.get(key);
      if (resource == null) {
        log.warning("Could not find a partial named: " + key);
        return null;
      }
      try {
        // A null partial lookup is passed, so a partial is compiled without access to other
        // partials.
        return tashTemplate(streams, templates, null, resource);
      } catch (final IOException e) {
        log.severe(e);
        return null;
      }
    }
  }
}
