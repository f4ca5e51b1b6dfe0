/*
 * Stand-in for Flutter's MessageCodec. Calls are not encoded in this stand-in, so it has no members.
 */
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
