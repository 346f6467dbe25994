package sensei.middleware.gms;

import java.io.Serializable;

/**
 * Base of every message cast or sent in a group.
 */
public class Message implements Serializable
{
}
