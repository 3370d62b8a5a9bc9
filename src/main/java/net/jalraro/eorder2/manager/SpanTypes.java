package net.jalraro.eorder2.manager;

/**
 * Contains all available span types that app suports.
 * 
 */
public interface SpanTypes {
	/**
	 * Used when no span drawing needed
	 */
	public String SPAN_IDLE = "iddle";
	/**
	 * Used when need to draw strike trough line
	 */
	public String SPAN_STRIKE_THROUGH = "strike_trough";
	/**
	 * Used when need to draw underline
	 */
	public String SPAN_UNDERLINE = "underline";

}
