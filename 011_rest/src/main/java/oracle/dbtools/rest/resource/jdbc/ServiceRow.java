/*
 * An immutable holder for one handler row: its module, template and handler ids, method, source
 * type, pagination metadata and the head of its source. The fields are package-private and final
 * and are read directly.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * One handler row of the published services listing.
 */
class ServiceRow
{
    ServiceRow(Number moduleId, Number templateId, Number handlerId, String method, String sourceType,
        PaginationMetadata pagination, String sourceHead)
    {
        this.moduleId = moduleId;
        this.templateId = templateId;
        this.handlerId = handlerId;
        this.method = method;
        this.sourceType = sourceType;
        this.pagination = pagination;
        this.sourceHead = sourceHead;
    }

    @Override
    public String toString()
    {
        // Pagination and sourceHead are left out; null ids or strings print as null.
        return "ServiceRow [module=" + moduleId + ", template=" + templateId + ", handler=" + handlerId + ", method="
            + method + ", sourceType=" + sourceType + "]";
    }

    final Number moduleId;
    final Number templateId;
    final Number handlerId;
    final String method;
    final String sourceType;
    final PaginationMetadata pagination;
    final String sourceHead;
}
