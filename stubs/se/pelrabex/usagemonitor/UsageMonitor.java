/*
 * Stand-in for the usage monitoring service (se.pelrabex.usagemonitor.UsageMonitor), whose host can't be had.
 * It records what is monitored in the local log only and sends nothing anywhere.
 */
package se.pelrabex.usagemonitor;

import java.util.logging.Logger;

/**
 * Usage monitor: logs the start and stop of monitored features locally.
 */
public class UsageMonitor {

    private static final Logger LOG = Logger.getLogger(UsageMonitor.class.getName());
    private static final UsageMonitor MONITOR = new UsageMonitor();

    private UsageMonitor() {
    }

    /**
     * Names the service the monitor would report to. Nothing is ever sent to it.
     */
    public static void initializeMonitoring(String serviceURL, String product, String version) {
        LOG.fine(() -> "Usage monitoring of " + product + " " + version + " stays local");
    }

    public static UsageMonitor getMonitor() {
        return MONITOR;
    }

    public void startMonitoring(String feature, String value) {
        LOG.fine(() -> "Usage started: " + feature + " " + value);
    }

    public void stopMonitoring(String feature, String value) {
        LOG.fine(() -> "Usage stopped: " + feature + " " + value);
    }
}
