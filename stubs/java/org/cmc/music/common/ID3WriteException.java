/*
 * Replacement for MyID3 (org.cmc.music), which no registry serves: a small implementation on
 * mp3agic with only the members that the app calls. Thrown when a tag can't be written.
 */
package org.cmc.music.common;

public class ID3WriteException extends Exception {
    public ID3WriteException(Throwable cause) {
        super(cause);
    }
}
