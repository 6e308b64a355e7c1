package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.util.MllpUtil;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/** Reads HL7 Messages that are sent between two HL7 systems.  The bytes are gathered until a whole
 *  MLLP frame, through the end block 0x1C and the byte after it, has arrived; the frame is then passed
 *  on, framing bytes included, as one IoBuffer at position 0.
 */
public class MinaMllpProtocolDecoder extends CumulativeProtocolDecoder {

  @Override
  protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
    for (int index = in.position(); index + 1 < in.limit(); index++) {
      if (in.get(index) == MllpUtil.END_BLOCK) {
        byte[] frame = new byte[index + 2 - in.position()];
        in.get(frame);
        out.write(IoBuffer.wrap(frame));
        return true;
      }
    }
    return false;
  }

}
