/*
 * Treats the user's input as a literal phrase. It quotes the whole input and compiles it
 * case-insensitively with Unicode case folding, then returns a matcher on an empty string for
 * later reuse. A null input or a compile failure yields null.
 */
package app.query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import naja.table.CharString;

public final class StandardPhraseQuery extends GrepQuery {
	protected final String getPattern() {
		return "files with matching lines";
	}

	public final String getName() {
		String name = "Standard Search (whole file, line per line, phrase)";
		if (isSupported()) {
			return name;
		} else {
			return name;
		}
	}

	protected final Matcher compilePattern(String pattern) {
		Matcher matcher = null;
		if (pattern != null) {
			try {
				// UNICODE_CASE makes case-insensitive matching apply beyond ASCII letters.
				int flag = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
				// Quoting makes metacharacters literal: input a.b becomes \Qa.b\E, which matches
				// "A.B" but not "axb".
				pattern = "\\Q" + pattern + "\\E";

				Pattern compiledPattern = Pattern.compile(pattern, flag);
				matcher = compiledPattern.matcher("");
			} catch (PatternSyntaxException e) {
				matcher = null;
			}
		}

		return matcher;
	}

	public String getKey() {
		return " <b>Find .java files - line per line, phrase</b> "
				+ ""
				+ " <p> The input is interpreted as one string (phrase), and all .java files with lines which contain"
				+ " a match for the phrase (case-insensitive) are retrieved.";
	}

	public StandardPhraseQuery(CharString name) {
		super(name);
	}
}
