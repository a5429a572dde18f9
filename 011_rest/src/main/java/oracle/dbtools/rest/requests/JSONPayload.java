/*
 * Turns a JSON request body into a name-to-value map. read opens a JSONReader over the stream and
 * feeds each event to a payload unmarshal handler, which is built with the map factory and any
 * parameter handler builders. It stops at the first produced, finished or rejected outcome. Parse
 * errors raised as IllegalStateException are reported as a bad request.
 */
package oracle.dbtools.rest.requests;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.rest.requests.marshal.JSONPayloadUnmarshalEventHandlerImpl;

/**
 * Parses a JSON {@link InputStream} into a map of request parameters.
 */
@SuppressWarnings("javadoc")
class JSONPayload {
  
  JSONPayload(JSONStreams json, Maps maps, ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders) {
    this.json = json;
    this.maps = maps;
    this.parameterHandlerBuilders = parameterHandlerBuilders;
  }

  /**
   * Leaves the parameter handler builders null, and read passes that null on to the unmarshal
   * handler as it is.
   */
  JSONPayload(JSONStreams json, Maps maps) {
    this(json, maps, null);
  }

  public Map<String,Object> read(InputStream body) throws IOException {
    // Starts as an empty builder, so a body whose events run out, finish or are rejected before
    // anything is produced yields an empty map.
    ImmutableMap.Builder<String,Object> fields = maps.builder();
    JSONReader json = null;
    try {
    	json = this.json.jsonReader(body);
    	// A new handler is built on each call, so parsing state lives only for this one body.
    	JSONUnmarshalEventHandler unmarshalHander = JSONPayloadUnmarshalEventHandlerImpl.builder().maps(maps).parameterHandlerBuilders(parameterHandlerBuilders).build();
    	while(json.hasNext()){
	    	JSONUnmarshalEventHandler.Acceptance acceptance = unmarshalHander.accept(json.next());
			switch (acceptance) {
			case PRODUCED:
				// collect finished (perhaps partial) result
				fields = (ImmutableMap.Builder<String, Object>) unmarshalHander.getResult();
			case FINISHED:
			case REJECTED:
				break;
			default:
				continue;
			} 
			// leave the loop once the handler has produced, finished or rejected
			break;
      	}
    }catch (IllegalStateException e) {
      // The exception message becomes a translatable reason under the key json.
      throw new BadRequestException(e, Reason.reason("json", new TranslatableMessage(e.getMessage())));
    }
    finally {
      // Stays null if creating the reader threw, and then there is nothing to close.
      if (json != null) {
        Closeables.close(json);
      }
    }
    return fields.build();
  }
  
  private final JSONStreams    json;
  private final Maps           maps;
    private final ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders;
  
}
