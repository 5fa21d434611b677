package com.talsanix.client;

/**
 * Declares no members. Being final and package-private, it cannot be subclassed or referenced
 * outside this package.
 */
final class PlacerConstants2 {
}
