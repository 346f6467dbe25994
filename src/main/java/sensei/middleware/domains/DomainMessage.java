package sensei.middleware.domains;

import sensei.middleware.gms.Message;

/**
 * A message of a domain. subgroup 0 marks the domain's own messages, a subgroup id a message for
 * that subgroup. unqueuedOnST messages are delivered even while the member waits for its state;
 * unTransactionable ones are never held back into a transaction.
 */
public class DomainMessage extends Message {
	public int subgroup;
	public boolean unqueuedOnST;
	public boolean waitReception;
	public boolean unTransactionable;
}
