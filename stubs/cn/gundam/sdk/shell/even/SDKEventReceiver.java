// Stand-in for the game SDK, a sign-in and billing service not to be had here.
package cn.gundam.sdk.shell.even;

/** Base of the app's receivers: their {@link Subscribe} methods get the SDK's events. */
public abstract class SDKEventReceiver {
}
