package sensei.middleware.domains;

/**
 * How a subgroup member gets its state: by getState/setState, by those plus assumeState, or not
 * at all.
 */
public enum StateTransferType {
	STT_Checkpointable,
	STT_ExtendedCheckpointable,
	STT_StatelessTransfer
}
