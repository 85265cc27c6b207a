package com.fm.openinstall.model;

/**
 * Stand-in for the OpenInstall SDK's install/wake-up data (the SDK is not served here). Nothing in
 * the app reads its members.
 */
public class AppData {
}
