/*
 * Decides whether a request for a database procedure may proceed, using settings read from the
 * context's configuration when the object is built. authenticateRequest runs an optional PL/SQL
 * authentication function with the HTTP Basic user name, password, client IPv4 address and host
 * name, and throws an unauthorized Basic challenge unless the function answers true.
 * isValidRequest resolves the procedure through the context's OWA object, then rejects it if its
 * name holds special characters, the validation function (PL/SQL or JavaScript) refuses it, an
 * inclusion list misses it or an exclusion list matches it. The reason is kept in an error code
 * for getErrorCode, and positional PL/SQL validation answers are stored per URL in a cache taken
 * from the context.
 */
package oracle.dbtools.apex.security;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.Procedure;
import oracle.dbtools.apex.admin.AdminConstants;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.auth.HttpBasicAuthentication;
import oracle.dbtools.http.auth.HttpBasicChallengeConstraint;
import oracle.dbtools.http.errors.PlainUnauthorizedException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

/**
 * Holds per-request state (_errCode, the procedure name and the context), so one instance serves
 * one context; only the validated-procedures cache comes from outside it.
 */
public class Security {
    /**
     * init appends to the list fields, which their declarations have already created before this
     * body runs.
     */
    public Security(ModApexContext ctx) {
        log = ctx.getLog();
        _ctx=ctx;
        _procedureName=ctx.getProcedureName();
        _validatedProceduresCache=ctx.getValidatedProceduresCache();
        init(ctx.getConfiguration());
    }
    
    /**
     * Stays 0 until isValidRequest rejects: 404 when the procedure does not resolve, the SQL error
     * code (or 201) when the validation function throws, and 403 for any other rejection.
     */
    public int getErrorCode() {
        return _errCode;
    }
    
    public String getProcedureName() {
        return _procedureName;
    }

    /**
     * Does nothing when no authentication function is set or it is blank; otherwise the request
     * passes only if the function yields TRUE, and any other outcome throws
     * PlainUnauthorizedException carrying a Basic challenge for the returned realm.
     */
    public void authenticateRequest() throws IOException, UnsupportedCallbackException {
        if ((_requestAuthenticationFunction == null) || (_requestAuthenticationFunction.trim().isEmpty())) {
            return;
        }
        
        // The setting must be a PL/SQL boolean expression; e.g. my_pkg.authorize becomes if
        // (my_pkg.authorize = TRUE) inside the block.
        String validationFunction = String.format(AUTHENTICATION_FUNCTION, _requestAuthenticationFunction);
        
        // HttpBasicAuthentication fills both callbacks from the request's Basic credentials; when
        // they are absent the name and password may stay null, which are then bound as SQL NULL.
        CallbackHandler handler = new HttpBasicAuthentication(_ctx.getHttpServletRequest());
        PasswordCallback passwordCallback = new PasswordCallback("password",false);
        NameCallback nameCallback = new NameCallback("user");
        Callback[] callbacks=new Callback[] {passwordCallback,nameCallback};
        handler.handle(callbacks);

        boolean isAutenticated = false;
        String realm = null;

        String userId = nameCallback.getName();
        char[] password = passwordCallback.getPassword();
        int[] ipAddress = getClientIPAddress(_ctx.getHttpServletRequest());
        String hostname = getClientHostName(_ctx.getHttpServletRequest());
        // Inputs 1 to 4 fill owa.user_id, owa.password, owa.ip_address and owa.hostname in
        // AUTHENTICATION_FUNCTION; 5 and 6 return the realm and the verdict.
        try (OracleCallableStatement stmt=(OracleCallableStatement)_ctx.getConnection().prepareCall(validationFunction)){
            if (userId == null) {
                stmt.setNull(1, Types.VARCHAR);
            } else {
                stmt.setString(1, userId);
            }

            if (password == null) {
                stmt.setNull(2, Types.VARCHAR);
            } else {
                stmt.setString(2, new String(password));
            }

            // the IP address is passed as a PL/SQL index-by table of integers
            stmt.setPlsqlIndexTable(3, ipAddress, ipAddress.length, ipAddress.length, OracleTypes.INTEGER, IP_ADDRESS_LENGTH);

            if (hostname == null) {
                stmt.setNull(4, Types.VARCHAR);
            } else {
                stmt.setString(4, hostname);
            }
            
            //set out params
            stmt.registerOutParameter(5,Types.VARCHAR);
            stmt.registerOutParameter(6,Types.VARCHAR);
            stmt.execute();
            // The realm is read even for a refused user because the challenge below names it.
            realm = stmt.getString(5);
            // parseBoolean accepts true in any letter case; null or any other text counts as not
            // authenticated.
            isAutenticated = Boolean.parseBoolean(stmt.getString(6));
            if (_ctx.isDebug()) {
                _ctx.debug("\n ** checkRequestAuthenticationFunction(),> isAuthenticated= " + isAutenticated + "\n");
            }
        } catch (SQLException e) {
            if (log.isLoggable(Log.SEVERE)) {
                final StringBuilder _errorMessage = new StringBuilder();
                _errorMessage.append("\nRequest Authentication Function Failed:\n" + e.getMessage() + "\n");
                log.severe(_errorMessage.toString());
            }
            // If handleError returns, isAutenticated is still false, so a failed call ends in the
            // same Basic challenge as a refused login, with the realm possibly null.
            _ctx.handleError(e);
        }
        if (!isAutenticated) {
            HttpBasicChallengeConstraint constraint = new HttpBasicChallengeConstraint(realm);
            //plain - no need for full html error page
            throw new PlainUnauthorizedException(new UnauthorizedException (/* cause */ null,
                                 /* challenge */ constraint.challenges(), new Reason[0] /* reason */));
        }       
    }

    private String getClientHostName(HttpServletRequest request) {
        return request.getRemoteHost();
    }

    private int[] getClientIPAddress(HttpServletRequest request) {
        int[] remoteAddressIntArray = INVALID_IP;

        String remoteAddress = request.getRemoteAddr();
        try {
            // Any colon marks the address as IPv6.
            if (remoteAddress.indexOf(":") != -1) {
                //IPV6
                remoteAddressIntArray = createIPV4AddressFromIPV6 (remoteAddress);
            } else {
                // A fresh array is needed because the starting value, INVALID_IP, is a shared
                // constant.
                remoteAddressIntArray = new int[IP_ADDRESS_LENGTH];
                String[] remoteAddressParts = remoteAddress.split("\\.");
                for (int i=0;i<remoteAddressIntArray.length;i++) {
                    remoteAddressIntArray[i] = Integer.parseInt(remoteAddressParts[i]);
                }
            }
        } catch (Throwable t) {
            //invalid format - fall back to the invalid address
            log.finest("Problem deciphering the ip address:" +remoteAddress );
            log.finest(t.getMessage());
            remoteAddressIntArray = INVALID_IP;
        }
        return remoteAddressIntArray;
    }

    private int[] createIPV4AddressFromIPV6(String remoteAddress) {
        for (String ipv6LocalAddress: LOCAL_IPV6_IP_ADDRESSES) {
            if (ipv6LocalAddress.equals(remoteAddress)) {
                //LOCAL IP address count as valid
                return LOCAL_IPV6_TO_IPV4_MAPPING;
            }
        }

        return INVALID_IP;
    }

    /**
     * 
     * @return true if procedure is correct and is accessible, false if it can not be found or is not accessible.
     * @throws IOException 
     */
    public boolean isValidRequest() throws IOException   {
        String procedureName = _procedureName ;
        if (_ctx.isDebug()) {
            _ctx.debug("\n isValidRequest(), procedure name: <" + procedureName + ">\n");
        }

        // A null or invalid resolution fails the request with 404 before any other check runs.
        Procedure resolvedProcedure = _ctx.getOWA().validateProcedure();
        if ((resolvedProcedure==null) || (!resolvedProcedure.isValid())) {
            _errCode=404;
            return false;
        }
        if (procedureName==null||procedureName.isEmpty()) {
            //file request
            return true;
        }
        String resolvedProcedureName = resolvedProcedure.resolvedName();
        
        // Each check returns true to reject, and && stops at the first one, so later checks,
        // including the database or script call, run only while earlier ones pass; e.g. a resolved
        // name containing a space never reaches the validation function. The validation function
        // gets the requested name, while the other checks use the resolved name.
        if (    !checkSpecialChars(resolvedProcedureName) &&
                !checkRequestValidationFunction(procedureName,getProcedureIdentifier()) && 
                !checkInclusionList(resolvedProcedureName) && 
                !checkExclusionList(resolvedProcedureName)) {
            return true;
        }
        // A failed validation function has already stored its SQL error code here, and it is kept;
        // any other rejection becomes 403.
        if (_errCode==0) {
            //set _errCode if no error code set already 
            _errCode=403 ;
        }

        return false;
    }

    /**
     * Clearing the parameters makes /f?p=1 and /f?p=2 share one cache entry.
     */
    private String getProcedureIdentifier() {
        //returned key is identifier without the query params
        UriRequest uriRequestNoParams = UriRequest.builder(_ctx.getHttpServletRequest()).clearParameters().build();
        String absoluteLocation = uriRequestNoParams.getAbsoluteLocation();
        return absoluteLocation;
    }

    /**
     * The stored value is the exclude flag, so true means reject.
     */
    private void addName(String key, boolean value) {
        _validatedProceduresCache.put(key, value);
    }

    /**
     * String.matches needs the whole lower-cased name to fit a pattern, and the first hit rejects;
     * e.g. dbms_* is stored as dbms\_.*, so DBMS_SQL.PARSE, lowered to dbms_sql.parse, is
     * rejected.
     */
    private boolean checkExclusionList(String procedureName) {
        if ((_exclusionList==null)||(_exclusionList.isEmpty())) {
            return false;
        }

        boolean exclude = false;
        String lcProcName=procedureName.toLowerCase();
        for (String s: _exclusionList) {
            if (lcProcName.matches(s)) {
                if (_ctx.isDebug()) {
                    _ctx.debug("\n ** checkExclusionList(), FOUND item match for " + s + " for name: " + procedureName + "\n");
                }
                exclude = true;
                break;
            }
        }
        return exclude;
    }

    /**
     * A non-empty inclusion list works as an allow list: the name is rejected unless some pattern
     * matches it whole; an absent or empty list rejects nothing.
     */
    private boolean checkInclusionList(String procedureName) {
        if ((_inclusionList==null)||(_inclusionList.isEmpty())) {
            return false;
        }

        boolean exclude = true;
        String lcProcName=procedureName.toLowerCase();
        for (String s: _inclusionList) {
            if (lcProcName.matches(s)) {
                if (_ctx.isDebug()) {
                    _ctx.debug("\n ** checkInclusionList(), FOUND item match for " + s + " for name: " + procedureName + "\n");
                }
                exclude = false;
                break;
            }
        }
        return exclude;
    }

    /**
     * Returns true to reject. A cached answer for the same URL key wins over everything else, the
     * JavaScript type included. Otherwise a setting with no colon is a function name called with
     * the procedure name, and one with a colon is a whole PL/SQL boolean expression using named
     * binds. On a SQLException exclude stays true, so the request is rejected and _errCode records
     * the code.
     */
    private boolean checkRequestValidationFunction(String procedureName, String procedureIdentifier) throws IOException {
        if ((_requestValidationFunction==null)||(_requestValidationFunction.isEmpty())) {
            return false;
        }

        boolean exclude = true;
        Boolean maybeExclude = _validatedProceduresCache.get(procedureIdentifier) ;
        if (maybeExclude!=null) {
            exclude = maybeExclude;
            if (_ctx.isDebug()) {
                _ctx.debug("\n Checking procedure <" + procedureName + ">  exclude= " + exclude + "\n");
            }
            return exclude;
        }

        String validationFunction = String.format(VALIDATION_FUNCTION, _requestValidationFunction);
        
        // Script answers are returned straight away and never stored in the cache, so the script
        // runs on every request.
        if (_validationFunctionType!=null && _validationFunctionType.equalsIgnoreCase("javascript")) {
            return checkScript(_requestValidationFunction);
        }
        OracleCallableStatement stmt = null;
        // Example: a setting of my_pkg.is_allowed becomes if (my_pkg.is_allowed(?)), with the
        // procedure name bound to the first marker and TRUE or FALSE read from the second.
        if (_requestValidationFunction.indexOf(":")==-1){
            // positional binds style
            try {
                stmt=(OracleCallableStatement)_ctx.getConnection().prepareCall(validationFunction);
                stmt.setString(1, procedureName);
                //set out param
                stmt.registerOutParameter(2,Types.VARCHAR);
                stmt.execute();
                boolean isValidProcedure = Boolean.parseBoolean(stmt.getString(2));
                exclude = !isValidProcedure;
                // Only this branch stores its answer, keyed by the URL without its query string,
                // so later requests to the same location skip the database call.
                addName(procedureIdentifier, exclude);
                if (_ctx.isDebug()) {
                    _ctx.debug("\n ** checkRequestValidationFunction(), <" + procedureName + "> exclude= "+exclude + "\n" );
                }
            } catch (SQLException e) {
                _errCode = SQLExceptions.getErrorCode(e);
                if (e.getMessage().indexOf("PLS-00201")>0) {
                    //map 'identifier must be declared' to its own error code
                    _errCode = IDENTIFIER_MUST_BE_DECLARED;
                }
                if (log.isLoggable(Log.SEVERE)) {
                    final StringBuilder _errorMessage = new StringBuilder();
                    _errorMessage.append("\nRequest Validation Function Failed:\n" + e.getMessage() + "\n");
                    log.severe(_errorMessage.toString());
                }
                _ctx.handleError(e);
            } finally {
                Closeables.close(stmt);
            }
        } else {
            // named binds style
            try {
                
                // Example: a setting of my_pkg.check(:PROCNAME, :URL) is placed whole inside if
                // (...), and :RET receives TRUE or FALSE.
                String sql = String.format(VALIDATION_FUNCTION_WITH_BINDS, _requestValidationFunction);
                stmt=(OracleCallableStatement)_ctx.getConnection().prepareCall(sql);
                String value=null;
                // A known bind is set only when a colon plus its name appears in the SQL, and that
                // search is case-sensitive; binds not listed in VALIDATION_BINDS are never set.
                for (String bind : VALIDATION_BINDS) {
                    _ctx.debug("Security Bind: " + bind);
                    if (sql.indexOf(":" + bind)>0) {
                        if (bind.equals("PROCNAME")) {
                            value = procedureName;
                        } else if (bind.equals("URL")) {
                            HttpServletRequest req = _ctx.getHttpServletRequest();
                            String url = null;
                            if (req.getQueryString()!=null) {
                                url=req.getRequestURL().toString() + "?" + req.getQueryString().toString();
                            } else {
                                url = req.getRequestURL().toString();
                            }
                            value = url;
                        } else {
                            // The P_ binds take the request parameter of the same name; a missing
                            // one is bound as NULL below.
                            value = _ctx.getParameter(bind);
                        }
                        if (value == null) {
                            stmt.setNull(bind, Types.VARCHAR);
                        } else {
                            stmt.setString(bind, value);
                        }
                        _ctx.debug("---> " + value);
                        _ctx.debug("\n");
                        
                    }
                    
                }
                //set out param
                stmt.registerOutParameter("RET",Types.VARCHAR);
                stmt.execute();
                // parseBoolean ignores case, so TRUE allows the request; a NULL result parses as
                // false and rejects it.
                boolean isValidProcedure = Boolean.parseBoolean(stmt.getString("RET"));
                exclude = !isValidProcedure;
                if (_ctx.isDebug()) {
                    _ctx.debug("\n ** checkRequestValidationFunction(), <" + procedureName + "> exclude="+exclude + "\n" );
                }
            } catch (SQLException e) {
                _errCode = SQLExceptions.getErrorCode(e);
                if (e.getMessage().indexOf("PLS-00201")>0) {
                    //map 'identifier must be declared' to its own error code
                    _errCode = IDENTIFIER_MUST_BE_DECLARED;
                }
                if (log.isLoggable(Log.SEVERE)) {
                    final StringBuilder _errorMessage = new StringBuilder();
                    _errorMessage.append("\nRequest Validation Function Failed:\n" + e.getMessage() + "\n");
                    log.severe(_errorMessage.toString());
                }
                _ctx.handleError(e);
            } finally {
                Closeables.close(stmt);
            }
        }
        return exclude;
    }


    /**
     * Returns true to reject. The script must define isValid(map) returning "true" (a string or a
     * boolean) to allow the request; any other result, none included, rejects it. A request
     * parameter overrides a header with the same name, but neither replaces a CGI variable.
     */
    private boolean checkScript(String script) {
        log.info("Executing JavaScript security Function");
        // A new engine is built on each call, so functions and variables from earlier requests do
        // not carry over.
        ScriptEngineManager mgr = new ScriptEngineManager();
        ScriptEngine engine = mgr.getEngineByName("JavaScript");
        Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);

        HashMap<String, String> map = new HashMap<>();
        // bind(or add) oracle standard cgi environment variables
        HttpServletRequest req = _ctx.getHttpServletRequest();
        map.put("HOST", req.getServerName());
        map.put("PORT", req.getServerPort()+"");
        map.put("REFERER", req.getHeader("referer"));
        map.put("USER_AGENT", req.getHeader("user-agent"));
        map.put("URI", req.getRequestURI());
        map.put("QUERY_STRING", req.getQueryString());
        map.put("REMOTE_ADDR", req.getRemoteAddr());
        map.put("REQUEST_METHOD", req.getMethod());
        map.put("REQUEST_PROTOCOL", req.getScheme());
        map.put("REQUEST_SCHEME", req.getScheme());
        // SCRIPT_NAME is the URI from its last slash on, e.g. /ords/f gives /f.
        map.put("SCRIPT_NAME", req.getRequestURI().substring(req.getRequestURI().lastIndexOf("/")));
        map.put("SCRIPT_PREFIX", "");
        map.put("SERVER_NAME", req.getServerName());
        map.put("SERVER_PORT", req.getServerPort()+"");
        map.put("SERVER_PROTOCOL", req.getProtocol());
        // The CGI names are frozen here before anything else is added, so headers and parameters
        // can only fill other names.
        final Set<String> cgiKeys = new HashSet<>(map.keySet());
        Enumeration<String> headers = _ctx.getHttpServletRequest().getHeaderNames();
        while (headers.hasMoreElements()) {
            String header = headers.nextElement();
            if (!cgiKeys.contains(header)) {
                map.put(header,_ctx.getHttpServletRequest().getHeader(header));
            }
        }
        // bind(or add) standard APEX parameter variables
        Iterator<String> params = _ctx.getParameterNames().iterator();
        while(params.hasNext()) {
            String param = params.next();
            if (!cgiKeys.contains(param)) {
                map.put(param, _ctx.getParameter(param));
            }
            log.finest("Adding:" + param);
        }
        // now add map to the javascript namespace    
        Iterator<String> keys = map.keySet().iterator();
        while(keys.hasNext()) {
            String key=keys.next();
                engine.put(key, map.get(key));
                bindings.put(key, map.get(key));
                log.finest("Adding:" + key);
        }
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        Object ret = null;
        try {

            // evaluate JavaScript code from String
            engine.eval(script);
    
            Invocable invocable = (Invocable) engine;
     
            // invoke isValid method
            ret = invocable.invokeFunction("isValid",map);
        } catch (ScriptException e) {
            log.severe("Script Failed: " + e.getLocalizedMessage());
            log.severe(script);
            return false;
        } catch (NoSuchMethodException e) {
            log.severe("Script Failed: " + e.getLocalizedMessage());
            log.severe(script);
            return false;
        }
        log.info("Returned:" + ret);
        // String.valueOf turns a missing result into the text null, which parses as false; so
        // true, in any case and as a boolean or string, allows (returns false) and anything else
        // rejects.
        return !Boolean.parseBoolean(String.valueOf(ret));
    }

    /**
     * find searches anywhere in the name rather than the whole name, so pkg.proc(1) or a name with
     * an encoded space such as a%20b is rejected.
     */
    private boolean checkSpecialChars(String procedureName) {
        Matcher m = _patternSpecialChars.matcher(procedureName);
        if (m.find()) { 
            return true;
        }
        return false;
    }

    /**
     * Turns a wildcard pattern into a regex: * means any run, ? one character, and ., $ and _ are
     * literal. Dots are escaped before * and ? are replaced, or the dots those insert would be
     * escaped too; e.g. owa_* becomes owa\_.* and matches owa_util.print. Blank input comes back
     * empty.
     */
    public static String convertToRegEx(String s) { 
        String regEx = s.trim();
        if (regEx!=null && regEx.length()>0) {
            //order of replacement is important
            regEx=regEx.replace(".", "\\.");
            regEx=regEx.replace("$", "\\$");
            regEx=regEx.replace("_", "\\_");
            regEx=regEx.replace("*", ".*");
            regEx=regEx.replace("?", ".");
        }
        return regEx ;
    }

    /**
     * Number of URL keys currently held in the cache.
     */
    public int getCacheSize() {
        return _validatedProceduresCache.size();
    }

    /**
     * Capacity reported by the cache's maxSize.
     */
    public int getMaxEntries() {
        return _validatedProceduresCache.maxSize();
    }

    /**
     * Blank entries are dropped, and patterns are lower-cased to compare with the lower-cased
     * names in the check methods.
     */
    private void addToExclusionList(String[] exclusionList) {
        String regExStr = null;
        for (String s: exclusionList) {
            regExStr = convertToRegEx(s);
            if (regExStr!=null && (!regExStr.isEmpty())) {
                _exclusionList.add(regExStr.toLowerCase());
            }
        }

    }

    private void addToInclusionList(String[] inclusionList) {
        String regExStr = null;
        for (String s: inclusionList) {
            regExStr = convertToRegEx(s);
            if (regExStr!=null && (!regExStr.isEmpty())) {
                _inclusionList.add(regExStr.toLowerCase());
            }
        }
    }

    /**
     * Reads a setting, passing the default from AdminConstants as the fallback value.
     */
    private static String get(Configuration config, String key) {
        return config.get(key, AdminConstants.PROPERTY_DEFAULTVALUEMAP.get(key));
    }
    
    /**
     * disableDefaultExclusionList parses as false unless its text is true in any case, so the
     * built-in exclusion patterns are added by default.
     */
    private void init(Configuration config) {
        String validationFunction = get(config, "security.requestValidationFunction"); // NOI18N
        String validationFunctionType = get(config, "security.validationFunctionType"); // NOI18N
        String authenticationFunction = get(config, "security.requestAuthenticationFunction"); // NOI18N
        String userInclusionList = get(config, "security.inclusionList"); // NOI18N
        String userExclusionList = get(config, "security.exclusionList"); // NOI18N
        boolean disableDefaultExclusionList = Boolean.parseBoolean(get(config, "security.disableDefaultExclusionList")); // NOI18N

        init( validationFunction, userInclusionList, userExclusionList,disableDefaultExclusionList,validationFunctionType,authenticationFunction);
    }
    
    /**
     * Default exclusion patterns go in before user ones, and a user list cannot remove a default;
     * only disableDefaultExclusionList can.
     */
    private void init( String validationFunction, String userInclusionList, String userExclusionList, boolean disableDefaultExclusionList, String validationFunctionType, String authenticationFunction) {
        _requestValidationFunction=validationFunction;
        _validationFunctionType=validationFunctionType;
        _requestAuthenticationFunction=authenticationFunction;
        //hard coded default exclusion list
        if (!disableDefaultExclusionList) {
            addToExclusionList(DEFAULT_EXCLUSION_LIST);
        }
        if ((userInclusionList != null) && (!userInclusionList.isEmpty())) {
            String[] inclusionList = Text.commaDelimited(userInclusionList);
            addToInclusionList(inclusionList);
        }
        if ((userExclusionList != null) && (!userExclusionList.isEmpty())) {
            //Text splits on comma's
            String[] exclusionList = Text.commaDelimited(userExclusionList);
            addToExclusionList(exclusionList);
        }
    }

    private final Log log;
    private ModApexContext _ctx=null;
    private int _errCode=0;
    private String _procedureName=null;
    private final ArrayList<String> _exclusionList = new ArrayList<String>(); 
    private final ArrayList<String> _inclusionList = new ArrayList<String>();
    /**
     * Matches the URL-encoded space, tab, form feed, carriage return, line feed and backslash, a
     * single quote, parentheses and any whitespace character.
     */
    private final Pattern _patternSpecialChars = Pattern.compile("(%20|%09|%0C|%0D|%0A|%5C|'|\\(|\\)|\\t|\\n|\\s|\\r|\\f)");
    private String _requestValidationFunction=null;
    private String _requestAuthenticationFunction=null;
    private String _validationFunctionType; // e.g. 'javascript'
    /**
     * Wildcard patterns converted by convertToRegEx; e.g. dbms_* rejects dbms_output.put_line and
     * owa.* rejects any member of the owa package.
     */
    private static final String[] DEFAULT_EXCLUSION_LIST = {
        "sys.*",
        "dbms_*",
        "utl_*",
        "owa_cx.*",
        "owa_init.*",
        "owa_custom.*",
        "owa_pattern.*",
        "owa_opt_lock.*",
        "owa_text.*",
        "owa_cookie.*",
        "owa_image.*",
        "owa_match.*",
        "owa_sec.*",
        "owa_global.*",
        "owa_cache.*",
        "owa_util.*",
        "owa.*",
        "htp.*",
        "htf.*",
        "wpg_docload.*"
    };
    /**
     * Reported by getErrorCode in place of the SQL error code when the message holds PLS-00201.
     */
    private final static int IDENTIFIER_MUST_BE_DECLARED=201;
    //shared cache of validated procedures
    private final ValidatedProceduresCache _validatedProceduresCache;
    // Declare binds as upper case 
    private final static String[] VALIDATION_BINDS = {"URL","PROCNAME","P_FLOW_ID","P_FLOW_STEP_ID","P_INSTANCE","P_PAGE_SUBMISSION_ID","P_REQUEST"};
    /**
     * %s takes the function name; the first ? is its single argument, the procedure name, and the
     * second ? returns TRUE or FALSE, with a NULL from the function also giving FALSE.
     */
    private final static String VALIDATION_FUNCTION="declare \n  is_Valid varchar2(5);\nbegin \n  if (%s(?)) then\n  is_Valid := 'TRUE';\n  else is_Valid := 'FALSE';\n  end if;\n  ? := is_Valid;\nend;";
    /**
     * %s takes the whole boolean expression with its named binds; :RET returns TRUE or FALSE.
     */
    private final static String VALIDATION_FUNCTION_WITH_BINDS="declare \n  is_Valid varchar2(5);\nbegin \n  if (%s) then\n  is_Valid := 'TRUE';\n  else is_Valid := 'FALSE';\n  end if;\n  :RET := is_Valid;\nend;";
    /**
     * The four inputs are stored in owa package variables before %s is tested, so the
     * authentication function can read the caller's identity there; the outputs are
     * owa.protection_realm and true or false.
     */
    private final static String AUTHENTICATION_FUNCTION="declare \n"+
                                                              "  v_authorized varchar2(5);\n"+
                                                              "begin\n"+
                                                              " owa.user_id     := ?;     \n"+
                                                              " owa.password    := ?;     \n"+
                                                              " owa.ip_address  := ?;     \n"+
                                                              " owa.hostname    := ?;     \n"+
                                                              " if (%s = TRUE) then\n"+
                                                              "  v_authorized:= 'true';    \n"+
                                                              " else                      \n"+
                                                              "  v_authorized := 'false';    \n"+
                                                              " end if;                   \n"+
                                                              "  ? := owa.protection_realm;   \n"+
                                                              "  ? := v_authorized;           \n"+
                                                              "end;";
    
    // number of parts in an IPv4 address, e.g. xxx.yyy.zzz.rrr -> 4
    private final static int IP_ADDRESS_LENGTH = 4;
    /**
     * Only these exact spellings of the IPv6 loopback address are recognised.
     */
    private final static String[] LOCAL_IPV6_IP_ADDRESSES = {"::1", "0:0:0:0:0:0:0:1"};
    /**
     * Passed to the authentication function for the loopback address in place of an IPv4 value.
     */
    private final static int[] LOCAL_IPV6_TO_IPV4_MAPPING = {0,0,0,1};
    /**
     * Fallback for any address that cannot be read as four IPv4 parts; it is shared, so callers
     * must not change its elements.
     */
    private final static int[] INVALID_IP = {0,0,0,0};
    

}
