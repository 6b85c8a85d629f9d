/*
 * Unchecked exception whose message carries only a numeric code.
 */
package com.obnefen.mdglib;

public class MdgException extends RuntimeException {
    public MdgException(int code) {
        super("code=" + code);
    }
}
