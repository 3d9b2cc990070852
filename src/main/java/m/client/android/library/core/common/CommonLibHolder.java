/*
 * Declares an abstract class with no members, usable only as a supertype.
 */
package m.client.android.library.core.common;

public abstract class CommonLibHolder {
}
