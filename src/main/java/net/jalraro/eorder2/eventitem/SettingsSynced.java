/*
 * Field-less marker event; its type alone carries the signal.
 */
package net.jalraro.eorder2.eventitem;

public class SettingsSynced {
}
