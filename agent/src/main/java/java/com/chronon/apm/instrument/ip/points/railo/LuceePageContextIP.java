package java.com.chronon.apm.instrument.ip.points.railo;

/**
 * Lucee's page context, which keeps Railo's methods under Lucee's package.
 */
public class LuceePageContextIP extends PageContextIP {

    /**
     * Only the class name differs. The method points and factory come from PageContextIP.
     */
    public LuceePageContextIP() {
        super("lucee.runtime.PageContextImpl");
    }
}
