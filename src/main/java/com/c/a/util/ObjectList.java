package com.c.a.util;

import java.util.Vector;

/**
 * Growable list of values used for JSON arrays: JsonParser, the Gson adapter and JsonRecord store
 * arrays as ObjectList, and JsonSerializer writes it back as an array.
 */
public class ObjectList extends Vector<Object> {
}
