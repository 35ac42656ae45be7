/*
 * Runs Task objects on a shared thread pool, optionally after a delay, and runs tasks that share a
 * tag one at a time. A tagged task submitted while another with that tag is running is stored and
 * started only when the running one finishes. The tasks list is only touched while the
 * BackgroundExecutor class lock is held.
 */
package com.lanvovan.thumbSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundExecutor {
    private BackgroundExecutor() {
    }

    public abstract static class Task implements Runnable {
        private String name;
        private long delay;
        private long scheduledAt;
        private String tag;
        private boolean running;
        private Future<?> future;
        private AtomicBoolean started = new AtomicBoolean();

        /**
         * name or tag makes the Task tracked; Tasks with the same tag run one at a time.
         */
        public Task(String name, long delay, String tag) {
            this.name = name;
            this.delay = delay;
            this.tag = tag;
            // scheduledAt fixes the absolute due time, so a queued task's remaining delay can be
            // worked out again later.
            this.scheduledAt = System.currentTimeMillis() + delay;
        }

        @Override
        public void run() {
            // getAndSet lets doInBackground run at most once per Task object, even if that object
            // is dispatched twice.
            if (started.getAndSet(true)) {
                return;
            }

            try {
                currentTag.set(tag);
                doInBackground();
            } finally {
                onTaskFinished();
            }

        }

        /**
         * This is where the task actually gets executed.
         */
        public abstract void doInBackground();

        private void onTaskFinished() {
            if (name == null && tag == null) {
                return;
            }
            currentTag.set(null);

            synchronized (BackgroundExecutor.class) {
                tasks.remove(this);
                if (tag != null) {
                    Task newTask = pollTaskByTag(tag);
                    if (newTask != null) {
                        if (newTask.delay != 0) {
                            // Keeps the original due time. A task made at t=1000 with delay 500 is
                            // due at 1500, so it gets delay 300 if the previous one ends at 1200,
                            // and 0 if it ends at 2000. A zero delay stays zero.
                            newTask.delay = Math.max(0, newTask.scheduledAt - System.currentTimeMillis());
                        }

                        // The poll removed newTask from tasks. execute checks the tag again and
                        // stores the task again once dispatched.
                        BackgroundExecutor.execute(newTask);
                    }
                }
            }
        }
    }

    /**
     * The default static executor pool that runs the tasks.
     * Scheduled thread pool executor with # cores * 2 threads
     */
    public static final Executor DEFAULT_EXECUTOR = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    /**
     * Executor pool that runs the tasks
     */
    private static Executor executor = DEFAULT_EXECUTOR;
    private static final List<Task> tasks = new ArrayList<>();
    private static final ThreadLocal<String> currentTag = new ThreadLocal<>();

    public static synchronized void execute(Task task) {
        Future<?> future = null;
        // Read before dispatching: a dispatched Task may start before it is stored below.
        boolean started = task.started.get();
        // While another task with this tag is running, this one is only stored, with running left
        // false so isTagRunning skips it.
        if (null == task.tag || !isTagRunning(task.tag)) {
            task.running = true;
            future = dispatch(task, task.delay);
        }

        // Tasks with neither name nor tag are never stored, so onTaskFinished has nothing to
        // remove for them.
        if ((null == task.name && null == task.tag) || started) {
            return;
        }

        task.future = future;
        tasks.add(task);
    }

    private static Future<?> dispatch(Runnable runnable, long delay) {
        Future<?> future = null;
        // A positive delay needs a ScheduledExecutorService, else IllegalArgumentException. With
        // no delay, a plain Executor gives no Future, so null is returned.
        if (delay > 0) {
            if (executor instanceof ScheduledExecutorService) {
                future = ((ScheduledExecutorService) executor).schedule(runnable, delay, TimeUnit.MILLISECONDS);
            } else {
                throw new IllegalArgumentException("The executor set does not support scheduling");
            }
        } else {
            if (executor instanceof ExecutorService) {
                future = ((ExecutorService) executor).submit(runnable);
            } else {
                executor.execute(runnable);
            }
        }

        return future;
    }

    private static boolean isTagRunning(String tag) {
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            Task task = tasks.get(i);
            if (task.running && tag.equals(task.tag)) {
                return true;
            }
        }

        return false;
    }

    private static Task pollTaskByTag(String tag) {
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            // Takes the first stored task with the tag, so same-tag tasks start in the order they
            // were queued.
            if (tag.equals(tasks.get(i).tag)) {
                return tasks.remove(i);
            }
        }

        return null;
    }
}
