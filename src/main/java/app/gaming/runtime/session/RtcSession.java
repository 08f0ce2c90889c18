package app.gaming.runtime.session;

/**
 * A runtime's stream session of the runtime contract (GamingRuntime.getSession).
 */
public class RtcSession {
}
