/*
 * Adds nothing to SamsungDeviceService; its implicit constructor uses the protected one.
 */
package adb.connection;

public class SamsungDeviceServiceSubclass extends SamsungDeviceService {
}
