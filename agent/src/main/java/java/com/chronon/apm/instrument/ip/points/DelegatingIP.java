/*
 * Wraps another instrumentation point and reports a URL, a segment name and a name priority
 * through IURLPoint. The constructor sets only the URL; the other values come from setters. The
 * getters return whatever was last stored, with no checks and no synchronization. Until its setter
 * is called, the segment name is null and the user-provided flag is false.
 */
package java.com.chronon.apm.instrument.ip.points;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.IMethodPoint;

/**
 * A wrapper instrumentation point that marks an already existing instrumentation
 * point as one used to obtain the url of the transaction.
 */
public class DelegatingIP extends InstrumentationPoint implements IURLPoint {
    public final InstrumentationPoint delegatingPoint;

    private String url;
    private boolean isUserProvidedName;
    private String segmentName;
    /**
     * Stays 1 until setNamePriority is called, and getNamePriority reports it as is.
     */
    private int namePriority = 1;

    public DelegatingIP(ClassPoint clsPoint, IMethodPoint methodPoint, InstrumentationPoint delegatingPoint, String url) {
        super(clsPoint, methodPoint);
        this.delegatingPoint = delegatingPoint;
        this.url = url;
    }

	@Override
	public String getSegmentName() {
		return segmentName;
	}

	public void setSegmentName(String segmentName) {
		this.segmentName = segmentName;
	}

	@Override
	public int getNamePriority() {
		return namePriority;
	}
	
	public void setNamePriority(int namePriority) {
		this.namePriority = namePriority;
	}

	@Override
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}	
	
	public boolean isUserProvidedName() {
		return isUserProvidedName;
	}

	public void setUserProvidedName(boolean isUserName) {
		isUserProvidedName = isUserName;
	}

}
