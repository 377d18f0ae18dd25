/*
 * Declares an empty final class with no fields or methods.
 */
package com.garsario.apkservice.download2;

public final class ReservedStub {
}
