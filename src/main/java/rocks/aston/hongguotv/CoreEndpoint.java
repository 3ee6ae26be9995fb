package rocks.aston.hongguotv;
// SKELETON: to be replaced by the real implementation.
final class CoreEndpoint {
    final String url = "";
    boolean matches(String service, String instanceId, String version, String expectedVersion) { return false; }
}
