/*
 * Holds the fixed list of moment type addresses the sign-in client asks permission to write.
 * ACTIONS is a shared mutable array, so callers must not modify its entries.
 */
package com.dalvoza.client;

/**
 * Google+ moment types that the sign-in client asks to write.
 */
public class MomentUtil {

    public static final String[] ACTIONS = {
            "http://schemas.google.com/AddActivity",
            "http://schemas.google.com/CommentActivity",
            "http://schemas.google.com/CreateActivity",
            "http://schemas.google.com/ReviewActivity"
    };
}
