/*
 * Runs the listener's onComplete on the main thread and blocks the calling thread until it has
 * run. uiRunnable is built once and is both the posted task and the monitor that
 * runOnUiThreadAndWait waits on.
 */
package app.theme;

import android.app.Activity;
import android.os.Looper;

public class UiThreadRunner {
    public Activity activity;
    public ActionCallback listener;
    public Runnable uiRunnable;

    public UiThreadRunner(Activity activity, ActionCallback listener) {
        this.activity = activity;
        this.listener = listener;

        uiRunnable = new Runnable() {
            @Override
            public void run() {
                if (UiThreadRunner.this.listener != null) {
                    UiThreadRunner.this.listener.onComplete();
                }

                // wakes the thread waiting in runOnUiThreadAndWait
                synchronized (this) {
                    notify();
                }
            }
        };
    }

    public void runOnUiThreadAndWait() {
        Looper uiLooper = Looper.getMainLooper();
        Looper myLooper = Looper.myLooper();

        // On the main thread it runs directly, since waiting there would block the thread that
        // must run the task.
        if (myLooper == uiLooper) {
            uiRunnable.run();
        } else {
            // Holding the lock while posting means the task cannot notify before wait releases it.
            synchronized (uiRunnable) {
                activity.runOnUiThread(uiRunnable);

                try {
                    uiRunnable.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
