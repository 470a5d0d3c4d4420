/*
 * Measures round-trip time to a UDP measurement server by repeatedly sending one random 64-byte
 * datagram and timing each reply. The constructor runs init, which resolves the host and opens a
 * socket with a one-second receive timeout. If that succeeds, it runs ping, which makes one
 * untimed exchange and then up to count timed ones 500 ms apart. Results go into the shared
 * LibData.res fields, and the static cancelPing flag stops the loop early.
 */
package com.priralia.libdata;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

public final class ping
{
	/**
	 * Volatile so that a cancel from another thread reaches the loop; each constructor resets it
	 * to false, so a cancel requested before construction has no effect.
	 */
	public static volatile boolean cancelPing;
	
	String server = LibData.sMeasurementServer;

	int port = LibData.sMeasurementPort;

	int size = 64;
	
	int count;
	
	long nMeasurementStart;
	long nMeasurementStop;

	double minTime;
	double maxTime;
	double avgTime;

	long[] times;

	InetAddress host;

	DatagramSocket sock;

	DatagramPacket packetSent;
	DatagramPacket packetRecv;

	byte[] buf;

	public static double getPing()
	{
		// Reads the shared result, so during a run it returns the running average in milliseconds
		// so far.
		return LibData.res.ping_avg;
	}
	
	public ping(LibData libdata)
	{
		this.count = libdata.nPings;
		nMeasurementStart = 0;
		nMeasurementStop = 0;

		minTime = 0;
		maxTime = 0;
		avgTime = 0;
		cancelPing = false;

		// On failure, init sets availability to 0 and ping is skipped, so the ping result fields
		// keep their earlier values.
		if (init() == 0)
		{
			ping();
		}
	}

	public int init()
	{
		this.buf = new byte[this.size];
		try
		{
			Random random = new Random();
			for (int j = 0; j < this.size; j++)
			{
				// nextInt(255) yields 0 to 254 before the cast to byte.
				this.buf[j] = (byte) random.nextInt(255);
			}
			this.host = InetAddress.getByName(this.server);
			this.sock = new DatagramSocket();
			// A receive that waits over 1000 ms throws a timeout IOException, which the loop
			// counts as missing.
			this.sock.setSoTimeout(1000);
			this.packetSent = new DatagramPacket(this.buf, this.buf.length, this.host, this.port);
			return 0;
		}
		catch (UnknownHostException e)
		{
			tool.printTrace(e);
			LibData.res.system_availability = 0;
			return -1;
		}
		catch (SocketException e)
		{
			tool.printTrace(e);
			LibData.res.system_availability = 0;
			return -1;
		}
	}
	
	public int ping()
	{
		this.times = new long[this.count];
		LibData.res.ping_avg = 0.0;
		LibData.res.ping_min = 0.0;
		LibData.res.ping_max = 0.0;
		LibData.res.ping_packetsize = this.size;
		LibData.res.ping_requests = 0;
		LibData.res.ping_replies = 0;
		LibData.res.ping_missing = 0;
		LibData.res.ping_hops = 0;
		
		LibData.RUNNING = true;

		try
		{
			this.packetSent = new DatagramPacket(this.buf, this.buf.length, this.host, this.port);
			// Both packets share buf, so each reply overwrites the payload that later sends carry.
			this.packetRecv = new DatagramPacket(this.buf, this.buf.length, this.host, this.port);
			// Warm-up exchange before the timed loop. Its result is never counted, and a failure
			// here is only printed; an interrupt cancels the test, as in the loop.
			this.sock.send(this.packetSent);
			this.sock.receive(this.packetRecv);
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{
			cancelPing = true;
			tool.printTrace(e);
		}
		catch (IOException e)
		{
			tool.printTrace(e);
		}
		
		for (int i = 0; i < this.count && !cancelPing; i++)
		{
			this.packetSent = new DatagramPacket(this.buf, this.buf.length, this.host, this.port);
			this.packetRecv = new DatagramPacket(this.buf, this.buf.length, this.host, this.port);

			this.nMeasurementStart = System.nanoTime();
			try
			{
				this.sock.send(this.packetSent);
				LibData.res.ping_requests++;
			}
			catch (IOException e)
			{
				tool.printTrace(e);
				// A failed send counts neither a request nor a missing reply, and times[i] stays
				// 0.
				continue;
			}
			try
			{
				this.sock.receive(this.packetRecv);
				LibData.res.ping_replies++;
			}
			catch (IOException e)
			{
				LibData.res.ping_missing++;
				tool.printTrace(e);
				continue;
			}

			this.nMeasurementStop = System.nanoTime();
			// Times are in nanoseconds; rounds without a reply leave their slot at 0.
			this.times[i] = (this.nMeasurementStop - this.nMeasurementStart);
			// The first successful reply seeds both min and max.
			if (LibData.res.ping_replies == 1)
			{
				this.minTime = this.times[i];
				this.maxTime = this.times[i];
			}
			else
			{
				if (this.times[i] < this.minTime)
				{
					this.minTime = this.times[i];
				}
				if (this.times[i] > this.maxTime)
				{
					this.maxTime = this.times[i];
				}
			}
			this.avgTime += this.times[i];
			// For example, 30,000,000 ns over 2 replies gives 15.0 ms.
			LibData.res.ping_avg = this.avgTime / 1000000 / LibData.res.ping_replies;
			tool.printOutput("time: " + times[i] / 1000000.0);
			try
			{
				//Send a packet every 500ms
				Thread.sleep(500);
			}
			catch (InterruptedException ex)
			{
				cancelPing = true;
				tool.printOutput("Test cancelled, because of a Interrupted Exception");
			}
			// A cancel is seen here after the receive and the 500 ms sleep, and otherwise before the
			// next round, so a missing reply or a failed send does not hide it.
			if(cancelPing)
			{
				break;
			}
		}
		LibData.RUNNING = false;
		this.sock.close();
		
		// With no replies, avg, min and max stay at the 0.0 set when the run started.
		if (LibData.res.ping_replies > 0)
		{
			LibData.res.ping_avg = this.avgTime / LibData.res.ping_replies / 1000000;
			LibData.res.ping_min = this.minTime / 1000000;
			LibData.res.ping_max = this.maxTime / 1000000;
		}
		return 0;
	}
	
	public static void cancelPing()
	{
		cancelPing = true;
	}
}
