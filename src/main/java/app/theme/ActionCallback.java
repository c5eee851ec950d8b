/*
 * Callback with no arguments or result; UiThreadRunner calls onComplete on the main thread.
 */
package app.theme;

public interface ActionCallback {
    void onComplete();
}
