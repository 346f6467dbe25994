/*
 * Passes a prepared batch of messages and its id to one member through receiveMessages.
 * setMessagesToSend must run before invokeMember, because the constructor leaves both fields null.
 */
package sensei.gms;

import sensei.middleware.gms.Message;
import sensei.middleware.gms.MessageId;
import sensei.middleware.gms.SenseiGMSMember;

class CastMessagesChannelRequester implements ChannelRequester {
  
  int thisMember;
  Message[] messages;
  MessageId messageId;  
  
  public CastMessagesChannelRequester(int thisMember) {
    this.thisMember = thisMember;
    this.messages = null;
    this.messageId = null;
  }

  public void setMessagesToSend(Message[] messages, MessageId messageId) {
    this.messages = messages;
    this.messageId = messageId;
  }
  
  public boolean invokeMember(CommunicationChannel channel) {
    SenseiGMSMember link = channel.getLink();
    boolean result = false;
    
    try {
      // True only if the member accepts the batch and the channel is reliable; a thrown exception
      // leaves false.
      result = link.receiveMessages(thisMember, messages, messageId) && channel.isReliable();
    }
    catch(Exception e) {
    }
    
    return result;
  }
}
