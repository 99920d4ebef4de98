// Stands in for the Android support library (support-compat): ArraySet, a Set kept in the
// framework's android.util.ArraySet (which is final, so it is held rather than extended).
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E>
{
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    @Override
    public Iterator<E> iterator()
    {
        return set.iterator();
    }

    @Override
    public int size()
    {
        return set.size();
    }

    @Override
    public boolean add(E element)
    {
        return set.add(element);
    }

    @Override
    public boolean remove(Object element)
    {
        return set.remove(element);
    }

    @Override
    public boolean contains(Object element)
    {
        return set.contains(element);
    }
}
