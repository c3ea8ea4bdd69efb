/*
 * Sets the root transaction name from a Play route definition, reading its method and controller
 * through public reflective calls. A missing definition or any failure falls back to "/Unknown",
 * so the root name is set on every call.
 */
package java.com.chronon.apm.instrument.ip.points.play;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnNamePriority;

public class HandlerDef {

    static void setTransactionNameFromHandlerDef(Transaction transaction, Object handlerDef) {
        String txName = null;
        if (handlerDef != null) {
            try {
                String methodName = (String) ReflectionUtils.invokePublic(handlerDef, "method");
                String controllerCls = (String) ReflectionUtils.invokePublic(handlerDef, "controller");

                txName = '/' + InstrumentationHelper.classNameWithoutPackage(controllerCls) + '/' + methodName;
            } catch (Exception e) {
                // After logging, txName stays null, which sends control to the "/Unknown" fallback
                // below.
                Log.exception(e);
            }
        }

        if (txName == null) {
            txName = "/Unknown";
        }

        // The name goes on the root rather than on the given transaction, with framework priority.
        transaction.getRoot().setName(txName, TxnNamePriority.FRAMEWORK);
    }

}
