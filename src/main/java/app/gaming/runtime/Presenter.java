package app.gaming.runtime;

/**
 * Part of the runtime contract (GamingRuntime.createPresenter); no runtime here keeps data in it.
 */
public class Presenter {
}
