/*
 * Single callback reporting the new position when a view changes.
 */
package com.quavatra.base.listener;

public interface OnViewChangeListener {

    void OnViewChange(int position);
}
