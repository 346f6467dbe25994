package sensei.middleware.gms;

import java.io.Serializable;

/**
 * Identifies a cast: the view it was cast in and its number, ordered by view first.
 */
public class MessageId implements Serializable, Comparable
{
	public int view;
	public int id;

	public MessageId(int view, int id)
	{
		this.view = view;
		this.id = id;
	}

	public int compareTo(Object o)
	{
		MessageId other = (MessageId) o;
		return view != other.view ? Integer.compare(view, other.view) : Integer.compare(id, other.id);
	}
}
