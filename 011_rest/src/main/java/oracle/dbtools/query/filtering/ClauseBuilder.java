/*
 * Parses the filter with Jackson and walks its tree recursively to build a WHERE condition in
 * which every literal is replaced by a numbered bind name. conjunction handles objects, field and
 * comparison handle a field's conditions, and junction handles $and and $or. A State created for
 * each call collects the bind values in order and the ORDER BY list, which $orderby fills as a
 * side effect during the walk. filterQuery then wraps the given query in an outer select aliased
 * q___ and appends the condition and the ordering. Column identifiers come only from names that
 * match FIELD_NAME.
 */
package oracle.dbtools.query.filtering;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;

/**
 * Narrows a query with a filter given as JSON, the {@code q} parameter of a collection request.
 * The filter is an object whose properties name the fields to match:
 *
 * <pre>
 * {"ename":"SMITH"}                             ename equals SMITH
 * {"sal":{"$gt":1000,"$lte":3000}}              operators $eq $ne $lt $lte $gt $gte $like
 * {"comm":{"$null":null}}                       also $notnull
 * {"deptno":{"$in":[10,20]}}                    also $between:[low,high]
 * {"hiredate":{"$gt":{"$date":"1981-01-01T00:00:00Z"}}}
 * {"$or":[{"deptno":10},{"job":"CLERK"}]}       also $and
 * {"$orderby":{"sal":"desc","ename":"asc"}}
 * </pre>
 *
 * Several properties in one object must all match. Field names are the names the query's columns
 * are shown by: a lower case name stands for the upper case column. Values become bind variables,
 * never SQL text.
 */
@Provides
public class ClauseBuilder
{
    @Inject
    public ClauseBuilder()
    {
    }

    /**
     * @param query the query to narrow
     * @param filter the filter, as JSON
     * @return the query wrapped in a select that applies the filter, with the filter's bind values
     * @throws FilterSyntaxException if the filter is not valid
     */
    public FilteredSQLQuery filterQuery(String query, String filter) throws FilterSyntaxException
    {
        JsonNode root;
        try
        {
            root = MAPPER.readTree(filter);
        }
        catch (JsonProcessingException e)
        {
            throw new FilterSyntaxException("The filter is not valid JSON: " + e.getOriginalMessage(), e);
        }
        // A missing node is rejected here, as is any root that is an array or a scalar.
        if (root == null || !root.isObject())
        {
            throw new FilterSyntaxException("The filter must be a JSON object");
        }
        // A fresh State for each call makes bind numbering start at filter$1 for each filter and
        // keeps ordering from leaking between calls.
        State state = new State();
        String where = conjunction(root, state);
        // Wrapping the query lets the filter name the query's result columns. The newline before
        // ")" stops a trailing "--" comment in the query from swallowing the closing parenthesis.
        StringBuilder sql = new StringBuilder("select * from (\n");
        sql.append(trim(query));
        sql.append("\n) q___");
        // The filter {} gives no where clause. For example, {"$orderby":{"sal":"desc"}} gives only
        // `order by "SAL" desc`.
        if (!where.isEmpty())
        {
            sql.append(" where ").append(where);
        }
        if (state.orderBy.length() > 0)
        {
            sql.append(" order by ").append(state.orderBy);
        }
        return new FilteredSQLQuery(sql.toString(), state.values);
    }

    private String conjunction(JsonNode object, State state) throws FilterSyntaxException
    {
        StringBuilder clause = new StringBuilder();
        // Properties are handled in document order, so bind numbers follow their order in the
        // filter.
        Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
        while (fields.hasNext())
        {
            Map.Entry<String, JsonNode> field = fields.next();
            String name = field.getKey();
            JsonNode value = field.getValue();
            String condition;
            if ("$orderby".equals(name))
            {
                // $orderby adds nothing to the condition, and the continue skips the append so
                // that no separator is written for it.
                orderBy(value, state);
                continue;
            }
            else if ("$and".equals(name) || "$or".equals(name))
            {
                // The name without its $ ("and" or "or") is used directly as the SQL keyword.
                condition = junction(name.substring(1), value, state);
            }
            else if (name.startsWith("$"))
            {
                // Comparison operators such as $eq are only valid inside a field's object, so here
                // they count as unknown.
                throw new FilterSyntaxException("Unknown operator: " + name);
            }
            else
            {
                condition = field(column(name), value, state);
            }
            // For example, {"deptno":10,"job":"CLERK"} gives "DEPTNO" = :filter$1 and "JOB" =
            // :filter$2.
            append(clause, " and ", condition);
        }
        return clause.toString();
    }

    private String junction(String operator, JsonNode operands, State state) throws FilterSyntaxException
    {
        if (!operands.isArray() || operands.size() == 0)
        {
            throw new FilterSyntaxException("$" + operator + " takes a non-empty array of filters");
        }
        StringBuilder clause = new StringBuilder();
        for (JsonNode operand : operands)
        {
            if (!operand.isObject())
            {
                throw new FilterSyntaxException("$" + operator + " takes an array of filter objects");
            }
            String condition = conjunction(operand, state);
            // An operand such as {}, or one holding only $orderby, gives no condition and is left
            // out of the group.
            if (!condition.isEmpty())
            {
                append(clause, " " + operator + " ", condition);
            }
        }
        // The parentheses keep the group intact next to and-joined siblings. For example,
        // {"$or":[{"deptno":10},{"job":"CLERK"}],"sal":{"$gt":1000}} gives ("DEPTNO" = :filter$1
        // or "JOB" = :filter$2) and "SAL" > :filter$3.
        return clause.length() == 0 ? "" : "(" + clause + ")";
    }

    private String field(String column, JsonNode value, State state) throws FilterSyntaxException
    {
        // A scalar, or a lone {"$date":...} object, is shorthand for equality. An array value is
        // rejected by value().
        if (!value.isObject() || isDate(value))
        {
            return column + " = " + state.bind(value(value));
        }
        StringBuilder clause = new StringBuilder();
        Iterator<Map.Entry<String, JsonNode>> operators = value.fields();
        while (operators.hasNext())
        {
            Map.Entry<String, JsonNode> operator = operators.next();
            // Several operators on one field are and-joined. {"sal":{"$gt":1000,"$lte":3000}}
            // gives "SAL" > :filter$1 and "SAL" <= :filter$2.
            append(clause, " and ", comparison(column, operator.getKey(), operator.getValue(), state));
        }
        if (clause.length() == 0)
        {
            throw new FilterSyntaxException("No condition given for: " + column);
        }
        return clause.toString();
    }

    private String comparison(String column, String operator, JsonNode operand, State state)
        throws FilterSyntaxException
    {
        switch (operator)
        {
        case "$eq":
            return column + " = " + state.bind(value(operand));
        case "$ne":
            return column + " <> " + state.bind(value(operand));
        case "$lt":
            return column + " < " + state.bind(value(operand));
        case "$lte":
            return column + " <= " + state.bind(value(operand));
        case "$gt":
            return column + " > " + state.bind(value(operand));
        case "$gte":
            return column + " >= " + state.bind(value(operand));
        case "$like":
            return column + " like " + state.bind(value(operand));
        case "$null":
            // The operand of $null and $notnull is ignored, so any JSON value may be given.
            return column + " is null";
        case "$notnull":
            return column + " is not null";
        case "$between":
            if (!operand.isArray() || operand.size() != 2)
            {
                throw new FilterSyntaxException("$between takes an array of two values");
            }
            // The low bound is bound before the high one, so it gets the lower bind number.
            return column + " between " + state.bind(value(operand.get(0))) + " and " + state.bind(value(operand.get(1)));
        case "$in":
            if (!operand.isArray() || operand.size() == 0)
            {
                throw new FilterSyntaxException("$in takes a non-empty array of values");
            }
            StringBuilder list = new StringBuilder();
            for (JsonNode item : operand)
            {
                // Each item gets its own bind. {"deptno":{"$in":[10,20]}} gives "DEPTNO" in
                // (:filter$1, :filter$2).
                append(list, ", ", state.bind(value(item)));
            }
            return column + " in (" + list + ")";
        default:
            throw new FilterSyntaxException("Unknown operator: " + operator);
        }
    }

    private void orderBy(JsonNode value, State state) throws FilterSyntaxException
    {
        if (!value.isObject())
        {
            throw new FilterSyntaxException("$orderby takes an object of field names and directions");
        }
        Iterator<Map.Entry<String, JsonNode>> fields = value.fields();
        while (fields.hasNext())
        {
            Map.Entry<String, JsonNode> field = fields.next();
            // The numbers 1 and -1 arrive as the text "1" and "-1". Trimming and lower-casing let
            // "DESC" and " asc " match.
            String direction = field.getValue().asText("").trim().toLowerCase(java.util.Locale.ROOT);
            if (!"asc".equals(direction) && !"desc".equals(direction) && !"1".equals(direction)
                && !"-1".equals(direction))
            {
                throw new FilterSyntaxException("Invalid order for " + field.getKey() + ": " + field.getValue());
            }
            boolean descending = "desc".equals(direction) || "-1".equals(direction);
            // Entries from every $orderby, including ones nested in $and or $or operands, are
            // added to one list in the order they are met.
            append(state.orderBy, ", ", column(field.getKey()) + (descending ? " desc" : " asc"));
        }
    }

    private static Object value(JsonNode value) throws FilterSyntaxException
    {
        if (value.isNull())
        {
            return null;
        }
        if (value.isTextual())
        {
            return value.textValue();
        }
        if (value.isNumber())
        {
            // Going through the text gives an exact decimal, so 0.1 is bound as exactly 0.1 with
            // no binary rounding.
            return new BigDecimal(value.asText());
        }
        if (value.isBoolean())
        {
            return value.booleanValue();
        }
        if (isDate(value))
        {
            try
            {
                // Instant.parse takes an ISO instant such as "1981-01-01T00:00:00Z". A bare date
                // such as "1981-01-01" fails and is reported as an invalid date.
                return Timestamp.from(Instant.parse(value.get("$date").asText()));
            }
            catch (DateTimeParseException e)
            {
                throw new FilterSyntaxException("Invalid date: " + value.get("$date").asText(), e);
            }
        }
        // Arrays, and any objects other than a lone $date, end here.
        throw new FilterSyntaxException("Not a value: " + value);
    }

    private static boolean isDate(JsonNode value)
    {
        // The object must have exactly one property. {"$date":"...","x":1} is treated as an
        // operator object and fails with "Unknown operator: $date".
        return value.isObject() && value.size() == 1 && value.has("$date");
    }

    /**
     * The SQL identifier of a field: names wholly in lower case stand for the upper case column,
     * other names are used in their own case.
     */
    private static String column(String name) throws FilterSyntaxException
    {
        // The pattern allows only a letter followed by letters, digits, _, $ or #, so no quote or
        // space can reach the quoted identifier.
        if (!FIELD_NAME.matcher(name).matches())
        {
            throw new FilterSyntaxException("Invalid field name: " + name);
        }
        // For example, ename becomes "ENAME", while empNo stays "empNo" and so must match a mixed
        // case column.
        String column = name.equals(name.toLowerCase(java.util.Locale.ROOT)) ? name.toUpperCase(java.util.Locale.ROOT) : name;
        return '"' + column + '"';
    }

    private static String trim(String query)
    {
        String text = query.trim();
        // Trailing terminators are stripped repeatedly, together with surrounding whitespace.
        // "select 1 from dual; /" becomes "select 1 from dual".
        while (text.endsWith(";") || text.endsWith("/"))
        {
            text = text.substring(0, text.length() - 1).trim();
        }
        return text;
    }

    private static void append(StringBuilder text, String separator, String part)
    {
        // The separator goes only between parts, never before the first one.
        if (text.length() > 0)
        {
            text.append(separator);
        }
        text.append(part);
    }

    /**
     * The binds made while one filter is turned into SQL.
     */
    private static final class State
    {
        String bind(Object value)
        {
            // Numbering by the current count gives filter$1, filter$2 and so on, unique within one
            // State. The returned reference carries the colon and the stored key does not.
            String name = BIND_PREFIX + (values.size() + 1);
            values.put(name, value);
            return ":" + name;
        }

        final Map<String, Object> values = new LinkedHashMap<>();
        final StringBuilder orderBy = new StringBuilder();
    }

    private static final String BIND_PREFIX = "filter$";
    private static final Pattern FIELD_NAME = Pattern.compile("^\\p{Alpha}[\\p{Alnum}_$#]*$");
    private static final ObjectMapper MAPPER = new ObjectMapper();
}
