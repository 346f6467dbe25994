/*
 * Runs a group-wide lock. Lock and unlock requests are cast to the group through MonitorFactory,
 * and each one takes effect only when processCastMessage sees it delivered back. A delivered lock
 * appends its sender to the locks queue, a delivered unlock removes the head, and whoever is at
 * the head holds the lock. A member that has just joined buffers delivered requests until setState
 * loads the queue from a MonitorState and replays them, or until assumeState starts with an empty
 * queue. Callers of lock wait on this object's monitor and are woken by notifyAll whenever the
 * queue changes.
 */
package sensei.domains;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import sensei.middleware.domains.DomainGroupHandler;
import sensei.middleware.domains.MemberStateException;
import sensei.middleware.domains.MemberStateExceptionReason;
import sensei.middleware.domains.MonitorException;
import sensei.middleware.domains.MonitorMessage;
import sensei.middleware.domains.MonitorState;
import sensei.middleware.domains.State;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;

public class MonitorImpl
{  
  /**
   * Lock and unlock casts delivered before the state is known, kept in delivery order so setState
   * can replay them.
   */
  protected List                  unprocessedMessages; 
  /**
   * Member ids in request order, with the head holding the lock; a holder that locks again is put
   * at the head once more, so nested locks need as many unlocks.
   */
  protected List                  locks;
  protected MonitorFactory        factory;
  protected Integer               groupMemberId;
  protected boolean               withState;
  /**
   * Copy of the queue taken at the last view installed with state; getState returns this copy, not
   * the live queue.
   */
  protected int[]                 membersLockingAtViewChange;
  /**
   * This member's lock casts not yet delivered back; lock raises it before casting and
   * processCastMessage lowers it.
   */
  protected int                   ownLocksPending;
  /**
   * Lets lock report MemberExcluded rather than MemberWithoutState once this member has been
   * excluded.
   */
  protected boolean               excluded;

  public MonitorImpl(int subgroupIndex, DomainGroupHandler subgroup)
  { init(subgroupIndex, subgroup);
    withState = false;
  }

  public void setSubgroupId(int subgroupId)
  { factory.setSubgroup(subgroupId);
  }

  void init(int subgroupIndex, DomainGroupHandler subgroup)
  { locks = new ArrayList();
    unprocessedMessages = new LinkedList();
    factory = new MonitorFactory(subgroupIndex, subgroup);
    membersLockingAtViewChange = new int[0];
  }

  public State getState()
  { return factory.createState(membersLockingAtViewChange);
  }
  public void setState(State state)
  { if (!withState)
    { int[] l = ((MonitorState)state).locks;
      int count = l.length;
      locks.clear();
      for (int i = 0; i < count; ++i)
        locks.add(new Integer(l[i]));
        
      // Buffered requests are replayed over the state in order: with state [4], a buffered lock
      // from 2 and then an unlock from 4 give [2].
      for (UnprocessedMessage um : (List<UnprocessedMessage>)unprocessedMessages)
      { if (um.lock)
          addLock(um.sender);
        else
          removeLock(um.sender);
      }
        
      unprocessedMessages.clear();
      withState = true;
    }
  }
  public void assumeState()
  { if (!withState)
    { 
      // With no transferred state, the member starts with no holders and drops what it buffered.
      locks.clear();
      unprocessedMessages.clear();
      withState = true;
    }
  }
  public void freeResources()
  { if (locks != null)
    {
      locks.clear();
      // Waiters are woken under the monitor before the queue is nulled; from then on hasTheLock
      // reports false for every member.
      synchronized(this)
      { 
        notifyAll();
        locks = null;
      }
      unprocessedMessages.clear();
      unprocessedMessages = null;
      
      factory.freeResources();
      factory = null;
      groupMemberId = null;
      membersLockingAtViewChange = null;
    }
  }

  /**
   * Without state it casts nothing: MemberWithoutState before this member has its state, and
   * MemberExcluded once it has been excluded. Else it casts the request, then blocks until that
   * cast has been delivered back and this member is at the head; a cast the group refuses takes
   * back its count. Once freeResources has nulled the factory, the NullPointerException is
   * reported as an exclusion.
   */
  public void lock() throws MemberStateException
  { try
    { synchronized(this)
      { if (!withState)
          throw new MemberStateException(excluded ? MemberStateExceptionReason.MemberExcluded
                                                  : MemberStateExceptionReason.MemberWithoutState);
        // Counted before the cast, so the decrement made when the cast is delivered back can never
        // come first.
        ++ownLocksPending;
      }
      try
      { factory.castLock();
      }
      catch(Exception e)
      { synchronized(this)
        { --ownLocksPending;
        }
        // Passed to the outer handlers, which rethrow a MemberStateException, turn a
        // NullPointerException into MemberExcluded and report anything else.
        throw e;
      }
      waitToGetLock();
      // waitToGetLock also returns when excludedFromGroup has cleared withState, and in that case
      // the lock was not gained.
      if (!withState)
        throw new MemberStateException(MemberStateExceptionReason.MemberExcluded);
    }
    catch(MemberStateException mse)
    { throw mse;
    }
    catch(NullPointerException npe)
    { throw new MemberStateException(MemberStateExceptionReason.MemberExcluded);
    }
    catch(Exception e)
    { sensei.util.Error.unhandledException("DOMAINS", e);
    }
  }

  /**
   * Only the current head may unlock, and anyone else gets MonitorException; the cast only asks,
   * and the entry leaves the queue when removeLock handles its delivery.
   */
  public void unlock() throws MonitorException, MemberStateException
  { if (haveITheLock())
    {
      try
      { factory.castUnlock(); 
      }
      catch(MemberStateException mse)
      { throw mse;
      }
      catch(NullPointerException npe)
      { throw new MemberStateException(MemberStateExceptionReason.MemberExcluded);
      }
      catch(Exception e)
      { sensei.util.Error.unhandledException("DOMAINS", e);
      }
      return;
    } 
      
    throw new MonitorException();
  }

  /**
   * A sender already at the head is put in front again, which makes the lock reentrant: [3,5] plus
   * a lock from 3 gives [3,3,5], while any other sender goes to the tail.
   */
  synchronized void addLock(Integer lock)
  { if (hasTheLock(lock))
    {
      locks.add(0, lock);
    }
    else
    {
      locks.add(lock);
    } 
    notifyAll();  
  }

  /**
   * Only the head's unlock changes the queue, and an unlock from any other member is ignored;
   * [3,3,5] minus 3 gives [3,5].
   */
  synchronized void removeLock(Integer lock)
  { if (hasTheLock(lock))
    {
      locks.remove(0);
      notifyAll();
    } 
  }

  /**
   * Called with state only. Waits until this member's own lock casts have come back, so that an
   * entry its undelivered unlock will remove does not count, and it is at the head. Ends without
   * the lock when excludedFromGroup clears withState and notifies. Interrupts are swallowed and
   * the wait resumes.
   */
  synchronized void waitToGetLock()
  { while (withState && (ownLocksPending > 0 || !haveITheLock()))
    { try
      { wait();
      }
      catch(InterruptedException ie)
      { 
      }
    }
  }

  /**
   * False until memberAccepted sets the id, because no queue entry equals a null id.
   */
  boolean haveITheLock()
  { return hasTheLock(groupMemberId);
  }

  synchronized boolean hasTheLock(Integer lockId)
  { return ((locks!=null)&&(!locks.isEmpty())&&(locks.get(0).equals(lockId)));
  }

  
  public void memberAccepted(int memberId)
  { groupMemberId = new Integer(memberId);
    locks.clear();
  }
  
  
  public void excludedFromGroup()
  { excluded = true;
    // Clearing withState makes lock refuse new requests and, once waiters are notified, ends their
    // wait loop.
    withState = false;
    locks.clear();
    synchronized(this)
    { notifyAll();
    }
  }
  
  public void installView(View newview)
  { if (withState)
    { removeInvalidLocks  (newview);
      // Expelled members are removed before the snapshot, so the stored state never names them.
      storeCurrentState ();
    }
    else
      unprocessedMessages.clear();
  }

  void storeCurrentState()
  { int i = 0;
    membersLockingAtViewChange = new int[locks.size()];
    
    for (Iterator it = locks.iterator(); it.hasNext();)
    { membersLockingAtViewChange[i++] = ((Integer)it.next()).intValue();
    }
  }
  
  void removeInvalidLocks(View newview)
  { 
    // Every entry of an expelled member is removed, duplicates included: [7,3,7] with 7 expelled
    // becomes [3]. Waiters are notified only if something changed, because the new head may be
    // theirs.
    int[] expelled = newview.expulsedMembers;
    int count = expelled.length;
    if (count > 0)
    {
      if (locks.size() > 0)
      { 
        boolean change = false;
        synchronized (this)
        { 
          for (Iterator it = locks.iterator(); it.hasNext();)
          { int m = ((Integer)it.next()).intValue();
            for (int i = 0; i < count; ++i)
            { if (m == expelled[i])
              { change = true;
                it.remove();
                break;
              }
            }
          }
          
          if (change)
            notifyAll();
        }
      }
    }
  }
  
  
  public void processCastMessage(int sender, Message m)
  {
    try
    { 
      // Messages of any other type are ignored.
      if (m instanceof MonitorMessage)
      {
        Integer snd = new Integer(sender);
        boolean l = ((MonitorMessage)m).lock;
        // Own lock casts lower the pending count whether or not the state is known yet, matching
        // the increment made in lock.
        synchronized(this)
        { if (l && snd.equals(groupMemberId))
            --ownLocksPending;
        }
        if (withState)
        {
          if (l)
          { addLock(snd);
          }
          else 
          {
            removeLock(snd);
          }
        }
        else
        { unprocessedMessages.add(new UnprocessedMessage(snd, l));
        }

        
      }
    }
    catch(Exception e)
    { sensei.util.Error.unhandledException("DOMAINS", e);
    }
  }

  /**
   * A buffered request, holding its sender and whether it was a lock (true) or an unlock (false).
   */
  class UnprocessedMessage
  { public Integer sender;
    public boolean lock;
    
    public UnprocessedMessage(Integer snd, boolean l)
    { sender = snd;
      lock = l;
    }
  }
}
