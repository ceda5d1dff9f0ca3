/*
 * One process-wide cached pool runs every task passed to execute(); it reuses idle threads and
 * creates new ones with no upper bound.
 */
package com.quavatra.base.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局线程池，后台任务都从这里执行
 */
public class ThreadPool {

    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
