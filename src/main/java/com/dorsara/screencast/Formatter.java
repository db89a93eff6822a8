package com.dorsara.screencast;

import java.util.Locale;

/**
 * Short texts for the notification: bandwidth in bits per second and traffic in bytes, scaled to
 * k/M/G with one decimal above the base unit.
 */
final class Formatter {
    private static final String[] BANDWIDTH_UNITS = {"bps", "kbps", "Mbps", "Gbps"};
    private static final String[] TRAFFIC_UNITS = {"B", "KB", "MB", "GB"};

    private final Locale mLocale;

    Formatter(Locale locale) {
        mLocale = locale;
    }

    String bandwidthToString(long bps) {
        return format(bps, 1000, BANDWIDTH_UNITS);
    }

    String trafficToString(long bytes) {
        return format(bytes, 1024, TRAFFIC_UNITS);
    }

    private String format(long value, int base, String[] units) {
        int unit = 0;
        double scaled = value;
        while (scaled >= base && unit < units.length - 1) {
            scaled /= base;
            unit++;
        }
        // e.g. 1500000 bps gives "1.5 Mbps", 800 bytes gives "800 B"
        return (unit == 0)
                ? String.format(mLocale, "%d %s", value, units[0])
                : String.format(mLocale, "%.1f %s", scaled, units[unit]);
    }
}
