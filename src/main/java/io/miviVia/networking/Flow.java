/*
 * Records the route of one flow (origin, destination and next hop) and when it was last used.
 * Equality and hash code depend on flowID alone, so two Flows with the same ID are equal whatever
 * their route.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointID;

import java.util.Date;

public final class Flow {

	public long lastUsed;

	public final FlowID flowID;

	public final EndpointID originID;

	public final EndpointID destinationID;

	public final EndpointID nextHopID;

	public final long pathHash;

	public Flow(FlowID flowID, EndpointID originID, EndpointID destinationID, EndpointID nextHopID) {
		this.flowID = flowID;
		this.originID = originID;
		this.destinationID = destinationID;
		this.nextHopID = nextHopID;
		// A sum of the two hash codes, so swapping origin and destination gives the same value.
		this.pathHash = originID.hashCode() + destinationID.hashCode();
		touch();
	}

	/**
	 * lastUsed starts at the construction time and is reset to the current time on each touch.
	 */
	public void touch() {
		lastUsed = MiviVia.getSystemCurrentTimeMillis();
	}

	@Override
	public int hashCode() {
		return flowID.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Flow other = (Flow) obj;

		return flowID.equals(other.flowID);
	}

	@Override
	public String toString() {
		return "{" + "flowID [" + flowID + "] originID=" + originID +
				", destinationID=" + destinationID +
				", nextHopID=" + nextHopID+
				", lastUsed=" + new Date(lastUsed) + '}';
	}

}
