package com.quavatra.anquanqi.listener;

/**
 * Notified with the new position when the shown view changes.
 */
public interface OnViewChangeListener {

    void OnViewChange(int position);
}
