/*
 * Holds one network test outcome in public fields. The elapsed time shown in the list is derived
 * later as mRecvTime minus mSendTime.
 */
package com.lj.ljshell.Test;

public class ljTestNetworkResult
{
    ////域名
    public String mHost = "";

    ////返回值
    public int mResult = -1;

    ////发送次数
    public  int mSendNum = 0;

    ////起始时间
    public long mSendTime = 0;

    ////结束时间
    public long mRecvTime = 0;

    ljTestNetworkResult(String host, int result, int sendnum, long sendTime, long recvTime)
    {
        this.mHost = host;
        this.mResult = result;
        this.mSendNum = sendnum;
        this.mSendTime = sendTime;
        this.mRecvTime = recvTime;
    }
}
