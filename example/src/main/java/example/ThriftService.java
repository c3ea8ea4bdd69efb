/*
 * Runs a single-threaded Thrift server with one function, ping, on a free local port, and calls it
 * a given number of times over a binary-protocol socket. Empty is both the argument and the result
 * struct. It is written as a bare stop marker and read by skipping any fields sent. Ping ignores
 * its arguments and returns a new Empty. The server socket is bound when it is created, so the
 * client can connect before the serving thread reaches accept. The server is stopped only after
 * the last reply is read.
 */
package example;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseProcessor;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;

import java.net.InetSocketAddress;
import java.util.Collections;

/**
 * A Thrift service with one function, "ping", served over a local socket and called by the example
 * as a client would. Its structs are written by hand, as the Thrift compiler would generate them.
 */
class ThriftService {

    /**
     * A struct without fields: the arguments and the result of ping.
     */
    static class Empty implements TBase {
        @Override
        public void read(TProtocol in) throws TException {
            in.readStructBegin();
            // Reads fields until STOP and skips each by its type, so a struct with fields is still
            // fully consumed and the stream stays in step.
            for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
                TProtocolUtil.skip(in, field.type);
                in.readFieldEnd();
            }
            in.readStructEnd();
        }

        @Override
        public void write(TProtocol out) throws TException {
            out.writeStructBegin(new TStruct("Empty"));
            // Writes no fields, only the stop marker that ends the struct.
            out.writeFieldStop();
            out.writeStructEnd();
        }

        /**
         * With no fields, the struct reports no field ids, nothing set and no values.
         */
        public TFieldIdEnum fieldForId(int fieldId) {
            return null;
        }

        public boolean isSet(TFieldIdEnum field) {
            return false;
        }

        public Object getFieldValue(TFieldIdEnum field) {
            return null;
        }

        public void setFieldValue(TFieldIdEnum field, Object value) {
        }

        public TBase deepCopy() {
            return new Empty();
        }

        public void clear() {
        }

        /**
         * All instances compare equal because none holds data.
         */
        public int compareTo(Object other) {
            return 0;
        }
    }

    static class Ping extends ProcessFunction<Object, Empty> {
        Ping() {
            super("ping");
        }

        @Override
        protected boolean isOneway() {
            return false;
        }

        @Override
        public TBase getResult(Object iface, Empty args) {
            return new Empty();
        }

        @Override
        public Empty getEmptyArgsInstance() {
            return new Empty();
        }
    }

    static void serveAndCall(int calls) throws Exception {
        TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        // The anonymous subclass creates the processor. The handler is a plain Object because Ping
        // never uses it.
        TSimpleServer server = new TSimpleServer(new TSimpleServer.Args(socket)
                .processor(new TBaseProcessor<Object>(new Object(), Collections.singletonMap("ping", new Ping())) {
                }));
        // serve blocks, so it runs on its own thread.
        new Thread(server::serve).start();
        // Port 0 gave a free port, and the client reads the real one from the bound server socket.
        TSocket client = new TSocket("127.0.0.1", socket.getServerSocket().getLocalPort());
        client.open();
        TProtocol protocol = new TBinaryProtocol(client);
        for (int seq = 1; seq <= calls; seq++) {
            // Each call sends a message header with the name, the CALL type and the sequence
            // number, then the empty argument struct.
            protocol.writeMessageBegin(new TMessage("ping", TMessageType.CALL, seq));
            new Empty().write(protocol);
            protocol.writeMessageEnd();
            // Flushing sends the buffered call. Without it the read below would wait for a reply
            // to a call that was never sent.
            protocol.getTransport().flush();
            // Reads the reply's header and result so that the stream is positioned for the next
            // call.
            protocol.readMessageBegin();
            new Empty().read(protocol);
            protocol.readMessageEnd();
            System.out.println("thrift ping " + seq + " answered");
        }
        client.close();
        // Stops the server after the client is closed, so serve returns on its thread.
        server.stop();
    }
}
