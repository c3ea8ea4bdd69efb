package java.com.chronon.apm.instrument.ip.points.external.amazon;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;

/**
 * JetS3t's REST storage service, through whose performRequest every S3 request goes; reported as
 * S3IP reports the AmazonS3 client.
 */
public class JetS3tIP extends InstrumentationPoint {

    public JetS3tIP() {
        // performRequest is given without a descriptor, so every overload of it is matched.
        super(new ExactClassPoint("org.jets3t.service.impl.rest.httpclient.RestStorageService"),
                new MethodPoint("performRequest"),
                new S3IP.S3TracerFactory());
    }
}
