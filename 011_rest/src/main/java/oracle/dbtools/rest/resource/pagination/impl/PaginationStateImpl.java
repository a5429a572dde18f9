/*
 * Tracks pagination for one response. The constructor resolves limit and offset from the request's
 * pagination context and metadata, capped by maximumLimit, and keeps the request URI. The caller
 * reports each row's index through showItem, which records how far past the offset it has reached.
 * finished and next use that count, and first and previous use the context offsets, to build
 * navigation links. limit() asks for one row more than the page size, so seeing that extra row
 * shows that a next page exists.
 */
package oracle.dbtools.rest.resource.pagination.impl;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

class PaginationStateImpl implements PaginationState {
  
  public PaginationStateImpl(
      final HttpServletRequest request, 
      final PaginationContext ctx, 
      final long maximumLimit,
      final PaginationMetadata pagination) {
    this.limit = PaginationProvider.limit(ctx, pagination, maximumLimit);
    this.offset = PaginationProvider.offset(ctx, pagination, maximumLimit);
    this.uri = UriRequest.uriRequest(request);
    this.ctx = ctx;
    this.metadata = pagination;
  }


  @Override
  public boolean finished() {
    switch (metadata.type()) {
      case NONE:
        // Without pagination the result is never finished and every row is shown.
        return false;
      default:
        // count reaches limit only after showItem has been called for the extra row beyond the
        // page.
        return count >= limit;
    }
  }

  @Override
  public long limit() {
    // For a page size of 25, 26 rows are fetched; the 26th is hidden but signals another page.
    return limit + 1;
  }
  
  @Override
  public String next() {
    String next = null;
    final UriRequest.Builder uri = this.uri.modify();
    // A next link is produced only for paginated results once the extra row has been reported.
    if (PaginationStrategy.NONE != metadata.type() && count >= limit) {
      if (PaginationStrategy.PAGE_OFFSET == metadata.type()) {
        long pageOffset = 0;
        // -1 means the request gave no page, which is treated as page 0, so the next link points
        // to page 1.
        if (ctx != null && -1 != ctx.pageOffset()) {
          pageOffset = ctx.pageOffset();
        }
        next = uri
            .setParameter("page", Long.toString(pageOffset + 1)).toString();
            
        next = uri.build().getAbsoluteLocation();
      } else if(PaginationStrategy.ITEM_OFFSET == metadata.type()) {
        long itemOffset = 0;
        if (ctx != null && -1 != ctx.itemOffset()) {
          itemOffset = ctx.itemOffset();
        }
        // For example, itemOffset 50 with limit 25 gives a next offset of 75.
        uri.setParameter("offset", Long.toString(itemOffset + limit)); 
        // limit is written to the link only when it differs from the metadata default, keeping
        // default links short.
        if(limit != metadata.limit()) {
        	uri.setParameter("limit", Long.toString(limit));
        }
        next = uri.build().getAbsoluteLocation();
      }
    }
    return next;
  }

  @Override
  public String first() {
    String first = null;
    final UriRequest.Builder uri = this.uri.modify();
    if (PaginationStrategy.NONE != metadata.type()) {
    	if(limit != metadata.limit()) {
    		uri.setParameter("limit", Long.toString(limit));
    	}
    	first = uri.build().getAbsoluteLocation();
    }
    return first;
  }

  @Override
  public long offset() {
    return offset;
  }

  @Override
  public String previous() {
    String prev = null;
    final UriRequest.Builder uri = this.uri.modify();
    if (PaginationStrategy.NONE != metadata.type()) {
      if (PaginationStrategy.PAGE_OFFSET == metadata.type() && ctx != null && ctx.pageOffset() > 0) {
        long offset = ctx.pageOffset() - 1;
        // For page 1 the page parameter is not set, because the computed page is 0.
        if (offset > 0) {
          uri.setParameter("page", Long.toString(offset));
        }
        prev = uri.build().getAbsoluteLocation();
      } else if(PaginationStrategy.ITEM_OFFSET == metadata.type() && ctx != null && ctx.itemOffset() > 0) {
        // For example, itemOffset 50 with limit 25 gives 25; with itemOffset 10 the result is -15
        // and no offset parameter is set.
        long offset = ctx.itemOffset() - limit;
        if (offset > 0) {
          uri.setParameter("offset", Long.toString(offset));
        }
        if(limit != metadata.limit()) {
        	uri.setParameter("limit", Long.toString(limit));
        }
        prev = uri.build().getAbsoluteLocation();
      }
    }
    return prev;
  }

  @Override
  public boolean showItem(long index) {
    boolean show = true;
    // count is relative to offset. With offset 50 and limit 25, index 74 gives count 24 and is
    // shown, while index 75 gives 25 and is hidden.
    count = index - offset;
    if (PaginationStrategy.NONE != metadata.type()) {
      show = count < limit;
    }
    return show;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PaginationStateImpl [offset=");
    builder.append(offset);
    builder.append(", limit=");
    builder.append(limit);
    builder.append(", count=");
    builder.append(count);
    builder.append(", ctx=");
    builder.append(ctx);
    builder.append(", metadata=");
    builder.append(metadata);
    builder.append(", uri=");
    builder.append(uri);
    builder.append("]");
    return builder.toString();
  }

  /**
   * Updated by every showItem call; it stays 0 until the first row is reported, so finished and
   * next report no further page before then.
   */
  private long count = 0;
  private final PaginationContext ctx;
  private final long limit;
  private final PaginationMetadata metadata;
  private final long offset;
  private final UriRequest uri;
}
