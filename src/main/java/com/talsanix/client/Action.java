/*
 * Declares a callback with one no-argument, no-result execute method.
 */
package com.talsanix.client;

public interface Action
{
    void execute();
}
