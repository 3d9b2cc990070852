package collection.base;

import java.util.Collection;

import markers.MappedMarker;

/**
 * Adds no members; subclasses implement every Collection method themselves.
 */
public abstract class ItemCollection implements Collection, MappedMarker {
}
