package com.tencent.tauth;

/**
 * Stand-in for the Tencent QQ SDK's error object (com.tencent.tauth.UiError). The SDK is not
 * available here; the app only passes this object to its listener.
 */
public class UiError {
}
