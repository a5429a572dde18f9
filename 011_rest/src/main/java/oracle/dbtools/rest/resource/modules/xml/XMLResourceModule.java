package oracle.dbtools.rest.resource.modules.xml;

import java.util.List;

/**
 * REST module.
 * 
 *
 */
public interface XMLResourceModule {
	
	/**
	 * Builders add and build {@code XMLResourceModule} objects.
	 * 
	 *
	 */
	public interface Builder {

		/**
		 * Add templates
		 * 
		 * @param templates the templates to be added
		 * @return this {@code Builder}
		 */
		Builder add(Iterable<? extends XMLResourceTemplate> templates);
		
		/**
		 * Add a template.
		 * 
		 * @param template the template to be added
		 * @return this {@code Builder}
		 */
		Builder add(XMLResourceTemplate template);
		
		/**
		 * Build the {@code XMLResourceModule}
		 * 
		 * @return the built {@code XMLResourceModule}
		 */
		XMLResourceModule build();
		
		/**
		 * Add the module name
		 * 
		 * @param name the module's name
		 * @return this {@code Builder}
		 */
		Builder name(String name);
		
		/**
		 * Add allowed origins
		 * 
		 * @param origins the origins allowed to be added
		 * @return this {@code Builder}
		 */
		Builder originsAllowed(String... origins);

    	/**
		 * Add a page size
		 * 
		 * @param pageSize the page size
		 * @return this {@code Builder}
		 */
		Builder pageSize(int pageSize);
    	
		/**
		 * Add a parsing schema
		 * 
		 * @param parsingSchema the parsing schema
		 * @return this {@code Builder}
		 */
		Builder parsingSchema(String parsingSchema);

		/**
		 * Add a pre-hook
		 * 
		 * @param preHook the pre-hook
		 * @return this {@code Builder}
		 */
		Builder preHook(String preHook);

    	/**
		 * Add published
		 * 
		 * @param published the published flag
		 * @return this {@code Builder}
		 */
		Builder published(boolean published);
    	
		/**
		 * Add a URI prefix
		 * 
		 * @param uriPrefix the URI prefix
		 * @return this {@code Builder}
		 */
		Builder uriPrefix(String uriPrefix);

    }

	/**
	 * Module name.
	 * 
	 * @return the module name
	 */
	String name();
	
	/**
	 * Allowed origins.
	 * 
	 * The {@code List} is not guaranteed to be unmodifiable
	 * 
	 * @return the allowed origins
	 */
	List<String> originsAllowed();
	
	/**
	 * Page size.
	 * 
	 * @return the page size
	 */
	int pageSize();
	
	/**
	 * Parsing schema.
	 * 
	 * @return the parsing schema
	 */
	String parsingSchema();
	
	/**
	 * Pre-hook.
	 * 
	 * @return the pre-hook.
	 */
	String preHook();
	
	/**
	 * Flag to indicate whether the module is actively serving.
	 * 
	 * @return {@code true} if is serving resources
	 */
	boolean published();

	/**
	 * Templates.
	 * 
	 * The {@code List} is not guaranteed to be unmodifiable
	 * 
	 * @return {@code List} of templates
	 */
	Iterable<? extends XMLResourceTemplate> templates();

	/**
	 * URI Prefix.
	 * 
	 * The URI under which this module is addressable
	 * 
	 * @return the URI Prefix
	 */
	String uriPrefix();
	
}
