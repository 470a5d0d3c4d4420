/*
 * Measures upload throughput over several parallel TCP streams, doing all the work inside the
 * constructor. That constructor opens one socket per stream and starts an UploadThread on each.
 * Each UploadThread completes an HTTP exchange and then writes data until LibData.READY is
 * cleared. It also starts an UploadReceiver on the same socket, which reads the byte counts the
 * server reports. The receivers add those counts to the static counters guarded by
 * syncReceivedBytes. After a 3 s warm-up, a timer thread bounds the measured window. The threads
 * are then stopped, and the counters, timestamps and connection counts are copied into
 * LibData.res.
 */
package com.priralia.libdata;

import com.priralia.libnfp.http;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class upload{
    /**
     * Lock for receivedBytes and receivedBytesTotal; every accessor below takes it, so the
     * receiver threads' additions and the main thread's reads never interleave on these two longs.
     */
    private static final Object syncReceivedBytes = new Object();
    /**
     * Bytes reported by the server while LibData.RUNNING was true; this is the count behind the
     * bandwidth and upload_data.
     */
    public static long receivedBytes;
    /**
     * Every reported byte whatever the RUNNING state, stored as upload_data_total.
     */
    public static long receivedBytesTotal;
    /**
     * Length of the measured window handed to the timer, copied from libdata.nDuration.
     */
    int time;
    public UploadThread[] up;
    /**
     * Number of sockets whose connect succeeded in initSocket, stored as upload_streams_start.
     */
    public static int connectionsStarted;
    /**
     * Number of sender threads that got past the HTTP exchange, stored as upload_streams_end.
     */
    public static int connectionsUp;
    public static int connectionsRequest;
    static LibData libdata;
    int error;
    static double timeDelta;
    /**
     * Start of the measured window, taken after the warm-up; the window's length is
     * nMeasurementStop minus this.
     */
    static long nMeasurementStart;
    static long nMeasurementStop;
    /**
     * Taken just before the sender threads start, so upload_duration_total also covers the
     * warm-up.
     */
    static long nMeasurementT0;

    public static void setContentSize(long size)
    {
        synchronized (syncReceivedBytes) {
            receivedBytes = size;
        }
    }

    public static void setContentSizeTotal(long size)
    {
        synchronized (syncReceivedBytes) {
            receivedBytesTotal = size;
        }
    }

    public static long getContentSize()
    {
        long temp;
        synchronized (syncReceivedBytes) {
            temp = receivedBytes;
        }
        return temp;
    }

    public static long getContentSizeTotal()
    {
        long temp;
        synchronized (syncReceivedBytes) {
            temp = receivedBytesTotal;
        }
        return temp;
    }

    /**
     * Called by every receiver thread for each parsed message; only the total grows when RUNNING
     * is false.
     */
    public static void addToContentSize(long size)
    {
        synchronized (syncReceivedBytes)
        {
            if(LibData.RUNNING){
                receivedBytes += size;
            }
            receivedBytesTotal += size;
        }
    }

    /**
     * Returns bits per second and, as a side effect, updates uploadrate_min, uploadrate_max and
     * uploadrate_avg. Elapsed time runs up to now while RUNNING is true and up to nMeasurementStop
     * otherwise. Example: 12,500,000 bytes over 10 s gives 12,500,000 × 8 / 10 = 10,000,000
     * bits/s.
     */
    public static double getContentBandwidth()
    {

        if(LibData.RUNNING){
            timeDelta = (double)  (System.currentTimeMillis() - nMeasurementStart) /1000;
        }else{
            timeDelta = (double)  (nMeasurementStop - nMeasurementStart) /1000;
        }

        long totalSize = getContentSize();

        // totalSize * 8 is computed in long arithmetic before the division by the double
        // timeDelta.
        double bandwidth = totalSize * 8 / timeDelta;
        // The returned value is divided by speedFactor, while bandwidthLong multiplies it back, so
        // the stored rates are the unscaled bits per second truncated to long.
        bandwidth = bandwidth / LibData.speedFactor;
        long bandwidthLong = (long) (bandwidth * LibData.speedFactor);

        // The minimum starts at 1,000,000,000 from the constructor, so the first computed rate
        // below that replaces it.
        if(bandwidthLong < LibData.res.uploadrate_min)
        {LibData.res.uploadrate_min = bandwidthLong;}

        if(bandwidthLong > LibData.res.uploadrate_max)
        {LibData.res.uploadrate_max = bandwidthLong;}

        // Overwritten on each call, so the average holds the rate from the latest call.
        LibData.res.uploadrate_avg = (long) (bandwidth * LibData.speedFactor);

        return bandwidth;
    }

    /**
     * Runs the whole measurement synchronously and returns only after the results are stored.
     * Counters and result extremes are reset first, because they are static and would otherwise
     * carry over from an earlier run.
     */
    public upload(LibData ld){

        libdata = ld;
        LibData.res.uploadrate_min = 1000000000;
        LibData.res.uploadrate_max = 0;
        setContentSize(0);
        setContentSizeTotal(0);

        connectionsRequest = libdata.nStreams;
        connectionsStarted = 0;
        connectionsUp = 0;
        this.time = libdata.nDuration;

        nMeasurementStart = 0;
        nMeasurementStop = 0;
        timeDelta = 0.0;

        error = 0;

        try {
            // With zero requested streams the array is empty, no sockets are opened and runUpload
            // does nothing.
            up = new UploadThread[connectionsRequest];
            controlUpload("init");
            runUpload();
        } catch (InterruptedException e) {
            tool.errorLogging(3, 10, "ERROR: executing run() of IfUpload, " + e.getMessage(), System.currentTimeMillis());
        }
    }

    /**
     * Applies one action to every slot in index order. "init" must run before "start" or "stop",
     * since those two use up[c]. An unknown action prints one error per slot, and the return value
     * is 0 in every case.
     */
    public int controlUpload(String doAction) {

        for(int c = 0; c < connectionsRequest; c++) {
            switch(doAction) {

                case "init":
                    up[c] = new UploadThread(libdata);
                    // The -1 from a failed connect is not checked here; that thread is still
                    // created and started later.
                    up[c].initSocket();
                    break;

                case "start":
                    up[c].start();
                    break;

                case "stop":
                    up[c].disconnect();
                    break;
                default:
                    tool.printOutput("Error: " + c);
            }
        }

        return 0;
    }

    /**
     * Order matters: READY is set first so the send and receive loops run. Then come the warm-up
     * and the timed window, and READY is cleared before the sockets are closed.
     */
    public int runUpload() throws InterruptedException {

        if(connectionsRequest > 0) {

            LibData.READY = true;
            nMeasurementT0 = System.currentTimeMillis();

            //  start threads
            controlUpload("start");
            // Warm-up. The counters are not reset after it, so whether warm-up bytes land in
            // receivedBytes depends on LibData.RUNNING during those 3 s.
            Thread.sleep(3000);
            nMeasurementStart = System.currentTimeMillis();
            libdata.timer = new timer(time);
            libdata.timer.start();

            tool.printOutput("start measuring");

            // Blocks until the timer thread ends, either when its time runs out or when
            // cancelUpload interrupts it.
            libdata.timer.join();
            // The stop time is taken before READY is cleared, so upload_duration covers only the
            // timer window. A cancel clears READY or interrupts the timer, and that run is no
            // success.
            nMeasurementStop = System.currentTimeMillis();
            LibData.SUCCESS = LibData.READY && !LibData.INTERRUPTED;
            LibData.READY = false;
            // Gives the loops that test READY time to leave before "stop" closes the sockets under
            // them.
            Thread.sleep(250);

            controlUpload("stop");

            // Called only for its updates to the rate fields in LibData.res; the returned value is
            // ignored.
            getContentBandwidth();

            LibData.res.upload_data = getContentSize();
            LibData.res.upload_data_total = getContentSizeTotal();
            LibData.res.upload_duration = nMeasurementStop - nMeasurementStart;
            LibData.res.upload_duration_total = nMeasurementStop - nMeasurementT0;
            LibData.res.upload_streams_start = connectionsStarted;
            LibData.res.upload_streams_end = connectionsUp;

            tool.printOutput("LibData.res.upload_data:" + LibData.res.upload_data);
            tool.printOutput("LibData.res.upload_data_total:" + LibData.res.upload_data_total);
            tool.printOutput("LibData.res.upload_duration:" + LibData.res.upload_duration);
            tool.printOutput("LibData.res.upload_duration_total:" + LibData.res.upload_duration_total);
            tool.printOutput("LibData.res.uploadrate_avg: " + LibData.res.uploadrate_avg);
            // Recomputes the rate from the stored figures. For example, 12,500,000 bytes over
            // 10,000 ms gives 8 × 12,500,000 / 10 = 10,000,000, which should match uploadrate_avg.
            double calcDouble = (((8.0 * LibData.res.upload_data) / (LibData.res.upload_duration / 1000.0)));
            tool.printOutput("Calc        uploadrate_avg: " + calcDouble);

        }
        return 0;
    }

    /**
     * Interrupts the timer so runUpload's join returns, and clears the flags so the loops stop and
     * the run is not marked a success. If no upload was constructed yet, libdata is null and the
     * exception is only printed.
     */
    public static void cancelUpload(){
        try {
            libdata.timer.interrupt();
            LibData.RUNNING = false;
            LibData.SUCCESS = false;
            LibData.READY = false;
        }catch(Exception e){
            tool.printTrace(e);
        }

    }

    /**
     * One per stream; it owns the socket, sends the request and the body, and starts the receiver
     * that reads replies on that socket.
     */
    public class UploadThread extends Thread
    {
        LibData libdata;
        Socket sock;
        long uplSize;
        long size;
        boolean running;
        BufferedWriter bw;
        UploadReceiver uplr;
        /**
         * This field shadows the outer static field, so the worker's write here leaves
         * upload.nMeasurementStop unchanged.
         */
        long nMeasurementStop;

        public UploadThread(LibData ld)
        {
            libdata = ld;
        }


        /**
         * Connect and read timeouts are both 10 s, and linger is 1 s on close. connectionsStarted
         * grows only when every step succeeds; any exception returns -1 with the counter
         * unchanged.
         */
        public int initSocket() {

            try {
                sock = new Socket();
                InetSocketAddress socketAddress = new InetSocketAddress(LibData.sMeasurementServer, LibData.sMeasurementPort);
                sock.connect(socketAddress,10000);
                sock.setSoLinger(true, 1);
                sock.setSoTimeout(10000);
                sock.setTcpNoDelay(true);
                sock.setKeepAlive(false);
                connectionsStarted++;
                tool.printOutput("Upload Socket: " + LibData.sMeasurementServer + ":" + LibData.sMeasurementPort);
            } catch (UnknownHostException e){
                tool.errorLogging(3, 20, "ERROR: executing init() of Upload, " + e.getMessage(), System.currentTimeMillis());
                return -1;
            } catch (SocketException e){
                tool.errorLogging(3, 40, "ERROR: executing init() of Upload, " + e.getMessage(), System.currentTimeMillis());
                return -1;
            } catch (IOException e) {
                tool.errorLogging(3, 30, "ERROR: executing init() of Upload, " + e.getMessage(), System.currentTimeMillis());
                return -1;
            }
            return 0;
        }

        /**
         * Returns -1 when the server does not answer 200 or an IOException arrives while
         * INTERRUPTED is set. Otherwise it returns 0, also when the socket fails without
         * INTERRUPTED.
         */
        int UploadThreadWorker() throws InterruptedException {

            try {

                int j;

                ArrayList<Integer> vRandomData = LibData.vRandomData;
                Iterator<Integer> it = vRandomData.iterator();

                http Connection = new http(sock, "POST", LibData.sMeasurementServer);
                int RequestStatus = Connection.sendRequestToServer();

                if(RequestStatus != 200){
                    tool.errorLogging(2, 50, "ERROR: Communication to Server: Authentication failure, ",System.currentTimeMillis());
                    return -1;
                }
                // Once any thread records 1 it stays 1, so one stream reporting a scanner is
                // enough.
                LibData.res.client_av_scanner = (LibData.res.client_av_scanner == 1 ? 1 : Connection.getAVScanner());

                tool.printOutput("Upload Thread up");
                // Locked on the class because every sender thread increments this shared static.
                synchronized (upload.class) { connectionsUp++; }
                uplr = new UploadReceiver(libdata, sock);
                uplr.start();

                bw  = Connection.getBw();

                // send the random data in a loop until the measurement ends
                while(LibData.READY) {
                    try {
                        // When the shared list is used up, the catch restarts it, so the data
                        // repeats for as long as READY holds.
                        j = it.next();
                        // BufferedWriter.write(int) writes one character through the UTF-8 writer
                        // made by http, so a value above 127 becomes more than one byte on the
                        // wire.
                        bw.write(j);
                    }
                    catch (NoSuchElementException e){
                        it = vRandomData.iterator();
                    }
                    // uplSize counts loop passes, including a pass that only restarts the
                    // iterator.
                    uplSize += 1;
                }

                tool.printOutput("Upload Thread down");
                nMeasurementStop = System.currentTimeMillis();

            }catch(IOException e){
                // Socket errors are expected once "stop" closes the socket. Only while INTERRUPTED
                // is set do they count as a failure.
                if (LibData.INTERRUPTED) {
                    tool.errorLogging(3, 60, "ERROR: executing upload() in Upload, " + e.getMessage(), System.currentTimeMillis());
                    LibData.RUNNING = false;
                    tool.printTrace(e);
                    return -1;
                }
            }
            return 0;
        }

        /**
         * Closing the socket also ends the blocking read of the receiver on that socket and makes
         * the next write fail.
         */
        public void disconnect(){

            running = false;
            try {
                if(!sock.isClosed()) {
                    sock.close();
                }
            } catch (IOException e) {
                tool.printTrace(e);
            }
        }

        @Override
        public void run(){
            try {
                int c = UploadThreadWorker();

                if(c == -1) {
                    tool.errorLogging(2, 60, "ERROR: executing run() in upload", System.currentTimeMillis());
                    LibData.RUNNING = false;
                }
                else if(!LibData.INTERRUPTED)
                {LibData.SUCCESS = true;}
            } catch (InterruptedException e) {
                tool.errorLogging(2, 60, "ERROR: interrupted in upload: " + e.getMessage(), System.currentTimeMillis());
            }
        }
    }

    /**
     * Reads the server's progress messages from the upload socket and feeds their first field into
     * addToContentSize until READY is cleared or the stream ends.
     */
    public class UploadReceiver extends Thread {

        LibData libdata;
        /**
         * First field of the latest message; this is the only value that is counted.
         */
        long recvSize;
        long startTime;
        boolean running;
        long deltaTime;
        BufferedInputStream bir;
        byte[] buf;
        boolean measure;
        long lastTime;
        long lastSize;
        boolean first;
        Socket sock;
        // text of a message not yet ended by ';'
        String rest = "";

        public UploadReceiver(LibData ld, Socket so) {

            libdata = ld;
            sock = so;
            running = true;
            buf = new byte[1024];
            measure =false;
            first = true;
        }

        /**
         * Each read takes up to 1024 bytes. End of stream returns at once, and run then closes the
         * socket.
         */
        void receive() {

            try {

                bir = new BufferedInputStream(sock.getInputStream());
                tool.printOutput("Start receiving on socket: " + sock.getInetAddress() + " on port: " + sock.getPort());

                while (LibData.READY) {
                    int i = bir.read(buf);
                    if(i < 0){
                        return;
                    }

                    try {

                        // server reports "<size>,<size>;" messages
                        String recBuf = rest + new String(buf, 0, i);
                        // Every message in a chunk counts, and the text after the last ';' waits
                        // for the next chunk. For example, "1000,5000;2000,6000;30" adds 3000 and
                        // keeps "30".
                        int delim = recBuf.indexOf(";");

                        while (delim >= 0) {

                            String firstReply = recBuf.substring(0, delim);
                            if (delim > 0) {
                                // reset returns straight to the mark just set, so this pair leaves
                                // the stream position unchanged.
                                bir.mark(delim);
                                bir.reset();
                            }

                            String[] sizes = firstReply.split(",");

                            try {
                                // Parsed as int, so a count above 2147483647 or a non-numeric
                                // field sets both values to 0 and adds nothing.
                                recvSize = Integer.parseInt(sizes[0]);
                                lastSize = Long.parseLong(sizes[1]);
                            } catch (NumberFormatException e) {
                                recvSize = 0;
                                lastSize = 0;
                            }

                            addToContentSize(recvSize);

                            recBuf = recBuf.substring(delim + 1);
                            delim = recBuf.indexOf(";");
                        }
                        // A chunk with no ';' is kept whole and prefixed to the next read.
                        rest = recBuf;

                    } catch (StringIndexOutOfBoundsException e) {
                        tool.printTrace(e);
                    }
                }

            } catch (SocketException e) {
                // Same rule as in the sender: errors after the socket is closed are silent unless
                // INTERRUPTED is set.
                if (LibData.INTERRUPTED) {
                    tool.printTrace(e);
                    tool.errorLogging(3, 90, "ERROR: executing receive() of UploadReceiver, " + e.getMessage(), System.currentTimeMillis());
                    LibData.RUNNING = false;
                }
            }catch (IOException es) {
                if (LibData.INTERRUPTED) {
                    tool.printTrace(es);
                    tool.errorLogging(3, 90, "ERROR: executing receive() of UploadReceiver, " + es.getMessage(), System.currentTimeMillis());
                    LibData.RUNNING = false;
                }
            }
        }

        /**
         * Closes the socket and the reader stream; the receive loop's blocking read then fails and
         * the thread ends.
         */
        public void disconnect(){

            running = false;
            try {
                if(!sock.isClosed()){
                    sock.close();
                }
                bir.close();
            } catch (IOException e) {
                tool.printTrace(e);
            }

        }

        @Override
        public void run() {

            receive();
            try {
                sock.close();
            } catch (IOException e) {
                tool.printTrace(e);
                tool.errorLogging(3, 90, "ERROR: executing run() of UploadReceiver, " + e.getMessage(), System.currentTimeMillis());
            }
        }
    }
}
