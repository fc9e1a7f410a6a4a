package unnamed;

/**
 * Thrown when the transfer queue is already busy
 */
public final class BusyException extends Exception { }
