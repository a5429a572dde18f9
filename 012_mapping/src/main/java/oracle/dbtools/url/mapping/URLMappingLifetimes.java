/*
 * Hands out Lifetime objects under the name multitenant.reload, falling back to one hour.
 * URLMappingCache uses them both for its purge timer and for each cached entry's expiry.
 */
package oracle.dbtools.url.mapping;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.dbtools.common.timing.Lifetime;
import oracle.dbtools.common.timing.Lifetimes;
import oracle.dbtools.common.util.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides @SuppressWarnings("unused") 
public class URLMappingLifetimes
{
    @Inject URLMappingLifetimes(Lifetimes lifetimes)
    {
        this.lifetimes = lifetimes;
    }
    
    public Lifetime lifetime()
    {
        return lifetimes.lifetime("multitenant.reload", DEFAULT_DURATION);
    }
    
    
    /*
     * Instance data
     */
    private static final TimeDuration DEFAULT_DURATION = new TimeDuration(1L, TimeUnit.HOURS);
    private final Lifetimes lifetimes;
}
