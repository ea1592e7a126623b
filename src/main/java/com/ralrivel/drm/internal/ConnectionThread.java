/*
 * Streams media from a LocalMediaServer to a local media player over loopback sockets, on a thread
 * of its own. run registers the task and begins the native Play command. While server.playing
 * stays true, it accepts player connections one after another. For each connection it answers HTTP
 * requests with buildResponse, then writes chunks that readChunk reads and decryptData turns into
 * output. The thread shares state with the server through its playing, paused, finished,
 * waitingForData, elapsed and failed fields. On exit it ends Play if canPlay is set, reports a
 * pending failure once, and unregisters the task.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class ConnectionThread extends Thread 
{
	private LocalMediaServer server;
	/**
	 * LocalMediaServer passes itself as both server and task, so the registered task and the
	 * server state are the same object.
	 */
	private BaseTask task;
	
	ConnectionThread(LocalMediaServer server, BaseTask task) 
  {
		this.server = server;
		this.task = task;
	}
	
	@Override
	public final void run() 
	{
    InputStream inputStream;
    OutputStream outputStream;

		// Both the accept loop and the per-connection loop run only while playing stays true.
		server.playing = true;
    // pollCount counts polls across every connection and is never reset, so after 200 unfinished
    // polls each sleep drops from 200 ms to 10 ms.
    int pollCount = 0;
		server.finished = false;
    // Once true it stays true, so a timeout on any later accept no longer raises LostConnection.
    boolean playerConnected = false;

    // Registered before beginCommand so callbacks raised during Play can find the task; it is
    // removed as the last step of run.
    TaskRegistry.getInstance().addTask(this.task);

    // A failed Play start is passed to setError, but the accept loop below is still entered.
    WVStatus status = server.beginCommand(server.assetPath, Command.Play);
    if (status != WVStatus.OK)
    {
      server.setError(status, server.getLastMessage());
    }

		while (server.playing) 
    {
      int numWaits = 0;
      Socket socket = null;
			inputStream = null;
			outputStream = null;
			
			try 
      {
				// The 5000 ms timeout set on the server socket below applies to every accept after
				// the first connection, and a timeout adds 5000 to elapsed.
				socket = server.serverSocket.accept();

				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				
				server.serverSocket.setSoTimeout(5000);
        
        // The same buffer holds incoming request bytes and outgoing media chunks.
        byte[] buffer = new byte[64 * 1024];
        
        server.paused = false;        

        playerConnected = true;
        
  			server.elapsed = 0;
  			int noMediaPlayerCount = 0;

  			boolean requestAnswered = false;
  			// If the player is missing here, the count starts at 1, and only this connection's
  			// polls re-check. After six more misses the count passes 5 and TamperDetected is set.
  			// A player found at any point stops the checks for this connection.
  			boolean mediaPlayerFound = server.isMediaPlayerConnected();
  			if (!mediaPlayerFound) 
        {
  				noMediaPlayerCount++;
  			}
  			
  			// Each new connection rewinds the source to offset 0 and passes one chunk through
  			// decryptData before any request is read.
  			server.seekTo(0);

  			int bytesRead = server.readChunk(buffer);
  			if (bytesRead > 0) 
        {
  				server.decryptData(buffer, bytesRead);
  			}

  			while (server.playing) 
        {
  				if (!mediaPlayerFound) 
          {
  					mediaPlayerFound = server.isMediaPlayerConnected();
  					if (!mediaPlayerFound) 
            {
  						if (noMediaPlayerCount++ > 5) 
              {
  							server.setError(WVStatus.TamperDetected, "serror (42)");
  						}
  					}
  				}
  				
  				// Checking available() first keeps read from blocking, so the player checks and
  				// sleeps go on between requests.
  				if (inputStream.available() > 0) 
          {
  					int len = inputStream.read(buffer);
  					if (len == -1) 
            {
  						// A read of -1 means the player closed its side, which ends this
  						// connection.
  						break;
  					}
  					if (len > 0) 
            {
  						String response = server.buildResponse(buffer, len);
  						if (response != null) {
  							requestAnswered = true;
  							outputStream.write(response.getBytes(), 0, response.length());
  						}
  					}
  				}

  				// Media bytes flow only after a request was answered. Until then each poll counts
  				// toward numWaits, and the 51st unanswered poll (about 10 seconds at 200 ms
  				// sleeps) throws IOException and drops the connection.
  				if (requestAnswered == true) 
          {
            int dataLen = 0;
  					// While waitingForData is set, no chunk is read. Once finished is also set,
  					// decryptData runs with a length of 0, and any output it returns is still
  					// written.
  					if (!server.waitingForData) 
            {
  						bytesRead = server.readChunk(buffer);
  						// End of data closes the output and pauses streaming in two cases: a
  						// native media size is known and the file is longer than it, or no such
  						// length is known and the file has reached totalLength. Otherwise polling
  						// continues while the file grows.
  						if (bytesRead < 0) 
              {
  							long s = 0;
  							if ((s = server.getMediaSize()) > 0) 
                {
  								if (server.getLength() > s) 
                  {
  									requestAnswered = false;
  									server.paused = true;
  									outputStream.close();
  								}
  							} 
                else 
                {
  								if (server.getLength() >= server.totalLength) 
                  {
  									requestAnswered = false;
  									server.paused = true;
  									outputStream.close();
  								}
  							}
  						} 
              else 
              {
  							dataLen = server.decryptData(buffer, bytesRead);
  						}
  					} 
            else if (server.finished) 
            {
  						dataLen = server.decryptData(buffer, 0);
  					}
  					// The count written is the one decryptData returns, not bytesRead, so output
  					// length can differ from what was read.
  					if (dataLen > 0) 
            {
  						outputStream.write(buffer, 0, dataLen);
  					}
  				} 
          else
          {
  					numWaits++;
  					if (numWaits > 50) 
            {
  						throw new IOException("mediaserver HTTP request timeout");
  					}
  				}
 					
 					try 
          {
 						// Polling speeds up to 10 ms once the server is finished or 200 polls have
 						// passed.
 						if (server.finished || ++pollCount >= 200) 
            {
 							sleep(10);
 						} 
            else 
            {
 							sleep(200);
 						}
 					}
 					catch (InterruptedException e) { }
  			}
  			inputStream.close();
  			outputStream.close();
  			
			}
      catch (SocketTimeoutException e) 
      {
        server.elapsed += 5000;
        if (playerConnected == false)
  			{
          server.setError(WVStatus.LostConnection, "Mediaplayer initial connection timeout");
  			}
  		} 
      catch (IOException e) 
      {
  		}
			
			// This point is reached after every way out of a connection, including the swallowed
			// IOException such as the request timeout. The socket closes before the next accept.
			if (socket != null) 
      {
				try 
        {
					socket.close();
				} 
        catch (IOException e) 
        {
          WvLog.error(this.getClass().getName() + ": " + e.getMessage());          
				}
			}
		}
		// Play is ended only when canPlay is set, whether or not beginCommand succeeded.
		if (server.canPlay) 
    {
			server.endCommand(server.assetPath, Command.Play);
		}
		if (server.failed == true) 
    {
			// Clearing failed before notifyStopped makes one failure report only once.
			server.failed = false;
			server.notifyStopped(server.status, server.errorMessage);
		}

    // Removal comes last, so events raised by endCommand and notifyStopped can still find the
    // task.
    TaskRegistry.getInstance().removeTask(this.task);
	}
}
