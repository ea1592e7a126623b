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
  protected final WVStatus invokeWithHash(String command, Command commandId)
  {
    boolean networkAvailable = isNetworkAvailable();
    String[] result = JNI.getInstance().beginCommand(getSessionId(), hashCode(), command, commandId.ordinal(), networkAvailable);
    if (result.length < 2)
    {
      return WVStatus.SystemCallError;
    }
    lastMessage = result[1];
    return WVStatus.fromCode(Integer.parseInt(result[0]));
  }
  
  protected final WVStatus invokeWithoutHash(String command, Command commandId)
  {
    String[] result = JNI.getInstance().endCommand(getSessionId(), hashCode(), command, commandId.ordinal());
    if (result.length < 2)
    {
      return WVStatus.SystemCallError;
    }
    lastMessage = result[1];
    return WVStatus.fromCode(Integer.parseInt(result[0]));
  }
  
  /**
   * length is passed as the native pos argument.
   */
  protected final String[] decrypt(ByteBuffer buf, int length)
  {
    return JNI.getInstance().decrypt(getSessionId(), hashCode(), buf, length);
  }
  
  protected final String getLastMessage()
  {
    return lastMessage;
  }
}
