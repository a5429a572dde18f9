/*
 * Decides whether a request belongs to a set of resource modules and, if it does, forwards it with
 * its dispatch score attached as a request attribute. service returns true only when it forwarded
 * the request. The nested Builder collects XML module definitions, one per API description, and on
 * build turns them into the DispatchableServlet this delegate wraps.
 */
package oracle.dbtools.rest.resource.modules;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;

public class ResourceModuleDelegate implements HasServletResponse
{
  private final DispatchableServlet dispatcher;
 
  public ResourceModuleDelegate(DispatchableServlet dispatcher)
  {
    this.dispatcher = dispatcher;
  }

  @Override
  public boolean service(ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    DispatchScore score = this.dispatcher.canDispatch(request);
    // Only a matching ResourceHandlerScore is forwarded, since ModulesDispatcherDelegate casts the
    // attribute to that type; any other score returns false without touching the response.
    if (score.isMatch() && score instanceof ResourceHandlerScore)
    {
      // The cast requires the caller to pass an ImmutableHttpServletRequest; any other request
      // type throws ClassCastException here.
      ImmutableHttpServletRequest fromRequest = (ImmutableHttpServletRequest) request;
      HttpServletRequest withScore = 
        fromRequest.modify()
          .addAttribute("oracle.dbtools.http.servlet.dispatch.score", score)
          .build();
      this.dispatcher.service(withScore, response);
      return true;
    }
    else
    {
      return false;
    }
  }

  static class Builder {

	  private final DispatchableServletDependencies dispatchableDependencies;
	  private final ResourceGenerators generators;
	  private final XMLResourceModuleSet.Builder modules;

	  Builder(XMLResourceModuleSet.Dependencies resourceModuleDependencies,
	      DispatchableServletDependencies dispatchableDependencies)
	  {
	    this.modules = 
	        new XMLResourceModuleSet.Builder(
	          resourceModuleDependencies);
	    // The same generators held in the module dependencies are handed to the dispatcher in
	    // build, so module parsing and request servicing use one set.
	    this.generators = resourceModuleDependencies.resourceGenerators;
	    this.dispatchableDependencies = dispatchableDependencies;
	  }

	  Builder add(APIDescription api, InputStream content)
	    throws IOException
	  {
	    // Each call adds the XML content for one API description and returns this builder for
	    // chaining; IOException comes from reading the stream.
	    this.modules.add(api,
	      content);
	    return this;
	  }

	  ResourceModuleDelegate build()
	  {
	    XMLResourceModuleSet modules = this.modules.build();
	    DispatchableServlet dispatcher = modules.dispatcher(this.dispatchableDependencies,
	      this.generators);
	    return new ResourceModuleDelegate(
	      dispatcher);
	  }
  }
}
