/*
 * Tests extractHl7Messages on a batch with two PID segments and on a message without any PID.
 */
package gov.va.med.cds.socket.server.handler;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MessageUtilTest {

  private final MessageUtil messageUtil = new MessageUtil();

  @Test
  public void keepsTheSegmentsBeforeTheFirstPidWithTheMshOfEveryPatient() {
    assertEquals(Arrays.asList("MSH|1\rEVN|A\rPID|1\rOBX|1", "MSH|1\rEVN|A\rPID|2"),
        messageUtil.extractHl7Messages("MSH|1\rEVN|A\rPID|1\rOBX|1\rPID|2", "MSH|1"));
  }

  @Test
  public void returnsAMessageWithoutPidWhole() {
    assertEquals(Arrays.asList("MSH|1\rOBR|1\rOBX|1"), messageUtil.extractHl7Messages("MSH|1\rOBR|1\rOBX|1", "MSH|1"));
  }
}
