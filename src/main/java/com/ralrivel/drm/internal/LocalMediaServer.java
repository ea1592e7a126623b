/*
 * Serves a local file, or a WVChunkedRandomAccessFile, to the media player as HTTP over loopback.
 * Each constructor opens its source and starts a ConnectionThread that uses this object as both
 * server and task. The thread calls buildResponse to turn each player request into response
 * headers and move the read position. It then pulls bytes with readChunk. Each constructor sets
 * one source, and the accessors try file first, then chunkedFile, then fall back to doing nothing
 * or returning 0.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVChunkedRandomAccessFile;
import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class LocalMediaServer extends LocalHostProxy
{
  RandomAccessFile file;
  WVChunkedRandomAccessFile chunkedFile;
  /**
   * The length given by the caller; the chunked constructor sets 0, so sizing falls back to
   * getLength.
   */
  long totalLength;
  private Thread serverThread;

  
  public LocalMediaServer(Session session, String assetPath, long totalLength) throws StatusException
  {
    super(session, assetPath);
    try
    {
      assetPath = assetPath.startsWith("file://") ? assetPath.substring("file://".length()) : assetPath;
      file = new RandomAccessFile(assetPath, "r");
    }
    catch (FileNotFoundException e)
    {
      throw new StatusException(WVStatus.FileNotPresent, e.getMessage());
    }
    this.totalLength = totalLength;
    // The thread starts before the constructor returns, so the source is opened first.
    serverThread = new ConnectionThread(this, this);
    serverThread.start();
  }

  public LocalMediaServer(Session session, WVChunkedRandomAccessFile chunkedFile) throws StatusException
  {
    super(session, "ChunkedRandomAccessFile");
    this.chunkedFile = chunkedFile;
    this.totalLength = 0;
    serverThread = new ConnectionThread(this, this);
    serverThread.start();
  }

  @Override
  public final void setError(WVStatus status, String errorMessage)
  {
    // Besides recording the error, closes the plain file so later reads throw IOException and end
    // the current connection. chunkedFile is not closed here.
    super.setError(status, errorMessage);
    try 
    {
      if (file != null) 
      {
        file.close();
      }
    } 
    catch (IOException e) 
    {
      e.printStackTrace();
    }
  }

  void seekTo(long offset) throws IOException 
  {
    if (file != null) 
    {
      file.seek(offset);
    } 
    else if (chunkedFile != null) 
    {
      chunkedFile.seek(offset);
    }
  }

  final long getLength() throws IOException 
  {
    if (file != null) 
    {
      return file.length();
    } 
    else if (chunkedFile != null) 
    {
      return chunkedFile.length();
    }
    return 0;
  }

  int readChunk(byte[] buf) throws IOException 
  {
    if (file != null) 
    {
      // Returns -1 at the end of the source, which ConnectionThread takes as end of data; with no
      // source it returns 0.
      return file.read(buf);
    } 
    else if (chunkedFile != null) 
    {
      return chunkedFile.read(buf);
    }
    return 0;
  }

  String buildResponse(byte[] buf, int len) throws IOException 
  {
    String httpRequest = new String(buf, 0, len);

    if ((httpRequest.startsWith("GET") 
         || httpRequest.startsWith("HEAD"))
        && httpRequest.contains("/" + this.proxyPath) 
        && httpRequest.contains("127.0.0.1")) 
    {
      // A case-sensitive match anywhere in the request, header values included.
      boolean hasCloseInRequest = httpRequest.contains("Close");
      
      // The total size is the first nonzero value of getMediaSize(), totalLength and the actual
      // file length.
      long total = getMediaSize();

      if (total == 0) 
      {
        total = totalLength;
      }
      if (total == 0) 
      {
        total = getLength();
      }
      
      total = Scrambler.clamp(total);

      // The default range covers the whole resource, 0 to total - 1. parseRange may narrow it, and
      // its result picks 206 over 200.
      long[] ranges = new long[] { 0, total - 1 };
      boolean isRanged = parseRange(httpRequest, ranges);
      
      // A start past the current file length skips the seek and sends OutOfRange to the listener,
      // but headers are still returned.
      if (ranges[0] <= getLength()) 
      {
        long[] range = new long[2];
        range[0] = ranges[0];
        // adjustRange receives an exclusive end, so bytes 0-999 become [0, 1000].
        range[1] = ranges[1] + 1;
        adjustRange(range);
        seekTo(range[0]);
      } 
      else 
      {
        HashMap<String, Object> eParams = new HashMap<String, Object>();
        eParams.put("WVAssetPathKey", this.assetPath);
        eParams.put("WVIsEncryptedKey", this.encrypted);
        dispatchEvent(WVEvent.Playing, WVStatus.OutOfRange, null, eParams); 
      }

      String response = isRanged ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n";
      Date now = new Date();

      Locale locale = Locale.getDefault();
      // The Date header is added only under an English default locale.
      if (locale.getLanguage().equals("en"))
      {
        response += "Date: " + now.toString() + "\r\n";
      }
      
      response += "Server: Localhost/1.0 (Android)\r\n";
      response += "Accept-Ranges: bytes\r\n";
      // Uses the inclusive range before adjustment, so a request for bytes 0-999 gives a
      // Content-Length of 1000.
      response += "Content-Length: " + (ranges[1] - ranges[0] + 1) + "\r\n";
      if (isRanged) 
      {
        response += "Content-Range: bytes " + ranges[0] + "-" + ranges[1] + "/" + total + "\r\n";
      }
      if (hasCloseInRequest) 
      {
        response += "Connection: close\r\n";
      }
      response += "Content-Type: video/mp4\r\n\r\n";
      
      return response;
    }
    
    return null;
  }
}
