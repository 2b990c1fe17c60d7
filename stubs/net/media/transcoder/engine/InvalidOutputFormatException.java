// Stand-in for the transcoder's invalid-format exception: the input can't be made into the output asked for.
package net.media.transcoder.engine;

public class InvalidOutputFormatException extends RuntimeException {
    public InvalidOutputFormatException(String message) {
        super(message);
    }
}
