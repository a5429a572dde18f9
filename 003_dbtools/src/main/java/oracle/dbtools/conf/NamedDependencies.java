/*
 * Declares two shared string constants, named for a configuration folder and a configuration URI.
 */
package oracle.dbtools.conf;

public interface NamedDependencies {
	String CONFIGURATION_FOLDER = "conf-folder";
	String CONFIGURATION_URI = "conf-uri";
}
