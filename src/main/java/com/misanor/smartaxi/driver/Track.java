package com.misanor.smartaxi.driver;

/**
 * The customer's track; accept_call starts a new one for each call.
 */
public class Track {
}
