package example;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.connection.AuthService;
import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.poll.PollerFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs the example with the agent attached, then drips its data to the collector stand-in behind
 * the licence check: the token, which that check never gives, is this test's own.
 * Arguments: the token, then how many times the example runs, each run followed by a drip.
 */
public class DripMain {
    public static void main(String[] args) throws Exception {
        DataSenderService sender = new DataSenderService(PollerFactory.createPoller(), AgentConfig.INSTANCE);
        Field authToken = AuthService.class.getDeclaredField("authToken");
        authToken.setAccessible(true);
        // The private token is set by reflection, so the agent already holds a token when it
        // drips.
        authToken.set(sender.getAuthService(), args[0]);
        // as the authentication thread does before it asks for a token
        Method setDataServer = Class.forName("java.com.chronon.apm.connection.DataServerSelectionService")
                .getDeclaredMethod("setDataServerIfNeeded", boolean.class, boolean.class);
        setDataServer.setAccessible(true);
        setDataServer.invoke(null, false, true);
        Method drip = DataSenderService.class.getDeclaredMethod("drip");
        drip.setAccessible(true);

        // args[1] is parsed each pass; each pass runs the example once, then drips once.
        for (int i = 0; i < Integer.parseInt(args[1]); i++) {
            ExampleApp.main(new String[0]);
            drip.invoke(sender);
        }
        Method getAuthToken = AuthService.class.getDeclaredMethod("getAuthToken");
        getAuthToken.setAccessible(true);
        // The tests read this line to see whether the token survived or was dropped.
        System.out.println("token after the drips: " + getAuthToken.invoke(sender.getAuthService()));
    }
}
