package example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

/**
 * A JAX-RS resource declared on an interface.
 */
@Path("/orders")
public interface OrdersApi {
    /**
     * Implementations without their own JAX-RS method annotations inherit this GET.
     */
    @GET
    String list();
}
