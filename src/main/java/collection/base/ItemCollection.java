/*
 * Marks a Java Collection as Kotlin-mapped and adds no members.
 */
package collection.base;

import java.util.Collection;

import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class ItemCollection implements Collection, KMappedMarker {
}
