/*
 * Byte-typed ids arrive negative above 0x7F, so 0xA1 reads -95; mask with 0xFF to compare.
 */
package com.telrezo;

/**
 * Receives the reply to one command: the result code, the command id and the payload. A command
 * whose deadline passes or whose write fails gets RSP_CODE_TIMEOUT and null data.
 */
public interface CommandResponseCallback {
    void onResponse(byte resp, byte cmd, byte[] data);
}
