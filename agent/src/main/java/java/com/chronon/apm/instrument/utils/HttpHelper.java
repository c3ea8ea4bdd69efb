/*
 * Classifies HTTP response status codes as errors, letting a configured list of codes override the
 * error result.
 */
package java.com.chronon.apm.instrument.utils;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;

public class HttpHelper {

    /**
     * Only codes 400 to 599 can count as errors.
     */
    public static boolean isErrorStatus(int responseStatus) {
       /*
          100 - 199 informational
          200 - 299 success
          300 - 399 redirect message
          400 - 499 client errors
          500 - 599 server errors
       */
       final boolean isErrorCode = responseStatus >= 400 && responseStatus < 600;
       //若在ignoreHttpCodes中，则是正常情况。
       if (isErrorCode) {
           final ImmutableList<Integer> ignoredHttpCodes = AgentConfig.INSTANCE.getIgnoredHttpCodes();
           // An error code in the ignore list counts as normal. For example, 404 listed returns
           // false. A null list ignores nothing.
           if (ignoredHttpCodes != null && ignoredHttpCodes.contains(responseStatus)) {
               return false;
           }
       }
       return isErrorCode;
    }

}
