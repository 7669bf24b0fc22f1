package com.privavo.exceptions;

/**
 * Thrown for any answer other than 200; the tag holds the parsed error body, or null.
 */
public class ServerErrorException extends Exception {

    private int responseCode;
    private Object tag;

    /**
     * The tag starts as null and is only set through setTag.
     */
    public ServerErrorException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
