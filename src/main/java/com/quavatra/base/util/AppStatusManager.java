/*
 * Holds one process-wide launch-state value that starts at -1 each time the process starts and is
 * changed later through setAppStatus.
 */
package com.quavatra.base.util;

/**
 * 记录应用的启动状态：-1 表示进程被重建、尚未经过启动页；启动页设置为 2。
 */
public class AppStatusManager {

    private static AppStatusManager instance;

    private int appStatus = -1;

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public static synchronized AppStatusManager getInstance() {
        if (instance == null) {
            instance = new AppStatusManager();
        }
        return instance;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }
}
