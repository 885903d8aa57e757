// Stand-in for the watch payment library's ChargeCallback (com.jx.chargelib.ChargeCallback).
package com.jx.chargelib;

public interface ChargeCallback {

    /**
     * @param code 1 when the app is paid for; anything else when it is not
     * @param msg  a message for the user
     */
    void callBack(int code, String msg);
}
