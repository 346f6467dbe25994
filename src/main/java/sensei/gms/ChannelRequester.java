package sensei.gms;

/**
 * One remote operation that a CommunicationChannel carries to its member.
 */
interface ChannelRequester {
    boolean invokeMember(CommunicationChannel channel);
}
