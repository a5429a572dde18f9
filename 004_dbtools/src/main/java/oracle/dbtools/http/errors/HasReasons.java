package oracle.dbtools.http.errors;

/**
 * Provides an {@link Iterable} of {@link Reason reasons}
 */
public interface HasReasons {
	/**
	 * @return {@link Iterable} of {@link Reason} that explain the current situation
	 */
	Iterable<Reason> reasons();
}
