package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.nio.ByteBuffer;

/**
 * Every native call passes getSessionId() and hashCode(). This is the same pair
 * TaskRegistry.findTask uses to route callbacks back to this task.
 */
public abstract class NativeTask extends BaseTask
{
  private String lastMessage;
  
  protected NativeTask(Session session)
  {
    super(session);
  }

  /**
   * The native result is [status code, message]. Fewer than two entries gives SystemCallError and
   * leaves lastMessage unchanged. A non-numeric code throws NumberFormatException.
   */
  protected final WVStatus beginCommand(String path, Command command)
  {
    String[] result = JNI.getInstance().beginCommand(getSessionId(), hashCode(), path, command.ordinal(), isNetworkAvailable());
    if (result.length < 2)
    {
      return WVStatus.SystemCallError;
    }
    lastMessage = result[1];
    return WVStatus.fromCode(Integer.parseInt(result[0]));
  }
  
  protected final WVStatus endCommand(String path, Command command)
  {
    String[] result = JNI.getInstance().endCommand(getSessionId(), hashCode(), path, command.ordinal());
    if (result.length < 2)
    {
      return WVStatus.SystemCallError;
    }
    lastMessage = result[1];
    return WVStatus.fromCode(Integer.parseInt(result[0]));
  }
  
  protected final String[] decrypt(ByteBuffer buf, int length)
  {
    return JNI.getInstance().decrypt(getSessionId(), hashCode(), buf, length);
  }
  
  protected final String getLastMessage()
  {
    return lastMessage;
  }
}
