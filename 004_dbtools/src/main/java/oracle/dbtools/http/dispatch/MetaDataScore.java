/*
 * Holds the result of matching a request: the handler class's metadata, the path template that
 * matched and the HTTP method chosen. Its cross-origin answers and shared settings come from
 * merging the method's, template's and class's common metadata on every call.
 */
package oracle.dbtools.http.dispatch;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;

public class MetaDataScore extends PatternDispatchScore implements DispatchScore, HasDispatchMetadata, HasCommonMetaData, CrossOriginSharingConstraints {

    private final MethodMetaData matchedMethod;
    private final PathTemplateMetaData matchedPattern;
    private final DispatchMetaData metadata;



    /**
     * The type, name and pattern are passed to PatternDispatchScore. Both metadata and
     * matchedPattern are dereferenced here, so neither may be null.
     */
    MetaDataScore(int priority, DispatchMetaData metadata, PathTemplateMetaData matchedPattern, MethodMetaData matchedMethod) {
        super(metadata.type(), priority, matchedPattern.name(), matchedPattern.pattern());
        this.metadata = metadata;
        this.matchedMethod = matchedMethod;
        this.matchedPattern = matchedPattern;
    }



    @Override
    public Iterable<String> allowedOrigins() {
        return common().allowedOrigins();
    }

    /**
     * Merges through CommonMetaData.merge in the order method, then template, then class. The
     * result is not cached, so each call to allowedOrigins or policy repeats both merges.
     */
    @Override
    public CommonMetaData common() {
		CommonMetaData child = this.matchedMethod.common();
		CommonMetaData parent = this.matchedPattern.common();
		CommonMetaData grandParent = this.metadata.common();
		CommonMetaData mergedChildAndParent = child.merge(parent);
		CommonMetaData merged = mergedChildAndParent.merge(grandParent);
		return merged;
    }

    @Override
    public DispatchMetaData dispatchMetadata() {
        return this.metadata;
    }

    /**
     * Requires the superclass fields to match first, then compares the three matched fields
     * null-safely; hashCode mixes the same fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (!(obj instanceof MetaDataScore)) return false;
        MetaDataScore other = (MetaDataScore) obj;
        if (matchedMethod == null) {
            if (other.matchedMethod != null) return false;
        } else if (!matchedMethod.equals(other.matchedMethod)) return false;
        if (matchedPattern == null) {
            if (other.matchedPattern != null) return false;
        } else if (!matchedPattern.equals(other.matchedPattern)) return false;
        if (metadata == null) {
            if (other.metadata != null) return false;
        } else if (!metadata.equals(other.metadata)) return false;
        return true;
    }

    /**
     * The handle MetaDataFactory set, either the do-method or the class's service method.
     */
    public Object handle() {
        return matchedMethod.handle();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((matchedMethod == null) ? 0 : matchedMethod.hashCode());
        result = prime * result + ((matchedPattern == null) ? 0 : matchedPattern.hashCode());
        result = prime * result + ((metadata == null) ? 0 : metadata.hashCode());
        return result;
    }

    public PathSyntaxPolicy pathValidation() {
        return this.matchedPattern.pathValidation();
    }

    @Override
    public CrossOriginSharingPolicy policy() {
        return common().cors();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MetaDataScore [matchedMethod=");
        builder.append(matchedMethod);
        builder.append(", matchedPattern=");
        builder.append(matchedPattern);
        builder.append(", metadata=");
        builder.append(metadata);
        builder.append("]");
        return builder.toString();
    }

    /**
     * The upper-case HTTP method name, such as "GET".
     */
    String httpMethod() {
        return this.matchedMethod.name();
    }

}
