/*
 * Keeps a map from property name to value for each group member, keyed by member id, and the own
 * entry exists from construction onward. Before a messenger is set, changes to the own properties
 * are applied at once and flagged. After that, the full resulting set is cast instead and applied
 * only when it comes back through setProperties(int, ...). Reads across the group throw
 * MemberWithoutState until setGroupProperties marks the group's properties known, and
 * resetGroupProperties drops every entry except the own one.
 */
package sensei.domains;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sensei.middleware.domains.MemberProperties;
import sensei.middleware.domains.MemberStateException;
import sensei.middleware.domains.MemberStateExceptionReason;
import sensei.middleware.domains.Property;
import sensei.util.IntWrapper;

public class PropertyManager
{
  /**
   * Maps an IntWrapper member id to that member's HashMap of property names to values.
   */
  Map                     properties;
  DomainsFactory          messenger;
  /**
   * Reusable lookup key whose value is overwritten before each lookup; it is never stored as a key
   * itself.
   */
  IntWrapper              wrapper;
  IntWrapper              thisMember;
  /**
   * Set when the own properties change locally before a messenger exists; setMessenger reads it
   * and getOwnProperties clears it.
   */
  boolean                 ownPropertiesChanged;
  boolean                 groupPropertiesKnown;
  
  
   
  public PropertyManager()
  { properties = new HashMap();
    wrapper = new IntWrapper();
    thisMember = new IntWrapper(0);
    // The own entry starts out empty under id 0 until setMemberId moves it.
    setProperties(thisMember, new Property[0], false);
    messenger = null;
    ownPropertiesChanged = false;
    groupPropertiesKnown = false;
  }
  
  public synchronized void freeResources()
  { if (properties != null)
    { 
      properties.clear();
      properties = null;
      wrapper = null;
      messenger = null;
    }
  }
  
  public synchronized void setMemberId(int id)
  { IntWrapper previous = thisMember;
    thisMember = new IntWrapper(id);
    // Moves the own map to the new key, replacing any entry already stored under that id.
    properties.put(thisMember, properties.remove(previous));
  }
  
  public void setMessenger(DomainsFactory msgr)
  {
    messenger = msgr;
    // Changes made before the messenger existed are cast to the group as soon as it is set.
    if (ownPropertiesChanged)
    {
      castProperties(getProperties());
    }
  }
  
  void castProperties(Property[] props)
  { try
    { messenger.castMessageMemberProperties(props);  
    }
    catch (Exception e)
    { sensei.util.Error.unhandledException("DOMAINS", e);
    }
  }
  
  public synchronized PropertiesAndChange getOwnProperties(boolean force)
  { boolean changed = ownPropertiesChanged;
    // Every call clears the flag, so an unforced call reports each change only once; with neither
    // force nor a change, it returns an empty array and false.
    ownPropertiesChanged = false;
    PropertiesAndChange res; 
    if (force || changed)
      res = new PropertiesAndChange(getProperties(), true);
    else
      res = new PropertiesAndChange(new Property[0], false);
    return res;
  }
  
  public synchronized boolean hasGroupProperties()
  { return groupPropertiesKnown;
  }
  
  void checkGroupPropertiesAreKnown() throws MemberStateException
  { if (!groupPropertiesKnown)
      throw new MemberStateException(MemberStateExceptionReason.MemberWithoutState);
  }
    
  public synchronized MemberProperties[] getGroupProperties()
  { return getAllTheProperties();
  }
  
  public synchronized void setGroupProperties(MemberProperties[] all)
  { groupPropertiesKnown = true;
    int count = all.length;
    // Only missing entries are created, so members already present, this one included, keep their
    // current properties.
    while (count-- > 0)
    { MemberProperties mp = all[count];
      wrapper.i = mp.member;
      setProperties(wrapper, mp.props, false);
    }
  }
  
  public synchronized boolean setGroupProperties()
  { boolean ret = !hasGroupProperties();
    if (ret)
      groupPropertiesKnown = true;
    return ret;
  }
  
  public synchronized void resetGroupProperties()
  { groupPropertiesKnown  = false;
    Object mine = properties.get(thisMember);
    properties.clear();
    properties.put(thisMember, mine);
  }
  
  public synchronized MemberProperties[] getAllProperties() throws MemberStateException
  { checkGroupPropertiesAreKnown();
    return getAllTheProperties();
  }
  
  public synchronized MemberProperties[] getPropertyForAllMembers(String name) throws MemberStateException
  { checkGroupPropertiesAreKnown();
    int count = properties.size();
    MemberProperties[] mp = new MemberProperties[count];
    // Fills the array from its end backwards, and a member without the named property gets a null
    // value.
    for (Iterator i = properties.entrySet().iterator(); i.hasNext(); --count)
    { Map.Entry entry = (Map.Entry)i.next();
      IntWrapper member = (IntWrapper)entry.getKey();
      Property[] props = new Property[1];
      props[0] = new Property(name, getProperty(member, name));
      mp[count-1] = new MemberProperties(member.i, props);
    }
    return mp;
  }
  
  public synchronized Property[] getMemberProperties(int member) throws MemberStateException
  { checkGroupPropertiesAreKnown();
    wrapper.i = member;
    return getProperties(wrapper);
  }
  
  public synchronized String getMemberProperty(int member, String name) throws MemberStateException
  { checkGroupPropertiesAreKnown();
    wrapper.i = member;
    return getProperty(wrapper, name);
  }
  
  public synchronized Property[] getProperties()
  { return getProperties(thisMember);
  }
  
  public synchronized String getProperty(String name)
  { return getProperty(thisMember, name);
  }
  
  public synchronized void setProperties(Property[] props)
  { 
    // Without a messenger the own map is replaced at once; otherwise the change is only cast and
    // takes effect on delivery.
    if (messenger == null)
    {
      ownPropertiesChanged = true;
      setProperties(thisMember, props, true);
    }
    else
    { 
      castProperties(props);
    }
  }
  
  public synchronized void addProperties(Property[] props)
  { if (messenger == null)
    {
      ownPropertiesChanged = true;
      addProperties((Map)properties.get(thisMember), props);
    }
    else
    { 
      // Works on a copy so the own map stays unchanged until the cast comes back, and the whole
      // resulting set is cast because delivery replaces the own map.
      HashMap mine = new HashMap((Map)properties.get(thisMember));
      addProperties(mine, props);
      castProperties(getProperties(mine));
    }
  }
  
  public synchronized void removeProperties(Property[] props)
  { if (messenger == null)
    {
      ownPropertiesChanged = true;
      removeProperties((Map)properties.get(thisMember), props);
    }
    else
    {
      HashMap mine = new HashMap((Map)properties.get(thisMember));
      removeProperties(mine, props);
      castProperties(getProperties(mine));
    }
  }
    
  /**
   * Applies delivered properties. For this member, with a messenger the own map is replaced;
   * without one nothing changes, but true is returned. For other members, addBefore true only
   * creates a missing entry and false only replaces an existing one, so an unknown member 5 with
   * addBefore false returns false and stores nothing.
   */
  public synchronized boolean setProperties(int member, Property[] props, boolean addBefore)
  { boolean ret = false;
    
    if (member == thisMember.i)
    {
      if (messenger == null)
      {
        ret = true;
      }
      else
      {
        ret = setProperties(thisMember, props, true);
      }
    }
    else
    { 
      wrapper.i = member;
      ret = setProperties(wrapper, props, !addBefore);
    }
    return ret;
  }
  
  private MemberProperties[] getAllTheProperties()
  { 
    int count = properties.size();
    MemberProperties[] mp = new MemberProperties[count];
    for (Iterator i = properties.entrySet().iterator(); i.hasNext(); --count)
    { Map.Entry entry = (Map.Entry)i.next();
      IntWrapper member = (IntWrapper)entry.getKey();
      Map value = (Map)entry.getValue();
      mp[count-1] = new MemberProperties(member.i, getProperties(value));
    }
    return mp;
  }
  
  private Property[] getProperties(IntWrapper member)
  { return getProperties((Map)properties.get(member));
  }
  
  private Property[] getProperties(Map props)
  { 
    Property[] ret;
    if (props != null)
    {
      int propCount = props.size();
      ret = new Property[propCount];
      // Array order is the map's iteration order, reversed.
      for (Iterator i = props.entrySet().iterator(); i.hasNext(); --propCount)
      { Map.Entry prop = (Map.Entry)i.next();
        ret[propCount-1] = new Property((String)prop.getKey(), (String)prop.getValue());
      }
    }
    else
    { ret = new Property[0];
    }
    return ret;
  }

  private String getProperty(IntWrapper member, String name)
  { 
    String ret = null;
    // Null when the member or the name is unknown.
    HashMap props = (HashMap)properties.get(member);
    if (props != null)
      ret = (String)props.get(name);
    return ret;
  }

  /**
   * With remove false, creates an entry only for an unknown member; with remove true, clears and
   * refills only an existing one. Returns whether props were written.
   */
  private boolean setProperties(IntWrapper member, Property[] props, boolean remove)
  { 
    boolean ret = false;
    Map memberProps = (Map)properties.get(member);
    if (memberProps == null)
    { 
      if (!remove)
      {
        ret = true;        
        memberProps = new HashMap();
        // A fresh key is stored because member may be the shared wrapper.
        properties.put(new IntWrapper(member.i), memberProps);
      }
    }
    else if (remove)
    {
      ret = remove;
      memberProps.clear();
    }
    if (ret)
    { addProperties(memberProps, props);
    }
    return ret;
  }

  /**
   * Applied from last to first, so of two equal names the earlier one wins: [a=1, a=2] leaves a=1.
   */
  private void addProperties(Map props, Property[] newOnes)
  { int count = newOnes.length;
    while (count-- > 0)
    { Property prop = newOnes[count];
      props.put(prop.nam, prop.val);
    }
  }

  private void removeProperties(Map props, Property[] newOnes)
  { int count = newOnes.length;
    while (count-- > 0)
    { Property prop = newOnes[count];
      // Removes by name only; the given values are ignored.
      props.remove(prop.nam);
    }
  }

  private void checkValidObject()
  { 
  }
}
