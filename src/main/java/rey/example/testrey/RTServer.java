/*
 * Runs two background servers that share state through static fields. A UDP thread answers every
 * datagram on the discovery port with a bracketed line carrying the terminal number, this device's
 * IP, the trimmed security code and a random number. A TCP thread serves one client at a time, and
 * the first byte of each connection picks the mode. Command 0 streams text, acknowledges each
 * chunk and then splits the text on "/" into msgtxt, Delay_Time and SaveImage. Any other command
 * streams a JPEG into RT_Pictures, stores its path in rtp_image and posts UpdateResults. Any error
 * ends the TCP loop, and NewServerThread starts a fresh one a second later.
 */
package rey.example.testrey;

import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RTServer {
    /**
     * Fixed port for discovery datagrams; the TCP port comes from the constructor instead.
     */
    private static final int DISCOVERY_PORT = 2562;
    private static Handler handler = new Handler();
    /**
     * Set from outside this class only through the text command (msgtxt, Delay_Time, SaveImage) or
     * an image upload (rtp_image); the initial values apply until the first such message.
     */
    public static String msgtxt="";
    public static String rtp_image="";
    public static int Delay_Time=25;
    public static int SaveImage=0;

    static File imageFile;
    private      File directory;

    /**
     * Running byte total for the current connection, including the command byte; it is the number
     * echoed back in each acknowledgement.
     */
    private  static  int tam=0;

    public   ServerSocket serverSocket;
    private   int SERVERPORT;

    private     static  DatagramSocket serverSocketUDP;
    private     static  DatagramPacket receivePacket;
    /**
     * Static, so every new RTServer overwrites it, and the discovery reply always carries the most
     * recent value.
     */
    private    static int           trm_no=1; //para tener control del numero de terminal
    private    static int len1=0;
    private    static int veces=0;
    public    static boolean isconnected=false;
    private    static String CadenaJSON="";
    /**
     * True until the first chunk of a connection has been read, because only that chunk holds the
     * command byte.
     */
    private    static boolean first_frame=true;
    private    static byte command=0;
    private    static boolean runningTCP = true;
    private    static boolean runningUDP = true;
    private    static Thread UDPServer=null;
    private    static String SERVERIP="";
    private    static Thread NewServer=null;
    Runnable UpdateResults;

    /**
     * Resolves the IP once, here, and the discovery reply keeps sending that value even if the
     * address changes later.
     */
    public  RTServer(int port, int trm, Runnable mUpdateResults){
        trm_no=trm;
        SERVERPORT=  port;
        SERVERIP=Utils.getIPAddress(true);

        UpdateResults=mUpdateResults;

        File sdCard = Environment.getExternalStorageDirectory();
        directory = new File (sdCard.getAbsolutePath() + "/RT_Pictures");
        if (!directory.exists()) directory.mkdirs();
    }

    public   void  start_server() {
        try {
            // Must be bound before the UDP thread starts, because that thread reads this static
            // socket; a bind failure is silently ignored.
            serverSocketUDP = new DatagramSocket(DISCOVERY_PORT);
        } catch (Exception e) {

        }

        UDPServer=new UDPServerThread();
        UDPServer.start();

        // Reset so that a loop stopped by an earlier error can run again.
        runningTCP = true;
        Thread server_rt=new Thread(new ServerThread());
        server_rt.start();

    }

    public class ServerThread implements Runnable {

        @Override
        public void run() {

            try {
                serverSocket = new ServerSocket(SERVERPORT);
                while (runningTCP) {
                    // Blocks until a client connects; clients are served one after another on this
                    // thread, so a second client waits until the first stream ends.
                    Socket client = serverSocket.accept();
                    isconnected=true;
                    FileOutputStream fo=null;
                    File pictureFile=null;

                    try {

                        InputStream inx=client.getInputStream();
                        OutputStream outx=client.getOutputStream();
                        byte buffer[]= new byte[4096];
                        byte   tempbuffer[]= new byte[4096];
                        len1=0;
                        tam=0;
                        CadenaJSON="";
                        first_frame=true;
                        Date d = new Date();
                        // The file name has one-second resolution, so two connections in the same
                        // second share a name and the later one truncates the earlier file.
                        if(ParseActivity.server_time) d.setTime(ParseActivity.GMHD_Time.getTimeInMillis());
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        String date = dateFormat.format(d);
                        String photoFile = "Picture_" + date + ".jpg";
                        String filename   =   directory.getPath() + File.separator + photoFile;
                        pictureFile = new File(filename);
                        fo= new FileOutputStream(pictureFile) ;

                        int offset=0;

                        // The loop ends only when read returns -1 at end of stream; with a
                        // 4096-byte buffer a read never returns 0.
                        while((len1=inx.read(buffer))>0) {
                            veces++;
                            tam=tam+len1;
                            offset=0;
                            // Drops the command byte by starting the copy at index 1, so a first
                            // read of 100 bytes with command 5 writes 99 bytes.
                            if(first_frame){
                                first_frame=false;
                                command=buffer[0];
                                offset=1;
                            }

                            // Acknowledges the cumulative count: reads of 100 and then 50 bytes
                            // send "100:" and then "150:".
                            if(command==0) {
                                outx.write((Integer.toString(tam)+":").getBytes());  //confirmo los bytes recibidos
                                outx.flush();

                            }

                            for(int i=offset;i<len1;i++){
                                // Widens each byte to one char, so multi-byte UTF-8 text is not
                                // decoded as characters.
                                if (command==0)  CadenaJSON+=(char)buffer[i];
                                else
                                    tempbuffer[i-offset]=buffer[i];
                            }

                            if (command>0) {
                                fo.write(tempbuffer,0,len1-offset);
                            }

                        }

                        //terminados de recibir los datos

                        inx.close();
                        if (command==0) {
                            outx.close();
                            // A picture file is opened for every connection, so text commands have
                            // to close and delete theirs.
                            fo.close(); pictureFile.delete();

                            // Index 0 is ignored. For example, "x/Hello/30/1" gives msgtxt
                            // "Hello", Delay_Time 30 and SaveImage 1; fewer than four parts or a
                            // non-numeric field throws, which stops the TCP loop below.
                            String[] partslist = CadenaJSON.split("/");
                            msgtxt = partslist[1];
                            Delay_Time = Integer.parseInt(partslist[2]);
                            SaveImage = Integer.parseInt(partslist[3]);
                        }
                        else {
                            // rtp_image is set before the post so the callback reads the new path.
                            fo.close(); rtp_image=filename;
                            //dispara evento
                            handler.post(UpdateResults);
                        }

                    } catch (Exception e) {isconnected=false;runningTCP = false;
                        // Also deletes a partly written picture; runningTCP is false at this
                        // point, so the accept loop exits after this connection.
                        try {client.close(); fo.close(); pictureFile.delete();} catch(Exception ee){}}
                }
            } catch (Exception e) {isconnected=false;}
            // Closing the socket frees the port so the replacement ServerThread can bind it again.
            try {
                serverSocket.close();
            } catch(Exception e){}

            try {
                // Runs after every exit, including a failed bind, so the server keeps retrying
                // about once a second.
                new Thread(new NewServerThread()).start();
            } catch(Exception e){}
        }
    }


    public class UDPServerThread extends Thread {
        @Override
        public void run(){
            try
            {

                // Reused for every packet; the reply never depends on the received contents.
                byte[] receiveData = new byte[1024];

                while (runningUDP) {

                    try {
                        receivePacket = new DatagramPacket(receiveData,
                                receiveData.length);
                        serverSocketUDP.receive(receivePacket);
                    } catch (IOException i) {
                        // A receive failure ends the discovery thread for good, and nothing
                        // restarts it.
                        break;
                    }


                    try {
                        InetAddress address = receivePacket.getAddress();
                        int port = receivePacket.getPort();
                        // Math.random()*1000 adds a double in [0, 1000) with a fractional part, so
                        // consecutive replies differ.
                        String Answer = "[GMDH," + trm_no + "," + SERVERIP + "," +ParseActivity.seccode.trim()+ "," + (Math.random()*1000) + "]";

                        byte[] sendData;
                        sendData = Answer.getBytes();
                        DatagramPacket packet = new DatagramPacket(sendData, sendData.length, address, port);
                        serverSocketUDP.send(packet);
                    } catch (IOException e) {
                    }
                }
            }catch (RuntimeException error){return;};

        }
    }

    public class NewServerThread extends Thread {
        @Override
        public  void run(){
            // Set before the one-second delay so the new ServerThread's loop runs.
            runningTCP = true;
            try {
                Thread.sleep(1000);
            }catch(InterruptedException e){};
            Thread server_rt=new Thread(new ServerThread());
            server_rt.start();
        }
    }


}
