/*
 * Supplies MINA with the MLLP decoder and encoder for the codec filter. One instance of each is
 * built with the factory. Both getters ignore the session and return those same objects, so every
 * connection shares them.
 */
package gov.va.med.cds.socket.server.handler;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class MinaMllpCodecFactory implements ProtocolCodecFactory {

  /**
   * Built once per factory, so this decoder must keep any per-connection state in the session, not
   * in its own fields.
   */
  private MinaMllpProtocolDecoder minaMllpProtocolDecoder = new MinaMllpProtocolDecoder();
  private MinaMllpProtocolEncoder minaMllpProtocolEncoder = new MinaMllpProtocolEncoder();
  
  public MinaMllpCodecFactory() {
    super();
  }

  /**
   * The session argument is unused, so the same encoder instance is returned for every session.
   */
  public ProtocolEncoder getEncoder(IoSession session) throws Exception {
    return minaMllpProtocolEncoder;
  }

  public ProtocolDecoder getDecoder(IoSession session) throws Exception {
    return minaMllpProtocolDecoder;
  }

}
