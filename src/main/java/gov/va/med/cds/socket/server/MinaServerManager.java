/*
 * Starts the socket adapter and shuts it down again, on a MINA NIO acceptor and the platform JMX
 * server. main loads the run properties and decrypts them with a 16-byte initialization vector,
 * points log4j at the configured file, and builds a Spring context from the file named by the
 * socket.adapter.context property. With "-shutdown" as the first argument, main asks the running
 * process to stop through JMX and then exits. init must run after the setters: it tunes the
 * session, sets the logging filter, binds the acceptor and registers the acceptor MBean.
 * stopServers undoes the registration and disposes the acceptor.
 */
package gov.va.med.cds.socket.server;

import gov.va.med.cds.properties.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.rmi.UnmarshalException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.integration.jmx.IoServiceMBean;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/* This class manages the MINA server.  The MINA server acceptor is registered as a JMX MBean and can be inspected
 * remotely using a JMX tool such as JConsole.
 * 
 */
public class MinaServerManager {

  // Loggers
  private static Log LOGGER = LogFactory.getLog(MinaServerManager.class);

  private LogLevel defaultLogLevel;
  /**
   * Static because main and doShutdown are static; doShutdown reads the "clientConnector" bean
   * from it, so configureLoggingAndProperties must have built it first.
   */
  private static ApplicationContext applicationContext = null;

  // Wired
  private NioSocketAcceptor minaServerAcceptor;

  /**
   * Used only when port is null or empty.
   */
  private InetSocketAddress socketAddress;

  /**
   * Registered under the acceptor's derived name, so it must be set before init.
   */
  private IoServiceMBean acceptorMBean;

  /**
   * Parsed with Integer.parseInt; a value that is not a number throws NumberFormatException, which
   * falls to init's general catch, so nothing is bound and the process does not exit.
   */
  public String port;

  /**
   * unregisterMBean is static and fetches the platform server itself; both reach the same server.
   */
  MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

  public void setDefaultLogLevel(LogLevel defaultLogLevel) {
    this.defaultLogLevel = defaultLogLevel;
  }

  public void setAcceptorMBean(IoServiceMBean acceptorMBean) {
    this.acceptorMBean = acceptorMBean;
  }

  public void setSocketAddress(InetSocketAddress socketAddress) {
    this.socketAddress = socketAddress;
  }

  public void setMinaServer(NioSocketAcceptor minaServer) {
    this.minaServerAcceptor = minaServer;
  }

  private MinaServerManager() {
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getPort() {
    return this.port;
  }

  /**
   * The session settings and logging filter are applied before bind. A bind IOException ends the
   * JVM with -1, but a failed MBean registration is only printed and the server keeps listening.
   */
  public void init() {

    // Set some optional configuration properties for the MINA server
    minaServerAcceptor.getSessionConfig().setReadBufferSize( 64 * 1024 );
    // MINA counts idle time in seconds, so a connection with no reads for 5 seconds raises a
    // reader-idle event.
    minaServerAcceptor.getSessionConfig().setIdleTime( IdleStatus.READER_IDLE, 5 );
    minaServerAcceptor.getSessionConfig().setKeepAlive(true);
    setLoggingFilter();

    // Start the MINA server
    try {
      if (null != port && !port.isEmpty()) {
        // The single-int constructor binds the wildcard address on that port.
        minaServerAcceptor.bind(new InetSocketAddress(Integer.parseInt(port)));
        LOGGER.info ("Started listening on port" + port);
      } else {
        minaServerAcceptor.bind(socketAddress);
        LOGGER.info ("Started listening on port : " + socketAddress.getPort());
      }
      
      registerMBean(minaServerAcceptor);
    } catch (IOException e) {
      e.printStackTrace();
      System.err.println("Error binding to port. Exiting CDS socket adapter application.");
      System.exit(-1);
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println("Error registering MINA Server with MBean Server");
    }
  }

  /**
   * The name comes from the acceptor's class; for NioSocketAcceptor it is
   * "org.apache.mina.transport.socket.nio:type=acceptor,name=NioSocketAcceptor". A second
   * registration under that name throws InstanceAlreadyExistsException.
   */
  private void registerMBean(NioSocketAcceptor acceptor) throws MalformedObjectNameException,
      InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
    // Register acceptor to platform MBeanServer
    ObjectName acceptorName = new ObjectName(
        acceptor.getClass().getPackage().getName() + ":type=acceptor,name="
            + acceptor.getClass().getSimpleName());
    mBeanServer.registerMBean(acceptorMBean, acceptorName);
  }

  /**
   * Builds the same name as registerMBean, so the bean registered at init is the one removed.
   */
  private static void unregisterMBean(NioSocketAcceptor acceptor) throws Exception {
    ObjectName acceptorName = new ObjectName(
        acceptor.getClass().getPackage().getName() + ":type=acceptor,name="
            + acceptor.getClass().getSimpleName());
    ManagementFactory.getPlatformMBeanServer().unregisterMBean(acceptorName);
  }

  public static void main(String[] args) {
   allMethodsFromMain(args);
  }

  /**
   * Without "-shutdown", the method returns once the properties, logging and Spring context are
   * set up.
   */
  public static void allMethodsFromMain(String[] args) {
    configureLoggingAndProperties();
    
    if (isShutdown(args)) {
      doShutdown();
    }
  }
  
  private static boolean isShutdown(String[] args) {
    // Only the first argument is checked, and it must be exactly "-shutdown".
    return ((args.length != 0 && "-shutdown".equals(args[0])));
  }
  
  private static byte[] getInitializationVector() {
    String ivString = System.getProperty("socketadapter.initialization.vector.string");
    byte[] iv = null;
    // Only a property of exactly 16 characters is used; a missing or other-length value gets a new
    // 16-byte array instead.
    if ((null != ivString) && (ivString.length() == 16)){
      iv = ivString.getBytes();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Initialization Vector: '" + ivString + "', size: " + ivString.length());
      }
    } else {
      // Fall back to an all-zero vector
      iv = new byte[16];
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Initialization Vector is null");
      }
    }
    
    return iv;
    
  }
  
  /**
   * Properties load first because the log4j file and the Spring context path are read from system
   * properties afterwards. Any Throwable, including a missing property that leaves File with null,
   * exits with -1.
   */
  private static void configureLoggingAndProperties() {
    try {
      byte[] initializationVector = getInitializationVector();
      new PropertiesUtil().loadSystemRunProperties(initializationVector, true);      
    	File logFile = new File(System.getProperty("log4j.configurationFile"));   
      Configurator.reconfigure(logFile.toURI());
    	LOGGER.info("using log file: " + logFile.getAbsolutePath());
      applicationContext = new FileSystemXmlApplicationContext(
            new String[] { System.getProperty("socket.adapter.context") });
    } catch (Throwable t) {
      t.printStackTrace();
      System.err.println("Error configuring application logging and properties. Exiting CDS socket adapter application.");
      System.exit(-1);
    }
  }

  private static void doShutdown() {

    try {
      MBeanServerConnection mbsc = (MBeanServerConnection) applicationContext.getBean(
          "clientConnector");
      
      String domain = "gov.va.med.cds.adapter.socket";
      ObjectName stdMBeanName = new ObjectName(domain + ":" + "name=ServerManager");
      // getObjectInstance checks that the MBean exists; if not, it throws and the error is logged
      // before the exit.
      mbsc.getObjectInstance(stdMBeanName);      
      mbsc.invoke(stdMBeanName, "shutdown", null, null);
    } catch(UnmarshalException e){
      // Ignore
    } catch (Exception e) {
      LOGGER.error("Error invoking ServerManager.shutdown MBean operation.", e);
    } finally {
      // The shutdown client always exits with 0, even after an error.
      System.exit(0);
    }

  }

  public void shutdown() throws Exception {
    stopServers();
    System.exit(0);
  }

  /**
   * The MBean is unregistered first; if that throws, dispose is never reached. dispose(false) does
   * not wait for the acceptor's threads to end.
   */
  public void stopServers() throws Exception {
    unregisterMBean(minaServerAcceptor);
    LOGGER.info(
        String.format("Shutting down server listening on %s:%d",
            minaServerAcceptor.getLocalAddress().getHostString(),
            minaServerAcceptor.getLocalAddress().getPort()));
    minaServerAcceptor.dispose(false);
  }

  /**
   * The constructor is private, so instances come from this static factory.
   */
  public static MinaServerManager createMinaServerManagerInstance() {
    return new MinaServerManager();
  }
  
  private void setLoggingFilter(){
    // A filter named "loggingFilter" must already be in the acceptor's chain, and it must be a
    // LoggingFilter, or the lookup or cast fails.
    LoggingFilter loggingFilter = (LoggingFilter) minaServerAcceptor.getFilterChain().get("loggingFilter");
    
    // All seven session events log at the same defaultLogLevel.
    loggingFilter.setExceptionCaughtLogLevel(defaultLogLevel);
    loggingFilter.setMessageReceivedLogLevel(defaultLogLevel);
    loggingFilter.setMessageSentLogLevel(defaultLogLevel);
    loggingFilter.setSessionClosedLogLevel(defaultLogLevel);
    loggingFilter.setSessionCreatedLogLevel(defaultLogLevel);
    loggingFilter.setSessionIdleLogLevel(defaultLogLevel);
    loggingFilter.setSessionOpenedLogLevel(defaultLogLevel);
    
    
  }
}
