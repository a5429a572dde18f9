/*
 * Turns JSON privilege definitions into URL-pattern authorization rules and a module-to-privilege
 * lookup. Each Builder.add call reads one definition, builds a constraint from its name, roles,
 * title and description, and registers it on one shared AuthorizationMappings builder for each
 * listed pattern. A definition tied to an API plugin gets its patterns prefixed with every API
 * version URI it applies to; the latest version also gets latest/ and stable/ prefixes. After all
 * add calls, build freezes the mappings, and authorizationConstraint then resolves each request
 * against them.
 */
package oracle.dbtools.rest.resource.privileges.json;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.EndUserAuthorizationConstraintImpl;
import oracle.dbtools.auth.privileges.PrivilegeConstraint;
import oracle.dbtools.auth.privileges.PrivilegeConstraintImpl;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.modules.xml.ModulePrivileges;
import oracle.dbtools.rest.versioning.StaticAPIVersions;

/**
 * {{
 *         "name": "oracle.dbtools.privileges.apiplugins.javapluginhwapi",
 *         "title": "Example Text",
 *         "description": "Example Text",
 *         "roles": [
 *           "role"
 *         ],
 *         "patterns": [
 *           "pattern"
 *         ]
 *       }}
 */
public class JSONPrivilegeSet implements HasAuthorizationMappings, ModulePrivileges {
  private final AuthorizationMappings mappings;
  /**
   * Maps a module name to a privilege name; build hands over the builder's own map instance.
   */
  private final Map<String,String> privilegeForModule;
  /**
   * Private, so instances only come from Builder.build.
   */
  private JSONPrivilegeSet(AuthorizationMappings mappings, Map<String,String> privilegeForModule) {
    this.mappings = mappings;
    this.privilegeForModule = privilegeForModule;
  }
  
  @Override
  public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
    // A request that matches no registered pattern gets null, not a constraint.
    MatchedTarget<AuthorizationConstraint> matched = mappings.authorizationConstraint(request);
    if (matched == null) {
      return null;
    }
    return matched.target();
  }

  public AuthorizationMappings mappings() {
    return mappings;
  }

  @Override
  public String modulePrivilege(String moduleName) {
    // Gives null for a module that no definition listed; when two definitions list a module, the
    // one added last wins.
    return privilegeForModule.get(moduleName);
  }
  
  /**
   * Groups the JSON reader, the source of mapping builders and the log that a Builder needs.
   */
  public static class Dependencies {
    final JSONObjects json;
    final AuthorizationConstraints auth;
    final Log log;
    public Dependencies(JSONObjects json, AuthorizationConstraints auth, Log log) {
      this.json = json;
      this.auth = auth;
      this.log = log;
    }
  }
  
  public static class Builder {
    private final Dependencies deps;
    private final AuthorizationMappings.Builder mappings;
    public Builder(Dependencies deps) {
      this.deps = deps;
      // One mappings builder per Builder, so every add call registers on the same set of rules.
      mappings = deps.auth.mappingsBuilder();
    }
    
    public Builder add(InputStream in) throws IOException {
      // A null API marks a definition that is not part of a plugin: modules are accepted and
      // patterns are registered exactly as written.
      return add(null, in);
    }
    
    public Builder add(APIDescription api, InputStream in) throws IOException {
      Objects.requireNonNull(in);
      // The stream must hold a JSON object, or the cast fails; name, title and description are
      // each null when absent.
      JSONObject root = (JSONObject)deps.json.read(in);
      String name = (String) root.get("name");
      String label = (String) root.get("title");
      String description = (String) root.get("description");
      // The roles array is read without a null check, so a definition must include it; each
      // element is stored as its toString form.
      JSONArray rolesArray = (JSONArray) root.get("roles");
      List<String> roles = new ArrayList<String>();
      for (Object role : rolesArray.values()) {
        roles.add(role.toString());
      }
      
      JSONArray modulesArray = (JSONArray) root.get("modules");
      // Module mappings are accepted only outside API plugins; a plugin definition that lists
      // modules logs a warning, and its modules are ignored.
      if (modulesArray != null) {
        if (null != api) {
          deps.log.warning("Defining a privilege for modules is not supported in an API plugin. Plugin Name: " + api.name() + ", Privilege Name: " + name);
        } else {
          for (Object module : modulesArray.values()) {
            privilegeForModule.put(module.toString(), name);
          }
        }
      }

      JSONArray patternsArray = (JSONArray) root.get("patterns");
      // The patterns array is optional; a definition without one adds no URL rules.
      if (patternsArray != null) {
        populatePatternMappings(api, root, name, label, description, roles, patternsArray);
      }
      
      return this;
    }

    protected void populatePatternMappings(APIDescription api, JSONObject root, String name, String label,
      String description, List<String> roles, JSONArray patternsArray) {
      AuthorizationConstraint constraint = null;
      PrivilegeConstraint privilegeConstraint;
      // A title and description that are both non-empty give an end-user constraint that carries
      // them as untranslated text; otherwise a plain constraint is used, e.g. title "Example Text"
      // with description "" still gives the plain kind.
      if (NullOrEmpty.nullOrEmpty(label) || NullOrEmpty.nullOrEmpty(description)) {
        privilegeConstraint = new PrivilegeConstraintImpl(name, roles, 
            new AuthenticationChallenge[] {});
      } else {
        privilegeConstraint = new EndUserAuthorizationConstraintImpl(name, roles,
            Translatables.notTranslatable(label),
            Translatables.notTranslatable(description),
            new AuthenticationChallenge[] {});
      }
      if (null != api) {
        populatePatternMappings(api, root, name, patternsArray, (AuthorizationConstraint) privilegeConstraint);
      } else {
        for (Object pattern : patternsArray.values()) {
            mappings.add(pattern.toString(), (AuthorizationConstraint) privilegeConstraint);
        }
      }
    }

    protected void populatePatternMappings(APIDescription api, JSONObject root, String name, JSONArray patternsArray,
        AuthorizationConstraint constraint) {
      // Both keys are optional. A missing introducedSince falls back to the API's own
      // introducedSince, and a removedSince version of null means no upper bound.
      String introducedSinceVersionNumber = (String)root.get("introducedSince");
      String removedSinceVersionNumber = (String)root.get("removedSince");
      APIVersion introducedSinceVer = (null == introducedSinceVersionNumber) ? api.introducedSince() : api.version(introducedSinceVersionNumber);
      APIVersion removedSinceVer = api.version(removedSinceVersionNumber);
      for(APIVersion ver : api.versions()) {
        // The range is half-open: for introducedSince v1 and removedSince v3 over versions v1, v2
        // and v3, only v1 and v2 get rules.
        if (!ver.isEarlierThan(introducedSinceVer) && ((null == removedSinceVer)|| ver.isEarlierThan(removedSinceVer))) {
          try {
            // A bad URI is logged and skips only that version's prefixes; the loop goes on with
            // the next version.
            URI apiVerDescURI = api.versionURI(UriRequest.uriRequest(new URI(api.basePath()), null), ver);
            populatePatternMappingsWithPrefix(patternsArray, constraint, apiVerDescURI);
            // Rules for the latest static version are also registered under latest/ and stable/,
            // resolved against the base path, e.g. base "/api/" gives "/api/latest/".
            if (StaticAPIVersions.instance().latest().equals(ver)) {
              String latestVersionUriPrefix = URIs.create(api.basePath()).resolve("latest/").toString();
              URI latestVerDescURI = new URI(latestVersionUriPrefix);
              populatePatternMappingsWithPrefix(patternsArray, constraint, latestVerDescURI);
              String stableVersionUriPrefix = URIs.create(api.basePath()).resolve("stable/").toString();
              URI stableVerDescURI = new URI(stableVersionUriPrefix);
              populatePatternMappingsWithPrefix(patternsArray, constraint, stableVerDescURI);
            }
          }catch(URISyntaxException e) {
            deps.log.warning("URISyntaxException encounted while constructing privilege patterns for an API plugin. Plugin Name: " + api.name()
              + ", Privilege Name: " + name
              + ", Exception Message: " + e.getMessage());
          }
        }
      }
    }
    
    protected void populatePatternMappingsWithPrefix(JSONArray patternsArray, AuthorizationConstraint constraint,
        URI apiVerDescURI) {
      for (Object patternValue : patternsArray.values()) {
        // One leading slash is removed so that resolve appends the pattern to the version prefix:
        // "/api/v1/" with "/items" gives "/api/v1/items", but keeping the slash would give
        // "/items".
        String pattern = (patternValue.toString().startsWith("/")) ? patternValue.toString().substring(1) : patternValue.toString();
        mappings.add(apiVerDescURI.resolve(pattern).toASCIIString(), constraint);
      }
    }

    public JSONPrivilegeSet build() {
      // The module map is passed on as it is, not copied.
      return new JSONPrivilegeSet(mappings.build(), privilegeForModule);
    }
    private final Map<String, String> privilegeForModule = new HashMap<>();
  }
}
