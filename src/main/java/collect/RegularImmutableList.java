/*
 * Holds list elements in a plain array whose first length slots are the contents, so the array may
 * be longer than the list. Code that reads the internal array directly sees it as the range from 0
 * to length.
 */
package collect;

import java.util.Objects;

public final class RegularImmutableList extends ImmutableList {
	public final transient Object[] array;
    public final transient int length;
	public static final RegularImmutableList EMPTY = new RegularImmutableList(0, new Object[0]);

	public RegularImmutableList(int paramInt, Object[] paramArrayOfObject)
    {
        // The array is kept by reference, so later writes to it show through this list.
        this.array = paramArrayOfObject;
        this.length = paramInt;
    }

    @Override
    public final Object[] internalArray()
    {
        return this.array;
    }

    @Override
    public final int internalOffset()
    {
        return 0;
    }

    @Override
    public final int internalEnd()
    {
        return this.length;
    }

    @Override
    public final int copyIntoArray(Object[] dst)
    {
        Object[] source = this.array;
        int length = this.length;
        System.arraycopy(source, 0, dst, 0, length);
        return length;
    }

    @Override
    public final Object get(int paramInt)
    {
        base.Preconditions.checkElementIndex(paramInt, this.length);
        Object ret= this.array[paramInt];
        // A null slot inside the valid range throws NullPointerException instead of being
        // returned.
        Objects.requireNonNull(ret);
        return ret;
	}

    @Override
    public final int size()
    {
        return this.length;
    }
}
