/*
 * A mutable carrier for one pen event: page address, position, pressure, stroke number and time,
 * plus an offline flag and two offline data sizes. The constructor's x, y and force fill coordX,
 * coordY and coordForce.
 */
package com.minobex.blepenlib.data;

// 一个坐标事件。state：-26 落笔，-114 移动，-25 抬笔，-24 系列编码/解码错误
public class CoordinateInfo {
    public int state;
    public String pageAddress;
    public int coordX;
    public int coordY;
    public int coordForce;
    public int strokeNum;
    public long timeLong;
    public boolean isOFFLine;
    public int offLineDataAllSize;
    public int offLineDateCurrentSize;

    public CoordinateInfo(int state, String pageAddress, int x, int y, int force, int strokeNum, long timeLong,
                          boolean isOffline, int offLineDataAllSize, int offLineDateCurrentSize) {
        this.state = state;
        this.pageAddress = pageAddress;
        this.coordX = x;
        this.coordY = y;
        this.coordForce = force;
        this.strokeNum = strokeNum;
        this.timeLong = timeLong;
        this.isOFFLine = isOffline;
        this.offLineDataAllSize = offLineDataAllSize;
        this.offLineDateCurrentSize = offLineDateCurrentSize;
    }
}
