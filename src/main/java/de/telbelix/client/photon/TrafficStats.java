/*
 * Tallies one direction's traffic: each Count call adds one command of its kind and that command's
 * bytes, while the sender counts packets and commands per packet separately. ToString sums the
 * four byte tallies as command bytes and adds the package header size once per packet to get the
 * packet-byte total.
 */
package de.telbelix.client.photon;

/**
 * Counts the packets and commands of one direction. Byte totals count the package header once
 * per packet.
 */
public class TrafficStats
{
	final int m_packageHeaderSize;
	int m_totalPacketCount;
	int m_totalCommandsInPackets;
	int m_controlCommandCount;
	int m_controlCommandBytes;
	int m_reliableCommandCount;
	int m_reliableCommandBytes;
	int m_unreliableCommandCount;
	int m_unreliableCommandBytes;
	int m_fragmentCommandCount;
	int m_fragmentCommandBytes;

	TrafficStats(int packageHeaderSize)
	{
		m_packageHeaderSize = packageHeaderSize;
	}

	void CountControlCommand(int size)
	{
		m_controlCommandCount++;
		m_controlCommandBytes += size;
	}

	void CountReliableOpCommand(int size)
	{
		m_reliableCommandCount++;
		m_reliableCommandBytes += size;
	}

	void CountUnreliableOpCommand(int size)
	{
		m_unreliableCommandCount++;
		m_unreliableCommandBytes += size;
	}

	void CountFragmentOpCommand(int size)
	{
		m_fragmentCommandCount++;
		m_fragmentCommandBytes += size;
	}

	void increaseTotalPacketCount()
	{
		m_totalPacketCount++;
	}

	void addTotalCommandsInPackets(int count)
	{
		m_totalCommandsInPackets += count;
	}

	/**
	 * Counts a control command without touching its bytes, unlike CountControlCommand.
	 */
	void increaseControlCommandCount()
	{
		m_controlCommandCount++;
	}

	/**
	 * Overwrites the running control byte total instead of adding to it.
	 */
	void setControlCommandBytes(int bytes)
	{
		m_controlCommandBytes = bytes;
	}

	public String ToString()
	{
		int commandBytes = m_controlCommandBytes + m_reliableCommandBytes + m_unreliableCommandBytes + m_fragmentCommandBytes;
		// For example, 3 packets with a 9-byte header and 50 command bytes print TotalPacketBytes
		// 77 and TotalCommandBytes 50.
		return String.format("TotalPacketBytes: %d TotalCommandBytes: %d TotalPacketCount: %d TotalCommandsInPackets: %d"
				+ " ControlCommands: %d (%d bytes) ReliableCommands: %d (%d bytes) UnreliableCommands: %d (%d bytes) FragmentCommands: %d (%d bytes)",
				commandBytes + m_totalPacketCount * m_packageHeaderSize, commandBytes, m_totalPacketCount,
				m_totalCommandsInPackets, m_controlCommandCount, m_controlCommandBytes, m_reliableCommandCount, m_reliableCommandBytes,
				m_unreliableCommandCount, m_unreliableCommandBytes, m_fragmentCommandCount, m_fragmentCommandBytes);
	}
}
