package com.fm.openinstall.model;

/**
 * Stand-in for the OpenInstall SDK's error type (the SDK is not served here). Nothing in the app
 * reads its members.
 */
public class Error {
}
