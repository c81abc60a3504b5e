package app.monitor;

/**
 * The VPN service that an AppMonitor works for; handleMessage reaches its fields through it.
 */
public interface VpnCallback {
}
