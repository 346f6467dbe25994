/*
 * Hands a token to one member over a channel. setTokenToSend must supply the token first, and
 * invokeMember reports true only when the member accepts it over a reliable channel.
 */
package sensei.gms;

import sensei.middleware.gms.SenseiGMSMember;
import sensei.middleware.gms.Token;

class SendTokenChannelRequester implements ChannelRequester {  
  int thisMember;
  /**
   * Unset until setTokenToSend; it can be replaced between calls.
   */
  Token token;

  public SendTokenChannelRequester(int thisMember) {
    this.thisMember = thisMember;
  }

  public void setTokenToSend(Token token) {
    this.token = token;
  }
  
  public boolean invokeMember(CommunicationChannel channel) {
    SenseiGMSMember link = channel.getLink();
    boolean result = false;
    
    try {
      result = link.receiveToken(thisMember, token) && channel.isReliable();
    }
    catch(Exception e) {
    }
    
    return result;
  }
}
