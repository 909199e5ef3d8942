/*
 * Runs a TCP command server on port 31025 and a UDP discovery responder on DISCOVERY_PORT, both on
 * background threads started by Start_Sockets. Each TCP connection carries one command byte: 0x01
 * returns Display's captured image, 0x02 posts UpdateResults and returns a binary status packet,
 * and 0x03 reboots the device through su. The status packet is built in the shared static
 * write_buffer by the write_ helpers, which all advance index_write and store multi-byte values
 * low byte first. After a failure the TCP server closes its socket and NewServerThread_31025
 * restarts it one second later.
 */
package rey.example.testrey;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

public class SocketControl {
	
	/**
	 * The UDP discovery port; the TCP command server binds the fixed port 31025 inside
	 * ServerThread_31025.
	 */
	private static final int DISCOVERY_PORT = 31024;
	static Context ctx;

	private static String eol = System.getProperty("line.separator");

	public static ServerSocket serverSocket = null;
	private static boolean runningTCP = true;
	private static boolean isconnected = false;
	public static String SERVERIP;
	/**
	 * Created when the class is initialised, so it is bound to that thread's Looper; UpdateResults
	 * posted here runs there, never on the socket thread.
	 */
	static final Handler mHandler = new Handler();

	static byte[] read_buffer = new byte[1024];
	/**
	 * Reply bytes are staged here by the write_ helpers; send_buffer resets index_write to 0 and
	 * copies out exactly index_write bytes.
	 */
	static byte[] write_buffer = new byte[1024];

	static int index_read=0;
	static int index_write=0;
	Runnable UpdateResults;	
	

	public SocketControl (Context context,Runnable mUpdateResults) {
		  ctx=context;
		  UpdateResults=mUpdateResults;
		  SERVERIP = Utils.getIPAddress(true);
	}
	
	/**
	 * Stores the IEEE bit pattern low byte first: 1.0f has bits 0x3F800000 and is written as 00 00
	 * 80 3F.
	 */
	static void write_floats(float floatval)
	{
		int intval=Float.floatToIntBits(floatval);
		write_buffer[index_write] = (byte) ((intval));
		write_buffer[index_write+1] = (byte) ((intval) >> 8);
		write_buffer[index_write+2] = (byte) ((intval) >> 16);
		write_buffer[index_write+3] = (byte) ((intval) >> 24);
		index_write+=4;
	}
	
	/**
	 * Writes a one-byte length prefix followed by the bytes from getBytes in the platform default
	 * charset, so "ab" becomes 02 61 62.
	 */
	static void write_string(String instr)
	{
		byte[] strbytes = instr.getBytes();
		write_buffer[index_write] = (byte)(strbytes.length);
		index_write+=1;
		for(int i=0;i<strbytes.length;i++)
		{
			write_buffer[index_write]=strbytes[i];
			index_write+=1;
		}
	}	
	/**
	 * Only the low 16 bits are kept, low byte first: 920 (0x0398) becomes 98 03.
	 */
	static void write_UINT16(int intu)
	{
		write_buffer[index_write] = (byte)(intu);
		write_buffer[index_write+1] = (byte)(intu >> 8);
		index_write+=2;
	}
	static void write_byte(byte intu)
	{
		write_buffer[index_write] = intu;
		index_write+=1;
	}
	
	/**
	 * The top byte needs no 0xff mask because shifting it left by 24 pushes its sign-extension
	 * bits out of the int.
	 */
	static float read_floats()
	{	
		float floatval=Float.intBitsToFloat(
				(read_buffer[index_read+3]) << 24 |
				(read_buffer[index_read+2] & 0xff) << 16 |
				(read_buffer[index_read+1] & 0xff) << 8 |
				(read_buffer[index_read]& 0xff));
		index_read+=4;		
		return floatval;
	}

	static int read_UINT16()
	{
		int val= ((read_buffer[index_read+1] & 0xff) << 8 |
				+ read_buffer[index_read] & 0xff);
		index_read+=2;		
		return val;
	}
	/**
	 * The byte is not masked, so the result is signed, from -128 to 127.
	 */
	static int read_byte()
	{
		int val= read_buffer[index_read];
		index_read+=1;		
		return val;
	}

	private static boolean runningUDP = true;
	private static Thread UDPServer = null;
	
	static Runnable UpdateValues = new Runnable() {
		public void run() {
		}
	};
	
	 /**
	  * Must run on a thread with a Looper, such as the main thread, because of the Toast; the TCP
	  * thread is started before the UDP socket is opened.
	  */
	 public void Start_Sockets()
	 {
			try{
				Toast.makeText(ctx, "Remote Monitoring Activated", Toast.LENGTH_LONG).show();
				Thread server_rt = new Thread(new ServerThread_31025());
				server_rt.start();	
				start_serverUDP();
			}catch (RuntimeException e){
			}
	 }
	
	 
	 /**
	  * Sets runningTCP back to true, waits one second and starts a new ServerThread_31025, so a
	  * port that cannot be bound is retried once a second.
	  */
	 public class NewServerThread_31025 extends Thread {     
	        public void run(){            	
	        	runningTCP=true;
		    	try {Thread.sleep(1000);} catch (InterruptedException e) {}
		        Thread server_rt = new Thread(new ServerThread_31025());
		        server_rt.start();	
	            }           
	        }


	    public class ServerThread_31025 implements Runnable  {
	 	   	      
			public void run() {
				 try {			    
					 // If binding fails, the outer IOException catch runs and control falls
					 // through to the close-and-restart steps below.
					 serverSocket = new ServerSocket(31025);
					 while(runningTCP){
					 try{
					 // Clients are served inline on this thread, one command per connection, so
					 // any further client waits in the accept backlog.
					 final Socket client = serverSocket.accept();
					 isconnected=true;
					 Thread.sleep(300);
					 InputStream is;
					 is = client.getInputStream();
					 OutputStream os = client.getOutputStream();
					 byte [] readcom=new byte[10*1024];
					 // A single read is made; only the first byte is inspected and the rest is
					 // ignored. When read returns -1 at end of stream, no reply is sent and both
					 // streams are closed.
					 int read_count=is.read(readcom);
					
					 if(read_count>0)
					 {
						 if(readcom[0]==0x01)//get image
						 {
							 
							 // When no image has been captured, the client gets the single byte
							 // 0x0d instead.
							 if(Display.img_captured)
							 {
								 os.write(Display.imgbytes);
								 os.flush();
						     }
							 else
							 {
								 byte [] sendok={0x0d};
								 os.write(sendok);
								 os.flush();
							 }
							
						 }
						 else if(readcom[0]==0x02)//server request
							{
							 
							 	// UpdateResults runs later on the handler's thread; the status
							 	// packet is built and sent at once, without waiting for it.
							 	mHandler.post(UpdateResults);
							 	byte [] msg_send=send_buffer();
							 	os.write(msg_send);
							 	os.flush();

						}
						 else if(readcom[0]==0x03)//reboot from remote system
						 {	
							 // The streams are closed before the reboot, so the client sees the
							 // connection end.
							 is.close();
					         os.close();
					         
					         ParseActivity.writelog("Reboot due to Remote Control System");
					         ParseActivity.stop_mcu_pulses = true;   
					         try {
								        	 
	  	  							Process proc = Runtime.getRuntime().exec(new String[]{"su","-c","reboot"});  	  							
		  	    					proc.waitFor();
									 
	     						} catch (Exception e) {									 
	     						 }           	
					         // the server thread ends here without being restarted
					         return;
						 }
					 }
					 		is.close();
				        os.close();                 
					}catch(Exception e)
					{
						// Any error while serving a client stops the accept loop; the socket is
						// then closed and a fresh server starts about a second later.
						isconnected=false;
						runningTCP=false;
					 }
				 }
				}
				catch (IOException e) {
					isconnected=false;
				}
				 catch (Exception e) {		
					 isconnected=false;}
	        	
	        	// serverSocket is still null when its constructor failed; the resulting exception
	        	// is swallowed.
	        	try{serverSocket.close();}catch(Exception ee){}   	
		        try  { 
		            Thread new_servert = new Thread(new NewServerThread_31025());
		        	new_servert.start();
		        	}    	 
		        catch (Exception e)       { }       	       	
	        }	
	 }   	
	    
	 /**
	  * If port 31024 cannot be bound, this returns quietly and discovery never runs; unlike TCP,
	  * it is not retried.
	  */
	 void start_serverUDP() {
			try{
			serverSocketUDP = new DatagramSocket(DISCOVERY_PORT);
			}catch(Exception ee) {return;}
			UDPServer = new UDPServerThread();
			UDPServer.start();

	    }

	    public class UDPServerThread extends Thread {     
	        public void run(){            	
		            byte[] receiveData = new byte[1024];
		            while(runningUDP){
		                try {
		                    // receiveData is reused for every packet; getLength gives this
		                    // packet's size, so bytes left over from a longer earlier packet are
		                    // ignored.
		                    receivePacket =new DatagramPacket(receiveData, receiveData.length);
		                    serverSocketUDP.receive(receivePacket);
		                } catch (IOException e) {
		                    // A receive failure, for example on a closed socket, ends the
		                    // discovery thread for good.
		                    break;
		                }
		                try {
		                    byte[] recdata=receivePacket.getData();
		                    
		                    int recdatalen=receivePacket.getLength();
		                    if(recdatalen>0 && ((recdata[0]=='D') || (recdata[0]=='W')))
		                    {
		                    InetAddress IPAddress = receivePacket.getAddress();
		                    int port = receivePacket.getPort();
		                    
		                    String Answer="";
		                    // The reply has the form GATEWAYIP:<address><eol>ID:<trmnumber><eol>:
		                    // and is sent back to the sender's own address and port.
		                    if(recdata[0]=='W')//WAN IP Asked
		                    {
		                    	Answer="GATEWAYIP:"+Utils.getIPAddressWAN(true)+eol
		                    		+"ID:"+ParseActivity.trmnumber+eol+":";
		                    }
		                    else
		                    {
		                    	  String ad=Utils.getIPAddressLAN(true);
		                          // A 'D' request also refreshes the shared SERVERIP, preferring
		                          // the LAN address and falling back to getIPAddress when that is
		                          // blank.
		                          if(!ad.trim().equals("")) SERVERIP=ad;
		                          else SERVERIP = Utils.getIPAddress(true); 
		                    	Answer="GATEWAYIP:"+SERVERIP+eol
	                    		+"ID:"+ParseActivity.trmnumber+eol+":";
		                    }
		                    		
		                    byte[] sendData = Answer.getBytes();
		                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, port);
		                    serverSocketUDP.send(sendPacket);
		                    
		                    }
		                } catch (IOException e) {
		                    // a failed answer does not stop the discovery server
		                }
		            }
	        }
	    }
	    
	private static DatagramSocket serverSocketUDP;
	private static DatagramPacket receivePacket;

	 /**
	  * Appends seven bytes: hour, minute, second, month, day, then the year as UINT16; the month
	  * gets +1 because Calendar months count from zero.
	  */
	 void send_time()
	 {
			Calendar cal = Calendar.getInstance();			
			// When server_time is set, the time comes from ParseActivity.GMHD_Time instead of the
			// device clock.
			if(ParseActivity.server_time)
				cal.setTime(ParseActivity.GMHD_Time.getTime());
	    
			byte da=(byte)cal.get(Calendar.DATE);
			byte ma=(byte)(cal.get(Calendar.MONTH)+1);
			int now_year=cal.get(Calendar.YEAR);

			byte hh=(byte)cal.get(Calendar.HOUR_OF_DAY);
			byte mm=(byte)cal.get(Calendar.MINUTE);
			byte ss=(byte)cal.get(Calendar.SECOND);

			write_byte(hh);
			write_byte(mm);
			write_byte(ss);
			write_byte(ma);
			write_byte(da);
			write_UINT16(now_year);
	 }
	    
	 void get_buffer(byte[] calbuffer,int num_data)
	 {
		try{
		int propiedades=calbuffer[1];
		String str="";
		int index =2;
		while(index<=(propiedades+1))
		{
			str=str+(char)calbuffer[index];			
			index++;
		}
		byte []buffer_aux = new byte[(num_data-32)];
		index=32;
		while(index<num_data)
		{
			buffer_aux[index-32]=calbuffer[index];
			index++;
		}		
		}catch (Exception e){}			
	 }	    


	 /**
	  * The packet has this layout: byte 11, error_conexion, five UINT16 counters, last_video as a
	  * length-prefixed string, seven time bytes and the UINT16 version. That is 1+1+10+(1+n)+7+2
	  * bytes.
	  */
	 byte []send_buffer()
	 {		
		byte [] fileerror={0x00};
		 byte []send_data;
		 try{
			 index_write=0;
			 write_byte((byte)11);	
			 write_byte((byte)ParseActivity.error_conexion);	
			 write_UINT16(ParseActivity.screencounter);
			 write_UINT16(Display.error11);
			 write_UINT16(ParseActivity.stream_alarm);
			 write_UINT16(ParseActivity.stream_fail_counter);
			 write_UINT16(Display.count_bad_surface);


			 write_string(Display.last_video);
			 send_time();

			 // 9.20 times 100 gives 920 after the int cast, which is sent as 98 03.
			 String version1="9.20";

			 float v=Float.parseFloat(version1);
			 v*=100;
			 int vn100=(int)v;
			 write_UINT16(vn100);	
			 send_data = new byte[index_write];
				for (int i = 0; i < (index_write); i++)
				{
					send_data[i]=write_buffer[i];
				}
			 
	    }catch (Exception e){send_data=fileerror;}	
		return send_data;
	 }	
}
