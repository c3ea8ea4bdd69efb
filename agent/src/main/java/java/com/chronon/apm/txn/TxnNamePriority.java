package java.com.chronon.apm.txn;

/**
 * A higher value wins in setName. Equal priorities keep the earlier name.
 */
public interface TxnNamePriority {

    /**
     * Servlets, Core Framework
     */
    int SERVLET = 1;

    /**
     * TxnName applied via annotation
     */
    int SERVLET_ANNOTATION = 2;

    /**
     * Struts, Spring-MVC, Grails Controllers
     */
    int FRAMEWORK = 3;

    /**
     * User interference
     */
    int USER = 4;
}
