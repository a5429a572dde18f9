/*
 * Holds the dispatch metadata for one route pattern: its optional name, the pattern, an overlaps
 * flag, a path syntax policy, common metadata and the per-HTTP-method metadata. Instances are
 * read-only snapshots; changes go through Builder, which copies an instance into a mutable
 * PatternState and builds a new instance from it. PatternState keys methods by name in a TreeMap,
 * so a built instance lists its methods in ascending name order, and a later method with the same
 * name replaces the earlier one. Equality and hashing ignore the name and the overlaps flag.
 */
package oracle.dbtools.http.dispatch;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.builder.Version;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;

public class PathTemplateMetaData implements HasCommonMetaData {

	/**
	 * Not part of equals or hashCode, so two templates that differ only in this flag compare
	 * equal.
	 */
	private final boolean overlaps;
	private final CommonMetaData common;
	private final MethodMetaData[] methods;
	private final String name;
	private final PathSyntaxPolicy pathValidation;
	private final RoutePattern pattern;

	/**
	 * Package-private, so other code reaches it through the static builder methods; the varargs
	 * array is stored as given, in whatever order the caller passes.
	 */
	PathTemplateMetaData(String name, RoutePattern pattern, boolean overlaps, PathSyntaxPolicy pathValidation, CommonMetaData security, MethodMetaData... methods) {
		this.name=name;
		this.pattern = pattern;
		this.overlaps = overlaps;
		this.pathValidation=pathValidation;
		this.common=security;
		this.methods=methods;
	}

	@Override
	public CommonMetaData common() {
		return common;
	}

	public boolean hasOverlaps() {
		return overlaps;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PathTemplateMetaData other = (PathTemplateMetaData) obj;
		// Compares common, methods element by element, pathValidation by reference and pattern;
		// name and overlaps are left out on purpose of this comparison.
		if (common == null) {
			if (other.common != null)
				return false;
		} else if (!common.equals(other.common))
			return false;
		if (!Arrays.equals(methods, other.methods))
			return false;
		if (pathValidation != other.pathValidation)
			return false;
		if (pattern == null) {
			if (other.pattern != null)
				return false;
		} else if (!pattern.equals(other.pattern))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds in the same four fields that equals compares, so equal instances get equal hash
		// codes.
		result = prime * result + ((common == null) ? 0 : common.hashCode());
		result = prime * result + Arrays.hashCode(methods);
		result = prime * result + ((pathValidation == null) ? 0 : pathValidation.hashCode());
		result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
		return result;
	}

	public MethodMetaData[] methods() {
		// Returns the stored array itself; for builder-made instances it is sorted by method name.
		return methods;
	}

	public String name() {
		return name;
	}

	public PathSyntaxPolicy pathValidation() {
		return pathValidation;
	}
	public RoutePattern pattern() {
		return pattern;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\t");
		builder.append(pattern);
		builder.append("\n\tcommon: ");
		builder.append(common);
		builder.append("\n\tmethods:\n");
		for (MethodMetaData method : methods) {
			// Each method's own text is appended back to back with no separator.
			builder.append(method);
		}
		return builder.toString();
	}

	public static Builder builder(PathTemplateMetaData existing) {
		return new Builder(existing);
	}

	public static Builder builder(RoutePattern pattern) {
		// The starting template has no name, no overlaps, the CHECK policy, inherited default
		// common metadata and an empty methods array.
		return builder(new PathTemplateMetaData(null, pattern, false, PathSyntaxPolicy.CHECK, CommonMetaData.INHERIT_DEFAULTS));
	}

	public static class Builder extends HasCommonBuilder<PathTemplateMetaData,PatternState> {

		private Builder(PathTemplateMetaData existing) {
			super(existing);
		}

		public Builder add(MethodMetaData method) {
			// Keyed by method name, so adding a second method with the same name overwrites the
			// first.
			state().methods.put(method.name(), method);
			modified();
			return this;
		}

		public boolean isEmpty() {
			return state().methods.isEmpty();
		}

		public Builder pathValidation(PathSyntaxPolicy pathValidation) {
			state().pathValidation=pathValidation;
			modified();
			return this;
		}

		@Override
		protected PatternState existingState(PathTemplateMetaData instance) {
			PatternState state = new PatternState(instance.common(), instance.name(), instance.pattern(), instance.pathValidation(),instance.methods());
			// Set after construction because the PatternState constructor takes no overlaps
			// argument.
			state.overlaps = instance.hasOverlaps();
			return state;
		}

		@Override
		protected PathTemplateMetaData newInstance(PatternState state, Version version) {
			// The version argument is not used; the methods come out of the TreeMap in ascending
			// name order.
			return new PathTemplateMetaData(state.name,state.pattern, state.overlaps, state.pathValidation,state.common(), state.methods.values().toArray(new MethodMetaData[state.methods.size()]));
		}

		@Override
		protected PatternState newState(PatternState existing) {
			// Copies the methods into a fresh TreeMap, so edits to the new state leave the
			// existing state's map unchanged.
			PatternState state = new PatternState(existing.common(), existing.name, existing.pattern, existing.pathValidation, existing.methods.values().toArray(new MethodMetaData[existing.methods.size()]));
			state.overlaps = existing.overlaps;
			return state;
		}

		public Builder name(String name) {
			// A null or empty name is stored as null, so "" and null build the same template.
			if(NullOrEmpty.nullOrEmpty(name)){
				state().name=null;
			}
			else{
				state().name=name;
			}
			modified();
			return this;
		}

		public Builder overlaps(boolean overlaps) {
			// Unlike the other setters in this builder, this one does not call modified().
			state().overlaps=overlaps;
			return this;
		}
	}

	/**
	 * Mutable working copy used by Builder; it carries the same fields as the outer class, with
	 * methods held in a name-sorted map.
	 */
	private static class PatternState extends CommonState {
		PatternState(CommonMetaData security, String name, RoutePattern pattern, PathSyntaxPolicy pathValidation, MethodMetaData... methods) {
			super(security);
			this.name=name;
			this.pattern = pattern;
			this.pathValidation=pathValidation;
			for (MethodMetaData method : methods) {
				this.methods.put(method.name(), method);
			}
		}

		private final Map<String, MethodMetaData> methods = new TreeMap<>();
		/**
		 * The CHECK default is always replaced by the constructor's argument, because field
		 * initialisers run before the constructor body.
		 */
		private PathSyntaxPolicy pathValidation=PathSyntaxPolicy.CHECK;
		private final RoutePattern pattern;
		private String name;
		private boolean overlaps;
	}
}
