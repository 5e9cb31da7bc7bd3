package com.calmeto.app.vpn

/**
 * A heavy probe (the downlink sample) runs only when the tunnel was quiet between two traffic
 * snapshots, so it does not compete with what the user is doing. Snapshots from different
 * monitors, a missing snapshot or no elapsed time give no reading, and then no heavy probe.
 */
internal object TrafficActivityPolicy {
    /** More than 32 KiB/s through the core counts as busy, as for the research probe. */
    private const val BUSY_BYTES_PER_SECOND = 32_768L

    fun permitsHeavyProbe(firstBytes: CoreTrafficMonitor.Snapshot?, secondBytes: CoreTrafficMonitor.Snapshot?): Boolean {
        if (firstBytes == null || secondBytes == null || firstBytes.epoch != secondBytes.epoch) return false
        val elapsedMs = secondBytes.atMs - firstBytes.atMs
        if (elapsedMs <= 0) return false
        val bytes = (secondBytes.received - firstBytes.received) + (secondBytes.sent - firstBytes.sent)
        return bytes * 1000 / elapsedMs <= BUSY_BYTES_PER_SECOND
    }
}
