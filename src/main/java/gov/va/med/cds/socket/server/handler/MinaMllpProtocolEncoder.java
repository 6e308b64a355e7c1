package gov.va.med.cds.socket.server.handler;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/** Writes HL7 Messages that are to be sent between two HL7
 *  systems.  The message arrives as a ByteBuffer and is copied
 *  unchanged into an IoBuffer for the session.
 * 
 */

public class MinaMllpProtocolEncoder extends ProtocolEncoderAdapter {

  @Override
  public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
  IoBuffer ioBuffer = IoBuffer.allocate(((ByteBuffer) message).limit());
      ioBuffer.setAutoExpand(true);
      ioBuffer.put(((ByteBuffer) message).array());
      ioBuffer.position(((ByteBuffer)message).limit());
      ioBuffer.slice();
      ioBuffer.flip();
      out.write(ioBuffer);    
  }

}
