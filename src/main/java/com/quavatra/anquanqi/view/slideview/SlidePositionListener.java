/*
 * Callbacks for a scroll position and for a page index.
 */
package com.quavatra.anquanqi.view.slideview;

public interface SlidePositionListener {
  public void slideToPosition(float position);
  void slideToIndex(int index);
}
