/*
 * Runs one polling thread per OrderStamp. Each thread calls requestConnection and then sleeps for
 * the stamp's timestamp in milliseconds, repeating until stopPolling clears the shared running
 * flag.
 */
package com.mitetor.utils;

import com.mitetor.Bean.OrderStamp;

import java.util.List;

public class PollingManager {
    private static PollingManager instance;
    /**
     * Volatile so that every polling thread sees a stop.
     */
    private volatile boolean running;

    public static PollingManager getInstance() {
        if (instance == null) {
            instance = new PollingManager();
        }
        return instance;
    }

    private PollingManager() {
    }


    public void startPolling(List<OrderStamp> stampList) {
        running = true;
        for (final OrderStamp stamp : stampList) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        requestConnection(stamp);
                        try {
                            // A stop is noticed only after the current sleep ends.
                            Thread.sleep(stamp.getTimestamp().longValue());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            // 创建线程
            Thread thread = new Thread(runnable);

            // 启动线程
            thread.start();
        }
    }

    /**
     * Synchronized, so all polling threads send their requests one at a time. The order id is sent
     * as a complete URL with an empty body.
     */
    protected synchronized void requestConnection(OrderStamp stamp) {
        ULULogger.getInstance().debug(PollingManager.class.getSimpleName(), Thread.currentThread().getName() + "：startConnetion：" + stamp.getOrderId());
        String result = HttpClient.sendJsonPost( "", stamp.getOrderId(), true);
        ULULogger.getInstance().debug(PollingManager.class.getSimpleName(), "result：" + result);
    }

    public void stopPolling() {
        running = false;
    }
}
