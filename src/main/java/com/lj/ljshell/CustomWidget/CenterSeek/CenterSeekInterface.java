/*
 * Callbacks for thumb touch down, move and up, implemented by CenterSeekBar.
 */
package com.lj.ljshell.CustomWidget.CenterSeek;

public interface CenterSeekInterface {
    public void progressIndicatorTouchUp();
    public void progressIndicatorTouchDown();
    public void progressIndicatorTouchMove();
}
