/*
 * Set backed by the keys of a ConcurrentHashMap, so threads can add and iterate without an outside
 * lock. add returns false for a duplicate and throws on null, as the map rejects null keys.
 */
package kd.bos.extension;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 线程安全的Set
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {

    private final Map<E, Boolean> map = new ConcurrentHashMap<>();

    @Override
    public boolean add(E e) {
        return map.putIfAbsent(e, Boolean.TRUE) == null;
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
