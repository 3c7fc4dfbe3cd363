/*
 * Declares only an empty main method, so running it does nothing.
 */
package com.misanor.smartaxi.driver;

public class tcpasync {
    public static void main(String[] args) {

    }
}
