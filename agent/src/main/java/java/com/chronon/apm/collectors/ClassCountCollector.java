/*
 * Reports on every poll how many classes are currently loaded in the JVM, as read from the
 * class-loading management bean, under the name JVM/ClassCount/loaded.
 */
package java.com.chronon.apm.collectors;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;

public class ClassCountCollector extends DataCollector
{
    private final ClassLoadingMXBean classLoadingMXBean;
    
    public ClassCountCollector(){
        classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
    }
    
    @Override
    protected void pollCycle()
    {
        reportMetric("JVM/ClassCount/loaded", classLoadingMXBean.getLoadedClassCount());
    }
}
