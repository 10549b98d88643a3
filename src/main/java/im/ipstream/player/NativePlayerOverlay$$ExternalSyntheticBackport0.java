/*
 * An empty final class in the player package, with no fields or methods of its own.
 */
package im.ipstream.player;

public final class NativePlayerOverlay$$ExternalSyntheticBackport0 {}
