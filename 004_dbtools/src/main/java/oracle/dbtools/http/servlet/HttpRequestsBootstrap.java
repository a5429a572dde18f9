/*
 * Exposes the shared content types, responses and requests singletons as injectable services
 * through Provides constants.
 */
package oracle.dbtools.http.servlet;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.mime.ContentTypesProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;

public interface HttpRequestsBootstrap {
    @Provides
    ContentTypes CONTENT_TYPES = ContentTypesProvider.getInstance();

    @Provides
    HttpResponses RESPONSES = HttpResponses.getInstance();

    @Provides
    HttpRequests REQUESTS = HttpRequests.getInstance();
}
