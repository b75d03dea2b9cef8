package de.telbelix.client.photon;

/**
 * Measures elapsed milliseconds. A start after a stop goes on counting from where it stopped.
 */
class StopWatch
{
	private long m_elapsed;
	private long m_startTime;
	private boolean m_running;

	void start()
	{
		if (!m_running)
		{
			m_startTime = System.currentTimeMillis();
			m_running = true;
		}
	}

	void stop()
	{
		if (m_running)
		{
			m_elapsed += System.currentTimeMillis() - m_startTime;
			m_running = false;
		}
	}

	long getElapsedTime()
	{
		return m_running ? m_elapsed + System.currentTimeMillis() - m_startTime : m_elapsed;
	}
}
