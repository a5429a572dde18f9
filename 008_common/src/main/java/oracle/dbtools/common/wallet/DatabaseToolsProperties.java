/*
 * Holds string properties in a key-sorted map and builds them through a Builder whose entries are
 * copied on build, so later builder calls leave a built instance unchanged. Reading parses
 * properties-file text into a Builder. Writing copies the map into a Properties object and
 * serialises it to a stream. The service alias is the one named key.
 */
package oracle.dbtools.common.wallet;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.MaybeEmpty;
import oracle.dbtools.common.util.Text;

/**
 * Wrapper to dbtools.properties file.
 */
public class DatabaseToolsProperties implements MaybeEmpty {

    
    /**
     * @return true when no properties exist.
     */
    @Override
    public boolean isEmpty() {
        return props.isEmpty();
    }

    public Builder modify(){
    	// Only the service alias is carried over, and any other properties are not copied into the
    	// new builder.
    	return new Builder().serviceAlias(serviceAlias());
    }
    
    public String serviceAlias() {
        // Null when the alias key is absent.
        return props.get(SERVICE_ALIAS_PROPERTY);
    }
    
    public InputStream asInputStream() throws IOException {
        StringWriter payload = new StringWriter();

        // A Properties copy is needed because store() works on Properties, not on the plain map.
        Properties props = new Properties();
        props.putAll(this.props);        
        // A null comment means no comment text is written, though store() still writes a timestamp
        // comment line.
        props.store(payload, null);

        return IOStreamsProvider.getInstance().asInputStream(payload.toString());                
    }
    
	public static Builder builder(String serviceAlias) {
        return new Builder()
            .serviceAlias(serviceAlias);
    }
    
    public static DatabaseToolsProperties empty() {
        return EMPTY;
    }
    
    /**
     * Each loaded entry goes through the same Builder path as programmatic values, so a read
     * result behaves like a built one.
     */
    public static final DatabaseToolsProperties read(InputStream content) throws IOException {        
        try (Reader reader = Text.reader(content)) {
        	 Properties props = new Properties();
             props.load(reader);
             Builder b = new Builder();
             for (Map.Entry<Object, Object> entry : props.entrySet()) {
            	 String name = entry.getKey().toString();
            	 String value = entry.getValue().toString();
            	 
            	 b.set(name, value);
             }
            	 
             return b.build();
        }
    }
    
    public static class Builder {

        public DatabaseToolsProperties build(){            
            return new DatabaseToolsProperties(props);
        }

        public Builder serviceAlias(String serviceAlias){
            return set(SERVICE_ALIAS_PROPERTY, serviceAlias);
        }

        Builder set(String name, String value) {
            props.put(name, value);

            return this;
        }

        /**
         * Setting a name again replaces its earlier value.
         */
        private final Map<String, String> props = new LinkedHashMap<>();
    }
        
    public String toString(){
    	final StringBuilder b = new StringBuilder();
    	b.append(props);
    	
    	return b.toString();
    }
    
    /**
     * A TreeMap keeps keys sorted, so toString lists them alphabetically whatever order they were
     * set in.
     */
    private final Map<String, String> props = new TreeMap<>();
    
    DatabaseToolsProperties(Map<String, String> props){
        this.props.putAll(props);
    }

    public static final String DBTOOLS_PROPERTIES = "dbtools.properties"; //$NON-NLS-1$

    /**
     * A single shared instance with no entries, returned by every empty() call.
     */
    private static final DatabaseToolsProperties EMPTY = 
        new DatabaseToolsProperties(Collections.<String, String>emptyMap());
            
    private static final String SERVICE_ALIAS_PROPERTY = "oracle.dbtools.service"; //$NON-NLS-1$
}
