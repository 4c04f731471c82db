/*
 * Abstract lexer token builder holding a Composer given at construction.
 */
package app.tree;

import syntax.javalexer.JavaLexer2;

abstract class ComposerTokenBuilder extends JavaLexer2.TokenBuilder
{
	private final Composer composer;
	public ComposerTokenBuilder(Composer composer)
	{
		this.composer = composer;
	}
	
}
