// Stand-in for the support library's android.support.v4.util.ArraySet (outside code).
// android.util.ArraySet is final, so this set wraps it (API 23+; a HashSet below API 23).
package android.support.v4.util;

import android.os.Build;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class ArraySet<E> extends AbstractSet<E> {

    private final Set<E> set;

    public ArraySet() {
        if (Build.VERSION.SDK_INT >= 23) {
            set = new android.util.ArraySet<E>();
        } else {
            set = new HashSet<E>();
        }
    }

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
