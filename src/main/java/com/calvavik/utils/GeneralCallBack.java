package com.calvavik.utils;

/**
 * Single-result callback, used by DialogFactory to deliver the checked item position.
 */
public interface GeneralCallBack<T> {

    /**
     * Call back to be invoke
     *
     * @param obj
     *         The object to be sent
     */
    void callback(T obj);
}
