/*
 * Rewrites incoming MINA byte buffers so each carriage return read becomes a line feed before
 * later filters in the chain see the message; any message that is not an IoBuffer passes through
 * unchanged.
 */
package gov.va.med.cds.socket.server.handler;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;

public class NewLineReplacementFilter extends IoFilterAdapter  {
    
    @Override
    public void messageReceived(IoFilter.NextFilter nextFilter, IoSession session,
            Object message) throws Exception {
        
        if(!(message instanceof IoBuffer)) {
            nextFilter.messageReceived(session, message);
            return;
        }
        
        IoBuffer in = (IoBuffer) message;
        byte[] byteArray = new byte[in.limit()];
        int index = 0;
        // Replace each carriage return with a line feed.
        while(in.hasRemaining()) {
            byteArray[index] = in.get();
            // A CRLF pair becomes two line feeds, e.g. bytes "A\r\nB" become "A\n\nB".
            if(byteArray[index] == (byte) 0xD) {
                System.out.println("Character : " + byteArray[index]);
                byteArray[index]= 0xA;
            }
            index++;
        }
        // Decodes the bytes with the platform default charset just for console output.
        System.out.println(new String (byteArray));
        // Forwards a new buffer wrapping the rewritten array, since reading has left the original
        // buffer's position at its limit.
        super.messageReceived(nextFilter, session, IoBuffer.wrap(byteArray));
        return;
    }

}
