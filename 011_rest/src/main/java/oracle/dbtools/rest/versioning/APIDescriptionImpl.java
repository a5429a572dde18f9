/*
 * Describes one versioned REST API, built from a JSON description, and maps request URIs under its
 * base path to the API versions held by StaticAPIVersions. The constructor works out the set of
 * versions in which the API is active, and the URI methods rely on it. An API is active from its
 * introduced version up to, but not including, its removed version. Requests under the "latest/"
 * or "stable/" aliases are rewritten to the newest version number before version matching. The
 * constructor must assign introducedSince and removedSince before filling versions, because
 * isActiveFor reads both fields.
 */
package oracle.dbtools.rest.versioning;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.MetadataDocument;
import oracle.dbtools.http.versioning.MetadataDocumentImpl;
import oracle.dbtools.plugin.api.conf.Configuration;

public class APIDescriptionImpl implements APIDescription {

    @Override
    public Set<String> adminModulePaths() {
        return adminModulePaths;
    }

    @Override
    public String basePath() {
        return basePath;
    }

    @Override
    public URI basePathURI(UriRequest request) {
        // Stays null unless the request's path info, without its leading '/', starts with the
        // normalized base path. When it does, the base path is resolved against the context path
        // URI.
        URI basePathURI = null;
        
        if (null != request && null != request.getPathInfo()) {
            String pathInfo = request.getPathInfo();
            
            // Remove a leading '/' so the path info can be compared with the normalized base path.
            //
            if (pathInfo.startsWith("/")) {
                pathInfo = pathInfo.substring(1);
            }
                
            if (pathInfo.startsWith(basePath())) {
                basePathURI = request.getContextPathURI().resolve(basePath()); 
            }
        }
        
        return basePathURI;
    }

    @Override
    public Set<String> cdbOnlyAdminModulePaths() {
        return cdbOnlyAdminModulePaths;
    }

    @Override
    public APIVersion deprecatedSince() {
        return null;
    }

    @Override
    public APIVersion introducedSince() {
        return introducedSince;
    }

    @Override
    public boolean isEnabled(Configuration conf) {
        if(enablePropertyName == null) {
            return true;
        }

        // Runs only when a property name was configured. An absent setting defaults to "false", so
        // such an API stays disabled until the property is set.
        return PrimitiveTypes.valueOf(conf.get(enablePropertyName, "false"), Boolean.class);
    }

    @Override
    public URI metadataCatalogURI(UriRequest request) {
        URI metadataCatalogURI = null;
        
        URI versionURI = versionURI(request);
        
        if (null != versionURI) {
            // The version URI always ends with '/', so resolving a relative segment appends to it.
            // For example ".../19.2.0/" becomes ".../19.2.0/metadata-catalog/".
            metadataCatalogURI = versionURI.resolve("metadata-catalog/");
        }
        return metadataCatalogURI; 
    }

    @Override
    public Set<MetadataDocument> metadataDocuments(APIVersion version) {
        
        // Keyed by document name, so the catalog can list several entries with one name but only
        // one per name is returned.
        HashMap<String, MetadataDocument> documents = new HashMap<String, MetadataDocument>();
        
        if (isActiveFor(version)) {
            
            for (APICatalogDocument doc : this.apiCatalog.documents()) {
                // A version number that StaticAPIVersions does not recognise gives null, and the
                // document is then skipped.
                APIVersion docIntroducedSince = StaticAPIVersions.instance().version(doc.introducedSinceVersionNumber());
                
                // The doc is active only if it has a known introduced version that is not later than the requested version.
                //
                if (null == docIntroducedSince || version.isEarlierThan(docIntroducedSince)) {
                    continue;
                }
                
                APIVersion docRemovedSince = StaticAPIVersions.instance().version(doc.removedSinceVersionNumber());
                
                // If the removed version is not null then the doc is active only if it was removed after the requested version.
                //
                if (null != docRemovedSince && !version.isEarlierThan(docRemovedSince)) {
                    continue;
                }
                
                // If the document is already cataloged and the introduced since version is less than this one's then skip.
                //
                if (documents.containsKey(doc.name()) && docIntroducedSince.isEarlierThan(documents.get(doc.name()).introducedSince())) {
                    continue;
                }
                
                documents.put(doc.name(), MetadataDocumentImpl.builder()
                        .name(doc.name())
                        .alias(doc.alias())
                        .introducedSince(docIntroducedSince)
                        .mediaType(doc.mediaType())
                        .path(doc.path())
                        .build());
            }
        }
        
        // Copies the values into a new set, which is empty when the API is not active for the
        // requested version.
        return new HashSet<MetadataDocument>(documents.values());
    }

    @Override
    public URI metadataDocumentURI(UriRequest request, MetadataDocument metadataDocument) {
        URI metadataDocumentURI = null;
        
        URI metadataCatalogURI = metadataCatalogURI(request);
        
        if (null != metadataCatalogURI) {
            metadataDocumentURI = metadataCatalogURI.resolve(metadataDocument.alias());
        }
        return metadataDocumentURI;
    }

    @Override
    public Set<String> modulePaths() {
        return modulePaths;
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * The base path should end with '/' because URI.resolve replaces the last segment otherwise.
     * With base path "api/", version "19.2.0" and path "/foo", the result is "api/19.2.0/foo". A
     * null version returns the path unchanged.
     */
    public String path(String versionNumber, String path) {
        if (null == versionNumber) return path;
        
        String pathWithoutLeadingSlash = (path.startsWith("/")) ? path.substring(1) : path;
        String versionNumberWithTrailingSlash = (versionNumber.endsWith("/")) ? versionNumber : versionNumber + "/";
        
        return URI.create(basePath()).resolve(versionNumberWithTrailingSlash).resolve(pathWithoutLeadingSlash).getPath();
    }

    @Override
    public Set<String> privilegePaths() {
        return privilegePaths;
    }

    @Override
    public APIVersion removedSince() {
        return removedSince;
    }

    @Override
    public UriRequest replaceLatest(UriRequest request) {
        URI basePathURI = basePathURI(request);
        UriRequest adjustedRequest = request;
        
        if (null != basePathURI) {
            // Compares whole URI strings, so only requests directly under the base path's
            // "latest/" or "stable/" segment are rewritten.
            if (request.getURI().toString().startsWith(basePathURI.resolve("latest/").toString()) ||
                request.getURI().toString().startsWith(basePathURI.resolve("stable/").toString())) {
                
                // Replace "basePath + /latest/" or "basePath + /stable/" with the latest version number.
                //
                int subsPathLen = basePath.length() + "/latest/".length();
                
                // "/latest/" and "/stable/" have the same length, so one offset serves both
                // aliases. The raw path info carries a leading '/', which stands in for the extra
                // '/' counted in the offset. With basePath "api/", the offset is 4 + 8 = 12.
                // "/api/latest/foo" then yields "foo", and the new path info is "/api/19.2.0/foo".
                String newPathInfo = "/" + path(StaticAPIVersions.instance().latest().versionNumber(),
                                                request.getRawPathInfo().substring(subsPathLen));
                adjustedRequest = request.modify().pathInfo(newPathInfo).build();
            }    
        }
        
        return adjustedRequest;
    }

    @Override
    public APIVersion version(CharSequence versionNumber) {
        return StaticAPIVersions.instance().version(versionNumber);
    }

    @Override
    public APIVersion version(UriRequest request) {
        APIVersion version = null;
        
        URI basePathURI = basePathURI(request);
        
        if (null != basePathURI) {
            // Aliases are rewritten first so that a "latest/" or "stable/" request matches a
            // concrete version number.
            URI requestURI = replaceLatest(request).getURI();
            // versions() lists the newest version first, and the first version whose path prefixes
            // the request path is chosen.
            for (APIVersion ver : versions()) {
                URI versionURI = basePathURI.resolve(ver.versionNumber() + "/");
                if (requestURI.getPath().startsWith(versionURI.getPath())) {
                    version = ver;
                    break;
                }   
            }    
        }
        
        return version;
    }
    
    @Override
    public Set<APIVersion> versions() {
        // Ensure returned set has proper ordering, most recent version is first.
        //
        Set<APIVersion> copyVersions = new LinkedHashSet<>();
        // The internal TreeSet is ascending, so descendingSet gives the newest version first.
        // Copying into a LinkedHashSet keeps that order and hands callers a separate set.
        copyVersions.addAll(versions.descendingSet());
        
        return copyVersions;
    }

    @Override
    public URI versionURI(UriRequest request) {
        URI versionURI = null;
        
        URI basePathURI = basePathURI(request);
        
        if (null != basePathURI) {
            for (APIVersion ver : versions()) {
                URI vURI = basePathURI.resolve(ver.versionNumber() + "/");

                if (request.getURI().getPath().startsWith(vURI.getPath())) {
                    versionURI = vURI;
                    break;
                }
            }

            if (null == versionURI) {
                // The aliases are recognised only when latest() matches the globally latest
                // version. Unlike version(UriRequest), the alias URI itself is returned rather
                // than being rewritten to a version number.
                if (StaticAPIVersions.instance().latest().equals(latest())) {
                    URI latestURI = basePathURI.resolve("latest/");

                    if (request.getURI().getPath().startsWith(latestURI.getPath())) {
                        versionURI = latestURI;
                    }

                    if (null == versionURI) {
                        URI stableURI = basePathURI.resolve("stable/");

                        if (request.getURI().getPath().startsWith(stableURI.getPath())) {
                            versionURI = stableURI;
                        }
                    }
                }
            }
        }

        return versionURI;
    }

    @Override
    public URI versionURI(UriRequest request, APIVersion version) {
        URI versionURI = null;
        
        URI basePathURI = basePathURI(request);
        
        // Returns null for a version outside this API's active range, even when the request sits
        // under the base path.
        if (null != basePathURI && isActiveFor(version)) {
            versionURI = basePathURI.resolve(version.versionNumber() + "/");
        }
        
        return versionURI;
    }
    
    /**
     * introducedSince is inclusive and removedSince is exclusive. For example, with introduced
     * 19.1.0 and no removal, 19.1.0 and 19.2.0 are active and 18.4.0 is not. The constructor calls
     * this only after checking that introducedSince is non-null.
     */
    protected boolean isActiveFor(APIVersion ver) {
        boolean isActive = false;
        
        if (!ver.isEarlierThan(introducedSince)) {
            if ((null == removedSince) || ver.isEarlierThan(removedSince)) {
                isActive = true;
            }    
        }
        
        return isActive;
    }

    protected static APIDescription read(InputStream in) throws IOException {
        // JSON properties that the creator constructor does not name are ignored rather than
        // failing the read, because of the mapper settings.
        return mapper().readValue(in, APIDescriptionImpl.class);
    }

    /**
     * Construct a JSON mapper that will properly deserialize APIDescriptionImpl instances.
     * 
     * @return {@link ObjectMapper} for use with APIDescriptionImpl.
     */
    private static ObjectMapper mapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Without this, any extra property in the JSON description would make deserialization
        // throw.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mapper;
    }

    /**
     * Jackson calls this constructor with the JSON properties. The version strings are looked up
     * by number in StaticAPIVersions, so an absent property or an unrecognised number leaves
     * introducedSince or removedSince null.
     */
    @JsonCreator
    private APIDescriptionImpl(@JsonProperty("enablePropertyName") String enablePropertyName,
                               @JsonProperty("basePath") String basePath,
                               @JsonProperty("name") String name,
                               @JsonProperty("introducedSince") String introducedSinceVersionNumber,
                               @JsonProperty("removedSince") String removedSinceVersionNumber,
                               @JsonProperty("api-catalog") APICatalog apiCatalog,
                               @JsonProperty("modules") Set<String> modulePaths,
                               @JsonProperty("administratorModules") Set<String> adminModulePaths,
                               @JsonProperty("cdbOnlyAdministratorModules") Set<String> cdbOnlyAdminModulePaths,
                               @JsonProperty("privileges") Set<String> privilegePaths) {
        this.enablePropertyName = enablePropertyName;

        // Normalize the basePath by removing a leading '/' character if there is one.
        // This makes any request path processing easier.
        //
        this.basePath = (null != basePath && basePath.startsWith("/")) ? basePath.substring(1) : basePath;

        this.name = name;

        this.introducedSince = StaticAPIVersions.instance().version(introducedSinceVersionNumber);
        this.removedSince = StaticAPIVersions.instance().version(removedSinceVersionNumber);
        
        this.apiCatalog = apiCatalog;

        // Absent module and privilege lists become empty sorted sets, so the accessors never
        // return null.
        this.adminModulePaths = (null == adminModulePaths) ? new TreeSet<String>() : adminModulePaths;
        this.cdbOnlyAdminModulePaths = (null == cdbOnlyAdminModulePaths) ? new TreeSet<String>() : cdbOnlyAdminModulePaths;
        this.modulePaths = (null == modulePaths) ? new TreeSet<String>() : modulePaths;
        this.privilegePaths = (null == privilegePaths) ? new TreeSet<String>() : privilegePaths;
        
        // Initialize the set of versions where this API is active.
        //
        versions = new TreeSet<APIVersion>();
        for (APIVersion ver : StaticAPIVersions.instance().versions()) {
            // With no recognised introduced version, versions stays empty and the API matches no
            // request version.
            if (null != this.introducedSince) {
                if (isActiveFor(ver)) {
                    versions.add(ver);
                }
            }
        }
    }

    private final Set<String> adminModulePaths;
    private final APICatalog apiCatalog;
    private final String basePath;
    private final Set<String> cdbOnlyAdminModulePaths;
    private final String enablePropertyName;
    private final APIVersion introducedSince;
    private final Set<String> modulePaths;
    private final String name;
    private final Set<String> privilegePaths;
    private final APIVersion removedSince;
    /**
     * Holds only the versions in which this API is active, in ascending order. versions() reverses
     * that order for callers.
     */
    private final TreeSet<APIVersion> versions;
}
