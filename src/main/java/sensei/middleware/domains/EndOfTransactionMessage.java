package sensei.middleware.domains;

import sensei.middleware.gms.Message;

/**
 * The messages of a transaction, cast together in their order.
 */
public class EndOfTransactionMessage extends DomainMessage {
	public Message[] actions;
}
