package com.quickblox.messages.services;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import t1.l_2;
import t1.m_2;
import t1.u_2;

import ub.f_2;

public class SubscribeTaskWorker extends Worker {

    public SubscribeTaskWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Stores subscribeExtras under "task_worker_extra_key", the same key r() reads back, so the
     * two must always change together.
     */
    public static void s(Context context, String subscribeExtras) {
        t1.b_2 constraints = new t1.b_2.a_2()
                .b(l_2.CONNECTED)
                .a();

        Data inputData = new Data.Builder()
                .putString("task_worker_extra_key", subscribeExtras)
                .build();

        m_2 myWork =
                new m_2.a_2(SubscribeTaskWorker.class)
                        .g(inputData)
                        .f(3L, TimeUnit.SECONDS)
                        .e(constraints)
                        .b();

        u_2.d(context).c(myWork);
    }

    @Override
    public ListenableWorker.Result r() {
        // Only "extraSubscribeTask" and "extraUnSubscribeTask" trigger work; null or any other
        // value skips both branches but still logs and returns the same result.
        String intentExtra = g().i("task_worker_extra_key");

        if (TextUtils.equals(intentExtra, "extraSubscribeTask")) {
            SubscribeService.D(a(), false);
            f_2.b("SubscribeTaskWorker: " + "EXTRA_SUBSCRIBE_TASK");
        } else if (TextUtils.equals(intentExtra, "extraUnSubscribeTask")) {
            SubscribeService.E(a());
            f_2.b("SubscribeTaskWorker: " + "EXTRA_UNSUBSCRIBE_TASK");
        }

        f_2.b("SubscribeTaskWorker: doWork");

        return ListenableWorker.Result.c();
    }
}
