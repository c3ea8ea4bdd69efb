package example;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Each mapping returns its text as the body, and /fail throws from inside a controller method.
 */
@Controller
public class ExampleController {
    @RequestMapping("/hello")
    @ResponseBody
    public String hello() {
        return "spring hello";
    }

    @RequestMapping("/bye")
    @ResponseBody
    public String bye() {
        return "spring bye";
    }

    @RequestMapping("/fail")
    @ResponseBody
    public String fail() {
        // Nothing here catches it, so the request ends in this exception.
        throw new IllegalStateException("the controller's failure");
    }
}
