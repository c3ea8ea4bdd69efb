package example;

import javax.ws.rs.Path;

/**
 * Inherits the GET method of OrdersApi and answers /api/orders with "orders".
 */
@Path("/orders")
public class OrdersResource implements OrdersApi {
    @Override
    public String list() {
        return "orders";
    }
}
