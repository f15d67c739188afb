/*
 * Runs tasks one at a time on a single worker thread that calls step() on the current task
 * repeatedly until it reports isComplete, then marks it RESULT_COMPLETE and calls complete().
 * Callers add work with execute or executeNow and withdraw it with cancelTask or cancelAll. Each
 * of these calls releases the semaphore, so an idle worker wakes early instead of waiting out
 * waitTime. Cancelled tasks pass through canceledTasks and are finished on the worker thread with
 * RESULT_CANCEL. The queue, current and needExecuteNow are guarded by the tasks lock, and before
 * start the other methods only log.
 */
package com.mirabex.tunekast3.utils;

import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CancelableTaskExecutor {

        /**
         * Queue behind current; index 0 runs next.
         */
        private ArrayList<CancelableTask> tasks = new ArrayList<CancelableTask>();
        private CancelableTask current = null;
        /**
         * Starts with no permits; each release lets the idle worker cut its timed wait short.
         */
        private Semaphore semaphore = new Semaphore(0);
        /**
         * Milliseconds the idle worker waits on the semaphore before polling again.
         */
        private int waitTime = 2000;
        /**
         * Set by executeNow and cleared whenever the worker reads current; while set, finishing
         * the old task does not clear the replacement executeNow installed.
         */
        private boolean needExecuteNow = false;
        private Thread thread = null;
        private ArrayList<CancelableTask> canceledTasks = new ArrayList<CancelableTask>();
        private Object stepLocker = new Object();

        public static final int DEFAULT_WAIT_TIME = 2000;

        public CancelableTaskExecutor() {
            this.waitTime = DEFAULT_WAIT_TIME;
        }

        public CancelableTaskExecutor(int waitTime) {
            this.waitTime = waitTime;
        }

        public void start() {
            if (this.thread == null) {
                thread = new Thread(new ThreadRunnable());
                thread.start();
            } else {
                LogFactory.get().e(CancelableTaskExecutor.class,"Fial to start - thread aleady started");
            }
        }

        public boolean isStarted() {
            return this.thread != null;
        }
        
        /**
         * Queued tasks are cancelled but the current one is not. The interrupt ends the loop, and
         * the release wakes a worker blocked in tryAcquire. Clearing thread makes isStarted false
         * at once, and start can then create a fresh worker.
         */
        public void stop() {
            if (this.thread != null) {
                cancelAll();

                thread.interrupt();
                semaphore.release();
                thread = null;
            } else {
                LogFactory.get().e(CancelableTaskExecutor.class, "Fial to stop - thread not started");
            }
        }

        public void execute(CancelableTask task) {
            if (!isStarted()) {
                LogFactory.get().e(CancelableTaskExecutor.class, "Fial to execute - thread not started");
                return;
            }

            // An idle executor takes the task as current straight away; otherwise it waits at the
            // queue's end.
            synchronized (tasks) {
                if (current == null) {
                    current = task;
                } else {
                    tasks.add(task);
                }
            }
            semaphore.release();
        }

        /**
         * Makes the task current at once; a task that was current goes back to the head of the queue.
         */
        public void executeNow(CancelableTask task) {
            if (!isStarted()) {
                LogFactory.get().e(CancelableTaskExecutor.class,"Fial to executeNow - thread not started");
                return;
            }

            synchronized (tasks) {
                if (current != null) {
                    // The displaced task resumes right after the new one.
                    tasks.add(0, current);
                }
                current = task;

                needExecuteNow = true;
            }
            semaphore.release();
        }

        public CancelableTask getCurrent() {
            if (!isStarted()) {
                LogFactory.get().e(CancelableTaskExecutor.class,"Fial to get current  - thread not started");
                return null;
            }

            return current;
        }

        public void cancelTask(CancelableTask task) {
            if (!isStarted()) {
                LogFactory.get().e(CancelableTaskExecutor.class,"Fial to cancel task - thread not started");
                return;
            }

            // A task that is neither current nor queued still goes onto canceledTasks, so its
            // complete() runs with RESULT_CANCEL anyway.
            synchronized (tasks) {
                if (current == task) {
                    current = null;
                } else {
                    tasks.remove(task);
                }
            }

            synchronized (canceledTasks) {
                canceledTasks.add(task);
            }
            semaphore.release();
        }

        public void cancelAll() {
            if (!isStarted()) {
                LogFactory.get().e(CancelableTaskExecutor.class,"Fial to cancel all - thread not started");
                return;
            }

            // Only queued tasks are cancelled; the current task keeps running.
            ArrayList<CancelableTask> toCancel = null;
            synchronized (tasks) {
                if (tasks.size() > 0) {
                    toCancel = new ArrayList<CancelableTask>(tasks);
                    tasks.clear();
                }
            }

            synchronized (canceledTasks) {
                if (toCancel != null) {
                    canceledTasks.addAll(toCancel);
                }
            }
            semaphore.release();
        }

        private class ThreadRunnable implements Runnable {

            @Override
            public void run() {
                while (!Thread.interrupted()) {

                    // Cancellations are finished first in each pass, each in its own try so one
                    // failing complete() does not stop the rest.
                    synchronized (canceledTasks) {
                        if (canceledTasks.size() > 0) {
                            for (int i = 0; i < canceledTasks.size(); ++i) {
                                try {
                                    CancelableTask canceledTask = canceledTasks.get(i);
                                    canceledTask.setState( CancelableTask.RESULT_CANCEL);
                                    canceledTask.complete();
                                } catch (Exception e) {
                                    LogFactory.get().e(CancelableTaskExecutor.class, "Fail to cancel task", e);
                                }
                            }

                            canceledTasks.clear();
                        }
                    }

                    CancelableTask task = null;
                    synchronized (tasks) {
                        // The queue head is taken only when current is empty, so an executeNow
                        // task or a half-run task keeps running.
                        if (current == null && tasks.size() > 0) {
                            current = tasks.remove(0);
                        }

                        needExecuteNow = false;
                        task = current;
                    }

                    // Permits released while the worker was busy are kept, so after going idle it
                    // loops once per stored permit without waiting. The interrupt flag is restored
                    // so the while test ends the loop.
                    if (task == null) {
                        try {
                            semaphore.tryAcquire(waitTime, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            LogFactory.get().i(CancelableTaskExecutor.class, "Called stop, while aquire");
                            Thread.currentThread().interrupt();
                        }
                        continue;
                    }

                    try {
                        synchronized (stepLocker) {
                            // Completion is checked before stepping, so a task already complete
                            // when picked gets no step(). Otherwise one step() runs per pass, with
                            // no pause between passes.
                            if (task.isComplete()) {
                                synchronized (tasks) {
                                    if (!needExecuteNow) {
                                        current = null;
                                    }

                                    task.setState( CancelableTask.RESULT_COMPLETE );
                                }
                                task.complete();
                            } else {
                                task.step();
                            }
                        }
                    } catch (Exception e) {
                        // An exception from step() or complete() ends the task with RESULT_ERROR;
                        // current is cleared only if it is still this task.
                        LogFactory.get().e(CancelableTaskExecutor.class,"Error", e);
                        synchronized (tasks) {
                            if (current == task) {
                                current = null;
                            }
                            task.setState( CancelableTask.RESULT_ERROR );
                        }
                        task.complete();
                    }
                }
            }
        }

        /**
         * Subclasses do their work in step() calls and set isComplete when done; complete() is the
         * one callback for every outcome, and state holds the RESULT_ code, starting at 0
         * (RESULT_UNKNOWN).
         */
        public static abstract class CancelableTask {

            public static final int RESULT_UNKNOWN = 0;
            public static final int RESULT_COMPLETE = 1;
            public static final int RESULT_CANCEL = 2;
            public static final int RESULT_ERROR = 3;

            protected int state;
            protected boolean isComplete = false;

            public boolean isComplete() {
                return this.isComplete;
            }

            public void setState( int aState ) { this.state = aState; }

            public abstract void step();

            public void complete() {

            }
        }
    }
