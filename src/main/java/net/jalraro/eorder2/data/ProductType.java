/*
 * Closed set of four product kinds: ORDER, STOCK, RETURN and REVALUATION.
 */
package net.jalraro.eorder2.data;

public enum ProductType {
    ORDER, STOCK, RETURN, REVALUATION
}
