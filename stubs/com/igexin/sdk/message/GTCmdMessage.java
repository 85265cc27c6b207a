package com.igexin.sdk.message;

/** Stand-in for the Getui push SDK's command result (see GTIntentService); the app reads none. */
public class GTCmdMessage {
}
