package com.calbera.AndroidNotificationService;

/**
 * These are values of the push "action" field.
 */
public class CallAction {
    static final String HANGUP = "hangup";
    static final String INCOMING = "incoming";
}
