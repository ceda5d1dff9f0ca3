/*
 * OkHttp Dns that resolves a host on its own daemon thread and waits at most timeout milliseconds.
 * This way a lookup that hangs cannot hold up a request beyond that limit.
 */
package com.quavatra.base.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

/**
 * 带超时的 DNS 解析：超过 timeout 毫秒未解析出地址即按解析失败处理。
 */
public class XDns implements Dns {

    private long timeout;

    public XDns(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        FutureTask<List<InetAddress>> task = new FutureTask<>(new Callable<List<InetAddress>>() {
            @Override
            public List<InetAddress> call() throws Exception {
                return Arrays.asList(InetAddress.getAllByName(hostname));
            }
        });
        // A new thread is started for every lookup. It is a daemon, so a lookup still stuck in
        // getAllByName does not keep the JVM alive.
        Thread thread = new Thread(task, "XDns-" + hostname);
        thread.setDaemon(true);
        thread.start();
        try {
            return task.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Timeouts, interruption and resolver errors all become an UnknownHostException with
            // the original as its cause. OkHttp treats that as a failed lookup. cancel(true)
            // interrupts the helper thread.
            task.cancel(true);
            UnknownHostException exception = new UnknownHostException("dns lookup failed: " + hostname);
            exception.initCause(e);
            throw exception;
        }
    }
}
