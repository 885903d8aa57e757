// Stand-in for the Kalle HTTP library's Callback (com.yanzhenjie.kalle.simple.Callback).
// Every method is called on the main thread: onStart, then onResponse or onException, then onEnd.
package com.yanzhenjie.kalle.simple;

public abstract class Callback<S, F> {

    public abstract void onStart();

    public abstract void onResponse(SimpleResponse<S, F> response);

    public abstract void onException(Exception e);

    public abstract void onCancel();

    public abstract void onEnd();
}
