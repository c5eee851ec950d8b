package app.image;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs {@link #doInBackground(Object[])} on an executor and hands the result back
 * through a {@link Handler}. A task can be executed only once.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    /**
     * Up to 10 core threads run first. Further tasks fill the 10-slot queue, and only then are
     * extra threads added, up to 128; idle extra threads exit after 1 second.
     */
    private static final int CORE_POOL_SIZE = 10;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 1;

    public static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + count.getAndIncrement());
        }
    };

    /**
     * When all 128 threads are busy and the queue is full, DiscardOldestPolicy drops the oldest
     * queued task without notice. Its future then never completes and no result is posted for it.
     */
    public static final BlockingQueue<Runnable> poolWorkQueue =
            new LinkedBlockingQueue<Runnable>(10);

    /**
     * An {@link java.util.concurrent.Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
            poolWorkQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * An {@link Executor} that executes tasks one at a time in serial
     * order. This serialization is global to a particular process.
     */
    public static final Executor serialExecutor =
            (DeviceCapabilities.hasHoneycomb() ?
                    new SerialExecutor() :
                    Executors.newSingleThreadExecutor(threadFactory));

    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    static {
        // The created pool is never used.
        Executors.newFixedThreadPool(2, threadFactory);
    }

    public static final Executor fixedThreadPool =
            Executors.newFixedThreadPool(4, threadFactory);
    /**
     * Handler() binds to the looper of the thread that loads this class, and results are delivered
     * on that thread.
     */
    public static final InternalHandler handler = new InternalHandler();
    /**
     * Defaults to the serial executor, so execute() runs tasks one at a time across the process.
     * Being volatile, a replacement executor is seen by all threads.
     */
    public static volatile Executor defaultExecutor = serialExecutor;
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final AtomicBoolean taskInvoked = new AtomicBoolean();
    public final WorkerTask<Params, Result> worker;
    public final FutureTask<Result> future;
    public volatile Status status = Status.PENDING;

    /**
     * Creates a new asynchronous task.
     */
    public BackgroundTask() {
        worker = new WorkerTask<Params, Result>() {
            @Override
            public Result call() {
                // Setting this flag before the work runs stops done() from posting a second
                // result.
                taskInvoked.set(true);
                Result result = null;
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                result = doInBackground(params);
                postResult(result);
                return result;
            }
        };

        future = new FutureTask<Result>(worker) {
            @Override
            public void done() {
                try {
                    // A result is posted from here only when the worker never ran, for example
                    // when the task was cancelled before starting. In that case get() throws
                    // CancellationException and null is posted.
                    publishIfNotCancelled(get());
                } catch (InterruptedException e) {
                    Log.w("AsyncTask", e);
                } catch (ExecutionException e) {
                    // An exception from doInBackground is rethrown on the pool thread, wrapped
                    // with its original cause.
                    throw new RuntimeException("An error occured while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    publishIfNotCancelled(null);
                }
            }
        };
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set even if future.cancel returns false because the task has already
        // completed.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * Runs the task on {@link #defaultExecutor}.
     */
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        executeOnExecutor(defaultExecutor, params);
        return this;
    }

    /**
     * Runs the task on the given executor.
     *
     * @throws IllegalStateException if the task is running or has already been executed.
     */
    public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor executor,
                                                                           Params... params) {
        // Only a PENDING task may run, so a second call throws whether the first is still running
        // or has finished.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
                default:
                    break;
            }
        }

        // RUNNING is set before onPreExecute, which runs on the calling thread.
        status = Status.RUNNING;
        onPreExecute();
        // params must be stored before the future is handed to the executor, because the worker
        // reads them on another thread.
        worker.params = params;
        executor.execute(future);
        return this;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    /**
     * Hands the result to the callback matching the cancel state and marks the task finished.
     *
     * @param result The result of the task.
     */
    public final void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        status = Status.FINISHED;
    }

    public void onCancelled(Result result) {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void onPostExecute(Result result) {
        afterPostExecute();
    }

    public void afterPostExecute() {
    }

    public void onProgressUpdate(Progress... values) {
    }

    /**
     * The result travels as a one-element array in TaskResult, and the handler unwraps data[0].
     */
    public final Result postResult(Result result) {
        @SuppressWarnings("unchecked")
        Message message = handler.obtainMessage(MESSAGE_POST_RESULT,
                new TaskResult<Result>(this, result));
        message.sendToTarget();
        return result;
    }

    public final void publishIfNotCancelled(Result result) {
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    @TargetApi(11)
    public static class SerialExecutor implements Executor {
        public final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        public Runnable active;

        @Override
        public synchronized void execute(final Runnable command) {
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The finally block schedules the next command even when this one throws,
                        // so the queue never stalls.
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // A command is started directly only when nothing is active; otherwise the running
            // wrapper's finally block picks it up.
            if (active == null) {
                scheduleNext();
            }
        }

        public synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                threadPoolExecutor.execute(active);
            }
        }
    }

    /**
     * Indicates the current status of the task. Each status will be set only once
     * during the lifetime of a task.
     */
    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that the task has finished.
         */
        FINISHED,
    }

    /**
     * A {@link java.util.concurrent.Callable} worker.
     */
    public static abstract class WorkerTask<Params, Result> implements Callable<Result> {
        public Params[] params;
    }

    @SuppressWarnings({"RawUseOfParameterizedType"})
    public static class InternalHandler extends Handler {
        @SuppressWarnings({"unchecked"})
        @Override
        public void handleMessage(Message msg) {
            TaskResult result = (TaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    /**
     * Bundles a task with its varargs data so the handler can route the message back to that task.
     */
    public static class TaskResult<Data> {
        public final BackgroundTask task;
        public final Data[] data;

        public TaskResult(BackgroundTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }
}
