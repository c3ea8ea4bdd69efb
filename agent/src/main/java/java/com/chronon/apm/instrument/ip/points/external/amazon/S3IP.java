/*
 * Hooks the listed bucket and object operations on any class implementing the AWS SDK's AmazonS3
 * interface and times them with a REST-style tracer. The OrMethodPoint lets a call match when it
 * matches any one of the nine name-and-descriptor pairs. Each matched call goes to
 * S3TracerFactory, which only supplies fixed host and library labels to the shared REST tracing
 * logic in RestTracerFactory.
 */
package java.com.chronon.apm.instrument.ip.points.external.amazon;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;

public class S3IP extends InstrumentationPoint {

    public S3IP() {
        // Each entry pairs a method name with a JVM method descriptor; for example deleteBucket is
        // given as taking one DeleteBucketRequest and returning void (V).
        super(new InterfacePoint("com.amazonaws.services.s3.AmazonS3"),
                new OrMethodPoint(
                        new MethodPoint("createBucket", "(Lcom/amazonaws/services/s3/model/CreateBucketRequest;)Lcom/amazonaws/services/s3/model/Bucket;"),
                        new MethodPoint("deleteBucket", "(Lcom/amazonaws/services/s3/model/DeleteBucketRequest;)V"),
                        new MethodPoint("listBuckets", "(Lcom/amazonaws/services/s3/model/ListBucketsRequest;)Ljava/util/List;"),
                        new MethodPoint("getBucketLocation", "(Lcom/amazonaws/services/s3/model/GetBucketLocationRequest;)Ljava/lang/String;"),
                        new MethodPoint("getObject", "(Lcom/amazonaws/services/s3/model/GetObjectRequest;)Lcom/amazonaws/services/s3/model/S3Object;"),
                        new MethodPoint("listObjects", "(Lcom/amazonaws/services/s3/model/ListObjectsRequest;)Lcom/amazonaws/services/s3/model/ObjectListing;"),
                        new MethodPoint("putObject", "(Lcom/amazonaws/services/s3/model/PutObjectRequest;)Lcom/amazonaws/services/s3/model/PutObjectResult;"),
                        new MethodPoint("deleteObject", "(Lcom/amazonaws/services/s3/model/DeleteObjectRequest;)V"),
                        new MethodPoint("deleteObjects", "(Lcom/amazonaws/services/s3/model/DeleteObjectsRequest;)Lcom/amazonaws/services/s3/model/DeleteObjectsResult;")
                ),
                new S3TracerFactory());
    }

    static class S3TracerFactory extends RestTracerFactory {

        @Override
        protected String getHost(Object thisObj, Object[] methodArgs) {
            // The host is the same constant for every call; the target object and arguments are
            // ignored, so no endpoint or region appears in the host.
            return "amazon";
        }

        @Override
        protected String getLibrary() {
            return "S3";
        }
    }
}
