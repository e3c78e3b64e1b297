/*
 * Passes a click to onSafeClick only when more than 1000 ms have passed since the previous click;
 * every click, even an ignored one, restarts that interval.
 */
package ch.icare.smartpics.activities.elements;

import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime;

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        if(clickTime - lastClickTime > 1000)
            onSafeClick(v);
        lastClickTime = clickTime;
    }

    public abstract void onSafeClick(View v);
}
