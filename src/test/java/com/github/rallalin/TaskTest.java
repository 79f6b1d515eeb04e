/*
 * Tests, under Robolectric, that Task.start runs onStart on the calling thread and perform on
 * another thread, and hands values and one terminal event to the subscriber on the main looper.
 * They also check that an exception thrown from perform arrives as a TaskException and that events
 * after the first terminal one are dropped. Other tests cover reuse of a finished TaskCreate while
 * its old perform is interrupted, and the thirty-entry pool cap. Posted deliveries run only when
 * the shadow main looper is idled, so every test idles it before asserting.
 */
package com.github.rallalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    /** Records each event, marked when it arrives off the main looper. */
    static class Recorder extends Subscriber<Integer> {
        final List<String> events = new ArrayList<String>();
        /**
         * Volatile so the waiting loop sees a write made on any thread.
         */
        volatile boolean terminated;

        @Override
        public void onNext(Integer obj) {
            record("next " + obj);
        }

        @Override
        public void onError(TaskException ex) {
            record("error " + ex.getMessage());
            terminated = true;
        }

        @Override
        public void onComplete() {
            record("complete");
            terminated = true;
        }

        private void record(String event) {
            // Events that arrive off the main looper get a suffix, so an assertion on the exact
            // list also checks the delivery thread.
            events.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off main");
        }

        void awaitTerminal() throws InterruptedException {
            // Idling runs posted deliveries, and the sleep gives the background perform time to
            // run. The loop gives up after 1000 rounds of 5 ms, about five seconds, and then the
            // assertion fails.
            for (int i = 0; i < 1000 && !terminated; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("no terminal event", terminated);
        }
    }

    /** Runs the perform and idles the main looper once it has returned. */
    private static List<String> runToEnd(final TaskPerform<Integer> body) throws InterruptedException {
        // The latch counts down in finally, even when the body throws, so the wait below lasts
        // until perform has fully returned. One idle then flushes everything it posted, so a
        // missing event was dropped rather than merely not yet delivered.
        final CountDownLatch done = new CountDownLatch(1);
        Recorder recorder = new Recorder();
        Task.start(new TaskPerform<Integer>() {
            @Override
            public void perform(Emitter<Integer> emitter) throws Exception {
                try {
                    body.perform(emitter);
                } finally {
                    done.countDown();
                }
            }
        }).subscribe(recorder);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.events;
    }

    @Test
    public void runsTaskAndDeliversValuesThenCompletionOnMainLooper() throws Exception {
        // Slot 0 holds the thread that ran onStart and slot 1 the thread that ran perform, for the
        // two assertSame checks below.
        final Thread[] threads = new Thread[2];
        Recorder recorder = new Recorder();
        Task.start(new TaskPerform<Integer>() {
            @Override
            public void onStart() {
                threads[0] = Thread.currentThread();
            }

            @Override
            public void perform(Emitter<Integer> emitter) {
                threads[1] = Thread.currentThread();
                emitter.onNext(1);
                emitter.onNext(2);
                emitter.onComplete();
            }
        }).subscribe(recorder);
        recorder.awaitTerminal();

        assertSame(Thread.currentThread(), threads[0]);
        assertNotSame(Thread.currentThread(), threads[1]);
        assertEquals(Arrays.asList("next 1", "next 2", "complete"), recorder.events);
    }

    @Test
    public void reportsExceptionThrownFromPerformAsTaskException() throws Exception {
        Recorder recorder = new Recorder();
        Task.start(new TaskPerform<Integer>() {
            @Override
            public void perform(Emitter<Integer> emitter) throws Exception {
                // The recorder expects "error broken", so the thrown message reaches onError
                // inside a TaskException.
                throw new IllegalStateException("broken");
            }
        }).subscribe(recorder);
        recorder.awaitTerminal();

        assertEquals(Arrays.asList("error broken"), recorder.events);
    }

    @Test
    public void reusesTaskCreateAfterCompletionAndInterruptsItsTask() throws Exception {
        final CountDownLatch interrupted = new CountDownLatch(1);
        final CountDownLatch reused = new CountDownLatch(1);
        Recorder first = new Recorder();
        TaskCreate<Integer> taskCreate = Task.start(new TaskPerform<Integer>() {
            @Override
            public void perform(Emitter<Integer> emitter) throws Exception {
                // Completing first and then blocking shows the sleep gets interrupted once the
                // subscriber has terminated.
                emitter.onComplete();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                    // Holding here keeps the old perform alive while its TaskCreate is handed out
                    // again, so reuse does not wait for the old thread to finish.
                    reused.await();
                    throw e;
                }
            }
        });
        taskCreate.subscribe(first);
        first.awaitTerminal();
        assertTrue("still running", interrupted.await(5, TimeUnit.SECONDS));

        TaskCreate<Integer> again = Task.start(new TaskPerform<Integer>() {
            @Override
            public void perform(Emitter<Integer> emitter) throws Exception {
                Thread.sleep(50);
                emitter.onComplete();
            }
        });
        // The second start returns the same instance, meaning the finished TaskCreate went back to
        // the pool.
        assertSame(taskCreate, again);
        Recorder second = new Recorder();
        again.subscribe(second);
        // The old perform now rethrows its InterruptedException, but the second recorder must see
        // only its own completion.
        reused.countDown();
        second.awaitTerminal();
        assertEquals(Arrays.asList("complete"), second.events);
    }

    @Test
    public void dropsWhatFollowsTheFirstTerminalEvent() throws Exception {
        // After onComplete, both the later value and the late error are dropped.
        assertEquals(Arrays.asList("next 1", "complete"), runToEnd(new TaskPerform<Integer>() {
            @Override
            public void perform(Emitter<Integer> emitter) {
                emitter.onNext(1);
                emitter.onComplete();
                emitter.onNext(2);
                emitter.onError(new TaskException("late"));
            }
        }));
        // After the first error, the later value, the second error and the completion are all
        // dropped.
        assertEquals(Arrays.asList("error first"), runToEnd(new TaskPerform<Integer>() {
            @Override
            public void perform(Emitter<Integer> emitter) {
                emitter.onError(new TaskException("first"));
                emitter.onNext(1);
                emitter.onError(new TaskException("second"));
                emitter.onComplete();
            }
        }));
    }

    @Test
    public void subscribeWithoutPerformDoesNothing() {
        Recorder recorder = new Recorder();
        new TaskCreate<Integer>(null).subscribe(recorder);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void poolKeepsAtMostThirtyTaskCreates() {
        // Draining the static pool first makes the count below start from zero.
        while (TaskCreate.taskCreatePool != null) {
            TaskCreate.obtain(null);
        }
        // Thirty-one recycles is one more than the cap, so the last instance is expected to be
        // discarded.
        for (int i = 0; i < 31; i++) {
            new TaskCreate<Integer>(null).recycle();
        }
        int pooled = 0;
        for (; TaskCreate.taskCreatePool != null; pooled++) {
            TaskCreate.obtain(null);
        }
        assertEquals(30, pooled);
    }
}
