/*
 * Compiles the user's input as a Java regular expression with no flags and returns a matcher bound
 * to an empty string, ready to be reset onto text later. A null pattern, or one that fails to
 * compile, yields a null matcher instead of an exception.
 */
package app.query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import naja.table.CharString;

public final class StandardGrepQuery extends GrepQuery {
	protected final String getPattern() {
		return "files with matching lines";
	}

	public final String getName() {
		String name = "Standard Grep (whole file, line per line, regex)";
		if (isSupported()) {
			return name;
		} else {
			return name;
		}
	}

	protected final Matcher compilePattern(String pattern) {
		Matcher matcher = null;
		// A null pattern skips compilation and returns null.
		if (pattern != null) {
			try {
				int flag = 0;

				Pattern compiledPattern = Pattern.compile(pattern, flag);
				matcher = compiledPattern.matcher("");
			} catch (PatternSyntaxException e) {
				matcher = null;
			}
		}

		return matcher;
	}

	public String getKey() {
		return " <b>Find .java files - line per line, standard grep</b> "
				+ ""
				+ " <p> The input pattern is interpreted as a regular expression, and all .java files with lines which match"
				+ " the regex (case-insensitive by default, prepend (?iu) to your regex to change that) are retrieved."
				+ " <p> Juliet uses <a href=\"cptn:nw:java.util.regex.Pattern\"><b>java.util.regex.Pattern</b></a> (this should be"
				+ " on your Juliet source path, in which case click to read all the gory details on regex patterns).";
	}

	public StandardGrepQuery(CharString name) {
		super(name);
	}
}
