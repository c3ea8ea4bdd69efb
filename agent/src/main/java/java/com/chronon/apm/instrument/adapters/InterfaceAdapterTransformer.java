/*
 * Makes selected JDK and library classes implement agent adapter interfaces as they load. init
 * builds a map from each target class name to its adapter interface. doTransform looks up each
 * class by name; on a match it chains an InterfaceAdder and, for adapters with added state, a
 * FieldAccessorGeneratingClassAdapter that creates the backing field and its accessors. A class
 * with no match gets null back. Only TxnCarrier and DSTaggingInvoker carry added fields, holding a
 * transaction and a handler definition.
 */
package java.com.chronon.apm.instrument.adapters;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.AbstractTransformer;
import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.instrument.ip.points.appservers.netty.DSChannelHandlerContext;
import java.com.chronon.apm.instrument.ip.points.appservers.netty.DSNettyHttpRequest;
import java.com.chronon.apm.instrument.ip.points.appservers.netty.DSNettyHttpResponse;
import java.com.chronon.apm.instrument.ip.points.cassandra.DSCQLBoundStatement;
import java.com.chronon.apm.instrument.ip.points.cassandra.DSCQLRegularStatement;
import java.com.chronon.apm.instrument.ip.points.play.DSTaggingInvoker;
import java.com.chronon.apm.instrument.ip.points.servlet.DSAsyncContext;
import java.com.chronon.apm.instrument.ip.points.spray.DSSprayHttpResponse;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.com.google.common.collect.ObjectArrays;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.util.HashMap;
import java.util.Map;

public class InterfaceAdapterTransformer extends AbstractTransformer {

    /**
     * The CompletableFuture async task classes are kept in a public array because two places use
     * them: they are mapped to TxnCarrier here, and InstrumentationService preloads them.
     */
    public static final String[] Java_CompletableFuture_Classes = {
            "java.util.concurrent.CompletableFuture$AsyncSupply",
            "java.util.concurrent.CompletableFuture$AsyncRun",
            "java.util.concurrent.CompletableFuture$AsyncApply",
            "java.util.concurrent.CompletableFuture$AsyncAccept",
            "java.util.concurrent.CompletableFuture$AsyncAcceptBoth",
            "java.util.concurrent.CompletableFuture$AsyncCombine",
            "java.util.concurrent.CompletableFuture$AsyncCompose",
            "java.util.concurrent.CompletableFuture$AsyncWhenComplete",

    };

    /**
     * Keyed by the converted class name, so lookups in doTransform use the name the transformer
     * receives.
     */
    private final Map<String, Class<?>> originalClsNameToAdapter = new HashMap<>();
    /**
     * Maps an adapter class to its accessor-method-name to field map; adapters with no entry get
     * only the interface, with no added fields.
     */
    private final Map<Class<?>, Map<String, AddedField>> fieldTransformMap = new HashMap<>();

    public InterfaceAdapterTransformer() {
        init();
    }

    private void init() {
        Map<Class, String[]> classToMixins = new HashMap<>();
        classToMixins.put(DSCQLBoundStatement.class, new String[]{"com.datastax.driver.core.BoundStatement"});
        classToMixins.put(DSCQLRegularStatement.class, new String[]{"com.datastax.driver.core.RegularStatement"});
        classToMixins.put(DSAsyncContext.class, new String[]{"org.apache.catalina.core.AsyncContextImpl",
                "org.eclipse.jetty.server.AsyncContinuation",
                "org.apache.catalina.connector.AsyncContextImpl",
                "org.apache.catalina.connector.Request$AsyncContextImpl",
                "weblogic.servlet.internal.async.AsyncContextImpl",
                "com.caucho.server.http.AsyncContextImpl",
                "com.ibm.ws.webcontainer.async.WSAsyncContextImpl",
                "org.mortbay.jetty.nio.SelectChannelConnector$RetryContinuation",
                "org.eclipse.jetty.server.HttpChannelState",
                "org.eclipse.jetty.server.AsyncContextState",
                "io.undertow.servlet.spec.AsyncContextImpl",
        });

        // ObjectArrays.concat needs String.class to create the combined array with the right
        // element type.
        classToMixins.put(TxnCarrier.class, ObjectArrays.concat(Java_CompletableFuture_Classes,
                new String[]{"com.datastax.driver.core.DefaultResultSetFuture",
                        "java.util.concurrent.FutureTask",
                        "scala.concurrent.impl.CallbackRunnable",
                        "scala.concurrent.impl.AbstractPromise",
                        "akka.dispatch.Envelope",
                        "akka.dispatch.Future$$anon$4",
                        "akka.dispatch.AbstractPromise",
                        "org.jboss.netty.channel.socket.nio.NioAcceptedSocketChannel",
                        "spray.can.server.OpenRequestComponent$DefaultOpenRequest",
                }, String.class));
        classToMixins.put(DSSprayHttpResponse.class, new String[]{"spray.http.HttpResponse"});
        classToMixins.put(DSTaggingInvoker.class, new String[]{"play.core.Router$Routes$TaggingInvoker",
                "play.core.routing.TaggingInvoker",});
        classToMixins.put(DSNettyHttpRequest.class, new String[]{"org.jboss.netty.handler.codec.http.DefaultHttpRequest"});
        classToMixins.put(DSNettyHttpResponse.class, new String[]{"org.jboss.netty.handler.codec.http.DefaultHttpResponse"});
        classToMixins.put(DSChannelHandlerContext.class, new String[]{"org.jboss.netty.channel.DefaultChannelPipeline$DefaultChannelHandlerContext"});


        Map<String, AddedField> methodNameToFieldMap = new HashMap<>();
        // The getter and setter share one AddedField, so both resolve to the same
        // "__ds__transaction" field.
        AddedField transactionField = new AddedField("transaction", false);
        methodNameToFieldMap.put("_ds_getTransaction", transactionField);
        methodNameToFieldMap.put("_ds_setTransaction", transactionField);
        fieldTransformMap.put(TxnCarrier.class, methodNameToFieldMap);

        methodNameToFieldMap = new HashMap<>();
        AddedField handlerDef = new AddedField("handlerDef", false);
        methodNameToFieldMap.put("_ds_getHandlerDef", handlerDef);
        methodNameToFieldMap.put("_ds_setHandlerDef", handlerDef);
        fieldTransformMap.put(DSTaggingInvoker.class, methodNameToFieldMap);


        // Each class name keeps one adapter; a name listed under two adapters would keep whichever
        // this unordered HashMap iteration visits last.
        for (Map.Entry<Class, String[]> entry : classToMixins.entrySet()) {
            addInterfaceAdapter(entry.getKey(), entry.getValue());
        }
    }

    private void addInterfaceAdapter(Class<?> adapterCls, String[] origs) {
        for (String className : origs) {
            // Converts each dotted name, so the keys match the slash-separated class names the JVM
            // gives transformers.
            String origClass = InstrumentationHelper.toInternal(className);
            originalClsNameToAdapter.put(origClass, adapterCls);
        }
    }

    @Override
    protected byte[] doTransform(ClassLoader loader, String className, byte[] classfileBuffer, ClassReader classReader) {
        Class<?> adapterCls = originalClsNameToAdapter.get(className);

        if (adapterCls != null) {
            ClassWriter classWriter = createWriter(loader, classReader);

            ClassVisitor classVisitor = createClassVisitor(classWriter, adapterCls);

            Map<String, AddedField> fieldInfoMap = fieldTransformMap.get(adapterCls);
            if (fieldInfoMap != null) {
                // The field adapter wraps the InterfaceAdder, so its visitEnd emits the new fields
                // and accessors before passing visitEnd down to the InterfaceAdder and the writer.
                classVisitor = new FieldAccessorGeneratingClassAdapter(classVisitor, className, adapterCls, fieldInfoMap);
            }

            Log.debug("Transform Interface " + className + " " + adapterCls.getName());
            return instrument(classReader, classWriter, classVisitor);
        }

        return null;
    }

    @Override
    protected boolean useInstrumentationHistory() {
        return false;
    }

    private static ClassVisitor createClassVisitor(ClassWriter cw, Class<?> adapterClass) {
        return new InterfaceAdder(cw, adapterClass);
    }
}
