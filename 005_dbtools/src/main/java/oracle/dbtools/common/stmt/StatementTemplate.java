package oracle.dbtools.common.stmt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.Template;

public class StatementTemplate extends Template {
	
	public StatementTemplate(String template) {
		super(template);		
	}

	protected List<String> getParameters(String template) {
		List<String> parameters = new ArrayList<String>();
		// need to remove comment and text of literals in order to accurate pick up parameters in sql. The use of for example in the text would mess up substitution.
		AbstractIterator<LiteralTextFilter.TextToken> tokens = new LiteralTextFilter(template,true);
		char priorChar = 0x0;
		while ( tokens.hasNext() ) {
			LiteralTextFilter.TextToken token = tokens.next();
			// Only plain text is scanned, so binds inside literals and comments are never
			// reported.
			if ( LiteralTextFilter.TokenType.TEXT == token.type() )  {
				CharSequence text = token.text();
				Matcher matcher = PARAM_NAME.matcher(text);
				while ( matcher.find() ) {
					// check in case of \:xx parameter masking, so only accept as parameter if number of \ are even	
					if ( matcher.group(1).length()%2 == 0 ) {
						parameters.add(matcher.group(3));						
					}
				}
				// in case a : on the end
				priorChar = (StatementBuilder.endsWithBindToken(text))?':':0x0;				
				continue;
			} else if ( LiteralTextFilter.TokenType.QUOTED_IDENTIFIER == token.type() && priorChar == ':' ) {
				CharSequence text = token.text();
				if ( text.length() > 2 ) {
					// The quoted name is kept with its quotes. A bare "\"\"" is skipped.
					parameters.add(text.toString());
				}
			} 
			priorChar = 0x0;
		}
		return parameters;		
	}
		
	/**
	 * ignores query parameters (?) and bind variables inside quotes and comments
	 */
	protected String substituteValue(String text, String parameter, String value) {

		// need to remove comment and text of literals in order to accurate pick up parameters in sql. The use of for example in the text would mess up substitution.
		AbstractIterator<LiteralTextFilter.TextToken> tokens = new LiteralTextFilter(text,true);	
		// Unquoted binds match case-insensitively. The word boundary stops :id from matching
		// inside :idx.
		Pattern parameterPattern = Pattern.compile("([\\\\]*)(:" + Pattern.quote(parameter) + "\\b)",Pattern.CASE_INSENSITIVE);
		Matcher matcher = parameterPattern.matcher("");
		StringBuilder result = new StringBuilder();
		char priorChar = 0x0;
		while ( tokens.hasNext() ) {
			LiteralTextFilter.TextToken token = tokens.next();
			CharSequence segment = token.text();
			if ( LiteralTextFilter.TokenType.TEXT == token.type() )  {
				if ( priorChar != 0x0 ) {
					result.append(priorChar);
					priorChar = 0x0;					
				}
				matcher.reset(segment);
				StringBuffer buffer = new StringBuffer();
				if ( matcher.find() ) {
					do {
						// check in case of \:xx parameter masking, so only accept as parameter if number of \ are even
						if ( matcher.group(1).length()%2 == 0 ) {
							// Even backslashes are kept in front of the value. quoteReplacement
							// makes any $ or \ in the value literal.
							matcher.appendReplacement(buffer,Matcher.quoteReplacement(matcher.group(1)+value));
						} else {
							matcher.appendReplacement(buffer,Matcher.quoteReplacement(matcher.group(0)));
						}
					} while ( matcher.find());
					matcher.appendTail(buffer);
				} else {
					buffer.append(segment);
				}
				String s = buffer.toString();
				// A trailing colon is held back. If the next token is a quoted identifier equal to
				// the parameter (case-sensitive, quotes removed), the colon and the identifier
				// together become the value.
				if ( s.length()!=0 && StatementBuilder.endsWithBindToken(s) ) {
					priorChar = ':';
					result.append(s.substring(0,s.length()-1));
				} else {
					result.append(s);
				}
				continue;
			} else if ( LiteralTextFilter.TokenType.QUOTED_IDENTIFIER == token.type() && priorChar == ':' ) {
				if ( segment.length() > 2 ) {
					String body = segment.subSequence(1,segment.length()-1).toString();
					if ( parameter.equals(body) ) {
						result.append(value);
						priorChar = 0x0;
						continue;
					}
				}
			} 
			// A held-back colon not followed by a matching quoted bind is restored before the
			// segment.
			if ( priorChar != 0x0 ) {
				result.append(priorChar);
				priorChar = 0x0;					
			}
			result.append(segment);
		}
		// A colon held back at the very end of the text is written out here.
		if ( priorChar != 0x0 ) {
			result.append(priorChar);
			priorChar = 0x0;					
		}
		return result.toString();		
	}

	/**
	 * Group 1 is the backslashes, group 3 the name. A name starts with a letter or digit, then
	 * letters, digits, _, $ or #.
	 */
	static final Pattern PARAM_NAME = Pattern.compile("(^|[\\\\]*)(:)(\\p{Alnum}[\\p{Alnum}_$#]*)");
}
