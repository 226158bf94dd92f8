/* Stand-in for Fast Android Networking's listener of the same name; called on the main thread. */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {

    void onResponse(String response);

    void onError(ANError anError);
}
