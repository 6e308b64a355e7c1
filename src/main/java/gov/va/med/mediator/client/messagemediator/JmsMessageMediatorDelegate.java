package gov.va.med.mediator.client.messagemediator;

import gov.va.med.cds.util.DateTimeUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Scanner;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * Implementation to invoke JMS requests
 * 
 *  This implementation picks a configured JMSTemplate and 
 *  sends the HL7 message to its JMS queue.
 */
public class JmsMessageMediatorDelegate implements MessageMediatorInterface {
  
    public static final String SUCCESS = "SUCCESS";  
    public static final String ERROR_SECTION = "errorSection";
    private enum SendingOrganization {
        VHA, DOD, IHS
    }
    
    //TIU note add use queue
    private static final String TIUHL7 = "TIUHL7";
    
    private static Log logger =
        LogFactory.getLog(JmsMessageMediatorDelegate.class);
    /**
     * One map serves every route. Its keys are sending applications, "HDRVTLS-HTH", TIU receiving
     * applications and, for DOD, "CHDR_QUEUE".
     */
    private Map<String, JmsTemplate> sendingApplicationToJmsTemplateMap;  
    private SendingOrganization sendingOrganization;
    private JmsTemplate runtimeJmsTemplate;

   	public void setRuntimeJmsTemplate(JmsTemplate runtimeJmsTemplate) {
   		this.runtimeJmsTemplate = runtimeJmsTemplate;
   	}
    
    @Override
    public boolean isAlive() {
        return true;
    }
    
    @Override
    public String processMessage(String hl7MessageRequest) {
        
        return processMessage(hl7MessageRequest,false);
    }
    
    /**
     * Failures never propagate: any exception comes back as an errorSection string, and SUCCESS is
     * returned only after the send returns.
     */
    @Override
    public String processMessage(String hl7MessageRequest,Boolean persistOriginalMessage) {
        
        try {
            /**
             * TIU inbound HL7 notes are routed by the receiving application when a template is configured for it;
             * otherwise the sending application configuration is used.
             */
            JmsTemplate jmsTemplate_ = null;
            String receivingAppKey = null;

            boolean isQueueInfoInMSH = true;

            // A null sendingOrganization throws NullPointerException here, which the catch below
            // returns as error text like any other failure.
            switch (this.sendingOrganization) {
	            case VHA:
                    /*
                     * 
                     * We are going to use the sending application to determine what queue to place the message on.
                     * 
                     */
                    String sendingApplication = getMessageSendingApplication(hl7MessageRequest);
                    
                    /*
                     * TIU Notes need to be received by specific applications.
                     * Get the receiving application and match to a receiving queue.
                     */
                    if (sendingApplication.equals(TIUHL7)) {
	                    // Any failure reading MSH-5, such as too few fields, is ignored so the
	                    // sending application is used instead.
	                    try {
	                    	receivingAppKey = getReceivingApplication(hl7MessageRequest);

	                    	if(receivingAppKey != null){
	                    		jmsTemplate_ =
	                    				sendingApplicationToJmsTemplateMap.get(receivingAppKey);
	                    	}
	                    } catch (Exception e) {
	                    	// fall back to the sending application below.
                    	} finally {
                    		isQueueInfoInMSH = null == jmsTemplate_;
                    		if(isQueueInfoInMSH){
        						// no receiving application template, so use the sending value.
        						jmsTemplate_ =
	                      				sendingApplicationToJmsTemplateMap.get(sendingApplication);
                    		}
                    	}

                    } else {

                    jmsTemplate_ =
                        sendingApplicationToJmsTemplateMap.get(sendingApplication);
                    }
                    
                     // Only the VHA branch checks for a missing template. The error names the
                     // sending application even when TIU routing was tried.
                     if(jmsTemplate_ == null){
                        throw new IllegalArgumentException(
                            String.format(
                                "No JMS Template defined for '%s'.", sendingApplication));
                     }
	            break;
	            case DOD:
	                /*
	                 * We send all messages to a single Queue "CHDR_QUEUE".
	                 */
	                jmsTemplate_ = sendingApplicationToJmsTemplateMap.get("CHDR_QUEUE");
	            break;
	            default:
	                // IHS has no branch of its own and ends here.
	                throw new IllegalArgumentException(
                        "Invalid sending orgainzation.");
			}      
               
            // A null template from the DOD branch fails inside this call and is returned as error
            // text by the catch.
            sendFromJMSTemplate(jmsTemplate_ , hl7MessageRequest,persistOriginalMessage);

        } catch (Exception e) {
            /*
             * Use debug so logging can be turned down, but turned on in an emergency.
             */
            logger.debug("Error processing message.", e);
            return createErrorMessage(e.getMessage());
        }
     
       return SUCCESS;
    }

    /**
     * Returns MSH-5 (receiving application) when the message starts with an MSH segment.
     * @param hl7MessageRequest
     * @return
     */
    private String getReceivingApplication(String hl7MessageRequest) {
        String[] parsedMSH_ = null;
        String receivingApplication_ = "";
        if(null != hl7MessageRequest && hl7MessageRequest.startsWith("MSH")){
            // MSH-1, the field separator, is the character right after "MSH". Splitting on it
            // makes index 0 "MSH", so "MSH|^~\&|APP|FAC|RCV" gives APP at index 2 and RCV at index
            // 4, which is MSH-5. The backslash keeps separators such as '|' literal in the regex.
            char fieldSeparator_ = hl7MessageRequest.charAt(3);
            parsedMSH_ = hl7MessageRequest.split("\\" + fieldSeparator_);
            // Fewer than five fields throws ArrayIndexOutOfBoundsException, which reaches the
            // catch in processMessage.
            receivingApplication_ = parsedMSH_[4];
        }
  
        return receivingApplication_;
    }

    /*
     * Returns MSA-2, the original message control id, which is sent as the correlationId for TIU notes.
     */
    private String getOriginalMessageControlId(String hl7MessageRequest) {
       
        Scanner scanner_ = new Scanner(hl7MessageRequest);
        String messageControlId_ = "";
        if(null != hl7MessageRequest && hl7MessageRequest.startsWith("MSH")){                       
            char fieldSeparator_ = hl7MessageRequest.charAt(3);
            String parsedMSA_ = null;
            String[] parsedHl7Message_ = null;
            
            while (scanner_.hasNextLine()) {
                String line_ = scanner_.nextLine();
                // Scanner also ends a line at a lone carriage return, so CR-separated segments are
                // read one at a time. Only the first MSA counts.
                if(line_.startsWith("MSA"))
                {
                    parsedMSA_ = line_; break;
                } 
            }
            
            scanner_.close();
            
            if(parsedMSA_ != null) {
                parsedHl7Message_ = parsedMSA_.split("\\" + fieldSeparator_);
            }
            if (parsedHl7Message_ != null) {
                // Index 2 is MSA-2: "MSA|AA|CTRL1" splits to MSA, AA, CTRL1. Fewer fields throw,
                // and the caller then sends without a correlation id.
                messageControlId_ = parsedHl7Message_[2];
            }
        }
        return messageControlId_;
    }
    
    private String getFieldComponentInfo(String field, String fieldSeparator, int componentPosition)
    {
        String[] parsedField = field.split(fieldSeparator);
        return parsedField[componentPosition];
    }
    
    protected String createErrorMessage(String message) {
        String vdef = getVDEFString(message);
        String date = createMessageDateTime();
        // The result is the errorSection element holding fixed text, a yyyyMMdd.HHmmss timestamp
        // and any VDEF token.
        return "<"+ERROR_SECTION+">" + "CDS-Socket-Facade: Error sending message to queue. " +  date + " " + vdef + "</"+ERROR_SECTION+">";
    }
    
    protected String getVDEFString(String message) {
        if(message == null) {
            return "";
        }
        // Keeps everything from the first "VDEF" up to the next space: "queue VDEF12 down" gives
        // "VDEF12". With no "VDEF", or a null message, the result is "".
        int beginIndex = message.indexOf("VDEF");
        
        if(beginIndex<0){
        	return "";
        }
        
        String vdefString = message.substring(beginIndex);
        String vdefExport = vdefString.indexOf(" ") < 0 ?
                vdefString : vdefString.substring(0, vdefString.indexOf(" "));
        return vdefExport;
    }

    /** This method is public for the purposes of testing. */
    public String getMessageSendingApplication(String hl7MessageRequest) throws Exception {

        String[] parsedMSH_ = null;
        String messageSendingApplication_ = "";
        // A null or non-MSH message yields "", which is then looked up as a map key.
        if(null != hl7MessageRequest && hl7MessageRequest.startsWith("MSH")){
            char fieldSeparator_ = hl7MessageRequest.charAt(3);
            parsedMSH_ = hl7MessageRequest.split("\\" + fieldSeparator_);
            messageSendingApplication_ = parsedMSH_[2];
        }
        
        // HDRVTLS messages whose MSH-5 is "HTH HDR" get the key "HDRVTLS-HTH", so they can map to
        // their own template. The length check guards index 4.
        if ("HDRVTLS".equals(messageSendingApplication_) && (parsedMSH_ !=null && parsedMSH_.length > 4)){
          if ("HTH HDR".equals(parsedMSH_[4]) ){
              messageSendingApplication_ = messageSendingApplication_ + "-HTH";
          }
        
        }

        return messageSendingApplication_;
    }
    
    public void setSendingOrganization(String sendingOrganization) {
        // The name must match VHA, DOD or IHS exactly, or valueOf throws IllegalArgumentException.
        this.sendingOrganization = SendingOrganization.valueOf(sendingOrganization);
    }
    
    public void setSendingApplicationToJmsTemplateMap(Map<String, JmsTemplate> sendingApplicationToJmsTemplateMap) {
      this.sendingApplicationToJmsTemplateMap = sendingApplicationToJmsTemplateMap;
    }
    
    /**Creates a anonymous MessageCreator instance in order to send a message to the specified jms template
     * param jmsTemplate JMS template to communicate with specific message queue
     * param hl7MessageRequest message to send over queue
     */
    public void sendFromJMSTemplate(JmsTemplate jmsTemplate, final String hl7MessageRequest, final Boolean persistOriginalMessage) {
        jmsTemplate.send( 
                new MessageCreator() {

                    public Message createMessage(Session session)
                            throws JMSException {
                        BytesMessage message = session.createBytesMessage();  
                        
                        //We want to signal the GDO Hl7 Interceptor to persist or not persist the original message 
                        //and pass this value through the entire pipeline back into the header of the JMS message
                        //in order to keep this decision all the way back to the GDO Hl7 Interceptor.
                        message.setBooleanProperty("persistOriginalMessage", persistOriginalMessage);
                        
                        String defaultMLLPMessageResponseEncoding = "ISO-8859-1";
                        Charset charset = Charset.forName(defaultMLLPMessageResponseEncoding);
                         
                        // Charset.encode replaces characters that ISO-8859-1 cannot represent
                        // rather than failing.
                        ByteBuffer buffer = charset.encode(hl7MessageRequest);
                        
                        /**
                         * TIU messages carry the original message id in MSA-2, used as the CorrelationID.
                         */
                        try{
                        	if(getMessageSendingApplication(hl7MessageRequest).equals(TIUHL7)){
                        		message.setJMSCorrelationID(getOriginalMessageControlId(hl7MessageRequest));
                        	}
                        } catch (Exception e){
                        	/* 
                        	 * Errors setting the correlationID are ignored on purpose; the message is still sent.
                        	 */
                        }
                        
                        message.writeBytes(buffer.array());
                        
                        return message;
                    }
                });
    }

    /**
     * Create string datetime for error messages from back end
     * @return String that represents datetime
     */
    protected String createMessageDateTime() {
        return DateTimeUtil.getCurrentDateTime("yyyyMMdd.HHmmss");
    }
}
