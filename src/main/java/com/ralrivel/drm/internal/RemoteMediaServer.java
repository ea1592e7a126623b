/*
 * Proxies the media player's loopback HTTP requests to a remote server. The constructor checks for
 * network access and a valid host, then starts a MediaProxyThread with this object as both server
 * and task. Client requests have their range fixed with parseRange and adjustRange, and their path
 * and host swapped for the remote URI. Responses have Content-Length and Content-Range rewritten
 * to fit the requested range. contentLength is learned from the first response header and then
 * serves as the size when getMediaSize returns 0.
 */
package com.ralrivel.drm.internal;

import android.net.Uri;

import com.ralrivel.drmapi.android.WVStatus;

import java.io.IOException;

public final class RemoteMediaServer extends LocalHostProxy
{
  /**
   * Set from the first Content-Length that rewriteServerResponse sees while it is still 0.
   */
  long contentLength;
  long knownLength;
  /**
   * The start of the player's last requested range, set by rewriteClientRequest and cleared by
   * resetRangeStart.
   */
  long rangeStart;
  Uri uri;
  private Thread fetchThread;
    
  public RemoteMediaServer(Session session, String origin) throws StatusException
  {
    super(session, origin);
    rangeStart = contentLength = knownLength = 0;
    uri = Uri.parse(origin);
    // Both checks run before the fetch thread starts, so a failing construction leaves no thread
    // running.
    boolean offline = !isNetworkAvailable();
    if (offline)
    {
      WvLog.warn("Unable to connect to remote server. Device is offline");
      throw new StatusException(WVStatus.CantConnectToMediaServer, "Network inaccessible (hrp:hrp)");
    }
    if (uri.getHost() == null)
    {
      WvLog.warn("Invalid host in content url: " + origin);
      throw new StatusException(WVStatus.CantConnectToMediaServer, "Invalid host in content url: " + origin + " (hrp:hrp)");
    }
    fetchThread = new MediaProxyThread(this, this);
    fetchThread.start();
  }
  
  @Override
  public final void setError(WVStatus status, String error)
  {
    super.setError(status, error);
  }
  
  final String rewriteRequest(String request, boolean hasRange, long[] range)
  {
    String hostLine = "127.0.0.1";
    int start = request.indexOf(hostLine);
    
    if (start >= 0)
    {
      int pos = start + hostLine.length();
      if ((request.length() > pos) && (request.charAt(pos) == ':'))
      {
        ++pos;
        boolean digit = true;
        for (int i = 0; (i < 5) && digit; i++)
        {
          if ((request.length() > pos) && Character.isDigit(request.charAt(pos)))
          {
            ++pos;
          }
          else 
          {
            digit = false;
          }
        }
        hostLine = request.substring(start, pos);
      }
    }

    // The first "HEAD" anywhere in the request becomes "GET".
    request = request.replaceFirst("HEAD", "GET");
    request = request.replace("/" + this.proxyPath, uri.getEncodedPath());
    request = request.replace(hostLine, uri.getHost());
    
    // With a Range header present, only its value is rewritten, up to the next CR.
    if (hasRange == true)
    {
      int rangeStartPos = request.indexOf("Range: bytes=");
      if (rangeStartPos != -1)
      {
        rangeStartPos += "Range: bytes=".length();
        int end = request.indexOf('\r', rangeStartPos);
        if (end != -1)
        {
          String head = request.substring(0, rangeStartPos);
          String tail = request.substring(end, request.length());
          String trailer = "";
          // range[1] is an exclusive end and the HTTP end is inclusive; [500, 1000] gives
          // "bytes=500-999". An end of 0 or 1 leaves the range open, as in "bytes=500-".
          if (range[1] > 1)
          {
            trailer = String.valueOf(range[1] - 1);
          }
          request = head + range[0] + "-" + trailer + tail;
        }
      }
      else
      {
        WvLog.warn("HTTP server header malformed - missing termination");
      }
    }
    else
    {
      // With no Range header, one is added only when the start is nonzero. It goes before the last
      // CRLF of the request.
      if (range[0] != 0)
      {
        String rangeLine = "Range: bytes=" + range[0] + "-" + range[1] + "\r\n";
        int i = request.lastIndexOf("\r\n");
        if (i >= 0)
        {
          request = request.substring(0, i) + rangeLine + request.substring(i);
        }
      }
    }
    
    return request;
  }
  
  /**
   * Returns the Location value only when the first line matches an HTTP 30x status such as
   * "HTTP/1.1 302 Found"; otherwise it returns null. The value starts after any spaces and ends at
   * the first space or CR, or at the end of the string.
   */
  public static String parseRedirectLocation(String hdr)
  {
    int pos = hdr.indexOf("\r\n");
    if (pos == -1)
    {
      return null;
    }

    String cur = hdr.substring(0, pos);
    boolean matches = cur.matches(".*HTTP/\\d.\\d\\s30\\d.*");
    if (!matches)
    {
      return null;
    }
    
    String locationHdr = "Location:";
    pos = hdr.indexOf(locationHdr);
    if (pos == -1)
    {
      return null;
    }
    
    int startOfUrl = pos + locationHdr.length();
    while (hdr.charAt(startOfUrl) == ' ')
    {
      ++startOfUrl;
    }
    int endOfUrl = hdr.indexOf(" ", startOfUrl);
    int otherEnd = hdr.indexOf('\r', startOfUrl);
    if (otherEnd != -1 && (endOfUrl == -1 || otherEnd < endOfUrl))
    {
      endOfUrl = otherEnd;
    }
    
    if (endOfUrl == -1)
    {
      endOfUrl = hdr.length();
    }
    return hdr.substring(startOfUrl, endOfUrl);
  }
  
  /**
   * Returns the offset just past the first CRLF CRLF, or 0 when the data does not start with
   * "HTTP" or no blank line is found. For "HTTP/1.1 200 OK\r\n\r\n" the match is at 15 and the
   * result is 19. data must hold at least 4 bytes.
   */
  public static int findHeaderEnd(byte[] data, int dataSize)
  {
    if (data[0] != 'H' || data[1] != 'T' || data[2] != 'T' || data[3] != 'P')
    {
      return 0;
    }
    
    for (int i = 4; i < dataSize - 3; i++)
    {
      if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n')
      {
        return i + 4;
      }
    }
    return 0;
  }

  long resetRangeStart()
  {
    rangeStart = 0;
    return 0;
  }

  // Rewrites a media player request into a request for the remote server
  String rewriteClientRequest(byte[] buf, int len, long[] range) throws IOException
  {
    String httpRequest = new String(buf, 0, len);

    if ((!httpRequest.startsWith("GET") && !httpRequest.startsWith("HEAD"))
        || !httpRequest.contains("/" + this.proxyPath)
        || !httpRequest.contains("127.0.0.1"))
    {
      return null;
    }

    // The size comes from getMediaSize, or from contentLength once a response has set it. When
    // both are 0, the default range end is 0.
    long total = getMediaSize();
    if (total == 0)
    {
      total = contentLength;
    }

    total = Scrambler.clamp(total);

    range[0] = 0;
    if (total > 0)
    {
      range[1] = total - 1;
    }
    else
    {
      range[1] = 0;
    }
    boolean isRanged = parseRange(httpRequest, range);
    // Keeps the start before adjustRange changes it.
    rangeStart = range[0];

    long[] adjusted = new long[2];
    adjusted[0] = range[0];
    // adjustRange takes an exclusive end, so bytes 0-999 are passed as [0, 1000].
    adjusted[1] = range[1] + 1;
    adjustRange(adjusted);
    return rewriteRequest(httpRequest, isRanged, adjusted);
  }

  // Adjusts the length headers of a remote server response to the requested range
  String rewriteServerResponse(String header, long[] range) throws IOException
  {
    String response = header;

    int lengthPos = response.indexOf("Content-Length: ");
    if (lengthPos != -1)
    {
      lengthPos += "Content-Length: ".length();
      int end = response.indexOf('\r', lengthPos);
      if (end != -1)
      {
        if (contentLength == 0)
        {
          // Only the first response sets contentLength; later ranged responses leave it alone.
          contentLength = Long.parseLong(response.substring(lengthPos, end));
        }
        // Counts both range ends, so [0, 999] gives 1000. A length of 1 or less uses
        // getMediaSize() instead, and if that is 0 the header stays as the server sent it.
        long length = range[1] - range[0] + 1;
        if (length <= 1)
        {
          length = getMediaSize();
        }
        if (length != 0)
        {
          response = response.substring(0, lengthPos) + length + response.substring(end, response.length());
        }
      }
    }

    int rangePos = response.indexOf("Content-Range: bytes ");
    if (rangePos != -1)
    {
      rangePos += "Content-Range: bytes ".length();
      int end = response.indexOf('\r', rangePos);
      // Content-Range is rewritten only when getMediaSize() is nonzero.
      if (end != -1 && getMediaSize() != 0)
      {
        response = response.substring(0, rangePos) + range[0] + "-" + range[1] + "/" + getMediaSize()
                   + response.substring(end, response.length());
      }
    }
    return response;
  }
}
