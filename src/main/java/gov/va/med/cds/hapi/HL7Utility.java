package gov.va.med.cds.hapi;

import java.io.IOException;

import ca.uhn.hl7v2.util.idgenerator.IDGenerator;
import ca.uhn.hl7v2.util.idgenerator.InMemoryIDGenerator;

public class HL7Utility {

  private static final IDGenerator ID_GENERATOR = new InMemoryIDGenerator();

  /** @return a new message control id on each call */
  public static String createMessageControlId() throws IOException {
    return ID_GENERATOR.getID();
  }
}
