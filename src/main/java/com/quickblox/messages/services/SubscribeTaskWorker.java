/*
 * Runs push subscription changes through WorkManager. s enqueues a one-off job that carries a task
 * name, and the job runs once the device has a network connection and at least three seconds have
 * passed. doWork then calls SubscribeService.subscribe or unsubscribe according to that name.
 */
package com.quickblox.messages.services;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import com.quickblox.core.helper.Lo;

public class SubscribeTaskWorker extends Worker {

    public SubscribeTaskWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Stores subscribeExtras under "task_worker_extra_key", the same key doWork() reads back, so the
     * two must always change together.
     */
    public static void s(Context context, String subscribeExtras) {
        // Without a connection the job waits instead of failing.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data inputData = new Data.Builder()
                .putString("task_worker_extra_key", subscribeExtras)
                .build();

        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(SubscribeTaskWorker.class)
                        .setInputData(inputData)
                        .setInitialDelay(3L, TimeUnit.SECONDS)
                        .setConstraints(constraints)
                        .build();

        // Each call enqueues a separate job, since no unique work name is used.
        WorkManager.getInstance(context).enqueue(workRequest);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String intentExtra = getInputData().getString("task_worker_extra_key");

        // Only "extraSubscribeTask" and "extraUnSubscribeTask" trigger an action; any other or
        // missing value just logs doWork. Every path reports success, so WorkManager never
        // retries.
        if (TextUtils.equals(intentExtra, "extraSubscribeTask")) {
            SubscribeService.subscribe(getApplicationContext(), false);
            Lo.g("SubscribeTaskWorker: " + "EXTRA_SUBSCRIBE_TASK");
        } else if (TextUtils.equals(intentExtra, "extraUnSubscribeTask")) {
            SubscribeService.unsubscribe(getApplicationContext());
            Lo.g("SubscribeTaskWorker: " + "EXTRA_UNSUBSCRIBE_TASK");
        }

        Lo.g("SubscribeTaskWorker: doWork");

        return ListenableWorker.Result.success();
    }
}
