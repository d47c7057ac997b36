/*
 * Walks an ImmutableList in both directions by index, with a cursor that sits between elements.
 * next reads the element at the cursor and then advances it, while previous steps back first and
 * then reads. The list size is read once in the constructor and bounds every later move. All three
 * mutating operations throw UnsupportedOperationException.
 */
package collect;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class ListItr implements ListIterator, Iterator {
    public final int size;
    public int cursor;
    public final ImmutableList list;

    public ListItr(ImmutableList paramList, int paramInt)
    {
        int size = paramList.size();
        // A start index equal to size is allowed and places the cursor after the last element. For
        // a list of 3, index 3 makes hasNext false, and previous then returns element 2.
        if (paramInt < 0 || paramInt > size)
            throw new IndexOutOfBoundsException(base.Preconditions.indexErrorMessage("index", paramInt, size));
        this.size = size;
        this.cursor = paramInt;
        this.list = paramList;
    }

    public final Object elementAt(int paramInt)
    {
        return this.list.get(paramInt);
    }

    @Override
    public final void add(Object paramObject)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext()
    {
        return this.cursor < this.size;
    }

    @Override
    public final boolean hasPrevious()
    {
        return this.cursor > 0;
    }

    @Override
    public final Object next()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        return elementAt(this.cursor++);
    }

    @Override
    public final int nextIndex()
    {
        return this.cursor;
    }

    @Override
    public final Object previous()
    {
        if (!hasPrevious())
            throw new NoSuchElementException();
        return elementAt(--this.cursor);
    }

    @Override
    public final int previousIndex()
    {
        return this.cursor - 1;
    }

    @Override
    public final void remove()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object paramObject)
    {
        throw new UnsupportedOperationException();
    }
}
