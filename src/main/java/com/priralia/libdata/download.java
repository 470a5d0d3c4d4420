/*
 * Runs the timed download throughput test. The constructor opens one socket per requested stream,
 * starts a worker thread on each, and blocks until a timer ends; it then writes amount, duration,
 * rate and stream counts into LibData.res. Workers add each chunk to static byte counters guarded
 * by one lock, and bytes from a 3-second warm-up count only toward the total. Clearing
 * LibData.READY, at the end or through cancelDownload, stops the worker loops. All counters are
 * static, so concurrent instances would share them.
 */
package com.priralia.libdata;

import com.priralia.libnfp.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class download
{

    /**
     * connectionsRequest is the requested stream count, connectionsStarted counts the sockets that
     * connected, and connectionsUp counts the streams whose server answered 200.
     */
    public static int connectionsRequest = 0;
    public static int connectionsStarted = 0;
    public static int connectionsUp      = 0;

    /**
     * receivedBytes is the measured amount, and receivedBytesTotal also includes bytes read while
     * RUNNING is false; both are accessed only under syncReceivedBytes.
     */
    public static long receivedBytes        = 0;
    public static long receivedBytesTotal   = 0;

    public DownloadThread[] down;

    static LibData libdata;

    int time;
    int error;

    /**
     * Millisecond timestamps: T0 when the streams start, Start when measured counting begins after
     * the warm-up, and Stop when the timer ends.
     */
    static long   nMeasurementStart = 0;
    static long   nMeasurementStop  = 0;
    static long   nMeasurementT0    = 0;
    static double timeDelta         = 0;

    private static final Object syncReceivedBytes = new Object();

    public static void setContentSize(long contentsize)
    {
        synchronized(syncReceivedBytes)
        {
            receivedBytes = contentsize;
        }
    }

    public static void setContentSizeTotal(long contentsize)
    {
        synchronized(syncReceivedBytes)
        {
            receivedBytesTotal = contentsize;
        }
    }

    public static long getContentSize()
    {
        synchronized(syncReceivedBytes)
        {
            return receivedBytes;
        }
    }

    public static long getContentSizeTotal()
    {
        synchronized(syncReceivedBytes)
        {
            return receivedBytesTotal;
        }
    }

    public static void addToContentSize(long contentsize)
    {
        synchronized(syncReceivedBytes)
        {
            // Every chunk adds to the total, but it adds to the measured amount only while
            // LibData.RUNNING is true.
            if(LibData.RUNNING)
            {
                receivedBytes += contentsize;
            }

            receivedBytesTotal += contentsize;
        }
    }

    /**
     * Returns bits per second divided by speedFactor. As a side effect it stores the raw bit rate
     * as the current average and widens the stored min and max. Example: 10,000,000 bytes in 10 s
     * with speedFactor 1000 gives 8*10000000/10/1000 = 8000, and 8,000,000 is stored.
     */
    public static double getContentBandwidth()
    {
        if(LibData.RUNNING)
        {
            timeDelta = ((System.currentTimeMillis()-nMeasurementStart)/1000.0);
        }
        else
        {
            timeDelta = ((nMeasurementStop-nMeasurementStart)/1000.0);
        }

        double bandwidth = (8*getContentSize()) / timeDelta / LibData.speedFactor;
        long bandwidthLong;

        // Multiplying back by speedFactor gives whole bits per second for the result fields.
        bandwidthLong = (long)(LibData.speedFactor * bandwidth);

        if(bandwidthLong < LibData.res.downloadrate_min)
            LibData.res.downloadrate_min = bandwidthLong;

        if(bandwidthLong > LibData.res.downloadrate_max)
            LibData.res.downloadrate_max = bandwidthLong;

        LibData.res.downloadrate_avg = (long)(LibData.speedFactor * bandwidth);

        return bandwidth;
    }

    public download(final LibData main)
    {
        libdata = main;

        // Min starts at 1000000000 and max at 0, so the first computed rate replaces both.
        LibData.res.downloadrate_min = 1000000000;
        LibData.res.downloadrate_max = 0;

        setContentSize(0);
        setContentSizeTotal(0);

        connectionsRequest  = main.nStreams;
        connectionsStarted  = 0;
        connectionsUp       = 0;

        time 				= main.nDuration;

        nMeasurementStart	= 0;
        nMeasurementStop	= 0;
        timeDelta           = 0;
        error               = 0;

        try
        {
            // One slot per requested stream; a count of 0 gives an empty array, no connected
            // socket and therefore no measurement.
            down = new DownloadThread[connectionsRequest];

            controlDownload("init");
            runDownload();
        }
        catch (InterruptedException e)
        {
            tool.printTrace(e);
            tool.errorLogging(2, 10, "ERROR: executing run() of IfDownload, " + e.getMessage(), System.currentTimeMillis());
        }
    }

    public int controlDownload(String action)
    {
        // Applies one action to every slot in order: init creates and connects each thread, start
        // launches them, and stop closes their sockets. Any other action only prints an error for
        // each slot.
        for(int i = 0; i < connectionsRequest; i++)
        {
            switch(action)
            {
                case "init":
                    down[i] = new DownloadThread(this.libdata);

                    down[i].initSocket();
                    break;

                case "start":
                    down[i].start();
                    break;

                case "stop":
                    down[i].disconnect();
                    break;

                default:
                    tool.printOutput("Error: " + i);
                    break;
            }
        }

        return 0;
    }

    public int runDownload() throws InterruptedException {

        // Runs only if at least one socket connected; otherwise the download result fields stay as
        // the constructor left them.
        if (connectionsStarted > 0) {
            // READY must be true before the threads start, because each worker reads only while it
            // holds.
            libdata.READY = true;

            nMeasurementT0 = System.currentTimeMillis();

            controlDownload("start");
            // Warm-up: data read during these 3 s reaches only the total, because the measured
            // count is reset right after.
            Thread.sleep(3000);


            nMeasurementStart = System.currentTimeMillis();
            setContentSize(0);

            //wait for time to end
            libdata.timer = new timer(time);
            libdata.timer.start();
            tool.printOutput("start measuring");
            // Blocks until the timer finishes, which fixes the measured window.
            libdata.timer.join();

            nMeasurementStop = System.currentTimeMillis();

            // A cancel clears READY or interrupts the timer, and that run is no success.
            LibData.SUCCESS = LibData.READY && !LibData.INTERRUPTED;

            // Clearing READY ends the worker read loops at their next check; the 250 ms pause
            // gives them time before the sockets are closed.
            LibData.READY = false;

            Thread.sleep(250);

            controlDownload("stop");

            // Called for its side effect of storing the final average, min and max in the result;
            // the returned value is not needed here.
            getContentBandwidth();
            LibData.res.download_data = getContentSize();
            LibData.res.download_data_total = getContentSizeTotal();

            // The measured duration excludes the warm-up, while the total duration counts from
            // when the threads were started.
            LibData.res.download_duration = nMeasurementStop - nMeasurementStart;
            LibData.res.download_duration_total = nMeasurementStop - nMeasurementT0;
            LibData.res.download_streams_start = connectionsStarted;
            LibData.res.download_streams_end = connectionsUp;

            tool.printOutput("LibData.res.download_data:" + LibData.res.download_data);
            tool.printOutput("LibData.res.download_data_total:" + LibData.res.download_data_total);
            tool.printOutput("LibData.res.download_duration:" + LibData.res.download_duration);
            tool.printOutput("LibData.res.downloadrate_avg: " + LibData.res.downloadrate_avg);
            // Recomputes the rate in bits per second from the stored amount and duration as a
            // cross-check in the output.
            tool.printOutput("Calc        downloadrate_avg: " + (double)LibData.res.download_data*8/((double)LibData.res.download_duration/1000));
        }

        return 0;
    }

    /**
     * Static, so it can run without an instance. It interrupts the timer of the last LibData
     * passed to a download and clears RUNNING, SUCCESS and READY, so workers stop reading and
     * runDownload records no success. Any exception, such as no download having run yet, is caught
     * and only traced.
     */
    public static void cancelDownload()
    {
        try
        {
            libdata.timer.interrupt();

            LibData.RUNNING = false;
            LibData.SUCCESS = false;
            LibData.READY   = false;
        }
        catch(Exception e)
        {
            tool.printTrace(e);
        }
    }

    /**
     * Worker for one stream: initSocket connects it, start runs the HTTP request and read loop,
     * and disconnect closes the socket.
     */
    public class DownloadThread extends Thread
    {
        LibData   libdata;
        Socket    sock;

        public DownloadThread(final LibData main)
        {
            this.libdata = main;
        }

        public int initSocket()
        {
            try
            {
                sock = new Socket();
                // 10 s connect timeout; a failure logs an error code and returns -1 without
                // counting the stream.
                sock.connect(new InetSocketAddress(libdata.sMeasurementServer, libdata.sMeasurementPort),10000);
                sock.setSoLinger(true, 1);
                // A read blocked for more than 10 s throws an IOException, which ends the worker.
                sock.setSoTimeout(10000);
                sock.setTcpNoDelay(true);
                sock.setKeepAlive(false);

                tool.printOutput("Download Socket: " + libdata.sMeasurementServer + ":" + libdata.sMeasurementPort);
            }
            catch (UnknownHostException e)
            {
                tool.errorLogging(2, 20, "ERROR: Unknwon Host Exception in init() of download, " + e.getMessage(),System.currentTimeMillis());
                return -1;
            }
            catch (SocketException e)
            {
                tool.errorLogging(2, 40, "ERROR: SocketException in init() of download, " + e.getMessage(), System.currentTimeMillis());
                return -1;
            }
            catch (IOException e)
            {
                tool.errorLogging(2, 30, "ERROR: IO Exception in init() of download, " + e.getMessage(), System.currentTimeMillis());
                return -1;
            }

            // Reached only after a successful connect; init runs on the constructor's thread, one
            // socket after another.
            connectionsStarted++;
            return 0;
        }


        int DownloadThreadWorker() throws InterruptedException {

            int    bytesRead;
            byte[] contentreader;

            // Reads in chunks of up to 1580 bytes.
            contentreader = new byte[1580];
            bytesRead     = 0;

            try
            {
                http connection = new http(sock, "GET", libdata.sMeasurementServer);
                if (connection.sendRequestToServer() == 200)
                {
                    // Once any stream reports the scanner value 1, it stays 1; otherwise the
                    // latest stream's value is stored.
                    LibData.res.client_av_scanner = (LibData.res.client_av_scanner == 1) ? 1 : connection.getAVScanner();
                    tool.printOutput("Download Thread up");
                    // connectionsUp is shared by all workers, so the increment is done under the
                    // class lock.
                    synchronized (download.class)
                    {
                        connectionsUp++;
                    }

                    BufferedInputStream bis = connection.getBis();

                    // READY is rechecked after each read; a read result of -1 means the server
                    // closed the stream.
                    while (libdata.READY)
                    {
                        bytesRead = bis.read(contentreader);
                        if(bytesRead >= 0)
                        {
                            addToContentSize(bytesRead);
                        }
                        else
                        {
                            break;
                        }
                    }

                    tool.printOutput("Download Thread down");
                }
                else
                {
                    // Any status other than 200 ends this worker with -1 and no bytes counted.
                    tool.errorLogging(2, 50, "ERROR: Communication to Server: Authentication failure, ", System.currentTimeMillis());
                    return -1;
                }
            }
            catch (IOException e)
            {
                // An IOException counts as a failure only when the test was interrupted; otherwise
                // the worker returns 0, as it does after a normal end.
                if (LibData.INTERRUPTED)
                {
                    tool.errorLogging(2, 50, "ERROR: IO Exception in download() of download, " + e.getMessage(), System.currentTimeMillis());
                    LibData.RUNNING = false;
                    tool.printTrace(e);
                    return -1;
                }
            }

            return 0;
        }

        public void disconnect()
        {
            try
            {
                if(!sock.isClosed())
                    sock.close();
            }
            catch (IOException e)
            {
                tool.printTrace(e);
            }
            return;
        }

        @Override
        public void run()
        {
            try
            {
                // A -1 result clears RUNNING; any other end sets SUCCESS unless the test was
                // interrupted.
                int c = DownloadThreadWorker();
                if(c == -1)
                {
                    tool.errorLogging(2, 60, "ERROR: executing run() in download", System.currentTimeMillis());
                    LibData.RUNNING = false;
                }
                else if(!LibData.INTERRUPTED)
                {
                    LibData.SUCCESS = true;
                }
            }
            catch (InterruptedException e)
            {
                tool.errorLogging(2, 60, "ERROR: interrupted in download: " + e.getMessage(), System.currentTimeMillis());
            }

            return;
        }
    }
}
