package gov.va.med.cds.util;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exception.MllpIllegalEncodingException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Minimal Lower Layer Protocol framing: a message travels as 0x0B, the message, 0x1C 0x0D.
 */
public class MllpUtil {

  private static final byte START_BLOCK = 0x0B;
  public static final byte END_BLOCK = 0x1C;
  private static final byte CARRIAGE_RETURN = 0x0D;

  /**
   * @return the content between the start and the end block of the buffers taken together, re-encoded from
   *         one charset to the other; null while the end block has not arrived
   * @throws MllpIllegalEncodingException when the bytes do not begin with the start block
   */
  public static ByteBuffer decode(ByteBuffer[] buffers, Charset from, Charset to)
      throws MllpIllegalEncodingException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (ByteBuffer buffer : buffers) {
      ByteBuffer source = buffer.duplicate();
      while (source.hasRemaining()) {
        bytes.write(source.get());
      }
    }
    byte[] frame = bytes.toByteArray();
    if (frame.length == 0 || frame[0] != START_BLOCK) {
      throw new MllpIllegalEncodingException(ErrorCodeEnum.MLLP_ILLEGAL_ENCODING_EXCEPTION);
    }
    for (int end = 1; end < frame.length; end++) {
      if (frame[end] == END_BLOCK) {
        return ByteBuffer.wrap(new String(frame, 1, end - 1, from).getBytes(to));
      }
    }
    return null;
  }

  /** @return the MLLP frame of the content, re-encoded from one charset to the other */
  public static ByteBuffer encode(ByteBuffer content, Charset from, Charset to) {
    byte[] message = from.decode(content.duplicate()).toString().getBytes(to);
    ByteBuffer frame = ByteBuffer.allocate(message.length + 3);
    frame.put(START_BLOCK).put(message).put(END_BLOCK).put(CARRIAGE_RETURN);
    frame.flip();
    return frame;
  }
}
