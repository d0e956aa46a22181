/*
 * Holder for sharing data types; AppShareInfo declares no members.
 */
package com.cyvario.tools;

public class ShareTools {

    /**
     * What an operator's share and invite hooks share.
     */
    public static class AppShareInfo {
    }
}
