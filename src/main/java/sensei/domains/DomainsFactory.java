/*
 * Builds the domain protocol messages by filling the public fields inherited from the middleware
 * message types, then hands them to the GroupHandler. Messages P, C and S go point-to-point to one
 * member through sendMessage, and the others are cast to the whole group through castMessage. One
 * MessagePImpl is created in the constructor with the registration flags and refilled on every
 * sendMessageP call, while every other message is a new instance per call. After freeResources
 * both references are null, so any later send or cast throws NullPointerException.
 */
package sensei.domains;

import sensei.middleware.domains.BehaviourOnViewChanges;
import sensei.middleware.domains.DynamicSubgroupInfo;
import sensei.middleware.domains.EndOfTransactionMessage;
import sensei.middleware.domains.MemberProperties;
import sensei.middleware.domains.MessageC;
import sensei.middleware.domains.MessageCreateSubgroup;
import sensei.middleware.domains.MessageE;
import sensei.middleware.domains.MessageMemberProperties;
import sensei.middleware.domains.MessageP;
import sensei.middleware.domains.MessageRemoveSubgroup;
import sensei.middleware.domains.MessageS;
import sensei.middleware.domains.Property;
import sensei.middleware.domains.ReplicaInformation;
import sensei.middleware.domains.SubgroupCoordination;
import sensei.middleware.domains.SubgroupProperties;
import sensei.middleware.domains.SubgroupState;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.Message;

/**
 * Builds the domain messages and sends or casts them through the group
 * handler.
 */

class DomainsFactory {
	/**
	 * Target of every send and cast; its boolean result is returned unchanged to the caller.
	 */
	GroupHandler group;
	/**
	 * Reused for every P message, so its behaviour and registration flags are fixed at
	 * construction and only the view data changes.
	 */
	MessagePImpl messageP;

	/**
	 * Constructor
	 */
	public DomainsFactory(GroupHandler g, BehaviourOnViewChanges behaviour,
			boolean coordinatorRegistered, boolean viewChangesRegistered,
			boolean dynamicRegistered) {
		group = g;
		messageP = new MessagePImpl(behaviour, coordinatorRegistered,
				viewChangesRegistered, dynamicRegistered);
	}

	public void freeResources() {
		group = null;
		messageP = null;
	}

	/**
	 * Sends a messageP to groupHandler object
	 */
	public boolean sendMessageP(int member, int viewId,
			int nextDynamicSubgroupId, ReplicaInformation[] replicasInfo,
			MemberProperties[] membersProperties,
			SubgroupProperties[] subgroupsProperties) throws Exception {
		// Overwrites the view id, next dynamic subgroup id, replica, member and subgroup data left
		// by the previous call before the same object is sent again.
		messageP.setInfo(viewId, nextDynamicSubgroupId, replicasInfo,
				membersProperties, subgroupsProperties);
		// Exceptions from the group handler are not caught here and propagate to the caller.
		return group.sendMessage(member, messageP);
	}

	/**
	 * Sends a messageC to groupHandler object
	 */
	public boolean sendMessageC(int member, int viewId,
			SubgroupCoordination[] coordinatorsInfo,
			boolean containProperties, Property[] properties) throws Exception {
		return group.sendMessage(member, new MessageCImpl(viewId,
				coordinatorsInfo, containProperties, properties));
	}

	/**
	 * Casts a messageE to groupHandler object
	 */
	public boolean castMessageE(int viewId, int id, Property[] properties)
			throws Exception {
		// Cast to the whole group, with the id parameter stored as the message's member field.
		return group.castMessage(new MessageEImpl(viewId, id, properties));
	}

	/**
	 * Sends a messageS to groupHandler object
	 */
	public boolean sendMessageS(int id, int newViewId, SubgroupState[] state)
			throws Exception {
		// The id here is the destination member, not a subgroup.
		return group.sendMessage(id, new MessageSImpl(newViewId, state));
	}

	/**
	 * Casts a message of type MessageMemberProperties to groupHandler object
	 */
	public boolean castMessageMemberProperties(Property[] properties)
			throws Exception {
		return group.castMessage(new MessageMemberPropertiesImpl(properties));
	}

	/**
	 * Casts a message of type MessageCreateSubgroup to groupHandler object
	 */
	public boolean castMessageCreateSubgroup(DynamicSubgroupInfo info,
			int creatorId, boolean waitReception) throws Exception {
		// DynamicSubgroupsHandler passes a negative creator id with waitReception true when a
		// local caller blocks for the new id, and 0 with false when it only casts.
		return group.castMessage(new MessageCreateSubgroupImpl(info, creatorId,
				waitReception));
	}

	/**
	 * Casts a message of type MessageRemoveSubgroup to groupHandler object
	 */
	public boolean castMessageRemoveSubgroup(int id, DynamicSubgroupInfo info)
			throws Exception {
		return group.castMessage(new MessageRemoveSubgroupImpl(id, info));
	}

	/**
	 * Casts a message of type EndOfTransactionMessage to groupHandler object
	 */
	public boolean castEndOfTransaction(Message[] messages) throws Exception {
		// The messages become the transaction's actions and travel inside one cast.
		return group.castMessage(new EndOfTransactionMessageImpl(messages));
	}

	/**
	 * Inner class MessagePImpl
	 */
	static class MessagePImpl extends MessageP {
		/**
		 * nextDynamicSubgroupId is left at its default until setInfo fills it, together with the
		 * view id and data arrays nulled below.
		 */
		public MessagePImpl(BehaviourOnViewChanges behaviour,
				boolean coordinatorRegistered, boolean viewChangesRegistered,
				boolean dynamicRegistered) {
			this.behaviour = behaviour;
			this.coordinatorElectorRegistered = coordinatorRegistered;
			this.dynamicSubgroupsAllowed = dynamicRegistered;
			props = null;
			subgroupsInformation = null;
			replicasInfo = null;
			viewId = 0;
			// Every message built here but the end of a transaction sets unqueuedOnST to true.
			// EventsQueue.newMessage delivers a DomainMessage carrying this flag directly instead of
			// holding it in Q1.
			unqueuedOnST = true;
			// The P, C, E, S, member-properties and remove messages all use waitReception false
			// and subgroup 0.
			waitReception = false;
			subgroup = 0;
		}

		/**
		 * Called once before each send so the shared instance carries the current view.
		 */
		public void setInfo(int newViewId, int nextDynamicSubgroupId,
				ReplicaInformation[] replicasInfo,
				MemberProperties[] membersProperties,
				SubgroupProperties[] subgroupsInformation) {
			viewId = newViewId;
			this.nextDynamicSubgroupId = nextDynamicSubgroupId;
			this.replicasInfo = replicasInfo;
			props = membersProperties;
			this.subgroupsInformation = subgroupsInformation;
		}
	}

	/**
	 * Inner class MessageCImpl
	 */
	static class MessageCImpl extends MessageC {
		public MessageCImpl(int viewId, SubgroupCoordination[] coordinatorsInfo,
				boolean containProperties, Property[] properties) {
			this.viewId = viewId;
			coordinations = coordinatorsInfo;
			this.containOwnProperties = containProperties;
			props = properties;
			unqueuedOnST = true;
			waitReception = false;
			subgroup = 0;
		}
	}

	/**
	 * Inner class MessageEImpl.
	 */
	static class MessageEImpl extends MessageE {
		public MessageEImpl(int viewId, int member, Property[] props) {
			this.viewId = viewId;
			this.member = member;
			this.props = props;
			unqueuedOnST = true;
			waitReception = false;
			subgroup = 0;
		}
	}

	/**
	 * Inner class MessageSImpl
	 */
	static class MessageSImpl extends MessageS {
		public MessageSImpl(int newViewId, SubgroupState[] state) {
			this.viewId = newViewId;
			this.states = state;
			unqueuedOnST = true;
			waitReception = false;
			subgroup = 0;
		}
	}

	/**
	 * Inner class MessageMemberPropertiesImpl
	 */
	static class MessageMemberPropertiesImpl extends MessageMemberProperties {
		public MessageMemberPropertiesImpl(Property[] properties) {
			props = properties;
			unqueuedOnST = true;
			waitReception = false;
			subgroup = 0;
		}
	}

	/**
	 * Inner class MessageCreateSubgroupImpl
	 */
	static class MessageCreateSubgroupImpl extends MessageCreateSubgroup {
		public MessageCreateSubgroupImpl(DynamicSubgroupInfo info,
				int creatorId, boolean waitReception) {
			this.info = info;
			this.creatorId = creatorId;
			unqueuedOnST = true;
			// Only this message type lets the caller choose waitReception;
			// processMessageCreateSubgroup reads it to tell whether the sending member is blocked
			// waiting for the id.
			this.waitReception = waitReception;
			subgroup = 0;
		}
	}

	/**
	 * Inner class MessageRemoveSubgroupImpl
	 */
	static class MessageRemoveSubgroupImpl extends MessageRemoveSubgroup {
		public MessageRemoveSubgroupImpl(int id, DynamicSubgroupInfo info) {
			this.info = info;
			subgroupToRemove = id;
			unqueuedOnST = true;
			waitReception = false;
			subgroup = 0;
		}
	}

	/**
	 * Inner class EndOfTransactionMessageImpl
	 */
	static class EndOfTransactionMessageImpl extends EndOfTransactionMessage {
		public EndOfTransactionMessageImpl(Message[] actions) {
			this.actions = actions;
			// Unlike every other message built here, this one can be held in Q1 by
			// EventsQueue.newMessage when it arrives as a plain cast.
			unqueuedOnST = false;
			waitReception = false;
			unTransactionable = false;
			subgroup = 0;
		}
	}
}
