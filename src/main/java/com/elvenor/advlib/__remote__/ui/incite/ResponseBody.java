/*
 * Holds the code and message of a coin reply as named in its JSON; a missing code reads as 0.
 */
package com.elvenor.advlib.__remote__.ui.incite;

/**
 * Reply of the coin requests. Code 1 means the coin was granted.
 */
public class ResponseBody {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
