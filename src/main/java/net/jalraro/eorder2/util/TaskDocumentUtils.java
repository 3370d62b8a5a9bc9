/*
 * Declares a utility class that has no members.
 */
package net.jalraro.eorder2.util;

public class TaskDocumentUtils {
}
