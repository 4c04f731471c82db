/*
 * Gives every HtmlHandler callback an empty body, so a subclass overrides only the events it needs
 * and HtmlParser.parse silently drops the rest.
 */
package html.parser;

import naja.buffer.ObjectHashMap;
import syntax.javalexer.CharSource;

public class HtmlHandlerAdapter extends HtmlHandler {
	public void onEof(CharSource source) {
	}

	public void onDoctype(CharSource source, String rootName, String publicId, String systemId) {
	}

	public void onComment(CharSource source) {
	}

	/**
	 * attributes is null when the tag ends right after its name, so an override must check before
	 * using it.
	 */
	public void onStartTag(CharSource source, String tagName, ObjectHashMap attributes) {
	}

	public void onEndTag(CharSource source, String tagName) {
	}

	public void onUnknown(CharSource source) {
	}

	public void onText(CharSource source, String text) {
	}

	public void onNewline(CharSource source) {
	}

	public void onCrlf(CharSource source) {
	}

	public void onTab(CharSource source) {
	}

	public void onFormFeed(CharSource source) {
	}

	public void onSpace(CharSource source) {
	}

	public void onZeroWidthSpace(CharSource source) {
	}

}
