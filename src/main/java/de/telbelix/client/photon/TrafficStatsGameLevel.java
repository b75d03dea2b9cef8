/*
 * Collects game-level counters: operation, result and event counts with their bytes, the longest
 * response and event callback with the code that took it, and how often send and dispatch ran.
 * ToStringVitalStats prints them all on one line.
 */
package de.telbelix.client.photon;

/**
 * Counts operations, results and events with their bytes, the longest callbacks and the calls of
 * sendOutgoingCommands and dispatchIncomingCommands.
 */
public class TrafficStatsGameLevel
{
	int m_operationCount;
	int m_operationByteCount;
	int m_resultCount;
	int m_resultByteCount;
	int m_eventCount;
	int m_eventByteCount;
	int m_longestOpResponseCallback;
	byte m_longestOpResponseCallbackOpCode;
	int m_longestEventCallback;
	byte m_longestEventCallbackCode;
	int m_sendOutgoingCommandsCalls;
	int m_dispatchIncomingCommandsCalls;

	void CountOperation(int bytes)
	{
		m_operationCount++;
		m_operationByteCount += bytes;
	}

	void CountResult(int bytes)
	{
		m_resultCount++;
		m_resultByteCount += bytes;
	}

	void CountEvent(int bytes)
	{
		m_eventCount++;
		m_eventByteCount += bytes;
	}

	/**
	 * Only a strictly longer time replaces the record. With times 5, 5 and 8 ms, the first 5 holds
	 * until the 8 takes over with its code, so a tie keeps the earlier code.
	 */
	void TimeForResponseCallback(byte code, int time)
	{
		if (time > m_longestOpResponseCallback)
		{
			m_longestOpResponseCallback = time;
			m_longestOpResponseCallbackOpCode = code;
		}
	}

	void TimeForEventCallback(byte code, int time)
	{
		if (time > m_longestEventCallback)
		{
			m_longestEventCallback = time;
			m_longestEventCallbackCode = code;
		}
	}

	void SendOutgoingCommandsCalled()
	{
		m_sendOutgoingCommandsCalls++;
	}

	void DispatchIncomingCommandsCalled()
	{
		m_dispatchIncomingCommandsCalls++;
	}

	public String ToStringVitalStats()
	{
		// Codes are bytes printed with %d, so an op code of 200 shows as -56.
		return String.format("Operations: %d (%d bytes) Results: %d (%d bytes) Events: %d (%d bytes)"
				+ " Longest response callback: %d ms (op %d) Longest event callback: %d ms (code %d)"
				+ " SendOutgoingCommands calls: %d DispatchIncomingCommands calls: %d",
				m_operationCount, m_operationByteCount, m_resultCount, m_resultByteCount, m_eventCount, m_eventByteCount,
				m_longestOpResponseCallback, m_longestOpResponseCallbackOpCode, m_longestEventCallback, m_longestEventCallbackCode,
				m_sendOutgoingCommandsCalls, m_dispatchIncomingCommandsCalls);
	}
}
