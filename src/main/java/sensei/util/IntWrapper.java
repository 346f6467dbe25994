package sensei.util;

/**
 * A mutable int usable as a key of hash and tree collections: equality, hash code and order
 * follow the wrapped value.
 */
public class IntWrapper
	implements Comparable, java.io.Serializable
{
	public int i;

	public IntWrapper()
	{
	}

	public IntWrapper(int i)
	{
		this.i = i;
	}

	public boolean equals(Object o)
	{
		return (o instanceof IntWrapper) && ((IntWrapper) o).i == i;
	}

	public int hashCode()
	{
		return i;
	}

	public int compareTo(Object o)
	{
		return Integer.compare(i, ((IntWrapper) o).i);
	}
}
