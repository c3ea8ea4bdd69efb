package example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * Answers /api/items/{id} with "item " and the id, so /api/items/7 gives "item 7".
 */
@Path("/items")
public class ItemsResource {
    @GET
    @Path("/{id}")
    public String item(@PathParam("id") int id) {
        return "item " + id;
    }
}
