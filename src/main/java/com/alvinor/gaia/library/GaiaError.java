package com.alvinor.gaia.library;

/**
 * A failure of the link, sent to the screen's handler as the object of an ERROR message.
 */
public class GaiaError {

    public enum TYPE {
        ILLEGAL_ARGUMENT,
        CONNECTION_FAILED,
        ALREADY_CONNECTED,
        SENDING_FAILED
    }

    private final TYPE type;
    private final Exception exception;
    private final int command;

    /**
     * @param command the command that failed, or -1 when the error is not about a command
     */
    public GaiaError(TYPE type, Exception exception, int command) {
        this.type = type;
        this.exception = exception;
        this.command = command;
    }

    public TYPE getType() {
        return type;
    }

    public int getCommand() {
        return command;
    }

    public String getStringException() {
        return exception == null ? type.toString() : exception.toString();
    }
}
