/*
 * Declares an abstract class with no members, usable only as a supertype.
 */
package m.client.android.library.core.bridge;

public abstract class BridgeFactory {
}
