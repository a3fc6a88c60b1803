/*
 * Stand-in for the channel's device-info SDK (unnamed.DeviceInfo), which can't be had here.
 * It answers from the MIDlet's and the system's properties.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class DeviceInfo {
    private static MIDlet midlet;

    public DeviceInfo(MIDlet midlet) {
        DeviceInfo.midlet = midlet;
    }

    static String property(String name, String fallback) {
        String value = null;
        if (midlet != null) {
            value = midlet.getAppProperty(name);
        }
        if (value == null) {
            value = System.getProperty(name);
        }
        return value == null ? fallback : value;
    }

    public static int getChannelType() {
        try {
            return Integer.parseInt(property("Channel-Type", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getImsi() {
        return property("com.nokia.mid.imsi", "");
    }

    public static String getImei() {
        return property("com.nokia.mid.imei", "");
    }

    public static String getModel() {
        return property("microedition.platform", "");
    }

    public static String getPlatform() {
        return property("os.name", "");
    }

    public static String getVersion() {
        return property("MIDlet-Version", "");
    }
}
