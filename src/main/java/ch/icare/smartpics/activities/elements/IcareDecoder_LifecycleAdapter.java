/*
 * Maps lifecycle events to calls on the wrapped IcareDecoder: ON_CREATE runs init, ON_RESUME runs
 * start and ON_PAUSE runs teardown, while onAny passes and all other events do nothing. When a
 * MethodCallsLogger is supplied, each call runs only if approveCall approves that method name for
 * call type 1.
 */
package ch.icare.smartpics.activities.elements;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class IcareDecoder_LifecycleAdapter implements GeneratedAdapter {
    final IcareDecoder decoder;

    IcareDecoder_LifecycleAdapter(IcareDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if(!hasLogger || logger.approveCall("init", 1)) {
                decoder.init();
            }
        } else if (event == Lifecycle.Event.ON_RESUME) {
            if(!hasLogger || logger.approveCall("start", 1)) {
                decoder.start();
            }
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            if(!hasLogger || logger.approveCall("teardown", 1)) {
                decoder.teardown();
            }
        }
    }

}
