/*
 * Stand-in for the KDDI handset API class com.kddi.system.PhoneSystem, which no registry
 * serves. The model code comes from the system property kddi.phone.id; the default is a code
 * that no handset list names.
 */
package com.kddi.system;

public class PhoneSystem {

	public static String getID() {
		return System.getProperty("kddi.phone.id", "XX00");
	}

	/** There is no backlight here. */
	public static void onDisplayBacklight() {
	}
}
