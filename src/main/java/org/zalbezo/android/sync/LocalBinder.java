/*
 * Binder that hands back its service through a weak reference, so getService returns null once the
 * service has been collected.
 */
package org.zalbezo.android.sync;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalBinder<S> extends Binder {

    private String TAG = "LocalBinder";
    private WeakReference<S> mService;

    public LocalBinder(S service){
        mService = new WeakReference<S>(service);
    }

    public S getService() {
        return mService.get();
    }
}
