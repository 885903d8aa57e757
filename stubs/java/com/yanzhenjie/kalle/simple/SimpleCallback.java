// Stand-in for the Kalle HTTP library's SimpleCallback (com.yanzhenjie.kalle.simple.SimpleCallback):
// a Callback whose failed body is a String and whose other steps do nothing unless overridden.
package com.yanzhenjie.kalle.simple;

public abstract class SimpleCallback<S> extends Callback<S, String> {

    @Override
    public void onStart() {
    }

    @Override
    public void onException(Exception e) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onEnd() {
    }
}
