/*
 * Keeps one channel's command queues and sequence counters: four lists split by direction and
 * reliability, and four int counters starting at 0. The getters return the live lists, so callers
 * fill and drain them directly and raise the public sort flags when they append out of order.
 * sortIfNeeded restores ascending sequence order through NCommand.compareTo and can trim old
 * unreliable commands. The contains lookups stop early only while a list is known to be sorted.
 */
package de.telbelix.client.photon;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A channel in Photon.
 *
 */
class EnetChannel {
	private byte m_channelNumber;

	private int m_commandBufferSize;

	private List<NCommand> m_incomingReliableCommandsList;
	
	private List<NCommand> m_incomingUnreliableCommandsList;

	private List<NCommand> m_outgoingReliableCommandsList;
	
	private List<NCommand> m_outgoingUnreliableCommandsList;
	
	private int m_incomingReliableSequenceNumber;
	
	private int m_incomingUnreliableSequenceNumber;
	
	private int m_outgoingReliableSequenceNumber;
	
	private int m_outgoingUnreliableSequenceNumber;

	/**
	 * Raised by callers when the incoming unreliable list may be out of order and cleared only by
	 * sortIfNeeded; while it is set, containsUnreliableSequenceNumber scans the whole list.
	 */
	public boolean m_incomingUnreliableCommandsListNeedSort;
	/**
	 * Same role for the incoming reliable list and containsReliableSequenceNumber.
	 */
	public boolean m_incomingReliableCommandsListNeedsSort;
	public EnetChannel(byte channelNumber, int commandBufferSize) {
		m_commandBufferSize = commandBufferSize;
		m_channelNumber = channelNumber;
		
		m_incomingReliableCommandsList = new LinkedList<NCommand>();
		m_incomingUnreliableCommandsList = new LinkedList<NCommand>();
		m_outgoingReliableCommandsList = new LinkedList<NCommand>();
		m_outgoingUnreliableCommandsList = new LinkedList<NCommand>();
	}

	/**
	 * Each flag is cleared even when its list is too short to sort. After sorting the unreliable
	 * list, the lowest sequence numbers are removed until numberOfUnreliableCommandsToKeep remain,
	 * and zero or less keeps everything. Example: 7 commands with keep 5 gives commandsToCut 2, so
	 * the two smallest go.
	 */
	public void sortIfNeeded(int numberOfUnreliableCommandsToKeep) {
		if (m_incomingReliableCommandsListNeedsSort) {
			m_incomingReliableCommandsListNeedsSort = false;
			if (m_incomingReliableCommandsList.size()>1) Collections.sort(m_incomingReliableCommandsList);
		}
			
		if (m_incomingUnreliableCommandsListNeedSort) {	
			m_incomingUnreliableCommandsListNeedSort = false;
			if (m_incomingUnreliableCommandsList.size()>1) {
				Collections.sort(m_incomingUnreliableCommandsList);
				if (numberOfUnreliableCommandsToKeep > 0) {
					// Negative when the list holds fewer commands than the limit, so the loop
					// below removes nothing.
					int commandsToCut = m_incomingUnreliableCommandsList.size()-numberOfUnreliableCommandsToKeep;
					
					while (commandsToCut-- > 0) {
						m_incomingUnreliableCommandsList.remove(0);
					}
				}
			}
		}
	}
	
	public boolean containsUnreliableSequenceNumber( final int unreliableSequenceNumber )
	{		
		// The list is sorted ascending here, so the first larger number proves absence: searching
		// for 4 in 3,5,8 stops at 5.
		if( !m_incomingUnreliableCommandsListNeedSort ) {
			for (NCommand command : m_incomingUnreliableCommandsList)
			{
				if (command.m_unreliableSequenceNumber == unreliableSequenceNumber) return true;
				if (command.m_unreliableSequenceNumber > unreliableSequenceNumber) return false;
			}
		}
		else {
			for (NCommand command : m_incomingUnreliableCommandsList) {
				if (command.m_unreliableSequenceNumber == unreliableSequenceNumber) return true;
			}
		}
		return false;
	}
	/**
	 * Linear scan that returns the first match without removing it, or null; it works on sorted
	 * and unsorted lists alike.
	 */
	public NCommand fetchUnreliableSequenceNumber( final int unreliableSequenceNumber )
	{
		for (NCommand command : m_incomingUnreliableCommandsList)
		{
			if (command.m_unreliableSequenceNumber == unreliableSequenceNumber)
				return command;
		}
		return null;
	}
		
	public boolean containsReliableSequenceNumber( final int reliableSequenceNumber  )
	{		
		if (!m_incomingReliableCommandsListNeedsSort) {				
			for (NCommand command : m_incomingReliableCommandsList) {
				if (command.m_reliableSequenceNumber == reliableSequenceNumber) return true;
				if (command.m_reliableSequenceNumber > reliableSequenceNumber) return false;
			}
		}
		else {
			for (NCommand command : m_incomingReliableCommandsList) {
				if (command.m_reliableSequenceNumber == reliableSequenceNumber) return true;
			}
		}		
		return false;
	}

	/**
	 * Same as fetchUnreliableSequenceNumber, but on the incoming reliable list.
	 */
	public NCommand fetchReliableSequenceNumber( final int reliableSequenceNumber )
	{
		for (NCommand command : m_incomingReliableCommandsList) {
			if (command.m_reliableSequenceNumber == reliableSequenceNumber) {
				return command;
			}
		}
		return null;
	}

	/**
	 * Empties all four lists but leaves the sequence counters and sort flags unchanged.
	 */
	public void clearAll() {
		m_incomingReliableCommandsList.clear();
		m_incomingUnreliableCommandsList.clear();
		m_outgoingReliableCommandsList.clear();
		m_outgoingUnreliableCommandsList.clear();
	}
	
	public byte getChannelNumber() {
		return m_channelNumber;
	}

	public int getCommandBufferSize() {
		return m_commandBufferSize;
	}

	/**
	 * Returns the list itself, not a copy; an out-of-order append here must be paired with raising
	 * the matching sort flag.
	 */
	public List<NCommand> getIncomingReliableCommandsList() {
		return m_incomingReliableCommandsList;
	}

	public List<NCommand> getIncomingUnreliableCommandsList() {
		return m_incomingUnreliableCommandsList;
	}

	public List<NCommand> getOutgoingReliableCommandsList() {
		return m_outgoingReliableCommandsList;
	}

	public List<NCommand> getOutgoingUnreliableCommandsList() {
		return m_outgoingUnreliableCommandsList;
	}

	public int getIncomingReliableSequenceNumber() {
		return m_incomingReliableSequenceNumber;
	}

	public int getIncomingUnreliableSequenceNumber() {
		return m_incomingUnreliableSequenceNumber;
	}

	public int getOutgoingReliableSequenceNumber() {
		return m_outgoingReliableSequenceNumber;
	}

	/**
	 * Pre-increment: the counter holds the last number issued, so from the initial 0 the first
	 * call returns 1, and the getter above never advances it.
	 */
	public int nextOutgoingReliableSequenceNumber() {
		return ++m_outgoingReliableSequenceNumber;
	}

	public int getOutgoingUnreliableSequenceNumber() {
		return m_outgoingUnreliableSequenceNumber;
	}

	public int nextOutgoingUnreliableSequenceNumber() {
		return ++m_outgoingUnreliableSequenceNumber;
	}

	/**
	 * Overwrites the counter with no range or ordering check.
	 */
	public void setIncomingReliableSequenceNumber(int incomingReliableSequenceNumber) {
		m_incomingReliableSequenceNumber = incomingReliableSequenceNumber;
	}

	public void setIncomingUnreliableSequenceNumber(int incomingUnreliableSequenceNumber) {
		m_incomingUnreliableSequenceNumber = incomingUnreliableSequenceNumber;
	}

}
