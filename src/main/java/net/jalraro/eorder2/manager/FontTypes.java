/*
 * The font file names of five Roboto weights, kept as string constants so every caller uses one
 * spelling of each name.
 */
package net.jalraro.eorder2.manager;

/**
 * List of available application fonts
 *
 */
public interface FontTypes {
	public static final String FONT_ROBOTO_THIN = "Roboto-Thin.ttf";
	public static final String FONT_ROBOTO_BLACK = "Roboto-Black.ttf";
	public static final String FONT_ROBOTO_BOLD = "Roboto-Bold.ttf";
	public static final String FONT_ROBOTO_LIGHT = "Roboto-Light.ttf";
	public static final String FONT_ROBOTO_REGULAR = "Roboto-Regular.ttf";
}
