/*
 * Generates SQL and PL/SQL text for REST handlers over a table, view or stored procedure: queries
 * for a collection or one item, and delete, insert, update, upsert and procedure calls. Each
 * generator takes the caller's metadata, opens a builder with modify(), writes the statement with
 * the id, bv and quoted helpers, and gathers its bind parameters in a map keyed by name. The
 * parameters are then added to the builder, the text becomes its content, and the built metadata
 * is returned. When the object has no key fields, rows are identified by the ROWID pseudo-column,
 * bound as rowid.
 */
package oracle.dbtools.rest.resource.generator.object;

import java.sql.RowId;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter.Builder;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata.Argument;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectType;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.Column;

/**
 * Object statements.
 */
@Provides
class ObjectStatements
{
    /**
     * Pseudo-column that identifies a row when the metadata has no key fields; it is written
     * unquoted.
     */
    private static final String ROWID_COLUMN = "ROWID";

    /**
     * Holds no instance state; every generator works only on the metadata it is passed.
     */
    @Inject
    ObjectStatements()
    {
    }
    
    /**
     * Creates a OBJECT_COLLECTION_QUERY statement
     */
    JDBCTabularGeneratorMetadata collectionQuery(
            JDBCTabularGeneratorMetadata metadata)
    {
        // Key fields are reported by default; this is switched off below when ROWID stands in for
        // them.
        JDBCTabularGeneratorMetadata.Builder modified = metadata.modify()
                .includeKeyFields(true);
        
        StringBuilder stmt = new StringBuilder();
        Set<String>   keyFields = metadata.keyFields();
        
        stmt.append("select\n");
        
        // ROWID is added only for tables without key fields; a view without keys selects just its
        // columns and keeps key fields on.
        if (keyFields.isEmpty() && JDBCObjectType.TABLE == metadata.objectType())
        {
            stmt.append(' ');
            stmt.append(ROWID_COLUMN);
            stmt.append(" ");
            // "$.id" starts with '$', so it fails the mixed-case pattern and comes out quoted,
            // giving ROWID "$.id".
            stmt.append(id("$.id"));
            stmt.append(",\n");
            
            modified.includeKeyFields(false);
        }
        
        // Separators go only between columns, so for A and B the list is  "A",\n "B" with no
        // trailing comma.
        for (Iterator<Column> fields = metadata.columns().iterator();
                fields.hasNext();)
        {
            Column      column = fields.next();
            
            stmt.append(' ');
            stmt.append(id(column));

            if (fields.hasNext())
            {
                stmt.append(",\n");
            }
        }
        stmt.append("\nfrom\n ");
        // The object name is always double-quoted, so EMP becomes "EMP" and its case is kept
        // exactly.
        stmt.append(quoted(metadata.objectName()));

        return modified
            .content(stmt.toString())
            .build();
    }
    
    /* 
     * Creates an OBJECT_DELETE_ITEM statement.
     */
    JDBCTabularGeneratorMetadata deleteItem(JDBCTabularGeneratorMetadata metadata)
    {
        // Keyed by bind name so that a bind used twice yields one parameter, merged by
        // addParameter.
        Map<String, ResourceGeneratorParameter> params = new HashMap<>();
        JDBCTabularGeneratorMetadata.Builder modified = 
                        metadata.modify();
        
        StringBuilder stmt = new StringBuilder();
        Set<String>   keyFields = metadata.keyFields();

        stmt.append("delete from ");
        stmt.append(quoted(metadata.objectName()));
        stmt.append(" where ");
        
        // The builder's id entry is removed before this statement's own binds are added below.
        modified.remove("id");

        // Unlike collectionQuery, this takes the ROWID path for any object type without key
        // fields.
        if (keyFields.isEmpty())
        {
            stmt.append(ROWID_COLUMN);
            stmt.append(" = ");
            stmt.append(bv("rowid"));
            
            // The rowid bind is declared as a String input here, while insertItem returns it as an
            // OUT RowId.
            addParameter(params, p().name("rowid").type(String.class));
        }
        else
        {
            // Keys DEPTNO and EMPNO give: delete from "EMP" where "DEPTNO" = :"DEPTNO" and "EMPNO"
            // = :"EMPNO".
            for (Iterator<Column> keys = metadata.keyColumns().iterator();
                 keys.hasNext();)
            {
                Column         column = keys.next();
                
                stmt.append(id(column));
                stmt.append(" = ");
                stmt.append(bv(column));
                
                if (keys.hasNext())
                {
                    stmt.append(" and ");
                }
                
                addParameter(params, p(column));
            }
        }

        // Only the merged map values are added, one per distinct bind name.
        modified.add(params.values());
        
        return modified
            .content(stmt.toString())
            .build();
    }
    
    /* 
     * Creates an OBJECT_INSERT_ITEM statement.
     */
    JDBCTabularGeneratorMetadata insertItem(JDBCTabularGeneratorMetadata metadata)
    {
        Map<String, ResourceGeneratorParameter> params = new HashMap<>();
        JDBCTabularGeneratorMetadata.Builder    modified = 
            metadata.modify();

        StringBuilder stmt = new StringBuilder();
        
        stmt.append("declare\n");
        // The declared local must match the returning clause below: a UROWID for the ROWID case,
        // or a whole-row record whose key fields receive the generated values.
        if (metadata.keyFields().isEmpty())
        {
            stmt.append(" l_row_id UROWID;\n");
        }
        else
        {
            stmt.append(" l_row ");
            stmt.append(quoted(metadata.objectName()));
            // %ROWTYPE on the quoted name gives a record with the same fields as the table, e.g.
            // l_row "EMP"%ROWTYPE.
            stmt.append("%ROWTYPE;\n");
        }
        stmt.append("begin\n");
        stmt.append(" insert into ");
        stmt.append(quoted(metadata.objectName()));
        stmt.append(" (\n");
        for (Iterator<Column> columns = metadata.columns().iterator();
            columns.hasNext();)
        {
            Column column = columns.next();
            
            stmt.append("  ");
            stmt.append(id(column));
            if (columns.hasNext())
            {
                stmt.append(",\n");
            }
        }
        stmt.append("\n )\n");
        stmt.append(" values (\n");
        // The values list walks the same columns() in the same order as the column list, so each
        // bind lines up with its column.
        for (Iterator<Column> columns = metadata.columns().iterator();
             columns.hasNext();)
        {
            Column column = columns.next();
            
            stmt.append("  ");
            stmt.append(bv(column));
            if (columns.hasNext())
            {
                stmt.append(",\n");
            }
            // Each column is registered as an IN bind here; key columns are registered again below
            // as OUT.
            addParameter(params, p(column));
        }
        stmt.append("\n )\n");
        // Returning reads back the values the database actually stored, including any set by
        // defaults or triggers.
        stmt.append(" returning\n");
        
        if (metadata.keyFields().isEmpty())
        {
            stmt.append("  ");
            stmt.append(ROWID_COLUMN);
        }
        else
        {
            for (Iterator<Column> keys = metadata.keyColumns().iterator();
                 keys.hasNext();)
            {
                Column column = keys.next();
            
                stmt.append("  ");
                stmt.append(id(column));
                if (keys.hasNext())
                {
                    stmt.append(",\n");
                }
            }
        }
        stmt.append("\n into\n");
        if (metadata.keyFields().isEmpty())
        {
            stmt.append("  l_row_id");
        }
        else
        {
            for (Iterator<Column> keys = metadata.keyColumns().iterator();
                 keys.hasNext();)
            {
                Column column = keys.next();
                
                stmt.append("  ");
                // The prefix ends in '.', so only the column is quoted: l_row."EMPNO".
                stmt.append(id("l_row.", column));
                if (keys.hasNext())
                {
                    stmt.append(",\n");
                }
            }
        }
        stmt.append(";\n\n");
        
        // Copies the returned values out to bind variables, since a returning clause inside the
        // block cannot target them directly.
        if (metadata.keyFields().isEmpty())
        {
            stmt.append(" ");
            stmt.append(bv("rowid"));
            stmt.append(" := l_row_id;\n");

            // Only output here; no IN rowid bind is added in this statement, so it stays OUT.
            addParameter(params, p()
                        .name("rowid")
                        .type(RowId.class)
                        .access(ParameterAccess.OUT));
        }
        else
        {
            for (Iterator<Column> keys = metadata.keyColumns().iterator();
                 keys.hasNext();)
            {
                Column column = keys.next();
            
                stmt.append(" ");
                stmt.append(bv(column));
                stmt.append(" := ");
                stmt.append(id("l_row.", column));
                stmt.append(";\n");

                // A key already bound IN from the values list is merged by addParameter into
                // INOUT, e.g. :"EMPNO" becomes INOUT.
                addParameter(params, p(column).access(ParameterAccess.OUT));
            }
        }
                
        // The finished block is one anonymous PL/SQL unit: declare, insert returning into the
        // local, copy to binds, end.
        stmt.append("end;");
        
        modified.add(params.values());
        
        return modified
            .content(stmt.toString())
            .build();
    
    }
    
    /**
     * Creates a OBJECT_ITEM_QUERY statement
     */
    JDBCTabularGeneratorMetadata itemQuery(
            JDBCTabularGeneratorMetadata metadata)
    {
        // Builds the same select list as collectionQuery, plus a where clause that selects one
        // row.
        Map<String, ResourceGeneratorParameter> params = new HashMap<>();
        JDBCTabularGeneratorMetadata.Builder    modified = 
            metadata.modify()
                .includeKeyFields(true);
        
        StringBuilder                           stmt = new StringBuilder();
        
        Set<String> keyFields = metadata.keyFields();
        
        stmt.append("select\n");
        
        // Unlike collectionQuery there is no TABLE check; any object without key fields is
        // selected and filtered by ROWID.
        if (keyFields.isEmpty())
        {
            stmt.append(' ');
            stmt.append(ROWID_COLUMN);
            stmt.append(" ");
            stmt.append(id("$.id"));
            stmt.append(",\n");
            
            modified.includeKeyFields(false);
        }
        
        for (Iterator<Column> fields = metadata.columns().iterator();
             fields.hasNext();)
        {
            Column      column = fields.next();
            
            stmt.append(' ');
            stmt.append(id(column));

            if (fields.hasNext())
            {
                stmt.append(",\n");
            }
        }
        stmt.append("\nfrom\n ");
        stmt.append(quoted(metadata.objectName()));
        // The where clause follows directly, so the keys or ROWID filter apply to the select
        // above.
        stmt.append("\nwhere\n");

        modified.remove("id");
        
        if (keyFields.isEmpty())
        {
            stmt.append(' ');
            stmt.append(ROWID_COLUMN);
            stmt.append(" = ");
            stmt.append(bv("rowid"));
            
            addParameter(params, p().name("rowid").type(String.class));
        }
        else
        {
            // Key conditions are joined by " and\n", e.g. "DEPTNO" = :"DEPTNO" and\n "EMPNO" =
            // :"EMPNO".
            for (Iterator<Column> keys = metadata.keyColumns().iterator();
                 keys.hasNext();)
            {
                Column         column = keys.next();
                
                stmt.append(' ');
                stmt.append(id(column));
                stmt.append(" = ");
                stmt.append(bv(column));
                
                if (keys.hasNext())
                {
                    stmt.append(" and\n");
                }
                
                addParameter(params, p(column));
            }
        }

        modified.add(params.values());
                
        return modified
            .content(stmt.toString())
            .build();
    }



    /**
     * Creates an OBJECT_UPDATE_ITEM statement.
     */
    JDBCTabularGeneratorMetadata updateItem(JDBCTabularGeneratorMetadata metadata)
    {
        Map<String, ResourceGeneratorParameter> params = new HashMap<>();
        JDBCTabularGeneratorMetadata.Builder    modified = 
            metadata.modify();
        
        // As in deleteItem, id is removed before any bind parameters are added.
        modified
            .remove("id");
      
        StringBuilder stmt = new StringBuilder();
        
        stmt.append("update ");
        stmt.append(quoted(metadata.objectName()));
        stmt.append(" set\n");
        
        // Only non-key columns are set. With no key fields that is assumed to be every column, and
        // rows are then matched by ROWID. When every column is a key, the keys set themselves.
        for (Iterator<Column> columns = (metadata.nonKeyColumns().isEmpty() ?
                 metadata.keyColumns() : metadata.nonKeyColumns()).iterator();
             columns.hasNext();)
        {
            Column         column = columns.next();
                
            stmt.append(' ');
            stmt.append(id(column));
            stmt.append(" = ");
            stmt.append(bv(column));
                
            if (columns.hasNext())
            {
                stmt.append(",\n");
            }

            // Set columns are IN binds named after the column, so a key used in both set and where
            // maps to one entry.
            addParameter(params, p(column));
        }
        stmt.append("\nwhere\n");
        
        // Same row selection as deleteItem: ROWID without key fields, otherwise equality on every
        // key joined by " and ".
        if (metadata.keyFields().isEmpty())
        {
            stmt.append(' ');
            stmt.append(ROWID_COLUMN);
            stmt.append(" = ");
            stmt.append(bv("rowid"));
            
            addParameter(params, p().name("rowid").type(String.class));
        }
        else
        {
            for (Iterator<Column> keys = metadata.keyColumns().iterator();
                  keys.hasNext();)
            {
                Column column = keys.next();
                    
                stmt.append(' ');
                stmt.append(id(column));
                stmt.append(" = ");
                stmt.append(bv(column));
                    
                if (keys.hasNext())
                {
                    stmt.append(" and ");
                }
                    
                // Each key is bound once, as IN, even when it also appears in the set clause.
                addParameter(params, p(column));
            }
        }
            
        modified.add(params.values());
        return modified
            .content(stmt.toString())
            .build();
    }
    
    /**
     * Creates an OBJECT_UPSERT_ITEM statement.
     */
    JDBCTabularGeneratorMetadata upsertItem(JDBCTabularGeneratorMetadata metadata)
    {
        // A merge needs key columns to match on, so without them this falls back to the ROWID
        // update, which cannot insert a new row.
        if (metadata.keyFields().isEmpty())
        {
            return updateItem(metadata);
        }
        
        Map<String, ResourceGeneratorParameter> params = 
            new HashMap<String, ResourceGeneratorParameter>();
        JDBCTabularGeneratorMetadata.Builder    modified = 
            metadata.modify();
        
        modified
            .remove("id");
      
        StringBuilder stmt = new StringBuilder();
        
        // Keys EMPNO and non-key ENAME give: merge into "EMP" t using (select :"EMPNO" "EMPNO",
        // :"ENAME" "ENAME" from dual) incoming on (t."EMPNO" = incoming."EMPNO") when matched then
        // update set t."ENAME" = incoming."ENAME" when not matched then insert (t."EMPNO",
        // t."ENAME") values (incoming."EMPNO", incoming."ENAME").
        stmt.append("merge into\n");
        stmt.append(quoted(metadata.objectName()));
        stmt.append(" t\n");
        stmt.append("using (select \n");
        // Each column is bound once, as an IN, in this one-row source; the branches below refer to
        // incoming columns instead of binds.
        for (Iterator<Column> columns = metadata.columns().iterator(); 
             columns.hasNext();)
        {
            Column column = columns.next();
            
            stmt.append(" ");
            stmt.append(bv(column));
            stmt.append(" ");
            stmt.append(id(column));
            if (columns.hasNext())
            {
                stmt.append(",\n");
            }
            
            addParameter(params, p(column));
        }
        stmt.append("\n from dual) incoming\n");
        stmt.append(" on (\n");
        // Every key column takes part in the match, joined by " and\n".
        for (Iterator<Column> keys = metadata.keyColumns().iterator();
             keys.hasNext();)
        {
            Column key = keys.next();
                
            stmt.append(" ");
            stmt.append(id("t.", key));
            stmt.append(" = ");
            stmt.append(id("incoming.", key));
                
            if (keys.hasNext())
            {
                stmt.append(" and\n");
            }
        }
        stmt.append("\n )\n");
        // With no non-key columns there is nothing to update, so the matched branch is omitted.
        if (!metadata.nonKeyColumns().isEmpty())
        {
            stmt.append("when matched then\n");
            stmt.append("update set\n");
            for (Iterator<Column> columns = metadata.nonKeyColumns().iterator();
                 columns.hasNext();)
            {
                Column column = columns.next();
                
                stmt.append(" ");
                stmt.append(id("t.", column));
                stmt.append(" = ");
                stmt.append(id("incoming.", column));
                if (columns.hasNext())
                {
                    stmt.append(",\n");
                }
            }
        }
        // The insert branch lists all columns, keys included, taking each value from the incoming
        // row.
        stmt.append("\nwhen not matched then\n");
        stmt.append("insert (\n");
        for (Iterator<Column> columns = metadata.columns().iterator(); 
            columns.hasNext();)
        {
           Column column = columns.next();
            
            stmt.append(" ");
            stmt.append(id("t.", column));
            if (columns.hasNext())
            {
                stmt.append(",\n");
            }
        }
        stmt.append("\n)\n");
        stmt.append("values (\n");
        for (Iterator<Column> columns = metadata.columns().iterator(); 
            columns.hasNext();)
        {
           Column column = columns.next();
            
            stmt.append(" ");
            stmt.append(id("incoming.", column));
            if (columns.hasNext())
            {
                stmt.append(",\n");
            }
        }
        stmt.append("\n)");

        // Parameters come only from the source select, so each column appears exactly once, as IN.
        modified.add(params.values());
        return modified
            .content(stmt.toString())
            .build();
    }

    
    /* 
     * This creates a procedure execution based on the metadata.
     */
    JDBCCallableGeneratorMetadata execute(JDBCCallableGeneratorMetadata metadata)
    {
        // Builds an anonymous block that calls a procedure or function with one bind per argument.
        Map<String, ResourceGeneratorParameter> params = new HashMap<>();
        JDBCCallableGeneratorMetadata.Builder modified = metadata.modify();
        StringBuilder block = new StringBuilder();
        
        // Layout is "begin \n", the optional result assignment, the call, then "\nend;", e.g.
        // begin \n:"RESULT" := "PKG"."F"(\n :"X"\n);\nend;.
        block.append("begin \n");
        StringBuilder into = new StringBuilder();
        StringBuilder stmt = new StringBuilder();
                
        stmt.append(quoted(metadata.objectName()));
        
        // With no object call the object name itself is the call target, as for a standalone
        // procedure; otherwise it is qualified as "PKG"."PROC".
        String objectCall = metadata.objectCall();
        if (objectCall != null)
        {
            stmt.append(".");
            stmt.append(quoted(objectCall));
        }
        
        stmt.append("(\n");
    
        // Counts arguments so that only the first one can be taken as the function result.
        int  i = 0;
        for (Iterator<Argument> arguments = metadata.arguments().iterator(); 
             arguments.hasNext();)
        {
            Argument      argument = arguments.next();
            BindingMode   bindingMode = argument.bindingMode();
            
            /* First argument, could be function return value */
            if (i == 0 && bindingMode == BindingMode.RETURN)
            {
                // The result bind becomes the assignment target in front of the call rather than a
                // call argument.
                into.append(bv(argument));
                into.append(" ");
                into.append(":=");
                into.append(" ");
            }
            else
            {
                // A RETURN mode anywhere but first lands here and is passed as an ordinary
                // positional argument.
                stmt.append(" ");
                stmt.append(bv(argument));
                // The comma test looks at the remaining arguments, so the last one gets no
                // trailing comma; if only a result exists the call has empty parentheses.
                if (arguments.hasNext())
                {
                    stmt.append(",\n");
                }
            }
           
            // Every argument, the result included, becomes a parameter whose access is the
            // argument's own direction.
            addParameter(params, p(argument));
            i++;
        }
        stmt.append("\n);");
        // The assignment text must come before the call text, which is why the two were built in
        // separate buffers.
        block.append(into.toString());
        block.append(stmt.toString());
        block.append("\nend;");
            
        modified.add(params.values());
        return modified
                .content(block.toString())
                .build();
    }
    
    /**
     * Stores a parameter under its name; when that name is already present, the new one replaces
     * it and its access is merged with the old one. Returns the parameter finally stored.
     */
    private static ResourceGeneratorParameter addParameter(Map<String, ResourceGeneratorParameter> params, 
                                                           ResourceGeneratorParameter.Builder builder)
    
    {
        ResourceGeneratorParameter parameter = builder.build();
        // put returns the earlier entry for this name, or null the first time a name is seen.
        ResourceGeneratorParameter oldParameter = params.put(parameter.name(), parameter);
        if (oldParameter != null)
        {
            ParameterAccess oldAccess = oldParameter.access();
            ParameterAccess newAccess = parameter.access();
            
            // Equal accesses are kept; any mix, such as IN then OUT, becomes INOUT.
            newAccess = combineAccess(oldAccess, newAccess);
            if (newAccess != oldAccess)
            {
                // Rebuilt from the later builder, so that call's name, type and aliasing win and
                // only the access is merged.
                parameter = builder.access(newAccess).build();
                params.put(parameter.name(), parameter);
            }
        }
        return parameter;
    }
    
    /**
     * Argument binds take their access from the argument's direction, so OUT and INOUT arguments
     * are kept as such.
     */
    private static Builder p(JDBCCallableGeneratorMetadata.Argument argument)
    {
        Builder builder = ResourceGeneratorParameterImpl.builder()
                .name(argument.name())
                .aliasing(argument.aliasing())
                .kind(ResourceGeneratorParameter.Kind.URI)
                .access(argument.direction());

        // A DataType is preferred when present; otherwise the argument's plain type is used.
        DataType datatype = argument.datatype();
        if (datatype != null)
        {
            builder.type(datatype);
        }
        else
        {
            builder.type(argument.type());
        }
        
        return builder;
    }
    
    /**
     * Column binds always start as IN; callers change the access through the returned builder when
     * a column is also an output.
     */
    private static Builder p(JDBCTabularGeneratorMetadata.Column column)
    {
        Builder builder = ResourceGeneratorParameterImpl.builder()
                .name(column.name())
                .aliasing(column.aliasing())
                .kind(ResourceGeneratorParameter.Kind.URI)
                .access(ParameterAccess.IN);

        // Same type rule as for arguments: the DataType if set, else the column's plain type.
        DataType datatype = column.datatype();
        if (datatype != null)
        {
            builder.type(datatype);
        }
        else
        {
            builder.type(column.type());
        }
        
        return builder;
    }
    
    /**
     * Gives no name or type; callers must set both, because addParameter keys the map by name.
     */
    private static Builder p()
    {
        Builder builder = ResourceGeneratorParameterImpl.builder()
                .kind(ResourceGeneratorParameter.Kind.URI)
                .access(ParameterAccess.IN);
        return builder;
    }
    
    /**
     * Equal accesses are returned unchanged; any two different values, including INOUT with IN,
     * give INOUT.
     */
    private static ParameterAccess combineAccess(ParameterAccess oldAccess, ParameterAccess newAccess)
    {
        if (oldAccess == newAccess)
        {
            return oldAccess;
        }
        return ParameterAccess.INOUT;
    }
    
    /**
     * Passing a null mixedCase forces quoting, so the text is always wrapped in double quotes
     * unchanged.
     */
    private static String quoted(String text)
    {
        return id(null, text, null);
    }
    
    /**
     * Plain names such as rowid match the mixed-case pattern and are lower-cased without quotes,
     * giving :rowid.
     */
    private static String bv(String identifier)
    {
        return bv(identifier, Boolean.TRUE);
    }
    
    /**
     * Column binds are always quoted with the exact column name, e.g. :"ENAME".
     */
    private static String bv(Column column)
    {
        return bv(column.name(), null);
    }
    
    private static String bv(Argument argument)
    {
        return bv(argument.name(), null);
    }
    
    /**
     * Returns ':' plus either the lower-cased name, when mixedCase is given and the pattern
     * matches, or the name in double quotes.
     */
    private static String bv(String identifier, Boolean mixedCase)
    {
        // Three extra chars cover the colon and the two quotes.
        StringBuilder sb = new StringBuilder(identifier.length() + 3);
    
        sb.append(":");
        
        // A null mixedCase skips the pattern test, so the bind is always quoted.
        if (mixedCase != null && isBasicIdentifier(identifier, mixedCase))
        {
            sb.append(identifier.toLowerCase());
        }
        else
        {
            sb.append('"');
            sb.append(identifier);
            sb.append('"');
        }
        
        return sb.toString();
    }
    
    /**
     * Uses the mixed-case pattern, so a name like MyCol becomes mycol while $.id stays quoted as
     * "$.id".
     */
    private static String id(String identifier)
    {
        return id(null, identifier, Boolean.TRUE);
    }
    
    /**
     * The column name is always quoted after the prefix, e.g. t."ENAME" or incoming."ENAME".
     */
    private static String id(String prefix, Column column)
    {
        return id(prefix, column.name(), null);
    }

    private static String id(Column column)
    {
        return id(null, column.name(), null);
    }
    
    /**
     * Builds an identifier that is either a lower-cased basic name or a quoted name, with an
     * optional prefix.
     */
    private static String id(String prefix, String identifier, Boolean mixedCase)
    {
        String prefixTxt = prefix == null ? "" : prefix; 
        
        StringBuilder sb = new StringBuilder(identifier.length() + prefixTxt.length() + 2);
        // Only a non-null mixedCase allows the unquoted form; the prefix is then written
        // unchanged.
        if (mixedCase != null && isBasicIdentifier(identifier, mixedCase))
        {
            sb.append(prefixTxt);
            sb.append(identifier.toLowerCase());
        }
        else
        {
            // A prefix ending in '.' stays outside the quotes, giving t."X"; any other prefix goes
            // inside them, so "p" and X give "pX".
            if (prefixTxt.endsWith("."))
            {
                sb.append(prefixTxt);
                sb.append('"');
            }
            else
            {
                sb.append('"');
                sb.append(prefixTxt);
            }
            sb.append(identifier);
            sb.append('"');
        }
        return sb.toString();
    }
    
    /**
     * Picks the pattern by mixedCase: letters of either case when true, upper-case only when
     * false.
     */
    private static boolean isBasicIdentifier(String text, boolean mixedCase)
    {
        return mixedCase ? MIXED_BASIC_LITERAL.matcher(text).matches() :
                           UPPER_BASIC_LITERAL.matcher(text).matches(); 
    }
    
    /**
     * Static finals are set when the class initialises, before any method can run, so the methods
     * above can use them despite their place in the file.
     */
    private static final Pattern UPPER_BASIC_LITERAL = Pattern.compile(
        "^\\p{Upper}[\\p{Upper}\\p{Digit}_$#]*$"
    );

    
    /**
     * Accepts a letter first, then letters, digits, _, $ or #; a leading digit, '$' or '.' makes
     * the name quoted.
     */
    private static final Pattern MIXED_BASIC_LITERAL = Pattern.compile(
        "^\\p{Alpha}[\\p{Alnum}_$#]*$"
        );
}
