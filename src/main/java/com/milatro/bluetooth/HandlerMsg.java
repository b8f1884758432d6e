/*
 * Lists the integer status codes used across the package. Values 1 through 8 name failures and 9
 * through 11 name successes, and each value is distinct.
 */
package com.milatro.bluetooth;

/**
 * 错误码提示
 *
 */
public class HandlerMsg {
    public static final int No_BluetoothModule_ERROR = 0x00000001;
    public static final int CONNECT_ERROR = 0x00000002;
    public static final int OverTime_ERROR = 0x00000003;
    public static final int Authenticate_ERROR = 0x00000004;
    public static final int READ_ERROR = 0x00000005;
    public static final int PHOTO_ERROR = 0x00000006;
    public static final int Memory_ERROR = 0x00000007;
    public static final int Input_ERROR = 0x00000008;
    /**
     * Success codes start right after the last error code, so a new code needs a value not yet
     * taken.
     */
    public static final int READ_SUCCESS = 0x00000009;//读卡成功
    public static final int MatchFP_SUCCESS = 0x0000000A;//比对成功
    public static final int CONNECT_SUCCESS = 0x0000000B;//链接成功
}
