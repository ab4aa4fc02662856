// Stand-in for Google Play services (not rebuilt): the answer of a Play Games stand-in call. The
// stand-in does its work at once, so await() returns right away; callbacks reach the main thread,
// as the real service delivers them.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    /**
     * Returns at once, even on the main thread, where the real await() throws.
     */
    public R await() {
        return mResult;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
    }
}
