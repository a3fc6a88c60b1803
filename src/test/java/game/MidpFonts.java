/*
 * Builds one headless MicroEmulator device and registers it with DeviceFactory, so MIDP font calls
 * work in unit tests without a running MIDlet. setUp gives the device an EmulatorContext that
 * supplies the J2SE font manager and input method and makes the display on first use.
 */
package game;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets up MicroEmulator's device without a MIDlet, so that MIDP fonts work in plain unit tests. */
final class MidpFonts {
    private MidpFonts() {
    }

    /**
     * Synchronized together with the null check so that concurrent callers create and set only one
     * device. A device that is already set is kept unchanged.
     */
    static synchronized void setUp() throws Exception {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        // This takes effect only if AWT has not started yet.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final FontManager fonts = new J2SEFontManager();
            private final InputMethod input = new J2SEInputMethod();
            private DeviceDisplay display;

            public DisplayComponent getDisplayComponent() {
                return new NoUiDisplayComponent();
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                // Made once and then reused, because its constructor needs this context.
                if (display == null) {
                    display = new J2SEDeviceDisplay(this);
                }
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // A name without a leading '/' is resolved relative to this class's package on the
            // test class path.
            public InputStream getResourceAsStream(String name) {
                return MidpFonts.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, MidpFonts.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION,
                J2SEDevice.class));
    }
}
