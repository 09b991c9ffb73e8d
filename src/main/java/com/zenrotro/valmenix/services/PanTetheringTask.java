/*
 * Reaches the BluetoothPan class through reflection, binds it, and hands its setBluetoothTethering
 * and isTetheringOn methods to a caller-supplied MethodInvoker once the proxy is connected. The
 * constructor resolves the class and methods and throws if any is missing. call() builds the proxy
 * with this object as its listener, then blocks up to 30 seconds on a latch. onServiceConnected
 * runs the invoker, stores its result, closes the proxy and releases the latch. call returns that
 * stored result, or null when the adapter is missing, the wait times out or the invoker throws.
 */
package com.zenrotro.valmenix.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PanTetheringTask implements Callable<Object>, BluetoothProfile.ServiceListener {

    public interface MethodInvoker {
        public Object invoke(Method setter, Method getter, Object panProxy)
                throws IllegalAccessException, InvocationTargetException;
    }

    private Context context;
    /**
     * Written by onServiceConnected and read by call after the latch; the latch's countDown makes
     * the write visible.
     */
    private Object tetheringResult = null;
    private MethodInvoker invoker;


    private Object panProxy = null;
    private Constructor<?> panConstructor;
    private Method setTetheringMethod = null;
    private Method isTetheringOnMethod = null;
    private BluetoothAdapter adapter;

    /**
     * One-shot latch, so each task instance can run call() only once meaningfully.
     */
    private CountDownLatch connectedLatch = new CountDownLatch(1);

    public PanTetheringTask(Context context, MethodInvoker invoker) throws ClassNotFoundException, NoSuchMethodException {
        this.context = context;

        this.invoker = invoker;

        // BluetoothPan is a hidden API, reached through reflection
        Class<?> bluetoothPanClass = Class.forName("android.bluetooth.BluetoothPan");

        panConstructor = bluetoothPanClass.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
        panConstructor.setAccessible(true);

        setTetheringMethod = bluetoothPanClass.getDeclaredMethod("setBluetoothTethering", Boolean.TYPE);
        isTetheringOnMethod = bluetoothPanClass.getDeclaredMethod("isTetheringOn");

        adapter = BluetoothAdapter.getDefaultAdapter();
    }
    @Override
    public Object call() throws IllegalAccessException, InstantiationException, InterruptedException, InvocationTargetException {

        // With no adapter, no proxy is created and null is returned immediately.
        if(adapter == null) return null;

        panProxy = panConstructor.newInstance(context, this);

        // The timeout outcome is ignored; if the callback never comes, the initial null result is
        // returned.
        connectedLatch.await(30, TimeUnit.SECONDS);

        return tetheringResult;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {

        try{
            // Exceptions from the invoker are swallowed, which leaves tetheringResult null.
            tetheringResult = invoker.invoke(setTetheringMethod, isTetheringOnMethod, proxy);
        }catch (Exception ex){
        }finally {
            // finally closes the proxy and releases the latch even if the invoker fails, so call
            // never sits out the full timeout after a callback.
            adapter.closeProfileProxy(BluetoothProfile.PAN, proxy);
            connectedLatch.countDown();
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
    }
}
