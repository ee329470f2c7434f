package studio.welmeren.farmrush.paper.bootstrap;

/** Where the asynchronous database preparation stands. */
public enum DatabaseState {
    /** Migrations are still running. */
    STARTING,
    /** The schema is up to date. */
    READY,
    /** The schema could not be prepared; the plugin stays disabled. */
    FAILED
}
