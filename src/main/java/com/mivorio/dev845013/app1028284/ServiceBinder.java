/*
 * Holds the service in a final WeakReference fixed at construction; get() returns it until the
 * service is collected, then null.
 */
package com.mivorio.dev845013.app1028284;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands the bound service to its clients, which call service.get(). The reference is
 * weak, so a binder kept by the system does not keep a destroyed service alive; clients guard for null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }

}
