/*
 * Stand-in for the channel's platform-info SDK (unnamed.PlatformInfo), which can't be had here.
 * It answers from the MIDlet's and the system's properties.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class PlatformInfo {
    public PlatformInfo(MIDlet midlet) {
        new DeviceInfo(midlet);
    }

    public String getUserId() {
        return DeviceInfo.property("user.name", "");
    }

    public String getAppId() {
        return DeviceInfo.property("MIDlet-Name", "");
    }

    public String getChannelId() {
        return DeviceInfo.property("Channel-Id", "");
    }

    public String getVersion() {
        return DeviceInfo.property("MIDlet-Version", "");
    }
}
