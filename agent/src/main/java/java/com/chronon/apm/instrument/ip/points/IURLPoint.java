package java.com.chronon.apm.instrument.ip.points;

/**
 * Interface to identify instrumentation points that obtain the url.
 */
public interface IURLPoint {
	/**
	 * Returns the url obtained by this point
	 */
	public String getUrl();

	/**
	 * Returns the segment name obtained by this point
	 */
	public String getSegmentName();
	
	/**
	 * Returns the priority of obtained url
	 */
	public int getNamePriority();
}
