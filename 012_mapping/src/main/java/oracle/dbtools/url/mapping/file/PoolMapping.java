package oracle.dbtools.url.mapping.file;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One {@code pool} element of {@code url-mapping.xml}. It names the pool ({@code name}) and one of
 * {@code base-path}, {@code base-url} or {@code uri-pattern} (a regular expression matched against
 * the whole request URL); it may also name a schema ({@code schema-name}), a database service
 * ({@code service-name}) or an APEX workspace ({@code workspace-name}) whose schema is looked up.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PoolMapping
{
    /**
     * How requests are matched.
     */
    public enum MappingType
    {
        BASE_PATH, BASE_URL, REGEX
    }

    /**
     * What the schema of the mapping is given by.
     */
    public enum SchemaType
    {
        /** The schema is named by {@code schema-name}, or is the pool's own. */
        SCHEMA,
        /** The schema is the one of the APEX workspace named by {@code workspace-name}. */
        APEX_WORKSPACE
    }

    /**
     * Used by JAXB when reading. Any attribute absent from the element stays null.
     */
    PoolMapping()
    {
    }

    /**
     * @param poolName the pool name
     * @param type how requests are matched
     * @param pattern the base path, base URL or regular expression
     * @param schemaName the schema, may be null
     */
    public PoolMapping(String poolName, MappingType type, String pattern, String schemaName)
    {
        this.poolName = poolName;
        this.schemaName = schemaName;
        // Sets only the field that matches the type, so type() reads back the same kind. A null
        // type throws NullPointerException here.
        switch (type)
        {
        case BASE_URL:
            this.baseUrl = pattern;
            break;
        case REGEX:
            this.uriPattern = pattern;
            break;
        default:
            this.basePath = pattern;
            break;
        }
    }

    /**
     * The pattern of the mapping's type, or null when it is missing.
     */
    public String pattern()
    {
        // type() picks the field to read. If the XML gives several patterns, the others are
        // ignored: base-path together with uri-pattern returns the uri-pattern.
        switch (type())
        {
        case BASE_URL:
            return baseUrl;
        case REGEX:
            return uriPattern;
        default:
            return basePath;
        }
    }

    public String poolName()
    {
        return poolName;
    }

    public String schemaName()
    {
        return schemaName;
    }

    /**
     * APEX_WORKSPACE when a workspace is named, else SCHEMA.
     */
    public SchemaType schemaType()
    {
        // A workspace name wins even when schema-name is also given.
        return workspaceName == null ? SchemaType.SCHEMA : SchemaType.APEX_WORKSPACE;
    }

    public String serviceName()
    {
        return serviceName;
    }

    @Override
    public String toString()
    {
        return "PoolMapping [name=" + poolName + ", " + type() + "=" + pattern() + ", schema=" + schemaName + ", service=" + serviceName
                + ", workspace=" + workspaceName + "]";
    }

    /**
     * REGEX when {@code uri-pattern} is given, BASE_URL when {@code base-url} is given, else
     * BASE_PATH.
     */
    public MappingType type()
    {
        // The order of these checks sets precedence: uri-pattern over base-url over base-path. An
        // element with none of them is BASE_PATH with a null pattern.
        if (uriPattern != null)
        {
            return MappingType.REGEX;
        }
        if (baseUrl != null)
        {
            return MappingType.BASE_URL;
        }
        return MappingType.BASE_PATH;
    }

    public String workspaceName()
    {
        return workspaceName;
    }

    /**
     * Field names differ from the XML attribute names. Only the names in these annotations are
     * read or written.
     */
    @XmlAttribute(name = "base-path")
    private String basePath;

    @XmlAttribute(name = "base-url")
    private String baseUrl;

    @XmlAttribute(name = "name")
    private String poolName;

    @XmlAttribute(name = "schema-name")
    private String schemaName;

    @XmlAttribute(name = "service-name")
    private String serviceName;

    @XmlAttribute(name = "uri-pattern")
    private String uriPattern;

    @XmlAttribute(name = "workspace-name")
    private String workspaceName;
}
