package com.draroren.robot.remoteclient.apple;

/** A simple repository of known iOS device screen sizes and Retina values.
 */
class IOSDeviceTable {

    // Private constructor = do not allow instantiation
    private IOSDeviceTable() {
    }

    /**
     * Constants for the device table.
     */
    private static final Object[][] DEVICE_TABLE = {
        /* Items of each row: device labels and IDs followed by the three
          numeric values returned by getScreenSizeAndRetina()
         */
        {"iPhone 6", "iPhone7,2",
            "iPhone 6s", "iPhone8,1",
            375, 667, 200},
        {"iPhone 6 Plus", "iPhone7,1",
            "iPhone 6s Plus", "iPhone8,2",
            414, 736, 300}
    };

    /**
     * Retrieves the screen size of the device and the Retina value if
     * the {@code deviceName} refers to a device in this class or {@code null}
     * if no device is found in this class.
     * 
     * @param deviceName the device label or ID
     * @return array of the 3 numeric values stored for the matching device
     *         or null if the {@code deviceName} is not in the device table
     */
    static int[] getScreenSizeAndRetina(String deviceName) {

        // Strings are matched exactly and case-sensitive; scanning a row stops at its first
        // number, and a null deviceName throws.
        for (Object device[] : DEVICE_TABLE) {
            for (Object o : device) {
                if (!(o instanceof String)) break;
                if (deviceName.equals(o)) {
                    int len = device.length;
                    return new int[] {
                        ((Number) device[len - 3]).intValue(),
                        ((Number) device[len - 2]).intValue(),
                        ((Number) device[len - 1]).intValue()
                    };
                }
            }
        }
        return null;
    }

}
