// Stand-in for the game SDK, a sign-in and billing service not to be had here.
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    PORTRAIT
}
