/*
 * Runs work on one background HandlerThread, either as posted Runnables or as Task objects carried
 * in Messages whose what field is the task id. init must be called first. Until the thread's
 * looper is prepared there is no Handler, and every submit or cancel call returns without doing
 * anything.
 */
package com.velnera.analytics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

class MbExecutor {

    private static MbExecutor sInstance;
    private ThreadExecutor mThreadExecutor;

    private MbExecutor() {

    }

    public static MbExecutor getInstance() {
        if (sInstance == null) {
            synchronized (MbExecutor.class) {
                if (sInstance == null) {
                    sInstance = new MbExecutor();
                }
            }
        }
        return sInstance;
    }

    public void init() {
        mThreadExecutor = new ThreadExecutor("Moneyball");
        mThreadExecutor.start();
    }

    public void commit(Runnable task) {
        commit(task, 0);
    }

    /**
     * A delay of zero or less posts the task immediately; otherwise it runs after the given number
     * of milliseconds.
     */
    public void commit(Runnable task, long delay) {
        if (task == null) {
            return;
        }
        Handler handler = getHandler();
        if (handler == null) {
            return;
        }
        if (delay > 0) {
            handler.postDelayed(task, delay);
        } else {
            handler.post(task);
        }
    }

    public void cancel(Runnable task) {
        if (task == null) {
            return;
        }
        Handler handler = getHandler();
        if (handler == null) {
            return;
        }
        // Removes only posted callbacks for this Runnable, not messages sent by commitTask.
        handler.removeCallbacks(task);
    }

    public void commitTask(Task task) {
        commitTask(task, 0);
    }

    public void commitTask(Task task, long delay) {
        if (task == null) {
            return;
        }
        Handler handler = getHandler();
        if (handler == null) {
            return;
        }
        // The task id goes into what, so cancelTask can remove the task by id without holding the
        // object.
        Message message = handler.obtainMessage();
        message.what = task.getTaskId();
        message.obj = task;
        if (delay > 0) {
            handler.sendMessageDelayed(message, delay);
        } else {
            handler.sendMessage(message);
        }
    }

    public void cancelTask(int taskId) {
        Handler handler = getHandler();
        if (handler == null) {
            return;
        }
        // Removes every pending message with this id, so tasks that share an id are cancelled
        // together.
        handler.removeMessages(taskId);
    }

    private Handler getHandler() {
        if (mThreadExecutor != null) {
            return mThreadExecutor.getMyHandler();
        } else {
            return null;
        }
    }

    private static class ThreadExecutor extends HandlerThread {

        private Handler mMyHandler;

        public ThreadExecutor(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            // Created on the new thread once its looper exists, which is why the handler can still
            // be null just after start.
            mMyHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Message payloads that are Runnables are run on this thread; other messages
                    // are ignored.
                    if (msg.obj instanceof Runnable) {
                        ((Runnable) msg.obj).run();
                    }
                }
            };
        }

        public Handler getMyHandler() {
            return mMyHandler;
        }
    }

    public static abstract class Task implements Runnable {

        private final int mTaskId;

        public Task(int taskID) {
            mTaskId = taskID;
        }

        public int getTaskId() {
            return mTaskId;
        }
    }

}
