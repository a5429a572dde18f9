/*
 * Dispatch score for a request whose path matched a template but whose method did not, keeping the
 * set of methods that template does accept. It reuses the pattern score of its superclass, exposes
 * the dispatch handle and the merged common metadata, and takes part in equality and hashing
 * through all its fields.
 */
package oracle.dbtools.http.dispatch;

import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.dispatch.DispatchScore;

/** Support properly informing clients of HTTP status codes for requests to the service. */
public class AllowedMethodsScore extends PatternDispatchScore implements DispatchScore, HasCommonMetaData, HasAllowedMethods {
    private final Set<String> allowedMethods;
    private final PathTemplateMetaData matchedPattern;
    private final DispatchMetaData metadata;

    public AllowedMethodsScore(int priority, DispatchMetaData metadata, PathTemplateMetaData matchedPattern) {
        super(metadata.type(), priority, matchedPattern.name(), matchedPattern.pattern());
        this.metadata = metadata;
        this.matchedPattern = matchedPattern;
        // Method names are upper-cased into a TreeSet, so the set is sorted and holds each name
        // once; for example, methods POST and GET give [GET, POST].
        Set<String> allowedMethods = new TreeSet<>();
        for ( int i=0; i < matchedPattern.methods().length; i++ )
            allowedMethods.add(matchedPattern.methods()[i].name().toUpperCase());
        this.allowedMethods = allowedMethods;
    }

    public Object handle() { return metadata.handle(); }
    
    /** Access the set of available methods for allowing clients to understand how to allow. */
    @Override
    public Set<String> allowedMethods() { return allowedMethods; }

    @Override
    public CommonMetaData common() { return matchedPattern.common().merge(metadata.common()); }

   
    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the superclass hash, then folds in each field with the usual multiply-by-31
        // step, using 0 for a null field.
        int result = super.hashCode();
        result = prime * result + ((allowedMethods == null) ? 0 : allowedMethods.hashCode());
        result = prime * result + ((matchedPattern == null) ? 0 : matchedPattern.hashCode());
        result = prime * result + ((metadata == null) ? 0 : metadata.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // An exact class match is required, so a subclass instance is never equal to this one.
        if (getClass() != obj.getClass())
            return false;
        AllowedMethodsScore other = (AllowedMethodsScore) obj;
        if (allowedMethods == null) {
            if (other.allowedMethods != null)
                return false;
        } else if (!allowedMethods.equals(other.allowedMethods))
            return false;
        if (matchedPattern == null) {
            if (other.matchedPattern != null)
                return false;
        } else if (!matchedPattern.equals(other.matchedPattern))
            return false;
        if (metadata == null) {
            if (other.metadata != null)
                return false;
        } else if (!metadata.equals(other.metadata))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AllowedMethodsScore [allowedMethods=" + allowedMethods + ", matchedPattern=" + matchedPattern
                + ", metadata=" + metadata + "]";
    }

    
}
