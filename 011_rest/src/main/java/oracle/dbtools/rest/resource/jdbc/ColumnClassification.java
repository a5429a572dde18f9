/*
 * Sorts a column alias into one of four kinds by its prefix and keeps the alias text after that
 * prefix as the name. classify is the only way in from outside: null and aliases with no
 * recognised prefix all map to the one shared NONE instance, and the is-methods answer from the
 * stored kind.
 */
package oracle.dbtools.rest.resource.jdbc;

/**
 * Classifies regular columns, hyperlink kinds (concrete or templated) and inline JSON columns.
 */
class ColumnClassification {
    private enum ColumnKind {
        REGULAR
        ,CONCRETE_HYPERLINK
        ,TEMPLATED_HYPERLINK 
        ,INLINE_JSON;
    };
    
    private ColumnClassification(ColumnKind kind, String name) {
        this.kind = kind;
        this.name = name;
    }
    
    boolean isHyperlink() {
        return ColumnKind.CONCRETE_HYPERLINK == kind
            || ColumnKind.TEMPLATED_HYPERLINK == kind;
    }
    
    boolean isTemplated() {
        return ColumnKind.TEMPLATED_HYPERLINK == kind;
    }

    boolean isJson() {
        return ColumnKind.INLINE_JSON == kind;
    }

    String name() {
        return name;
    }
    
    /**
     * Order of tests matters: a leading '$' is checked first, so "${}edit" becomes a templated
     * hyperlink named "edit" rather than inline JSON, "$self" is a concrete hyperlink named
     * "self", and "{}doc" is inline JSON named "doc".
     */
    static ColumnClassification classify(String columnAlias) {
        ColumnKind kind = ColumnKind.REGULAR; String name = null;
        if (null != columnAlias) {
            // Any alias beginning with "$.id", such as "$.id" or "$.idx", stays regular.
            if (columnAlias.startsWith("$") && !columnAlias.startsWith("$.id")) {
                // hyperlink column, strip the leading '$' to get the link name
                String remainder = columnAlias.substring(1);
                if (remainder.startsWith("{}")) {
                    name = remainder.substring(2);
                    kind = ColumnKind.TEMPLATED_HYPERLINK;
                } else {
                    name = remainder;
                    kind = ColumnKind.CONCRETE_HYPERLINK;
                }
            }
            else if ( columnAlias.startsWith("{}") ) {
                String remainder = columnAlias.substring(2);
                name = remainder;
                kind = ColumnKind.INLINE_JSON;                
            }
        }
        // Regular results reuse NONE, so callers can compare with NONE by identity.
        return ColumnKind.REGULAR == kind? NONE : new ColumnClassification(kind, name);
    }
    
    public static final ColumnClassification NONE = new ColumnClassification(ColumnKind.REGULAR, null);
    
    private final ColumnKind kind;
    private final String name;
}
