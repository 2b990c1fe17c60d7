/*
 * Empty checked exception; whoever catches it learns only its type, nothing more.
 */
package com.taltario.pi.solo.camera.common.exception;

public class BatteryTemperatureWarningException extends Exception {

}
