/*
 * Holds an immutable SQL statement (its type, text, named parameters and generated column names)
 * and the mutable Builder that produces it. The Builder gathers text, parameters and generated
 * columns in any order and stores every parameter as a StatementParameter. For any type other than
 * JDBC, build() checks the declared parameters against the bind placeholders that
 * StatementTemplate finds in the text. It adds an IN parameter of UnknownParameterType for each
 * placeholder that has no declaration and drops each declaration that the text never references.
 * modify() goes the other way, replaying text, parameters and columns into a fresh Builder.
 */
package oracle.dbtools.common.stmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.datatypes.DataType;

class StatementImpl implements Statement {

	StatementImpl(Log log, Type type, String text, Iterable<String> generatedColumns, Map<String,Parameter> parameters) {
		this.log = log;
		this.type = type;
		this.text = text;
		this.generatedColumns = generatedColumns;
		this.parameters = parameters;	
	}
	
	@Override
	public Iterable<String> generatedColumns() { return generatedColumns; } 
	
	/**
	 * Text made only of whitespace counts as empty, because trim() removes leading and trailing
	 * characters at or below the space character.
	 */
	public boolean isEmpty() {
		return text.toString().trim().length() == 0;
	}
	
	@Override
	public Iterator<String> iterator() {
		return parameters.keySet().iterator();
	}

	@Override
	public Builder modify() {
		// Parameters are added again through parameters(...), so each one is keyed by its own
		// name() rather than by the key it was stored under here.
		Builder modified = new Builder(log,type)
			.append(text)
			.parameters(parameters.values())
			.generatedColumns(generatedColumns);
			
		return modified;
	}
	
	@Override
	public Iterable<Parameter> outbound() {
		// Keeps only the parameters whose outbound() flag is true.
		return Iterables.select(parameters.values(), new Selector<Parameter>() {
			@Override public Boolean apply(Parameter x) {  return x.outbound();  }
		});
	}
	
	@Override
	public Parameter parameter(String name) {
		Parameter found = _parameter(name);
		// Fails loudly rather than returning null; usesParameter(String) is the check that does
		// not throw.
		if ( found == null ) throw new IllegalArgumentException("no parameter named: " + name);
		return found;
	}
	
	@Override
	public String text() {
		return text;
	}
	
	@Override
	public String toString() {
		// Renders as [type, encoded text, parameters], with the parameters listed in the order of
		// the map's key iteration.
		return "[" + type + ", " + StatementBuilder.encode(this) + ", " + Iterators.join(Iterators.transform(iterator(), new Transform<String,Parameter>() {
			@Override public Parameter apply(String x) {
				return _parameter(x);
			}
		}), ", ") + "]";
	}
	
	@Override
	public Type type() {
		return type;
	}
	
	@Override
	public boolean usesParameter(String ... names) {
		boolean uses = Iterables.contains(parameters.keySet(), Arrays.asList(names));
		return uses;
	}
	
	@Override
	public boolean usesParameter(String name) {
		Parameter found = _parameter(name);
		return found != null;
	}

	private Parameter _parameter(final String name) {
		return parameters.get(name);
	}
	
	static Statement.Builder builder(Log log, Type type) {
		return new Builder(log,type);
	}

	static class Builder implements Statement.Builder {
		Builder(Log log, Type type) {
			this.log = log;
			this.type = type;
		}
		
		@Override
		public Builder append(char c) {
			text.append(c);
			return this;
		}
		
		@Override
		public Builder append(CharSequence text) {
			// A null argument is ignored here, while append(char) always appends.
			if ( text != null ) this.text.append(text);
			return this;
		}
		
		@Override
		public Builder append(CharSequence text, int start, int end) {
			// A null text throws here, because subSequence is called before the null check in
			// append(CharSequence).
			return append(text.subSequence(start, end));
		}
		
		@Override
		public Statement build() {
			String text = this.text.toString();
			ImmutableMap.Builder<String,Parameter> parameters = this.parameters;

			// JDBC statements skip placeholder reconciliation, so their declared parameters are
			// kept exactly as given.
			if ( type() != Type.JDBC ) {
				undeclaredParameters(log, text, parameters);
			}
			
			return new StatementImpl(log, type, text, generatedColumns, parameters.build());
		}
		
		@Override
		public Builder content(CharSequence text) {
			// Replaces the whole accumulated text; a null argument throws on toString().
			this.text.replace(0, this.text.length(), text.toString());
			return this;
		}
		
		@Override
		public Builder generatedColumns(Iterable<String> columns) {
			Iterables.add(generatedColumns, columns);
			return this;
		}
		
		@Override
		public Builder generatedColumns(String... columns) {
			return generatedColumns(Iterables.iterable(columns));
		}
		
		@Override
		public Builder parameter(String name) {
			// With no type given, a parameter defaults to String with IN access.
			return parameter(name,String.class);
		}
		
		@Override
		public Builder parameter(String name, Class<?> type) {
			return parameter(name, type, ParameterAccess.IN);
		}
		
		@Override
		public Builder parameter(String name, Class<?> logicaltype, Class<?> physicaltype) {
			return parameter(name, logicaltype, physicaltype, ParameterAccess.IN);
		}
		
		@Override
		public Builder parameter(String name, Class<?> logicaltype, Class<?> physicaltype, ParameterAccess access) {
			final Parameter parameter = StatementParameter.builder().name(name).type(logicaltype, physicaltype).access(access).build();
			
			return parameter(name, parameter);
		}
		
		@Override
		public Builder parameter(String name, Class<?> type, ParameterAccess access) {
			Parameter parameter = StatementParameter.builder().name(name).type(type).access(access).build();
			return parameter(name,parameter);
		}
		
		@Override
		public Builder parameter(String name, DataType datatype) {
			return parameter(name, datatype, ParameterAccess.IN);
		}
		
		@Override
		public Builder parameter(String name, DataType datatype, ParameterAccess access) {
			Parameter parameter = StatementParameter.builder().name(name).type(datatype).access(access).build();
			return parameter(name,parameter);
		}
		
		@Override
		public Builder parameter(String name, Parameter parameter) {
			// The map key is the name argument, which need not equal parameter.name().
			Parameter normalized = normalize(parameter);
			parameters.add(name,normalized);
			return this;
		}
		
		@Override
		public Builder parameters(Iterable<? extends Parameter> parameters) {
			for ( Parameter parameter : parameters ) {
				parameter(parameter.name(), parameter);
			}
			return this;
		}
		
		@Override
		public Builder prepend(CharSequence text) {
			// A null or empty prefix leaves the text unchanged.
			if ( ! NullOrEmpty.nullOrEmpty(text) ) this.text.insert(0,text);
			return this;
		}

		@Override
		public String toString() {
			return text.toString();
		}
		
		@Override
		public Type type() {
			return type;
		}
		
		private StatementParameter normalize(Parameter parameter) {			
			if ( parameter instanceof StatementParameter ) return (StatementParameter)parameter;
			
			// Wraps a foreign Parameter implementation by copying it through StatementParameter's
			// builder, so the stored map holds only StatementParameter values.
			return (StatementParameter)StatementParameter.builder(parameter).build();
		}
		
		@SuppressWarnings("deprecation")
		private void undeclaredParameters(Log log, String text, ImmutableMap.Builder<String,Parameter> parameters) {
			// Snapshot of the explicit declarations taken before any placeholder parameters are
			// added, so the matching loop below sees only what the caller declared.
			Map<String,Parameter> state = parameters.build();
			Set<String> unusedParameters = new HashSet<String>();

			HashMap<String,String> placeholders = new HashMap<String,String>();
			Set<String> quotedPlaceholders = new HashSet<String>();

			Set<String> usedPlaceholders = new HashSet<String>();
			Set<String> usedQuotedPlaceholders = new HashSet<String>();
			
			StatementTemplate template = new StatementTemplate(text);			
			// Unquoted placeholders are grouped case-insensitively under their upper-case form,
			// keeping the first spelling seen. Quoted ones keep their exact case with the outer
			// quotes removed. For example, :id, :ID and :"Id" give placeholders {ID -> id} and
			// quoted {Id}.
			for ( String placeholder : template.parameters() ) {
				if ( placeholder.startsWith("\"") ) {
					quotedPlaceholders.add(undoublequote(placeholder));
				} else {
					final String upperPlaceholder = placeholder.toUpperCase();
					if ( ! placeholders.containsKey(upperPlaceholder) ) {
						placeholders.put(upperPlaceholder, placeholder);
					}
				}				
			}

			// A declared name counts as used if it matches an unquoted placeholder ignoring case,
			// or a quoted one exactly. With the example above, a declared Id matches both entries,
			// while a declared ident matches neither and is marked unused.
			for ( String name : state.keySet() ) {
				boolean used = false;
				final String upperName = name.toUpperCase();
				if ( placeholders.containsKey(upperName) ) {
					usedPlaceholders.add(upperName);
					used = true;
				}
				if ( quotedPlaceholders.contains(name) ) {
					usedQuotedPlaceholders.add(name);
					used = true;
				}
				if ( ! used ) {
					unusedParameters.add(name);
				}
			}

			// After these removals, only placeholders that have no declaration remain in the two
			// collections.
			for ( String usedPlaceholder : usedPlaceholders ) {
				placeholders.remove(usedPlaceholder);
			}
			quotedPlaceholders.removeAll(usedQuotedPlaceholders);
			

			for ( String unused : placeholders.keySet() ) {
				String unusedPlaceholder = placeholders.get(unused);
				// prefer non-quoted to quoted, if we have them
				quotedPlaceholders.remove(unusedPlaceholder);
				// Each undeclared unquoted placeholder is declared under its first-seen spelling.
				// Removing that same spelling from the quoted set first stops a second declaration
				// when a quoted body is spelled identically.
				parameter(unusedPlaceholder, UnknownParameterType.class, ParameterAccess.IN);
			}
			// leftovers one way or another
			for ( String unusedPlaceholder : quotedPlaceholders ) {
				// Quoted leftovers are declared under the name with their quotes stripped.
				parameter(unusedPlaceholder, UnknownParameterType.class, ParameterAccess.IN);
			}

			for ( String unused : unusedParameters ) {
				// These names matched no placeholder, so removing them cannot touch a parameter
				// added in the loops above.
				parameters.remove(unused);				
			}
			
			// The join and the message are built only when FINE logging is enabled.
			if ( !unusedParameters.isEmpty() && log.isLoggable(Level.FINE) ) {
				log.fine(this + " declares the following explicit parameters, but does not reference them: " + Iterables.join(unusedParameters, ", "));
			}			
		}
		
		/**
		 * Strips exactly one pair of outer double quotes, and only when the string is longer than
		 * two characters. "Emp" in quotes becomes Emp, while a bare pair of quotes, an unquoted
		 * name or null is returned unchanged.
		 */
		static String undoublequote(String identifier) {
			if ( identifier != null ) {
				if ( identifier.length() > 2 && identifier.startsWith("\"") && identifier.endsWith("\"") ) {
					return identifier.substring(1, identifier.length()-1);
				}
			}
			return identifier;
		}

		private final List<String> generatedColumns = new ArrayList<String>();
		private final Log log;
		/**
		 * Collects the declared parameters; undeclaredParameters builds a snapshot from it before
		 * build() freezes it.
		 */
		private final ImmutableMap.Builder<String,Parameter> parameters = Immutables.maps().builder();
		private final StringBuilder text = new StringBuilder();
		private final Type type;
	}

	private final Iterable<String> generatedColumns;
	private final Log log;
	private final Map<String,Parameter> parameters;
	private final String text;
	private final Type type;
}
