package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Something that can answer an HTTP GET request.
 */
public interface HasGetMethod
{
    /**
     * EntityTags.etag runs this to get the output that the tag is digested from.
     */
    void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
