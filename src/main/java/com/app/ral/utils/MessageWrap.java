/*
 * Immutable holder for one message string, created only through its static factory method.
 */
package com.app.ral.utils;

public class MessageWrap {
    public final String message;

    public static MessageWrap getInstance(String content) {

        return new MessageWrap(content);
    }

    private MessageWrap(String message) {
        this.message = message;
    }
}
