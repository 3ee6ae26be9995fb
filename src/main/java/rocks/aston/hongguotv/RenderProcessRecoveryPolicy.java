/*
 * Limits automatic render-process recovery to one granted claim per 60 seconds.
 */
package rocks.aston.hongguotv;

final class RenderProcessRecoveryPolicy {
    private static final long RECOVERY_INTERVAL_MS = 60_000L;

    private long lastAutomaticRecovery = -1;

    synchronized boolean claimAutomaticRecovery(long nowMs) {
        // A time earlier than the last claim opens a fresh window; for example, last 100000 and
        // now 50000 grants the claim.
        if (lastAutomaticRecovery >= 0
                && nowMs >= lastAutomaticRecovery
                && nowMs - lastAutomaticRecovery < RECOVERY_INTERVAL_MS) return false;
        lastAutomaticRecovery = nowMs;
        return true;
    }
}
