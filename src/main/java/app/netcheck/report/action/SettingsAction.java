package app.netcheck.report.action;

/**
 * Broadcast actions of the engine: settings were refreshed from the server, and the test place
 * (cun) must be set before a test may run.
 */
public class SettingsAction {
    public static final String action = "app.netcheck.report.action.SETTINGS_UPDATED";
    public static final String ACTION_CUN_NEEDSET = "app.netcheck.report.action.CUN_NEEDSET";
}
