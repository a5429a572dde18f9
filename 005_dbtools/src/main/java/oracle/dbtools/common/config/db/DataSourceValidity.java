package oracle.dbtools.common.config.db;

import oracle.dbtools.common.functions.MaybeValid;

/**
 * Tells whether a pool can be used.
 */
public interface DataSourceValidity
{
    /**
     * The validity of the pool an identifier names.
     *
     * @param id the identifier
     * @return the validity, holding the identifier when valid and the error when not; null when
     *         this source does not handle that kind of pool
     */
    MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id);
}
