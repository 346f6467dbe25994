package sensei.gms;

import sensei.middleware.gms.MessageId;
import sensei.middleware.gms.SenseiGMSMemberOperations;

class ConfirmMessagesChannelRequester implements ChannelRequester {  
  int thisMember;
  MessageId messageId;

  public ConfirmMessagesChannelRequester(int thisMember) {
    this.thisMember = thisMember;
    this.messageId = null;
  }
  /**
   * This must be called before invokeMember, since messageId starts as null.
   */
  public void setMessageIdToConfirm(MessageId messageId) {
    this.messageId = messageId;
  }

  /**
   * Returns true only if the member confirms and the channel is reliable. An exception gives
   * false.
   */
  public boolean invokeMember(CommunicationChannel channel) {
    SenseiGMSMemberOperations link = channel.getLink();
    boolean result = false;
    
    try {
      result = link.confirmMessages(thisMember, messageId) && channel.isReliable();
    }
    catch(Exception e) {
    }
    
    return result;
  }
}
