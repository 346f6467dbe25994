/*
 * Passes a view together with a token to one member through receiveView. setInfoToSend stores both
 * before invokeMember. The result is true only when the member accepts them and the channel is
 * reliable, and an exception gives false.
 */
package sensei.gms;

import sensei.middleware.gms.InternalView;
import sensei.middleware.gms.SenseiGMSMember;
import sensei.middleware.gms.Token;

class SendViewChannelRequester implements ChannelRequester {  
  int thisMember;
  InternalView view;
  Token token;

  public SendViewChannelRequester(int thisMember) {
    this.thisMember = thisMember;
  }

  public void setInfoToSend(InternalView view, Token token) {
    this.view = view;
    this.token = token;
  }
  
  public boolean invokeMember(CommunicationChannel channel) {
    SenseiGMSMember link = channel.getLink();
    boolean result = false;
    
    try {
      result = link.receiveView(thisMember, view, token) && channel.isReliable();
    }
    catch(Exception e) {
    }
    
    return result;
  }
}
