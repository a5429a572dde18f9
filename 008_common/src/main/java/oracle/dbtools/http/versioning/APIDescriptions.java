package oracle.dbtools.http.versioning;

import java.util.Map;
import java.util.Set;

/**
 * The versioned APIs of the program.
 */
public interface APIDescriptions
{
    /**
     * The API of the given name, or null.
     */
    APIDescription api(String name);

    /**
     * The APIs by their base paths.
     */
    Map<String, APIDescription> basePathMap();

    /**
     * The names of the APIs.
     */
    Set<String> names();
}
