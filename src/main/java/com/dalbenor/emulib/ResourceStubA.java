package com.dalbenor.emulib;

/**
 * Declares an empty final class with no members.
 */
public final class ResourceStubA {
}
