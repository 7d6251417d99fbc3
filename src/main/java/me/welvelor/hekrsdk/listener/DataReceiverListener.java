package me.welvelor.hekrsdk.listener;

/**
 * Answers to a device message; may be called off the main thread.
 */
public interface DataReceiverListener {

    void onReceiveSuccess(String msg);

    void onReceiveTimeout();
}
