/*
 * Top-level transaction that owns the data reported for a whole request: app name, error state,
 * slow SQL tracers and its own cached SQL parsing manager. Segments reach it through getRoot, so
 * exceptions ended on any of its transactions are recorded here. When finish decides the work is
 * complete, sendForDripping turns the error into ExceptionData and queues this root with
 * TxnStatsProcessService.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.CachedSQLParsingManager;
import java.com.chronon.apm.db.sql.ISQLParsingManager;
import java.com.chronon.apm.db.sql.parse.SQLParsingManager;
import java.com.chronon.apm.errors.ExceptionData;
import java.com.chronon.apm.instrument.ip.points.db.sql.AbstractSQLMethodTracer;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class TransactionRoot extends Transaction implements ITxnStatsProvider {

    /**
     * Returned by getPersistableName when the name is null.
     */
    static final String UNNAMED_TXN = "/<unnamedTxn>";

    @Nullable
    private String appName;

    private volatile boolean hasResponseError;
    private ExceptionData exceptionData;

    private volatile Map<String, String> customExceptionMap;
    private volatile Throwable throwable;
    private volatile boolean customErrorSet; // custom throwable method is supreme and ignores setThrowable calls if this is true.
    private ISQLParsingManager sqlParsingManager;
    /**
     * Backed by a ConcurrentHashMap, so tracers can be added from several threads, and each tracer
     * is held once.
     */
    private final Set<AbstractSQLMethodTracer> slowSQLMethodTracers = Collections.newSetFromMap(
            new ConcurrentHashMap<AbstractSQLMethodTracer, Boolean>(1));

    /**
     * Wall-clock start in milliseconds, taken at construction, unlike tracer durations, which are
     * compared in nanoseconds.
     */
    public final long startTimeInMs = System.currentTimeMillis();

    @Override
    public ExceptionData getExceptionData() {
        return exceptionData;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        if (!customErrorSet) {
            this.throwable = throwable;
        }
    }

    /**
     * @return non-null
     */
    public String getPersistableName() {
        String name = getName();
        // A null name, whether from ignore or from no setName call, maps to UNNAMED_TXN.
        if (name == null) {
            return UNNAMED_TXN;
        } else {
            return name;
        }
    }

    public void addSlowSQLTracer(AbstractSQLMethodTracer methodTracer) {
        // Both values are nanoseconds; with a 500 ms threshold a 600 ms tracer is kept and a 400
        // ms one is not.
        if (methodTracer.getDuration() >= Transaction.StackTraceThreshold) {
            slowSQLMethodTracers.add(methodTracer);
        }
    }

    public Set<AbstractSQLMethodTracer> getSlowSQLMethodTracers() {
        return slowSQLMethodTracers;
    }

    /**
     * Sets a custom throwable; later setThrowable calls are ignored.
     * customParams is stored as an immutable copy.
     */
    public void setCustomThrowable(Throwable throwable, Map<String, String> customParams) {
        customErrorSet = true;
        this.throwable = throwable;
        this.customExceptionMap = (customParams == null) ? null : ImmutableMap.copyOf(customParams);
    }

    public Map<String, String> getCustomExceptionMap() {
        return customExceptionMap;
    }

    @Override
    public ISQLParsingManager getSqlParsingManager() {
        if (sqlParsingManager == null) {// each txnroot maintains its own cached instance.
            // Created on first call, not at construction.
            sqlParsingManager = new CachedSQLParsingManager(SQLParsingManager.INSTANCE);
        }
        return sqlParsingManager;
    }

    @Override
    @Nullable
    public String getAppName() {
        return appName;
    }

    @Override
    public boolean setAppName(String appName) {
        // Examples: "  /shop " becomes "shop", " / " is rejected, and "//x" keeps one slash as
        // "/x".
        if (Strings.isNullOrEmpty(appName)) {
            return false;
        }

        appName = appName.trim();

        if (appName.startsWith("/")) {
            if (appName.length() == 1) { // a lone "/" is not a valid name
                return false;
            }
            // Only one leading slash is removed.
            appName = appName.substring(1);
        }

        if (appName.isEmpty()) { // e.g. a whitespace-only name
            return false;
        }
        this.appName = appName;
        return true;
    }

    /**
     * Determines whether there has been a response Error .
     *
     * @return True if so otherwise False .
     */
    public boolean hasResponseError() {
        return hasResponseError;
    }

    public void setResponseError() {
        this.hasResponseError = true;
    }

    @Override
    public TransactionRoot getRoot() {
        return this;
    }

    @Override
    void sendForDripping() {
        // ExceptionData is built from this root first; the throwable is then dropped so the queued
        // root no longer holds it.
        exceptionData = ExceptionData.create(this);
        throwable = null;
        TxnStatsProcessService.INSTANCE.addTxn(this);
    }

}
