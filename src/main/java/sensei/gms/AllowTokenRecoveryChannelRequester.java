/*
 * Asks one member, over a channel, whether token recovery may go ahead for a view, and folds each
 * reply into a running verdict and a shared message id. The caller's MessageId is changed in
 * place: the first valid reply sets its baseline, and later replies can only move it forward.
 * After the calls, getAnswer gives the combined verdict and says whether a reply showed a
 * different last message.
 */
package sensei.gms;

import sensei.middleware.gms.AllowTokenRecoveryAnswer;
import sensei.middleware.gms.InternalViewId;
import sensei.middleware.gms.MessageId;
import sensei.middleware.gms.SenseiGMSMember;

class AllowTokenRecoveryChannelRequester implements ChannelRequester {  
  int thisMember;
  InternalViewId viewId;
  boolean answer, processLastMessage, expectingFirstMessage;
  MessageId messageId;  

  public AllowTokenRecoveryChannelRequester(int thisMember, 
                                           InternalViewId viewId,
                                           MessageId messageId) {
    this.thisMember = thisMember;
    this.viewId = viewId;
    this.messageId = messageId;
    
    expectingFirstMessage = true;
    answer = true;
    processLastMessage = false;
  }
  
  public boolean invokeMember(CommunicationChannel channel) {
    SenseiGMSMember link = channel.getLink();
    boolean result = false;
    
    try {
      AllowTokenRecoveryAnswer answer = link.allowTokenRecovery(thisMember, viewId);
      
      // A reply counts only if the member reports valid communication and the channel is reliable.
      // Otherwise the verdict and message id stay as they were, and false is returned.
      result = answer.validCommunication && channel.isReliable();
      
      if (result) {
        // One refusal turns the verdict false for good, and every later reply is then ignored.
        this.answer = this.answer && answer.recoveryAllowed;
        if (this.answer && !this.processLastMessage) {
          boolean update = false;
          if (expectingFirstMessage) {
            update = true;
            expectingFirstMessage = false;
          }
          else {
            // A later reply that differs from the baseline sets processLastMessage, unless its
            // view is 0. After that, the check above stops any further updates.
            this.processLastMessage = (answer.lastMessage.view != messageId.view ||
                                        answer.lastMessage.id != messageId.id) && 
                                       answer.lastMessage.view != 0;
                                      
            // Only a later id moves the baseline. With a baseline of view 3 id 5, a reply of 3/7
            // updates it to 3/7. A reply of 2/9 sets processLastMessage but leaves 3/5.
            if (this.processLastMessage)
              if (answer.lastMessage.view > messageId.view || 
                ((answer.lastMessage.view == messageId.view) && (answer.lastMessage.id > messageId.id)))
                update = true;
          }
          if (update) {
            messageId.view = answer.lastMessage.view;
            messageId.id = answer.lastMessage.id;
          }
        }
      }
      
    }
    catch(Exception e) {
      // A remote failure counts the same as an invalid reply.
      result = false;
    }
    
    return result;
  }
  public boolean getAnswer(OutBoolean outValue) {
    // outValue is written only while the verdict is true; otherwise it keeps its earlier value.
    if (answer)
      outValue.value = processLastMessage;
    return answer;
  }
}
