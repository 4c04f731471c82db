package html.parser;

import naja.buffer.ObjectHashMap;
import syntax.javalexer.CharSource;

/**
 * Receives one callback per token found by HtmlParser.parse. After each callback the source sits
 * just past the consumed token, except onUnknown and onEof.
 */
public abstract class HtmlHandler {
	/**
		Notifies that the source is at EOF.
	*/
	public abstract void onEof(CharSource source);

	/**
		Notifies doctype declaration occurence to this handler.
		This method will be called only after the termination of entire doctype declaration,
		and will pass all doctype declaration properties if the markup is recognized a valid doctype.
	*/
	public abstract void onDoctype(CharSource source, String rootName, String publicId, String systemId);

	/**
		Notifies comment occurence.
	*/
	public abstract void onComment(CharSource source);

	/**
		Notifies start tag occurence with tag name and attributes.
		If a start tag contains no attributes and name only, the attribute set will be <b>null</b> when passed to this method.
	*/
	public abstract void onStartTag(CharSource source, String tagName, ObjectHashMap attributes);

	/**
		Notifies end tag occurence with tag name.
	*/
	public abstract void onEndTag(CharSource source, String tagName);

	/**
	 * Called with the source reset to where the token began, so nothing has been consumed.
	 */
	public abstract void onUnknown(CharSource source);

	/**
		@param source the source where this handler.onText was invoked.
	*/
	public abstract void onText(CharSource source, String text);

	/**
	 * Called for a lone '\n' or a lone '\r'. A '\r' directly followed by '\n' goes to onCrlf
	 * instead.
	 */
	public abstract void onNewline(CharSource source);

	/**
	 * Both characters of the pair are consumed before this call.
	 */
	public abstract void onCrlf(CharSource source);

	public abstract void onTab(CharSource source);

	public abstract void onFormFeed(CharSource source);

	public abstract void onSpace(CharSource source);

	/**
	 * Called for U+200B, which the parser treats as whitespace.
	 */
	public abstract void onZeroWidthSpace(CharSource source);

}
