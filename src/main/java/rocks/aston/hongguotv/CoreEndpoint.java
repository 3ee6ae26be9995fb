package rocks.aston.hongguotv;

/**
 * Where the running core answers. The url ends with "/", so callers join paths such as
 * "api/v1/status" directly.
 */
final class CoreEndpoint {
    static final String SERVICE = "hongguo-tv-core";

    final String url;
    private final String instanceId;

    CoreEndpoint(int port, String instanceId) {
        this.url = "http://127.0.0.1:" + port + "/";
        this.instanceId = instanceId;
    }

    // A status matches only when it names the core's service, this endpoint's own instance and
    // exactly the expected version.
    boolean matches(String service, String instanceId, String version, String expectedVersion) {
        return SERVICE.equals(service) && this.instanceId.equals(instanceId)
                && expectedVersion.equals(version);
    }
}
