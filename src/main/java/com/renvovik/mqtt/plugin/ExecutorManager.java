/*
 * Runs a task's work on a cached thread pool and passes each result it reports through this
 * Handler's post to the thread that created the single shared instance.
 */
package com.renvovik.mqtt.plugin;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ExecutorManager extends Handler {
    private static volatile ExecutorManager manager;

    /**
     * Double-checked locking on the volatile field creates one instance; because the Handler binds
     * to the creating thread's Looper, the first caller's thread must have one.
     */
    public static ExecutorManager getManager() {
        if (manager == null) {
            synchronized (ExecutorManager.class) {
                if (manager == null) {
                    manager = new ExecutorManager();
                }
            }
        }
        return manager;
    }


    public interface ExecutorTask<Data> {
        void runOnTaskThread(ExecutorListener<Data> executorListener);

        void runOnUIThread(Data data);
    }

    public interface ExecutorListener<Data> {
        void onExecutorData(Data data);
    }


    private final Executor executor = Executors.newCachedThreadPool();


    public <Data> void submitTask(final ExecutorTask<Data> task) {
        Runnable runnable = () -> {
            ExecutorListener<Data> uiExecutorListener = d -> post(() -> task.runOnUIThread(d));
            task.runOnTaskThread(uiExecutorListener);
        };
        executor.execute(runnable);
    }

}
