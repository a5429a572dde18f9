/*
 * Servlet request that is not changed in place; modify() returns a builder for changes.
 */
package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Immutable HttpServletRequest
 */
public interface ImmutableHttpServletRequest 
extends HttpServletRequest { 
    
    HttpServletRequestBuilder modify();

}
