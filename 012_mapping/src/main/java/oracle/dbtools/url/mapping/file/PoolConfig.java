package oracle.dbtools.url.mapping.file;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element of {@code url-mapping.xml}: a list of {@code pool} elements, each mapping
 * requests to a pool, for example:
 *
 * <pre>
 * &lt;pool-config&gt;
 *   &lt;pool name="hr" base-path="/hr" schema-name="HR"/&gt;
 *   &lt;pool name="sales" base-url="http://sales.example.com/"/&gt;
 * &lt;/pool-config&gt;
 * </pre>
 */
@XmlRootElement(name = "pool-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class PoolConfig
{
    /**
     * Needed by JAXB to create the object while reading; the list starts empty.
     */
    PoolConfig()
    {
    }

    public PoolConfig(Iterable<PoolMapping> mappings)
    {
        for (PoolMapping mapping : mappings)
        {
            // Copies into this config's own list, so later changes to the given iterable are not
            // seen here.
            this.mappings.add(mapping);
        }
    }

    /**
     * The mappings in document order.
     */
    public List<PoolMapping> mappings()
    {
        // Returns the live list, so changes to it change what is written out.
        return mappings;
    }

    @XmlElement(name = "pool")
    private List<PoolMapping> mappings = new ArrayList<>();
}
