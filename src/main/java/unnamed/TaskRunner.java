/*
 * Runnable whose run calls LoadingScreen.tickLoad and then LoadingScreen.stopLoadThread, in that
 * order.
 */
package unnamed;

public final class TaskRunner implements Runnable {
    @Override
    public final void run() {
        LoadingScreen.tickLoad();
        LoadingScreen.stopLoadThread();
    }
}
