/*
 * A plain enum with four constants and no fields or behaviour.
 */
package GUI;

/**
 * The IDs of the tabs that the app builds itself rather than as web pages.
 */
public enum StaticViews {
	HOME, RICERCA, PREFERITI, PLUS
}
