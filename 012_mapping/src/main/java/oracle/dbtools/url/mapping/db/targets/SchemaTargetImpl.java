/*
 * Pairs a data source target with an APEX workspace identifier, crypto keys, a base path and an
 * identity domain, in an object whose fields are all final and that only the nested Builder can
 * create. The Builder holds the target itself and swaps in a rebuilt target each time pool type,
 * schema or schema type is set. The other values are kept as plain fields until build(). modify()
 * seeds a new Builder from an existing instance, so edits produce a new object and leave this
 * one's fields unchanged. id() delegates to the target.
 */
package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.HasDataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

class SchemaTargetImpl implements SchemaTarget, HasDataSourceTarget {
	/**
	 * Setters return the Builder so calls can be chained; build() may be called more than once,
	 * each time producing a new instance.
	 */
	static class Builder implements SchemaTarget.Builder {

		Builder(DataSourceTarget target) {
			this.target=target;
		}
		@Override
		public Builder apexWorkspaceIdentifier(BigInteger identifier) {
			this.apexWorkspaceIdentifier = identifier;
			return this;
		}
		
		@Override
		public Builder basePath(String basePath) {
			this.basePath=basePath;
			return this;
		}
		
		@Override
		public SchemaTarget build() {
			return new SchemaTargetImpl(
					target,
					apexWorkspaceIdentifier,
					cryptoKeys,
					basePath,
					identityDomain);
		}
		@Override
		public Builder cryptoKeys(CryptoKeys cryptoKeys) {
			this.cryptoKeys = cryptoKeys;
			return this;
		}
		@Override
		public Builder identityDomain(IdentityDomain identityDomain) {
			// A null domain is stored as IdentityDomain.none(), so built instances never hold null
			// here.
			if(identityDomain==null) {
				this.identityDomain = IdentityDomain.none();
			}
			else {
				this.identityDomain = identityDomain;
			}
			return this;
		}
	
		@Override
		public Builder poolType(PoolType poolType) {
			// The target is rebuilt through its own builder rather than edited, so every setter
			// replaces the whole target reference.
			target = target.modify().poolType(poolType).build();
			return this;
		}
		@Override
		public Builder schema(String schemaName) {
			target = target.modify().schema(schemaName).build();
			return this;
		}
		@Override
		public Builder schemaType(SchemaType schemaType) {
			DataSourceTarget.Builder b = target.modify();
			b.schemaType(schemaType);
			// Choosing APEX also sets the pool type to APEX_REST_PUBLIC_USER, so a poolType(...)
			// call made before schemaType(APEX) is overwritten; call poolType afterwards to
			// override it.
			if(SchemaType.APEX==schemaType) {
				b.poolType(PoolType.APEX_REST_PUBLIC_USER);
			}
			target = b.build();
			return this;
		}

		


		/**
		 * Starts as none() so a builder that never sets a domain still yields a non-null one.
		 */
		private IdentityDomain identityDomain = IdentityDomain.none();
		private String basePath;
		private CryptoKeys cryptoKeys;
		private BigInteger apexWorkspaceIdentifier;
		private DataSourceTarget target;
		
		
	}
	@Override
	public BigInteger apexWorkspaceIdentifier() {
		return apexWorkspaceIdentifier;
	}

	@Override
	public String basePath() {
		return basePath;
	}
	
	@Override
	public CryptoKeys cryptoKeys() {
		return cryptoKeys;
	}

	@Override
	public DataSourceIdentifier id() {
		return target.id();
	}
	@Override
	public IdentityDomain identityDomain() {
		return identityDomain;
	}

	@Override
	public Builder modify() {
		// Copies every stored value back into the new Builder so that untouched values carry over
		// on rebuild.
		return new Builder(target)
				.cryptoKeys(cryptoKeys)
				.basePath(basePath)
				.apexWorkspaceIdentifier(apexWorkspaceIdentifier)
				.identityDomain(identityDomain);
	}

	@Override
	public DataSourceTarget target() {
		return target;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
	        b.append("metadata: ");
            // The key value is never printed; a fixed mask stands in for it.
            b.append("cryptoKeys").append("=").append("******");
		b.append(", apexWorkspaceIdentifier").append("=").append(apexWorkspaceIdentifier);
		b.append(", identityDomain").append("=").append(identityDomain);
		b.append(", target").append("=").append(target);
		b.append("]");
		return b.toString();
	}
	
	/**
	 * Private so that instances are created only through Builder.build().
	 */
	private SchemaTargetImpl(
			DataSourceTarget target,
			BigInteger workspaceIdentifier,
			CryptoKeys cryptoKeys,
			String baseUrl,
			IdentityDomain identityDomain) {
		this.target=target;
		this.apexWorkspaceIdentifier=workspaceIdentifier;
		this.cryptoKeys = cryptoKeys;
		this.basePath = baseUrl;
		this.identityDomain = identityDomain;
	}

	private final BigInteger apexWorkspaceIdentifier;
	private final String basePath;
	private final CryptoKeys cryptoKeys;
	private final IdentityDomain identityDomain;
	private final DataSourceTarget target;

}
