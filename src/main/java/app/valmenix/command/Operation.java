/*
 * Lists the operations. Each ordinal is the int stored under the operation key, so reordering
 * changes every bundle.
 */
package app.valmenix.command;

public enum Operation {
  HEADSET_ROUTING,
  BT_BUTTON_INTERCEPT,
  GET_DEVICES,
  FORCE_CONNECT,
  BT_DISCOVERY,
  BT_TETHERING,
  GET_BATTERY_LEVEL,
  AVRCP
}
