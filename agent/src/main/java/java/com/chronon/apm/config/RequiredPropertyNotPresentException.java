/*
 * Checked exception naming the configuration key that was absent or blank, so the reader can log
 * which one.
 */
package java.com.chronon.apm.config;

class RequiredPropertyNotPresentException extends Exception {

    public final String propertyName;

    public RequiredPropertyNotPresentException(String propertyName) {
        this.propertyName = propertyName;
    }
}
