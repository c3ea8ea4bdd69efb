/*
 * Getter and setter, declared with FieldAccessor, for a handlerDef field shared by the Play router
 * and tagging hooks.
 */
package java.com.chronon.apm.instrument.ip.points.play;

import java.com.chronon.apm.instrument.adapters.FieldAccessor;

public interface DSTaggingInvoker {

    @FieldAccessor(fieldName = "handlerDef")
    Object _ds_getHandlerDef();

    @FieldAccessor(fieldName = "handlerDef")
    void _ds_setHandlerDef(Object handlerDef);
}
