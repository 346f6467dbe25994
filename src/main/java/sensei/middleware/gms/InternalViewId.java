/*
 * Serializable view number whose equality and hash code follow the int, so it can serve as a map
 * key.
 */
package sensei.middleware.gms;

import java.io.Serializable;

public class InternalViewId implements Serializable
{
	public int id;

	public InternalViewId(int id)
	{
		this.id = id;
	}

	public boolean equals(Object o)
	{
		return (o instanceof InternalViewId) && ((InternalViewId) o).id == id;
	}

	public int hashCode()
	{
		return id;
	}
}
