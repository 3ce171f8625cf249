/*
 * An unchecked settings error carrying a language key and its format arguments, cloned on
 * construction and on each read so callers cannot change the stored arguments.
 */
package at.pelnolin.customtrees;

final class TreeSettingsException extends IllegalArgumentException {

	private final String languageKey;
	private final Object[] arguments;

	TreeSettingsException(String languageKey, Object... arguments) {
		super(languageKey);
		this.languageKey = languageKey;
		this.arguments = arguments.clone();
	}

	String languageKey() {
		return this.languageKey;
	}

	Object[] arguments() {
		return this.arguments.clone();
	}
}
