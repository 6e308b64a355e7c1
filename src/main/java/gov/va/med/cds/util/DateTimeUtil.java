package gov.va.med.cds.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {

  /** @return the current date and time formatted with the SimpleDateFormat pattern */
  public static String getCurrentDateTime(String pattern) {
    return new SimpleDateFormat(pattern).format(new Date());
  }
}
