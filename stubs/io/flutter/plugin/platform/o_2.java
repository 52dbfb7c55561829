/*
 * Stand-in for a name that no package holds, only so that DispatchTask compiles; its default kind
 * is no job and ends in the first commit's own throw.
 */
package io.flutter.plugin.platform;

public final class o_2 {
}
