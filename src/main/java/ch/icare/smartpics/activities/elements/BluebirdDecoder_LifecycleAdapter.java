/*
 * Routes lifecycle events of an owner to the BluebirdDecoder it wraps: ON_CREATE runs init,
 * ON_RESUME runs start, ON_PAUSE runs teardown, and any other event does nothing.
 */
package ch.icare.smartpics.activities.elements;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * easy interface to drive the bluebird decoder state
 */
public class BluebirdDecoder_LifecycleAdapter implements GeneratedAdapter {

    final BluebirdDecoder decoder;

    BluebirdDecoder_LifecycleAdapter(BluebirdDecoder receiver) {
        this.decoder = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The onAny pass has no handler for this decoder, so it returns before any event is
        // checked.
        if (onAny) {
            return;
        }

        // Each branch returns after its call, so one event triggers at most one decoder method;
        // when no logger is given, the call always runs, otherwise only when the logger approves
        // it.
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("init", 1)) {
                decoder.init();
            }
            return;
        }

        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("start", 1)) {
                decoder.start();
            }
            return;
        }

        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("teardown", 1)) {
                decoder.teardown();
            }
            return;
        }
    }
}
