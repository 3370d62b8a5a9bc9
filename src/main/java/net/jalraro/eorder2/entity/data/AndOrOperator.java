/*
 * Two lowercase constants, so name() returns and or or.
 */
package net.jalraro.eorder2.entity.data;

public enum AndOrOperator {
	and, or;
}
