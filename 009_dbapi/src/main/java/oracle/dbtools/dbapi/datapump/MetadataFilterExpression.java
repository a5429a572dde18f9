package oracle.dbtools.dbapi.datapump;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.regex.Pattern;

/**
 * A metadata filter of a data pump job: an SQL condition on the object names, for example
 * {@code IN ('HR', 'SCOTT')} or {@code LIKE 'EMP%'}, optionally for one object type only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataFilterExpression
{
    public String getExpression()
    {
        return expression;
    }

    /**
     * The object type the filter applies to, for example {@code TABLE}, or null for all.
     */
    public String getObjectType()
    {
        return objectType;
    }

    public void setExpression(String expression)
    {
        this.expression = expression;
    }

    public void setObjectType(String objectType)
    {
        // Null passes unchecked and means the filter applies to every object type. Otherwise 1 to
        // 128 letters, underscores, spaces or slashes, such as TABLE or PACKAGE BODY.
        if (objectType != null && !OBJECT_TYPE.matcher(objectType).matches())
        {
            throw new IllegalArgumentException("Not an object type: " + objectType);
        }
        this.objectType = objectType;
    }

    @Override
    public String toString()
    {
        return "MetadataFilterExpression [expression=" + expression + ", objectType=" + objectType + "]";
    }

    @JsonProperty("expression")
    String expression;

    @JsonProperty("object_type")
    private String objectType;

    private static final Pattern OBJECT_TYPE = Pattern.compile("^[A-Za-z_ /]{1,128}$");
}
