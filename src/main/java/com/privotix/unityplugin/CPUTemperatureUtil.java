/*
 * Probes a fixed list of sysfs paths in order and returns the first non-negative whole-number
 * reading, scaled to degrees; each path is opened, read for one line and closed on its own.
 */
package com.privotix.unityplugin;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The CPU temperature from the first of the usual sensor files that gives a reading.
 */
public class CPUTemperatureUtil {
    /**
     * Order matters: the first file with a usable value wins, even if later files would read
     * differently.
     */
    private static final String[] TEMPERATURE_FILES = {
            "/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
            "/sys/class/thermal/thermal_zone0/temp",
            "/sys/class/thermal/thermal_zone1/temp",
            "/sys/devices/virtual/thermal/thermal_zone0/temp",
            "/sys/class/hwmon/hwmon0/device/temp1_input",
    };

    /**
     * Degrees Celsius; a reading above 150 is taken as thousandths of a degree. -1 when no file
     * gives a reading of 0 or more.
     */
    public static float getTemperature() {
        for (String path : TEMPERATURE_FILES) {
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String line = reader.readLine();
                if (line != null) {
                    // A line that is not a whole number throws NumberFormatException, and the
                    // catch moves on to the next path.
                    long value = Long.parseLong(line.trim());
                    if (value >= 0) {
                        // Example: 45000 becomes 45.0 and 42 stays 42; exactly 150 is kept as
                        // degrees.
                        return value > 150 ? value / 1000f : value;
                    }
                }
            } catch (Throwable e) {
                // not on this device: try the next one
            }
        }
        return -1f;
    }
}
