/*
 * The callback type that HSBlueApi.setmInterface stores; nothing calls a member of it.
 */
package com.milatro.bluetooth;

public interface HsInterface {
}
