/*
 * Services a request that has already been matched to a resource handler by running that handler's
 * resource generator, and times each call under the DISPATCH timing point. It reads the handler's
 * score from a request attribute, which ResourceModuleDelegate sets. From the score's metadata it
 * picks one of three entity-tag modes: none, a hash built by GetDispatcher replaying the request
 * as a GET, or a tag produced by running the handler's etag query through the "etag/digest"
 * generator on a copy of the request without CORS headers.
 */
package oracle.dbtools.rest.resource.modules;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.plugin.api.servlet.HasGetMethod;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

public class ModulesDispatcherDelegate
{
  private final EntityTags etags;
  private final ResourceGenerators generators;
  private final HttpRequests requests;
  private final HttpResponses responses;
  /**
   * Started at the top of each service call and stopped in its finally block, so time spent
   * generating output and entity tags is counted even when generation throws.
   */
  private final ExecutionTimer timer;

  public ModulesDispatcherDelegate(DispatchableServletDependencies deps,
      ResourceGenerators generators) 
  {
    this.requests = deps.requests();
    this.generators = generators;
    this.etags =  deps.entityTags();
    this.responses = deps.responses();
    this.timer = deps.timers().timer(TimingPoints.DISPATCH);
  }

  public void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // Each incoming HTTP request constitutes a timing unit.
    ExecutionTiming timing = timer.start();
    
    // The request is expected to carry the score attached when it was
    // accepted for dispatch.
    ResourceHandlerScore handler  = score(request);
    ResourceGeneratorMetadata metadata = handler.resourceGeneratorMetadata();
    try 
    {
      // Three cases: null means no entity tag; an empty string means a hash tag
      // (JDBCModuleResources sets "" for HASH); any other text is the query that produces the tag
      // (set from etag_query for QUERY).
      String customEtag = metadata.etag();
      if (customEtag == null) 
      {
        // etag is not supported by the selected handler
        // service the request without performing any etag logic
        service(metadata, request, response);
      } 
      else if (customEtag.isEmpty()) 
      {
        // Hash etag: computed from the output of servicing a GET
        GetDispatcher getDispatcher = new GetDispatcher(handler);
        // The body is generated here only when etag() returns true; when it returns false the
        // response is left as etag() prepared it and the handler is not run a second time.
        if (etags.etag(request, response, getDispatcher))
        {
          service(metadata, request, response);
        }
      } 
      else 
      {
        // The tag is computed before the precondition check and before the handler runs, so a
        // conditional request is judged against the resource's state before this request changes
        // it.
        CharSequence currentEntityTag = currentETag(metadata, request);
        if (etags.hasPrecondition(request))
        {
          // The client has passed an ETag pre-condition, check it against
          // the current entity tag.
          this.etags.validatePrecondition(request, currentEntityTag);
        }
        // The ETag header is set only for read methods and only when the digest produced a value,
        // so write responses carry no tag.
        if (currentEntityTag != null && HttpMethod.isRead(request.getMethod()))
        {
          response.setHeader(HttpHeader.ETAG.text(), currentEntityTag.toString());
        }
        service(metadata, request, response);
      }
    } 
    finally
    {
      timing.stop();
    }
  }

  private ResourceHandlerScore score(HttpServletRequest request)
  {
    // The attribute name must match the one used in ResourceModuleDelegate.service and
    // GetDispatcher.doGet; per the servlet API, getAttribute returns null when the attribute was
    // never set.
    ResourceHandlerScore score = (ResourceHandlerScore) request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
    return score;
  }

  private CharSequence currentETag(
    ResourceGeneratorMetadata metadata,
    HttpServletRequest request)
    throws ServletException, IOException
  {
    // Copies the handler metadata, replacing the content with the etag query text and the source
    // type with "etag/digest", so the generator runs the tag query instead of the handler source.
    ResourceGeneratorMetadata etagMetadata = 
      metadata.modify()
        .content(metadata.etag())
        .sourceType("etag/digest").build();
    HttpServletRequest nonCORSRequest = 
      nonCORSRequest(
        request);
    // The generator writes into a synthetic response rather than the client's, so only the ETag
    // header it sets is read back and nothing reaches the client.
    SyntheticHttpResponse response = responses.response(nonCORSRequest);
    // The digest is generated from the CORS-free request, which is also used to create the
    // synthetic response.
    generators.generate("etag/digest", etagMetadata, nonCORSRequest, response );
    return response.getHeaders().header(HttpHeader.ETAG).value();
  }

  private HttpServletRequest nonCORSRequest(HttpServletRequest request)
  {
    HttpServletRequest saneRequest = 
      this.requests.modify(
        request)
          .removeHeaders("Origin",
                         "Access-Control-Request-Method",
                         "Access-Control-Request-Headers")
          .build();
    return saneRequest;
  }

  private void service(ResourceGeneratorMetadata metadata, 
                       HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    String generatorType = metadata.sourceType();
    this.generators.generate(generatorType, metadata, request, response );
  }
  
  /**
   * Passed to etags.etag so the hash strategy can produce the handler's GET output on demand; it
   * closes over the outer instance to reach requests and service.
   */
  private class GetDispatcher implements HasGetMethod
  {
    private final ResourceHandlerScore score;
     
    public GetDispatcher(ResourceHandlerScore score)
    {
      this.score = score;
    }
 
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
    {
      // Re-score the handler for this request and attach it before servicing
      ResourceHandlerScore score = this.score.handler(request);
      HttpServletRequest withScore = 
          requests.modify(
            request)
            .addAttribute("oracle.dbtools.http.servlet.dispatch.score", score)
            .build(); 
      service(score.resourceGeneratorMetadata(), withScore, response);  
    }
 
  }
}
