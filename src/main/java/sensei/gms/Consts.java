package sensei.gms;

/**
 * Constants of the group membership protocol.
 */
class Consts {
    /**
     * With weak consensus, half of the members keep the group.
     */
    static final boolean WEAK_CONSENSUS = false;
    /**
     * Milliseconds that an idle holder keeps the token before passing it.
     */
    static final long TOKEN_PACE = 10;
    /**
     * Milliseconds without seeing the token after which a member takes it for lost.
     */
    static final long TOKEN_TIMEOUT = 2000;
    /**
     * Milliseconds that a channel waits for its member's answer.
     */
    static final long CHANNEL_TIMEOUT = 10000;
}
