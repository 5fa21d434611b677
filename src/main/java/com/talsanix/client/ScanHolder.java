/*
 * Declares an empty package-private final class with no fields or methods.
 */
package com.talsanix.client;

final class ScanHolder
{
}
