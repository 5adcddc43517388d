// Stand-in for the game SDK, a sign-in and billing service not to be had here.
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
    public AliNotInitException(String message) {
        super(message);
    }
}
