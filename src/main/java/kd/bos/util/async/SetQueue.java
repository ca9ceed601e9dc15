package kd.bos.util.async;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 线程安全的先进先出队列，同一元素在队列中最多出现一次
 */
public class SetQueue<E> {

    private final Set<E> elements = new LinkedHashSet<>();

    /**
     * Adds the element at the tail unless it is queued already.
     */
    public synchronized boolean putIfAbsent(E e) {
        return elements.add(e);
    }

    /**
     * Removes and returns the head, or null when empty.
     */
    public synchronized E poll() {
        Iterator<E> it = elements.iterator();
        if (!it.hasNext()) {
            return null;
        }
        E e = it.next();
        it.remove();
        return e;
    }
}
