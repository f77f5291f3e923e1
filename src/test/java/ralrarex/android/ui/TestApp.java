package ralrarex.android.ui;

import ralrarex.android.scene.TaskRunner;

/**
 * The smallest IApplication, for tests of the layer without the game: its game thread only waits
 * for stopLoop(), so the activity keeps running while a test drives the classes itself.
 */
public class TestApp extends IApplication {

    private boolean stopped;

    @Override
    protected synchronized void mainLoop() {
        while (!stopped) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public synchronized void stopLoop() {
        stopped = true;
        notifyAll();
    }

    @Override
    public TaskRunner getTaskRunner() {
        return null;
    }
}
