package gov.va.med.cds.socket.server.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.va.med.cds.util.MllpUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

public class MllpFramingTest {

  private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

  @Test
  public void encodesAndDecodesFramesAcrossCharsets() {
    ByteBuffer frame = MllpUtil.encode(ByteBuffer.wrap("MSH|é".getBytes(StandardCharsets.UTF_8)),
        StandardCharsets.UTF_8, LATIN1);
    assertArrayEquals("\u000bMSH|é\u001c\r".getBytes(LATIN1), frame.array());
    ByteBuffer[] pieces = { ByteBuffer.wrap(new byte[] { 0x0B, 'M' }), ByteBuffer.wrap("SH|é\u001c\r".getBytes(LATIN1)) };
    assertArrayEquals("MSH|é".getBytes(StandardCharsets.UTF_8), MllpUtil.decode(pieces, LATIN1, StandardCharsets.UTF_8).array());
    assertNull(MllpUtil.decode(new ByteBuffer[] { ByteBuffer.wrap("\u000bMSH|".getBytes(LATIN1)) }, LATIN1, LATIN1));
  }

  @Test
  public void decoderHandsOnOneWholeFrameThatArrivedInPieces() throws Exception {
    ProtocolCodecSession session = new ProtocolCodecSession();
    MinaMllpProtocolDecoder decoder = new MinaMllpProtocolDecoder();
    decoder.setTransportMetadataFragmentation(false);
    decoder.decode(session, IoBuffer.wrap("\u000bMSH|A\u001c".getBytes(LATIN1)), session.getDecoderOutput());
    assertTrue(session.getDecoderOutputQueue().isEmpty());
    decoder.decode(session, IoBuffer.wrap("\r\u000bMSH".getBytes(LATIN1)), session.getDecoderOutput());
    IoBuffer frame = (IoBuffer) session.getDecoderOutputQueue().poll();
    assertEquals(0, frame.position());
    assertEquals("\u000bMSH|A\u001c\r", new String(frame.array(), frame.arrayOffset(), frame.limit(), LATIN1));
    assertTrue(session.getDecoderOutputQueue().isEmpty());
  }

  @Test
  public void newLineReplacementFilterTurnsCarriageReturnsIntoLineFeeds() throws Exception {
    final List<Object> received = new ArrayList<Object>();
    DummySession session = new DummySession();
    session.setHandler(new IoHandlerAdapter() {
      @Override
      public void messageReceived(IoSession session, Object message) {
        received.add(message);
      }
    });
    session.getFilterChain().addLast("newLine", new NewLineReplacementFilter());
    session.getFilterChain().fireMessageReceived(IoBuffer.wrap("MSH|A\rPID|1\r".getBytes(LATIN1)));
    assertEquals("MSH|A\nPID|1\n", new String(((IoBuffer) received.get(0)).array(), LATIN1));
  }
}
