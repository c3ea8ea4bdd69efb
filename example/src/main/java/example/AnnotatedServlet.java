/*
 * Answers each GET with the plain body "annotated". ExampleApp also maps it by hand to /annotated,
 * beside the path its annotation declares.
 */
package example;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/annotated-servlet")
public class AnnotatedServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().write("annotated");
    }
}
