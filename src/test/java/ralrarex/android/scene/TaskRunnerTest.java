/*
 * Drives a TaskRunner by hand, one tick() at a time, with two Step tasks that record each update
 * and execute call in the shared log. Each new task gets one update, and then only the top task
 * executes on each tick. Once the top task is cancelled, the next tick drops it from the list and
 * the task beneath it executes again. TestApp supplies a running activity whose loop only waits,
 * and stopLoop() releases it at the end.
 */
package ralrarex.android.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TestApp;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {

    /**
     * Static and never cleared, so the order check reads only its first three entries.
     */
    static final List<String> log = new ArrayList<String>();

    static class Step extends Task {
        final String name;
        int runs;

        Step(String name) {
            super(0);
            this.name = name;
        }

        @Override
        public void render(Graphics g) {
        }

        @Override
        public boolean update() {
            log.add(name + ".update");
            return true;
        }

        @Override
        public boolean execute() {
            log.add(name + ".execute");
            // runs counts every call, and the result turns true from the second call on: 1 >= 2 is
            // false, 2 >= 2 is true.
            return ++runs >= 2;
        }

        @Override
        public boolean isReady() {
            return true;
        }
    }

    @Test
    public void runsTheTopTaskAndRemovesCancelledOnes() throws Exception {
        TestApp app = Robolectric.buildActivity(TestApp.class).setup().windowFocusChanged(true).get();
        TaskRunner runner = new TaskRunner() {
        };
        Step a = new Step("a");
        Step b = new Step("b");
        runner.push(a);
        runner.append(b);
        assertEquals(2, runner.getTaskCount());
        assertSame(b, runner.getTopTask());

        // new tasks are set up one a tick, then only the top task executes, frame after frame
        for (int i = 0; i < 6; i++) {
            runner.tick();
        }
        // Both tasks log their update before b executes, and a is below b, so a never executes
        // here and a.runs stays 0.
        assertEquals("[a.update, b.update, b.execute]", log.subList(0, 3).toString());
        assertTrue(b.runs > 1);
        assertEquals(0, a.runs);

        // a removed task leaves the list on the next tick, and the one below runs again
        b.cancel();
        // The cancel takes effect on this tick, so the count falls from 2 to 1 and a becomes the
        // top task.
        runner.tick();
        assertEquals(1, runner.getTaskCount());
        assertSame(a, runner.getTopTask());
        for (int i = 0; i < 3; i++) {
            runner.tick();
        }
        assertTrue(a.runs > 0);
        // Ends TestApp's waiting mainLoop so that its game thread can finish.
        app.stopLoop();
    }
}
