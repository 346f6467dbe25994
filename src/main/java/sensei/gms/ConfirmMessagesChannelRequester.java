/*
 * Asks the member behind a channel to confirm a message on behalf of this member, as a
 * ChannelRequester. setMessageIdToConfirm must be called first, because invokeMember sends
 * whatever messageId holds, and that is null until set.
 */
package sensei.gms;

import sensei.middleware.gms.MessageId;
import sensei.middleware.gms.SenseiGMSMember;

class ConfirmMessagesChannelRequester implements ChannelRequester {
    /***************************************************************************
	 * Fields
	 **************************************************************************/
    int thisMember;
    MessageId messageId;

    /***************************************************************************
	 * Constructors
	 **************************************************************************/
    public ConfirmMessagesChannelRequester(int thisMember) {
	this.thisMember = thisMember;
	messageId = null;
    }

    /***************************************************************************
	 * Public instance methods
	 **************************************************************************/
    public void setMessageIdToConfirm(MessageId messageId) {
	this.messageId = messageId;
    }

    /***************************************************************************
	 * Interface Channel Requester
	 **************************************************************************/
    public boolean invokeMember(CommunicationChannel channel) {
	boolean confirmationResult = false;
	SenseiGMSMember member = channel.getLink();
	try {
	    // Succeeds only if the remote member confirms and the channel reports itself reliable; any
	    // exception from the remote call counts as failure.
	    confirmationResult = member.confirmMessages(thisMember,
								messageId) &&
				 channel.isReliable();
	} catch (Exception e) {
	    confirmationResult = false;
	}
	return confirmationResult;
    }

}
